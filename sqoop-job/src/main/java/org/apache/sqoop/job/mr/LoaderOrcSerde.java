package org.apache.sqoop.job.mr;

import java.io.DataInput;
import java.io.DataOutput;

import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.io.Writable;

/**
 * Wraps an ORC row, as Hive's OrcSerde does, for the ORC writer's addRow (the writer has its
 * own inspector).
 */
public class LoaderOrcSerde {

  public Writable serialize(Object row, ObjectInspector inspector) throws SerDeException {
    return new LoaderOrcSerdeRow(row);
  }

  /** A row for the ORC writer; it is never written as a Writable. */
  public static class LoaderOrcSerdeRow implements Writable {

    private final Object row;

    LoaderOrcSerdeRow(Object row) {
      this.row = row;
    }

    public Object getRow() {
      return row;
    }

    @Override
    public void write(DataOutput out) {
      throw new UnsupportedOperationException("can't write the row");
    }

    @Override
    public void readFields(DataInput in) {
      throw new UnsupportedOperationException("can't read the row");
    }
  }
}
