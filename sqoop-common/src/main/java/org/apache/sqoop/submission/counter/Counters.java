/*
 * Counter groups keyed by group name in insertion order; adding a group whose name is already
 * present replaces that group in its old position, and addCounterGroup returns this for chaining.
 */
package org.apache.sqoop.submission.counter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counter groups by name.
 */
public class Counters implements Iterable<CounterGroup> {

  private final Map<String, CounterGroup> groups = new LinkedHashMap<String, CounterGroup>();

  public Counters addCounterGroup(CounterGroup group) {
    groups.put(group.getName(), group);
    return this;
  }

  @Override
  public Iterator<CounterGroup> iterator() {
    return groups.values().iterator();
  }
}
