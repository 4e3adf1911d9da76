/*
 * Serializes the array as an int count followed, for each element, by a boolean presence flag and,
 * when present, the Text-encoded string; readFields reverses this into a new array.
 */
package org.apache.sqoop.etl.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

/**
 * A row of strings that Hadoop can serialize; a null value is kept as null.
 */
public class StringArrayWritable implements Writable {

  private String[] values = new String[0];

  public StringArrayWritable() {
  }

  public String[] get() {
    return values;
  }

  public void set(String[] values) {
    this.values = values;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeInt(values.length);
    for (String value : values) {
      // The flag lets null survive a round trip: {"a", null} is written as 2, true, "a", false.
      out.writeBoolean(value != null);
      if (value != null) {
        Text.writeString(out, value);
      }
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    values = new String[in.readInt()];
    for (int i = 0; i < values.length; i++) {
      values[i] = in.readBoolean() ? Text.readString(in) : null;
    }
  }
}
