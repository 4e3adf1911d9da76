/*
 * Groups input files, each file kept whole from offset 0, into lists that are each read by one map
 * task, either by a fixed group count or by a size limit per group.
 */
package org.apache.sqoop.utils.file.split;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.sqoop.etl.io.FileBean;
import org.apache.sqoop.etl.io.FileSplitInfo;
import org.apache.sqoop.job.etl.ExtractorType;

/**
 * Shares files among map tasks. With ExtractorType NUM, into that many groups (each file goes to
 * the group with the fewest bytes); otherwise into groups of about that many MB each.
 */
public class FileSplitContext {

  private static final long MB = 1024L * 1024L;

  private final List<FileBean> files;

  private final ExtractorType extractorType;

  private final SplitType splitType;

  public FileSplitContext(List<FileBean> files, ExtractorType extractorType, SplitType splitType) {
    this.files = files;
    this.extractorType = extractorType;
    this.splitType = splitType;
  }

  public List<List<FileSplitInfo>> getSplits() throws IOException {
    List<List<FileSplitInfo>> splits = new ArrayList<List<FileSplitInfo>>();
    if (ExtractorType.NUM.equals(extractorType.getType())) {
      // The count is clamped to between 1 and the number of files: 5 requested for 3 files gives 3
      // groups, and no files gives one empty group.
      int groups = (int) Math.max(1, Math.min(extractorType.getExtractorValue(), files.size()));
      long[] sizes = new long[groups];
      for (int i = 0; i < groups; i++) {
        splits.add(new ArrayList<FileSplitInfo>());
      }
      for (FileBean file : files) {
        // Greedy choice, with ties going to the lowest index: sizes 10, 7 and 5 into 2 groups give
        // 10 in group 0, and 7 then 5 in group 1.
        int smallest = 0;
        for (int i = 1; i < groups; i++) {
          if (sizes[i] < sizes[smallest]) {
            smallest = i;
          }
        }
        sizes[smallest] += file.getFileSize();
        splits.get(smallest).add(new FileSplitInfo(file.getFileName(), 0, file.getFileSize(), false));
      }
    } else {
      // The value is in MB with at least 1 MB; a full group is closed before the file that would
      // overflow it.
      long limit = Math.max(1, extractorType.getExtractorValue()) * MB;
      List<FileSplitInfo> group = new ArrayList<FileSplitInfo>();
      long size = 0;
      for (FileBean file : files) {
        // A group that is still empty always accepts the file, so a file bigger than the limit
        // sits alone: with a 2 MB limit, files of 1.5, 1 and 3 MB give three groups.
        if (!group.isEmpty() && size + file.getFileSize() > limit) {
          splits.add(group);
          group = new ArrayList<FileSplitInfo>();
          size = 0;
        }
        group.add(new FileSplitInfo(file.getFileName(), 0, file.getFileSize(), false));
        size += file.getFileSize();
      }
      if (!group.isEmpty()) {
        splits.add(group);
      }
    }
    return splits;
  }
}
