/*
 * Reads one partition of an import from the database and feeds each row to a TransEngine built
 * from the job's steps. The engine's output decides which DataWriter method receives it. The SQL
 * comes from the partitioner's baseQuery, wrapped in a range filter when the partition is ranged.
 * The read, written and skipped counters are kept on the instance for the framework to query after
 * extract returns.
 */
package org.apache.sqoop.core.connector.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.connector.ConnectorError;
import org.apache.sqoop.core.connector.jdbc.configuration.ImportJobConfiguration;
import org.apache.sqoop.core.connector.jdbc.configuration.LinkConfiguration;
import org.apache.sqoop.etl.io.DataWriter;
import org.apache.sqoop.etl.io.HBaseRecord;
import org.apache.sqoop.etl.io.HiveRecord;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.Extractor;
import org.apache.sqoop.job.etl.ExtractorContext;
import org.apache.sqoop.job.mr.ConfigurationUtils;
import org.apache.sqoop.step.TransParametersKey;
import org.apache.sqoop.transformation.TransEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the rows of its partition, passes each (as a List of its column values) through the
 * job's steps and writes what the last step gives (each HBase record of an HBaseOutput step on its
 * own, the Hive record of a HiveOutput step as such); a row that a step rejects is skipped (and
 * kept as dirty data).
 */
public class GenericJdbcImportExtractor extends Extractor<LinkConfiguration, GenericJdbcImportPartition> {

  private static final Logger LOG = LoggerFactory.getLogger(GenericJdbcImportExtractor.class);

  /**
   * These counters live on the instance, so they describe only the last extract call.
   */
  private long rowsRead = 0;

  private long rowsWritten = 0;

  private long rowsSkipped = 0;

  @Override
  public void extract(ExtractorContext context, LinkConfiguration link, Object connectorJob, Object frameworkJob,
      GenericJdbcImportPartition partition) {
    ImportJobConfiguration job = (ImportJobConfiguration) connectorJob;
    Configuration conf = ((PrefixContext) context.getContext()).getConfiguration();
    TransEngine transEngine = new TransEngine();
    // The engine must be initialized before its parameters are read or any record is transformed.
    // It is destroyed in the finally block below.
    transEngine.initialize(context.getString("org.apache.sqoop.job.trans"),
        ConfigurationUtils.getDirtyDataStoredPath(context), conf);
    DataWriter writer = context.getDataWriter();
    // The engine may supply an output field delimiter. Without one, the writer keeps its own
    // setting.
    Object delimiter = transEngine.getParameter(TransParametersKey.OUTPUT_FIELD_DELIMITER);
    if (delimiter != null) {
      writer.setFieldDelimiter(delimiter.toString());
    }
    try (Connection connection = link.connect()) {
      String sql = GenericJdbcImportPartitioner.baseQuery(connection.getMetaData(), job.table);
      if (partition.isRanged()) {
        String column = LinkConfiguration.quote(connection.getMetaData(), job.table.partitionColumn);
        // The base query is wrapped so the range can filter on the partition column by name. For
        // [0, 3) this gives "... WHERE col >= ? AND col < ?", and the last range uses "<=" so the
        // maximum value is read.
        sql = "SELECT * FROM (" + sql + ") SQOOP_PARTITION_ALIAS WHERE " + column + " >= ? AND " + column
            + (partition.isLast() ? " <= ?" : " < ?");
      }
      LOG.info("Extracting {} with: {}", partition, sql);
      try (PreparedStatement statement = connection.prepareStatement(sql)) {
        if (partition.isRanged()) {
          // Bounds are bound as parameters, in the same order as the two placeholders.
          statement.setLong(1, partition.getLower());
          statement.setLong(2, partition.getUpper());
        }
        try (ResultSet rs = statement.executeQuery()) {
          int columns = rs.getMetaData().getColumnCount();
          List<Object> out = new ArrayList<Object>();
          while (rs.next()) {
            List<Object> row = new ArrayList<Object>(columns);
            for (int i = 1; i <= columns; i++) {
              row.add(rs.getObject(i));
            }
            rowsRead++;
            // The output list is reused across rows, so it is cleared before each transRecord
            // fills it.
            out.clear();
            if (transEngine.transRecord(row, out)) {
              // When the first output is an HBase record, every element is written as one, so a
              // step giving HBase records must give nothing else.
              if (!out.isEmpty() && out.get(0) instanceof HBaseRecord) {
                for (Object record : out) {
                  writer.writeHBaseRecord((HBaseRecord) record);
                }
              } else if (out.size() == 1 && out.get(0) instanceof HiveRecord) {
                writer.writeHiveRecord((HiveRecord) out.get(0));
              } else {
                writer.writeArrayRecord(out.toArray());
              }
              // Counts source rows that passed the steps, not records written, so a row that
              // yields several HBase records adds one.
              rowsWritten++;
            }
          }
        }
      }
    } catch (SQLException e) {
      // Only SQLException is wrapped here; other exceptions from the engine or writer pass through
      // unchanged.
      throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0001, e.getMessage(), e);
    } finally {
      // Runs even when extraction fails, so the skipped count reflects the rows seen before the
      // failure.
      rowsSkipped = transEngine.getRowsSkipped();
      transEngine.destroy();
    }
  }

  @Override
  public long getRowsRead() {
    return rowsRead;
  }

  @Override
  public long getRowsSkipped() {
    return rowsSkipped;
  }

  @Override
  public long getRowsWritten() {
    return rowsWritten;
  }
}
