/*
 * Implements Reporter with no reporting side effects. It returns the split given at construction
 * and one shared counter for every counter lookup, while progress, status and counter increments
 * are ignored and getProgress always returns 0.
 */
package org.apache.sqoop.job.etl.hcat;

import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.Reporter;

public class HcatalogStatusReporter implements Reporter {
  
  private Counters.Counter counter;
  private InputSplit inputSplit;

  public HcatalogStatusReporter(InputSplit inputSplit) {
    this.counter = new Counters.Counter();
    this.inputSplit = inputSplit;
  }
  
  @Override
  public void progress() {
    
  }

  @Override
  public Counters.Counter getCounter(Enum<?> name) {
    // Every enum, group or name maps to this same Counter instance, so a value set through one
    // lookup is seen through all the others.
    return this.counter;
  }

  @Override
  public Counters.Counter getCounter(String group, String name) {
    return this.counter;
  }

  @Override
  public InputSplit getInputSplit() throws UnsupportedOperationException {
    return inputSplit;
  }

  @Override
  public float getProgress() {
    return 0;
  }

  @Override
  public void incrCounter(Enum<?> key, long amount) {
    
  }

  @Override
  public void incrCounter(String group, String counter, long amount) {
    
  }

  @Override
  public void setStatus(String status) {
    
  }

}
