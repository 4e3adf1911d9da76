package org.apache.sqoop.etl.io;

/**
 * One row for a Hive output table: its partition path and its column values.
 */
public class HiveRecord {

  private PData pData;
  private HiveData hiveData;

  public PData getpData() {
    return pData;
  }

  public void setpData(PData pData) {
    this.pData = pData;
  }

  public HiveData getHiveData() {
    return hiveData;
  }

  public void setHiveData(HiveData hiveData) {
    this.hiveData = hiveData;
  }
}
