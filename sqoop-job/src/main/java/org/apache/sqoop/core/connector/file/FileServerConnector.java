package org.apache.sqoop.core.connector.file;

import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.connector.spi.SqoopConnector;
import org.apache.sqoop.job.etl.Describer;
import org.apache.sqoop.job.etl.Extractor;
import org.apache.sqoop.job.etl.Hdfs.HdfsBinaryImportLoader;
import org.apache.sqoop.job.etl.Loader;
import org.apache.sqoop.job.etl.Partitioner;
import org.apache.sqoop.model.MJob;

/**
 * A connector to SFTP or FTP servers: IMPORT reads their files (FileImportPartitioner,
 * FileImportExtractor), EXPORT writes files to them (FileExportLoader).
 */
public abstract class FileServerConnector extends SqoopConnector {

  private static final String CONTEXT = "loader.job.connector.context.";

  private final String name;

  private final Class<?> linkConfigurationClass;

  private final Class<?> exportJobConfigurationClass;

  /** name is the target kind that HdfsExportPartitioner reads as TARGET_CONNECTOR. */
  protected FileServerConnector(String name, Class<?> linkConfigurationClass, Class<?> exportJobConfigurationClass) {
    this.name = name;
    this.linkConfigurationClass = linkConfigurationClass;
    this.exportJobConfigurationClass = exportJobConfigurationClass;
  }

  @Override
  public Class<?> getLinkConfigurationClass() {
    return linkConfigurationClass;
  }

  @Override
  public Class<?> getJobConfigurationClass(MJob.Type jobType) {
    return MJob.Type.IMPORT.equals(jobType) ? ImportJobConfiguration.class : exportJobConfigurationClass;
  }

  @Override
  public Class<? extends Partitioner> getPartitioner() {
    return FileImportPartitioner.class;
  }

  @Override
  public Class<? extends Extractor> getExtractor() {
    return FileImportExtractor.class;
  }

  @Override
  public Class<? extends Loader> getLoader() {
    return FileExportLoader.class;
  }

  @Override
  public Describer getDescriber() {
    return new FileDescriber(name);
  }

  /**
   * EXPORT: the target kind, by which HdfsExportPartitioner and HdfsExportExtractor know a file
   * server. IMPORT: whether the directory structure is kept, and the binary copy's loader.
   */
  @Override
  public void configureJob(MJob.Type jobType, Object connectorJobConf, Configuration conf) {
    if (MJob.Type.EXPORT.equals(jobType)) {
      conf.set(CONTEXT + "TARGET_CONNECTOR", name);
      return;
    }
    ImportFileForm form = ((ImportJobConfiguration) connectorJobConf).file;
    if (form.keepDirStructure != null) {
      conf.set(CONTEXT + "loader.job.keep.directory.structure", form.keepDirStructure.toString());
    }
    if (Boolean.TRUE.equals(form.isBinary)) {
      conf.set("loader.job.etl.loader", HdfsBinaryImportLoader.class.getName());
    }
  }
}
