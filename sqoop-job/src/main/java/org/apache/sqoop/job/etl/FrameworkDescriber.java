/*
 * Builds the source and target descriptions for a job. Export jobs describe their input by source
 * type, and import jobs describe their output by storage type. Every other case is passed on to
 * Describer. For the HBase cases, a TransEngine is built from the transformation text so that
 * table and family names can be read.
 */
package org.apache.sqoop.job.etl;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.framework.configuration.ExportJobConfiguration;
import org.apache.sqoop.framework.configuration.ImportJobConfiguration;
import org.apache.sqoop.framework.configuration.InputForm;
import org.apache.sqoop.framework.configuration.OutputForm;
import org.apache.sqoop.framework.configuration.SourceType;
import org.apache.sqoop.framework.configuration.StorageType;
import org.apache.sqoop.model.MJob;
import org.apache.sqoop.step.TransParametersKey;
import org.apache.sqoop.transformation.TransEngine;

public abstract class FrameworkDescriber extends Describer {

  private static final String HDFS_CONNECTOR_DESC_NAME = "HDFS";
  private static final String HBASE_CONNECTOR_DESC_NAME = "HBASE";
  private static final String HCAT_CONNECTOR_DESC_NAME = "HIVE";

  @Override
  public String getInputSource(MJob.Type jobType, Object connectorJobConf, Object frameworkJobConf, String transformation) {
    // Only export jobs have an input form handled here.
    if (!MJob.Type.EXPORT.equals(jobType)) {
      return super.getInputSource(jobType, connectorJobConf, frameworkJobConf, transformation);
    }
    // For export jobs, frameworkJobConf is assumed to be an ExportJobConfiguration, and any other
    // type makes this cast throw.
    InputForm frameworkIntputForm = ((ExportJobConfiguration) frameworkJobConf).input;
    SourceType source = frameworkIntputForm.sourceType;
    switch (source) {
      case HDFS:
        return generateString(HDFS_CONNECTOR_DESC_NAME, frameworkIntputForm.inputDirectory);
      case HBASE:
        // A new engine is built on each call from the transformation string and an empty
        // Configuration, and is used only to read parameters.
        TransEngine transEngine = new TransEngine();
        transEngine.initialize(transformation, null, new Configuration());
        List<List<String>> families = (List<List<String>>) transEngine.getParameter(TransParametersKey.HBASE_FAMILY_LIST);
        // When the family list is missing or empty, the table name is paired with an empty family
        // string.
        if(families == null || families.size() == 0) {
          return generateString(HBASE_CONNECTOR_DESC_NAME, (String) transEngine.getParameter(TransParametersKey.HBASE_TABLE_NAMES), "");
        } else {
          // Only the first inner list is used, joined with commas. For example,
          // [["f1","f2"],["g"]] gives "f1,f2".
          String familyStr = StringUtils.join(families.get(0), ",");
          return generateString(HBASE_CONNECTOR_DESC_NAME, (String) transEngine.getParameter(TransParametersKey.HBASE_TABLE_NAMES), familyStr);
        }
      // SPARK and HIVE sources share the HIVE label and are described by the input directory.
      case SPARK:
      case HIVE:
        return generateString(HCAT_CONNECTOR_DESC_NAME, frameworkIntputForm.inputDirectory);
      default:
        return super.getInputSource(jobType, connectorJobConf, frameworkJobConf, transformation);
    }
  }

  @Override
  public String getOutputTarget(MJob.Type jobType, Object connectorJobConf, Object frameworkJobConf, String transformation) {
    // Only import jobs have an output form handled here.
    if (!MJob.Type.IMPORT.equals(jobType)) {
      return super.getOutputTarget(jobType, connectorJobConf, frameworkJobConf, transformation);
    }
    OutputForm frameworkOutputForm = ((ImportJobConfiguration) frameworkJobConf).output;
    StorageType storage = frameworkOutputForm.storageType;
    switch (storage) {
      case HDFS:
        return generateString(HDFS_CONNECTOR_DESC_NAME, frameworkOutputForm.outputDirectory);
      // Both HBase write modes get the same description. Here the family names are read as a
      // single string, while the export path reads a list of lists.
      case HBASE_BULKLOAD:
      case HBASE_PUTLIST:
        TransEngine transEngine = new TransEngine();
        transEngine.initialize(transformation, null, new Configuration());
        return generateString(HBASE_CONNECTOR_DESC_NAME, (String) transEngine.getParameter(TransParametersKey.HBASE_TABLE_NAMES), (String) transEngine.getParameter(TransParametersKey.HBASE_FAMILY_NAMES));
      default:
        return super.getOutputTarget(jobType, connectorJobConf, frameworkJobConf, transformation);
    }
  }

}
