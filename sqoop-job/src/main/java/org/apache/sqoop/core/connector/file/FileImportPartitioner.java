/*
 * Builds the IMPORT partitions by listing each server's files and dealing them round-robin with
 * one counter shared across all servers, so no file is split.
 */
package org.apache.sqoop.core.connector.file;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.sqoop.etl.io.FileBean;
import org.apache.sqoop.job.etl.Partition;
import org.apache.sqoop.job.etl.Partitioner;
import org.apache.sqoop.job.etl.PartitionerContext;

/**
 * Lists the files of each server below its input path and deals them out, whole, to at most as
 * many partitions as the job has extractors.
 */
public class FileImportPartitioner extends Partitioner<FileServerLink, ImportJobConfiguration> {

  @Override
  public List<Partition> getPartitions(PartitionerContext context, FileServerLink link, ImportJobConfiguration job) {
    List<Partition> partitions = new ArrayList<Partition>();
    long extractors = context.getExtractorType().getExtractorValue();
    // Path i belongs to link server i, so the input paths and the link's server lists line up by
    // index.
    String[] paths = StringUtils.split(job.file.inputPath, ";");
    long files = 0;
    for (int i = 0; i < paths.length; i++) {
      FileServer server = link.connect(i);
      try {
        for (FileBean file : server.list(paths[i], job.file.fileFilter, job.file.pathFilter)) {
          // index is at most partitions.size(), so partitions are created in order. With 3
          // extractors, 5 files go out as 0,3 / 1,4 / 2; 2 files make only 2 partitions, and no
          // files make none.
          int index = (int) (files++ % extractors);
          if (index == partitions.size()) {
            partitions.add(new FileImportPartition());
          }
          ((FileImportPartition) partitions.get(index)).addFile(i, file.getFileName(), file.getInputPath());
        }
      } finally {
        server.close();
      }
    }
    return partitions;
  }
}
