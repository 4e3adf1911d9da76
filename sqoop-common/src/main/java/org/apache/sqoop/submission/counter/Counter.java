/*
 * Pair of a counter name and its long value in final fields; CounterGroup keys its counters by
 * this name.
 */
package org.apache.sqoop.submission.counter;

/**
 * A named count.
 */
public class Counter {

  private final String name;

  private final long value;

  public Counter(String name, long value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public long getValue() {
    return value;
  }
}
