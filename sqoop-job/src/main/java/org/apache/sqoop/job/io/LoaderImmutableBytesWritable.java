/*
 * Wraps a byte range (array, offset, length) as a Hadoop key without copying the array. It
 * serializes as a 4-byte length followed by just those bytes, and readFields reads them back into
 * a new array at offset 0. Ordering and equality compare the range bytes as unsigned values, in
 * lexicographic order. The static block registers a raw comparator so Hadoop can sort serialized
 * keys without rebuilding objects. An instance made with the no-argument constructor must get set
 * or readFields before get or getLength, which otherwise throw.
 */
package org.apache.sqoop.job.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

public class LoaderImmutableBytesWritable
  implements WritableComparable<LoaderImmutableBytesWritable> {

  private byte[] bytes;
  private int offset;
  private int length;

  static {
    // Registration runs when the class loads, so any job that touches this class gets the raw
    // comparator for it.
    WritableComparator.define(LoaderImmutableBytesWritable.class, new Comparator());
  }

  public LoaderImmutableBytesWritable() {
    super();
  }

  public LoaderImmutableBytesWritable(byte[] bytes) {
    // The caller's array is kept, not copied, so later changes to it show through this key.
    this(bytes, 0, bytes.length);
  }

  public LoaderImmutableBytesWritable(LoaderImmutableBytesWritable ibw) {
    this(ibw.get(), ibw.getOffset(), ibw.getLength());
  }

  public LoaderImmutableBytesWritable(byte[] b, int offset, int length) {
    this.bytes = b;
    this.offset = offset;
    this.length = length;
  }

  /**
   * Returns the whole backing array, not just the range, so callers must apply getOffset and
   * getLength themselves.
   */
  public byte[] get() {
    if (this.bytes == null) {
      throw new IllegalStateException("Uninitialiized. Null constructor " +
                "called w/o accompaying readFields invocation");
    }
    return this.bytes;
  }

  public void set(byte[] b) {
    set(b, 0, b.length);
  }

  public void set(byte[] b, int offset, int length) {
    this.bytes = b;
    this.offset = offset;
    this.length = length;
  }

  @Deprecated
  public int getSize() {
    if (this.bytes == null) {
      throw new IllegalStateException("Uninitialiized. Null constructor " +
                "called w/o accompaying readFields invocation");
    }
    return this.length;
  }

  
  public int getLength() {
    if (this.bytes == null) {
      throw new IllegalStateException("Uninitialiized. Null constructor " +
                "called w/o accompaying readFields invocation");
    }
    return this.length;
  }

  
  /**
   * Has no null check, so on an uninitialized instance it returns 0 instead of throwing.
   */
  public int getOffset(){
    return this.offset;
  }

  public void readFields(final DataInput in) throws IOException {
    // A new array of exactly length bytes replaces any shared one, which is why offset is reset to
    // 0.
    this.length = in.readInt();
    this.bytes = new byte[this.length];
    in.readFully(this.bytes, 0, this.length);
    this.offset = 0;
  }

  public void write(final DataOutput out) throws IOException {
    out.writeInt(this.length);
    out.write(this.bytes, this.offset, this.length);
  }

  
  @Override
  public int hashCode() {
    // Hashes only the range, using signed byte values: for the bytes {1, 2}, 31*1+1 = 32, then
    // 31*32+2 = 994, and 0xFF contributes -1.
    int hash = 1;
    for (int i = offset; i < offset + length; i++)
      hash = (31 * hash) + (int) bytes[i];
    return hash;
  }

  
  public int compareTo(final LoaderImmutableBytesWritable that) {
    // Bytes are compared as unsigned values, and when one range is a prefix of the other, the
    // shorter range sorts first.
    return WritableComparator.compareBytes(
        this.bytes, this.offset, this.length,
        that.bytes, that.offset, that.length);
  }

  public int compareTo(final byte [] that) {
    return WritableComparator.compareBytes(
        this.bytes, this.offset, this.length,
        that, 0, that.length);
  }

  
  @Override
  public boolean equals(Object right_obj) {
    // A byte[] argument is compared in full against this range, so an array equal to just the
    // range counts as equal.
    if (right_obj instanceof byte []) {
      return compareTo((byte [])right_obj) == 0;
    }
    if (right_obj instanceof LoaderImmutableBytesWritable) {
      return compareTo((LoaderImmutableBytesWritable)right_obj) == 0;
    }
    return false;
  }

  
  @Override
  public String toString() {
    // Each byte is written as two lowercase hex digits separated by spaces, so {0x0A, 0xFF} gives
    // "0a ff"; substring(1) drops the leading space, and an empty range gives "".
    StringBuilder sb = new StringBuilder(3*this.length);
    final int endIdx = this.offset + this.length;
    for (int idx = this.offset; idx < endIdx; idx++) {
      sb.append(' ');
      String num = Integer.toHexString(0xff & this.bytes[idx]);
      if (num.length() < 2) {
        sb.append('0');
      }
      sb.append(num);
    }
    return sb.length() > 0 ? sb.substring(1): "";
  }

  
  public static class Comparator  extends WritableComparator {
    /**
     * BytesWritable's comparator skips a 4-byte length prefix before comparing, which matches the
     * layout that write produces.
     */
    private BytesWritable.Comparator comparator =
      new BytesWritable.Comparator();

    @Override
    public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
      return comparator.compare(b1, s1, l1, b2, s2, l2);
    }
  }

  
  /**
   * Copies only the array references into the result, not the bytes they hold.
   */
  public static byte [][] toArray(final List<byte []> array) {
    
    byte [][] results = new byte[array.size()][];
    for (int i = 0; i < array.size(); i++) {
      results[i] = array.get(i);
    }
    return results;
  }

  /**
   * Unlike get, this returns a new array holding only the range.
   */
  public byte[] copyBytes() {
    return Arrays.copyOfRange(bytes, offset, offset+length);
  }
}
