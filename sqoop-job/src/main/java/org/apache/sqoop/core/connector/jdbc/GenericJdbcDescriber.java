/*
 * Builds the job description strings shown for the database end of a job. For an IMPORT the input
 * source is the database, and for an EXPORT the output target is. The other end of each job falls
 * through to FrameworkDescriber.
 */
package org.apache.sqoop.core.connector.jdbc;

import org.apache.commons.lang.StringUtils;
import org.apache.sqoop.core.connector.jdbc.configuration.ExportJobConfiguration;
import org.apache.sqoop.core.connector.jdbc.configuration.ImportJobConfiguration;
import org.apache.sqoop.core.connector.jdbc.configuration.TableForm;
import org.apache.sqoop.job.etl.FrameworkDescriber;
import org.apache.sqoop.model.MJob;

/**
 * Describes the database side of a job as "JDBC:schema.table" (or "JDBC:" and the query); the
 * framework side is described by FrameworkDescriber.
 */
public class GenericJdbcDescriber extends FrameworkDescriber {

  private static final String JDBC_CONNECTOR_DESC_NAME = "JDBC";

  @Override
  public String getInputSource(MJob.Type jobType, Object connectorJobConf, Object frameworkJobConf, String transformation) {
    if (MJob.Type.IMPORT.equals(jobType)) {
      // The cast holds only because the connector hands IMPORT jobs an ImportJobConfiguration.
      return generateString(JDBC_CONNECTOR_DESC_NAME, describe(((ImportJobConfiguration) connectorJobConf).table));
    }
    return super.getInputSource(jobType, connectorJobConf, frameworkJobConf, transformation);
  }

  @Override
  public String getOutputTarget(MJob.Type jobType, Object connectorJobConf, Object frameworkJobConf, String transformation) {
    if (MJob.Type.EXPORT.equals(jobType)) {
      return generateString(JDBC_CONNECTOR_DESC_NAME, describe(((ExportJobConfiguration) connectorJobConf).table));
    }
    return super.getOutputTarget(jobType, connectorJobConf, frameworkJobConf, transformation);
  }

  /**
   * A non-blank sql wins over any table name. Otherwise, schema "s" and table "t" give "s.t", and
   * a blank schema gives just "t". Names are shown as typed, unquoted.
   */
  private static String describe(TableForm table) {
    if (StringUtils.isNotBlank(table.sql)) {
      return table.sql;
    }
    return StringUtils.isBlank(table.schemaName) ? table.tableName : table.schemaName + "." + table.tableName;
  }
}
