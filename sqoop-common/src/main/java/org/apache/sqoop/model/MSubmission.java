package org.apache.sqoop.model;

/**
 * One run of a job as the server tracks it.
 */
public class MSubmission {

  private boolean mapPhaseOnly;

  public boolean isMapPhaseOnly() {
    return mapPhaseOnly;
  }

  public void setMapPhaseOnly(boolean mapPhaseOnly) {
    this.mapPhaseOnly = mapPhaseOnly;
  }
}
