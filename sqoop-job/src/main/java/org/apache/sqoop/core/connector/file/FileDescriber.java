/*
 * Describes a job's endpoints as text, taking the file server side from the connector job
 * configuration and leaving the other side to FrameworkDescriber. An IMPORT's input and an
 * EXPORT's output combine the name given at construction with the configured path; the other
 * direction falls through to the superclass.
 */
package org.apache.sqoop.core.connector.file;

import org.apache.sqoop.job.etl.FrameworkDescriber;
import org.apache.sqoop.model.MJob;

/**
 * Describes the file server side of a job as "SFTP:path" or "FTP:path"; the framework side is
 * described by FrameworkDescriber.
 */
public class FileDescriber extends FrameworkDescriber {

  private final String name;

  public FileDescriber(String name) {
    this.name = name;
  }

  @Override
  public String getInputSource(MJob.Type jobType, Object connectorJobConf, Object frameworkJobConf, String transformation) {
    if (MJob.Type.IMPORT.equals(jobType)) {
      // The cast requires an ImportJobConfiguration for every IMPORT.
      return generateString(name, ((ImportJobConfiguration) connectorJobConf).file.inputPath);
    }
    return super.getInputSource(jobType, connectorJobConf, frameworkJobConf, transformation);
  }

  @Override
  public String getOutputTarget(MJob.Type jobType, Object connectorJobConf, Object frameworkJobConf, String transformation) {
    if (MJob.Type.EXPORT.equals(jobType)) {
      // FileExportLoader.form accepts either the SFTP or the FTP export configuration.
      return generateString(name, FileExportLoader.form(connectorJobConf).outputPath);
    }
    return super.getOutputTarget(jobType, connectorJobConf, frameworkJobConf, transformation);
  }
}
