/*
 * Holds one map task's file list as three parallel lists that share each index. The list is
 * carried between job setup and the task through write and readFields.
 */
package org.apache.sqoop.core.connector.file;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.sqoop.job.etl.Partition;

/**
 * The remote files of one map task: for each, the index of its server in the link, its name and
 * the input path it was found below.
 */
public class FileImportPartition extends Partition {

  private final List<Integer> servers = new ArrayList<Integer>();

  private final List<String> fileNames = new ArrayList<String>();

  private final List<String> inputPaths = new ArrayList<String>();

  /**
   * Appends to all three lists together, which keeps their indexes aligned.
   */
  public void addFile(int server, String fileName, String inputPath) {
    servers.add(server);
    fileNames.add(fileName);
    inputPaths.add(inputPath);
  }

  public int size() {
    return fileNames.size();
  }

  public int getServer(int i) {
    return servers.get(i);
  }

  public String getFileName(int i) {
    return fileNames.get(i);
  }

  public String getInputPath(int i) {
    return inputPaths.get(i);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    // Appends to the lists rather than replacing them. It reads the count, then one server, name
    // and input-path triple per file, in write's order.
    for (int i = in.readInt(); i > 0; i--) {
      addFile(in.readInt(), in.readUTF(), in.readUTF());
    }
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeInt(size());
    for (int i = 0; i < size(); i++) {
      out.writeInt(servers.get(i));
      out.writeUTF(fileNames.get(i));
      out.writeUTF(inputPaths.get(i));
    }
  }

  @Override
  public String toString() {
    // Names only; servers and input paths are left out.
    return fileNames.toString();
  }
}
