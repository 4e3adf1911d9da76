package org.apache.sqoop.connector.idf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.sqoop.schema.Schema;

/**
 * The form a record takes between reader and writer: the data in its native type, with text and
 * object-array views of it.
 */
public abstract class IntermediateDataFormat<T> {

  protected T data;

  protected Schema schema;

  public T getData() {
    return data;
  }

  public void setData(T data) {
    this.data = data;
  }

  public void setSchema(Schema schema) {
    this.schema = schema;
  }

  public abstract String getCSVTextData();

  public abstract void setCSVTextData(String csvText);

  public abstract Object[] getObjectData();

  public abstract void setObjectData(Object[] data);

  public abstract void write(DataOutput out) throws IOException;

  public abstract void read(DataInput in) throws IOException;

  /**
   * The jars a job needs on its class path for this format; none of its own.
   */
  public Set<String> getJars() {
    return new HashSet<String>();
  }
}
