/*
 * Splits an import into partitions by querying MIN and MAX of the partition column over
 * baseQuery's rows. It then cuts that span into equal-width ranges. The extractor later rebuilds
 * the same base query and filters it by each range, so both must build the same SQL for the same
 * form.
 */
package org.apache.sqoop.core.connector.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.connector.ConnectorError;
import org.apache.sqoop.core.connector.jdbc.configuration.ImportJobConfiguration;
import org.apache.sqoop.core.connector.jdbc.configuration.LinkConfiguration;
import org.apache.sqoop.core.connector.jdbc.configuration.TableForm;
import org.apache.sqoop.job.etl.Partition;
import org.apache.sqoop.job.etl.Partitioner;
import org.apache.sqoop.job.etl.PartitionerContext;

/**
 * One partition, or, with a partition column and more than one extractor, one range of that
 * column's values per extractor.
 */
public class GenericJdbcImportPartitioner extends Partitioner<LinkConfiguration, ImportJobConfiguration> {

  @Override
  public List<Partition> getPartitions(PartitionerContext context, LinkConfiguration link, ImportJobConfiguration job) {
    List<Partition> partitions = new ArrayList<Partition>();
    long extractors = context.getExtractorType().getExtractorValue();
    // Without a partition column, or with one extractor or fewer, a single unranged partition
    // reads everything.
    if (StringUtils.isBlank(job.table.partitionColumn) || extractors <= 1) {
      partitions.add(new GenericJdbcImportPartition());
      return partitions;
    }
    try (Connection connection = link.connect(); Statement statement = connection.createStatement()) {
      String column = LinkConfiguration.quote(connection.getMetaData(), job.table.partitionColumn);
      String sql = "SELECT MIN(" + column + "), MAX(" + column + ") FROM ("
          + baseQuery(connection.getMetaData(), job.table) + ") SQOOP_PARTITION_ALIAS";
      try (ResultSet rs = statement.executeQuery(sql)) {
        // An aggregate query returns exactly one row even when there are no rows to aggregate, so
        // next is not checked.
        rs.next();
        long min = rs.getLong(1);
        // A null MIN means the query matched no rows (or only nulls), so one unranged partition is
        // enough.
        if (rs.wasNull()) {
          partitions.add(new GenericJdbcImportPartition());
          return partitions;
        }
        long max = rs.getLong(2);
        // Adding extractors before dividing rounds up. For min 0, max 9 and 4 extractors, step is
        // 13 / 4 = 3, giving [0, 3), [3, 6) and [6, 9], which is three partitions, not four. The
        // floor of 1 keeps the loop moving when the span is smaller than the extractor count.
        long step = Math.max(1, (max - min + extractors) / extractors);
        for (long lower = min; lower <= max; lower += step) {
          // Clamping to max makes the final range end exactly at max. When min equals max, for
          // example 5, this gives the single last range [5, 5].
          long upper = Math.min(lower + step, max);
          partitions.add(new GenericJdbcImportPartition(lower, upper, upper == max));
          // The break stops the loop once the last range is made, so a step that overshoots max
          // adds no empty range.
          if (upper == max) {
            break;
          }
        }
      }
    } catch (SQLException e) {
      throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0001, e.getMessage(), e);
    }
    return partitions;
  }

  /** The query of all the rows that the job reads. */
  static String baseQuery(DatabaseMetaData meta, TableForm table) throws SQLException {
    // A non-blank sql wins over the table and columns and is wrapped as a subquery. Callers wrap
    // this text again, so it must stay a complete SELECT.
    if (StringUtils.isNotBlank(table.sql)) {
      return "SELECT * FROM (" + table.sql + ") SQOOP_SUBQUERY_ALIAS";
    }
    if (StringUtils.isBlank(table.tableName)) {
      throw new SqoopException(ConnectorError.TABLE_NAME_IS_NULL);
    }
    // Columns are quoted one by one; a blank list selects "*".
    String columns = StringUtils.isBlank(table.columns) ? "*" : LinkConfiguration.columnList(meta, table.columns);
    return "SELECT " + columns + " FROM " + LinkConfiguration.tableName(meta, table.schemaName, table.tableName);
  }
}
