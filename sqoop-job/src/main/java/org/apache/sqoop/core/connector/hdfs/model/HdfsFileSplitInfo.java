/*
 * Holds one split of an export partition as plain fields and carries it between processes. The
 * FileSplitInfo constructor copies each value, and write and readFields stream the five fields in
 * one fixed order: a UTF string, two longs, then two booleans.
 */
package org.apache.sqoop.core.connector.hdfs.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.sqoop.etl.io.FileSplitInfo;

/**
 * A byte range of one HDFS file (or an empty directory) in an export partition.
 */
public class HdfsFileSplitInfo {

  private String fileName;

  private long startPos;

  private long length;

  private boolean emptyDir;

  private boolean skipped;

  public HdfsFileSplitInfo() {
  }

  public HdfsFileSplitInfo(FileSplitInfo info) {
    this(info.getFileName(), info.getStartPos(), info.getLength(), info.isEmptyDir(), info.isSkipped());
  }

  public HdfsFileSplitInfo(String fileName, long startPos, long length, boolean emptyDir, boolean skipped) {
    this.fileName = fileName;
    this.startPos = startPos;
    this.length = length;
    this.emptyDir = emptyDir;
    this.skipped = skipped;
  }

  /**
   * Reads in exactly the order that write writes. A field added to one method must be added to the
   * other at the same place, or every field after it is misread.
   */
  public void readFields(DataInput in) throws IOException {
    fileName = in.readUTF();
    startPos = in.readLong();
    length = in.readLong();
    emptyDir = in.readBoolean();
    skipped = in.readBoolean();
  }

  /**
   * writeUTF throws on a null fileName, so an instance made by the no-argument constructor can
   * only be written after readFields has filled it.
   */
  public void write(DataOutput out) throws IOException {
    out.writeUTF(fileName);
    out.writeLong(startPos);
    out.writeLong(length);
    out.writeBoolean(emptyDir);
    out.writeBoolean(skipped);
  }

  public String getFileName() {
    return fileName;
  }

  public long getStartPos() {
    return startPos;
  }

  public long getLength() {
    return length;
  }

  public boolean isEmptyDir() {
    return emptyDir;
  }

  public boolean isSkipped() {
    return skipped;
  }
}
