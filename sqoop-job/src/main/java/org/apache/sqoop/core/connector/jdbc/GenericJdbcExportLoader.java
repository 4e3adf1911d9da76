/*
 * Writes an export partition into one database table over a single connection with auto-commit
 * off. The first record fixes the INSERT text, which insert builds from quoted names and one
 * placeholder per value. Every later record reuses that prepared statement. Rows go out in batches
 * of BATCH_SIZE, and the transaction is committed only after the reader is drained.
 */
package org.apache.sqoop.core.connector.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;

import org.apache.commons.lang.StringUtils;
import org.apache.sqoop.core.connector.jdbc.configuration.ExportJobConfiguration;
import org.apache.sqoop.core.connector.jdbc.configuration.LinkConfiguration;
import org.apache.sqoop.core.connector.jdbc.configuration.TableForm;
import org.apache.sqoop.etl.io.DataReader;
import org.apache.sqoop.job.etl.Loader;
import org.apache.sqoop.job.etl.LoaderContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts each record into the job's table (into the columns that the steps name, else into its
 * columns, or into all columns in order), the values as statement parameters, in batches; one
 * commit at the end.
 */
public class GenericJdbcExportLoader extends Loader {

  private static final Logger LOG = LoggerFactory.getLogger(GenericJdbcExportLoader.class);

  private static final int BATCH_SIZE = 100;

  @Override
  public void load(LoaderContext context, Object connectionConfiguration, Object jobConfiguration) throws Exception {
    LinkConfiguration link = (LinkConfiguration) connectionConfiguration;
    TableForm table = ((ExportJobConfiguration) jobConfiguration).table;
    DataReader reader = context.getDataReader();
    // The column list from the step context, when non-empty, overrides the one in the job form. A
    // blank result leaves the column list out of the INSERT.
    String columns = StringUtils.defaultIfEmpty(context.getString("loader.job.rdb.column.list"), table.columns);
    long rows = 0;
    try (Connection connection = link.connect()) {
      connection.setAutoCommit(false);
      PreparedStatement statement = null;
      try {
        Object[] record;
        while ((record = reader.readArrayRecord()) != null) {
          if (statement == null) {
            // The statement is prepared lazily from the first record's length, so every later
            // record is bound against that many placeholders. With no records at all, nothing is
            // prepared and only the commit runs.
            statement = connection.prepareStatement(insert(connection.getMetaData(), table, columns, record.length));
          }
          for (int i = 0; i < record.length; i++) {
            statement.setObject(i + 1, record[i]);
          }
          statement.addBatch();
          // With 250 rows, batches run at rows 100 and 200, and the last 50 go out in the
          // executeBatch after the loop.
          if (++rows % BATCH_SIZE == 0) {
            statement.executeBatch();
          }
        }
        if (statement != null) {
          statement.executeBatch();
        }
        // The commit is reached only when every batch succeeded. An exception skips it and leaves
        // the try-with-resources to close the connection.
        connection.commit();
      } finally {
        if (statement != null) {
          statement.close();
        }
      }
    }
    LOG.info("{} rows loaded into {}", rows, table.tableName);
  }

  private static String insert(DatabaseMetaData meta, TableForm table, String columns, int values) throws Exception {
    StringBuilder sql = new StringBuilder("INSERT INTO ")
        .append(LinkConfiguration.tableName(meta, table.schemaName, table.tableName));
    if (StringUtils.isNotBlank(columns)) {
      sql.append(" (").append(LinkConfiguration.columnList(meta, columns)).append(")");
    }
    // For three values this appends "VALUES (?, ?, ?)", because repeat joins the "?" strings with
    // ", ".
    sql.append(" VALUES (").append(StringUtils.repeat("?", ", ", values)).append(")");
    return sql.toString();
  }
}
