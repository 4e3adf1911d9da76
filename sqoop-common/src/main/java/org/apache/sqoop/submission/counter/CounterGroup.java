/*
 * Named group of counters kept in a LinkedHashMap by counter name, so iteration follows first
 * insertion, and adding a counter whose name is already present replaces it in its old position;
 * addCounter returns the group for chaining.
 */
package org.apache.sqoop.submission.counter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counters by name, in one group.
 */
public class CounterGroup implements Iterable<Counter> {

  private final String name;

  private final Map<String, Counter> counters = new LinkedHashMap<String, Counter>();

  public CounterGroup(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public CounterGroup addCounter(Counter counter) {
    counters.put(counter.getName(), counter);
    return this;
  }

  @Override
  public Iterator<Counter> iterator() {
    return counters.values().iterator();
  }
}
