/*
 * Holds a record either as a delimited string or as an Object[], and converts between the two
 * forms on demand using the field delimiter. Serialization writes the type, the delimiter and then
 * the content. Array values are written as text with a null flag, so after readFields each element
 * is a String or null. Ordering, equality, hash and toString all use the string form, so an array
 * record and the string of its joined values are equal.
 */
package org.apache.sqoop.job.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableUtils;

/**
 * One record between a mapper and what writes it: an array of values or a line of text, each
 * readable as the other (the line joins the values with the field delimiter). A record that can't
 * be given in the form asked for counts as skipped.
 */
public class Data implements WritableComparable<Data> {

  /**
   * With this type, write emits only the type and the delimiter, and readFields sets content to
   * null.
   */
  public static final int EMPTY_DATA = 0;

  public static final int CSV_RECORD = 1;

  public static final int ARRAY_RECORD = 2;

  private String fieldDelimiter = ",";

  private int type = EMPTY_DATA;

  private Object content;

  /**
   * Counts conversions in getContent that threw, such as a cast failing because content doesn't
   * have the form of its type. It is never reset and never serialized.
   */
  private long skippedRows;

  public void setFieldDelimiter(String fieldDelimiter) {
    this.fieldDelimiter = fieldDelimiter;
  }

  public String getFieldDelimiter() {
    return fieldDelimiter;
  }

  /**
   * The object must match the type: a String for CSV_RECORD and an Object[] for ARRAY_RECORD,
   * since write casts by type.
   */
  public void setContent(Object content, int type) {
    this.content = content;
    this.type = type;
  }

  public int getType() {
    return type;
  }

  /**
   * The record as an Object[] (ARRAY_RECORD) or a String (CSV_RECORD); null when it has none.
   */
  public Object getContent(int targetType) {
    // When the type is unchanged or there is no content, the stored object itself is returned.
    if (content == null || targetType == type) {
      return content;
    }
    try {
      if (targetType == CSV_RECORD) {
        return StringUtils.join((Object[]) content, fieldDelimiter);
      }
      if (targetType == ARRAY_RECORD) {
        // The delimiter is matched as a whole string and empty tokens are kept: "a,,b" gives ["a",
        // "", "b"].
        return StringUtils.splitByWholeSeparatorPreserveAllTokens((String) content, fieldDelimiter);
      }
    } catch (RuntimeException e) {
      skippedRows++;
      return null;
    }
    // Reached for any target type other than the two record forms, for example EMPTY_DATA asked of
    // a record that holds content.
    throw new IllegalArgumentException("Unknown record type " + targetType);
  }

  public long getSkippedRows() {
    return skippedRows;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    // The field order here must match readFields: type, delimiter, then content.
    out.writeInt(type);
    Text.writeString(out, fieldDelimiter);
    if (type == CSV_RECORD) {
      Text.writeString(out, (String) content);
    } else if (type == ARRAY_RECORD) {
      Object[] values = (Object[]) content;
      WritableUtils.writeVInt(out, values.length);
      for (Object value : values) {
        // A flag is written before each value to mark null, because Text can't hold null. Other
        // values are stored through toString, so they come back as strings.
        out.writeBoolean(value == null);
        if (value != null) {
          Text.writeString(out, value.toString());
        }
      }
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    type = in.readInt();
    fieldDelimiter = Text.readString(in);
    if (type == CSV_RECORD) {
      content = Text.readString(in);
    } else if (type == ARRAY_RECORD) {
      Object[] values = new Object[WritableUtils.readVInt(in)];
      for (int i = 0; i < values.length; i++) {
        values[i] = in.readBoolean() ? null : Text.readString(in);
      }
      content = values;
    } else {
      content = null;
    }
  }

  @Override
  public int compareTo(Data other) {
    // String.valueOf turns a missing string form into "null". Calling getContent here can also add
    // to skippedRows if a conversion fails.
    return String.valueOf(getContent(CSV_RECORD)).compareTo(String.valueOf(other.getContent(CSV_RECORD)));
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Data && compareTo((Data) other) == 0;
  }

  @Override
  public int hashCode() {
    return String.valueOf(getContent(CSV_RECORD)).hashCode();
  }

  @Override
  public String toString() {
    return String.valueOf(getContent(CSV_RECORD));
  }
}
