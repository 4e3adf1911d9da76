package org.apache.sqoop.job.etl.Hdfs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.sqoop.core.connector.hdfs.model.HdfsFileSplitInfo;
import org.apache.sqoop.job.etl.Partition;

/**
 * Partition made of a set of HDFS file splits under a common root path.
 */
public class HdfsExportPartition extends Partition {
  // store all partition splits info in fileSplits
  private List<HdfsFileSplitInfo> fileSplits;
  private String rootPath;

  /**
   * construct with  root path and fileSplits information.
   * This used to represent a partition.
   * @param rootPath root path of the splits
   * @param fileSplits file splits belonging to this partition
   */
  public HdfsExportPartition(String rootPath, List<HdfsFileSplitInfo> fileSplits) {
    this.fileSplits = fileSplits;
    this.rootPath = rootPath;
  }

  /**
   * empty construction
   */
  public HdfsExportPartition() {
  }

  public String getRootPath() {
    return this.rootPath;
  }
  public List<HdfsFileSplitInfo> getFileSplits() {
    return this.fileSplits;
  }

  /**
   * Field order must mirror write(): root path in modified UTF-8, split count, then each split. A
   * change on one side must be made on the other.
   */
  @Override
  public void readFields(DataInput in) throws IOException {
    this.rootPath = in.readUTF();
    int splitNum = in.readInt();
    // A zero count gives an empty list, never null.
    this.fileSplits = new ArrayList<HdfsFileSplitInfo>(splitNum);
    for (int i = 0; i < splitNum; i++) {
      HdfsFileSplitInfo fileSplitInfo = new HdfsFileSplitInfo();
      fileSplitInfo.readFields(in);
      fileSplits.add(fileSplitInfo);
    }
  }

  /**
   * Needs rootPath and fileSplits set, as after the two-argument constructor or readFields; the
   * no-argument constructor leaves both null.
   */
  @Override
  public void write(DataOutput out) throws IOException {
    out.writeUTF(rootPath);
    out.writeInt(fileSplits.size());
    for (HdfsFileSplitInfo fileSplit : fileSplits) {
      fileSplit.write(out);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("rootPath:").append(this.rootPath).append(", {");
    // Puts the separator between splits only, not before the first.
    boolean first = true;
    for (HdfsFileSplitInfo fileSplit : fileSplits) {
      if (first) {
        first = false;
      } else {
        sb.append(", ");
      }
      long offset=fileSplit.getStartPos();
      long length=fileSplit.getLength();
      sb.append(fileSplit.getFileName());
      sb.append(" (offset=").append(offset);
      // end is offset plus length, e.g. offset 100 and length 50 print end=150.
      sb.append(", end=").append(offset+length);
      sb.append(", length=").append(length);
      sb.append(", isEmptyDir=").append(fileSplit.isEmptyDir());
      sb.append(", isSkipped=").append(fileSplit.isSkipped());
      sb.append(")");
    }
    sb.append("}");

    return sb.toString();
  }
}
