package org.apache.sqoop.job.mr;

import java.io.DataInput;
import java.io.DataOutput;

import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.io.Writable;

/**
 * Pairs an ORC row with its inspector, as Hive's OrcSerde does, for the ORC writer's addRow.
 */
public class LoaderOrcSerde {

  public Writable serialize(Object row, ObjectInspector inspector) throws SerDeException {
    return new LoaderOrcSerdeRow(row, inspector);
  }

  /** A row for the ORC writer; it is never written as a Writable. */
  public static class LoaderOrcSerdeRow implements Writable {

    private final Object row;

    private final ObjectInspector inspector;

    LoaderOrcSerdeRow(Object row, ObjectInspector inspector) {
      this.row = row;
      this.inspector = inspector;
    }

    public Object getRow() {
      return row;
    }

    public ObjectInspector getInspector() {
      return inspector;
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
