/*
 * One byte range of a source file for a map task, or an empty directory. For example, startPos 100
 * with length 50 covers bytes 100 to 149.
 */
package org.apache.sqoop.etl.io;

/**
 * A byte range of one file that a map task reads.
 */
public class FileSplitInfo {

  private final String fileName;

  private final long startPos;

  private final long length;

  private final boolean emptyDir;

  /**
   * The only field that can change after construction; it starts false until setSkipped marks the
   * split.
   */
  private boolean skipped;

  public FileSplitInfo(String fileName, long startPos, long length, boolean emptyDir) {
    this.fileName = fileName;
    this.startPos = startPos;
    this.length = length;
    this.emptyDir = emptyDir;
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

  public void setSkipped(boolean skipped) {
    this.skipped = skipped;
  }
}
