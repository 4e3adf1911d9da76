/*
 * Loads mapped rows into a ClickHouse table over JDBC. setup checks the table and database names
 * and reads the table's columns. It keeps either all of them or a configured comma-separated
 * subset that must exist in the table, builds a schema from those columns' metadata and starts a
 * batched INSERT with autocommit off. reduce passes each record through to the output and adds its
 * array form to the batch, which is flushed every DEFAULT_ROWS_PER_BATCH rows; cleanup flushes the
 * rest, ends the batch and closes the executor.
 */
package org.apache.sqoop.job.mr;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.connector.ConnectorError;
import org.apache.sqoop.job.io.Data;
import org.apache.sqoop.schema.Schema;
import org.apache.sqoop.schema.type.Column;
import org.apache.sqoop.submission.counter.SqoopCounters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A reducer to perform reduce function.
 */
public class SqoopClickHouseReducer extends Reducer<Data, NullWritable,
        Data, NullWritable> {
    private static final Logger LOG =
            LoggerFactory.getLogger(SqoopClickHouseReducer.class);

    /**
     * ClickHouse JDBC 批量写入设置
     */
    public static final int DEFAULT_ROWS_PER_BATCH = 100;

    /**
     * JDBC 批量插入
     */
    private ClickHouseJdbcExecutor clickHouseJdbcExecutor;

    /**
     * Static, so it is shared by every reducer instance in the JVM; each setup overwrites it.
     */
    private static String databaseName;

    /**
     * ClickHouse Table Name
     */
    private String tableName;

    /**
     * Raw list from the configuration; null or empty means all table columns.
     */
    private String clickHouseColumns;

    /**
     * ClickHouse Database Table Column Name List
     */
    private String[] tableColumns;

    /**
     * Rows added since the last flush; kept below DEFAULT_ROWS_PER_BATCH between calls.
     */
    private int numberOfRows = 0;

    /**
     * Order matters. Names are validated, then columns are read and checked, then the schema and
     * insert are prepared with autocommit off. The optional truncate runs once, in the output
     * committer's setupJob.
     */
    protected void setup(
            Context context) {
        LOG.info("Starting progress service with ClickHouse Reducer *******");
        Configuration configuration = context.getConfiguration();
        // Created before the try so the catch can close it.
        clickHouseJdbcExecutor = new ClickHouseJdbcExecutor(configuration);
        try {
            getTableName(configuration);
            getDatabaseName(configuration);
            String[] dbColumns = getDBColumns();
            clickHouseColumns = configuration.get("loader.job.clickhouse.column.list");
            tableColumns = getAndCheckColumns(dbColumns, clickHouseColumns);
            Schema schema = getSchema(tableColumns);
            clickHouseJdbcExecutor.setAutoCommit(false);
            String dataSql = generateInsertSql();
            LOG.info("INSERT SQL:[{}]", dataSql);
            clickHouseJdbcExecutor.beginBatch(dataSql, schema);
        } catch (RuntimeException e) {
            // cleanup does not run after a failed setup, so the executor is closed here.
            clickHouseJdbcExecutor.close();
            throw e;
        }
    }

    /**
     * Stores the name in the field instead of returning it; a blank or missing value fails setup
     * with TABLE_NAME_IS_NULL.
     */
    private void getTableName(Configuration configuration) {
        tableName = configuration.get("loader.job.clickhouse.table.name");
        if (StringUtils.isBlank(tableName)) {
            throw new SqoopException(ConnectorError.TABLE_NAME_IS_NULL);
        }
        LOG.info("ClickHouse Table Name:{}.", tableName);
    }

    private void getDatabaseName(Configuration configuration) {
        databaseName  = configuration.get("loader.job.clickhouse.database.name");
        if (StringUtils.isBlank(databaseName)) {
            throw new SqoopException(ConnectorError.DATABASE_NAME_IS_NULL);
        }
        LOG.info("ClickHouse Database Name:{}.", databaseName);
    }

    /**
     * The query matches no rows and names the table without its database; an empty column array
     * fails setup with GET_COLUMN_FAILURE.
     */
    private String[] getDBColumns() {
        String[] columns = this.clickHouseJdbcExecutor.
                getQueryColumns("SELECT * FROM " + tableName + " WHERE 1 = 0");
        if (columns.length == 0) {
            throw new SqoopException(ConnectorError.GET_COLUMN_FAILURE, tableName);
        }
        return columns;
    }

    private String[] getAndCheckColumns(String[] dbColumns, String clickHouseColumns) {
        // The list is split on commas without trimming, so "a, b" yields " b", which must then
        // match a table column exactly apart from case.
        String[] clickHouseColumnArray = StringUtils.isEmpty(clickHouseColumns) ? new String[0] : clickHouseColumns.split(",");
        return getValidColumns(dbColumns, clickHouseColumnArray);
    }

    /**
     * Every configured name must equal some table column, ignoring case, or COLUMN_NOT_FOUND names
     * the first that doesn't; the configured spelling and order are returned, and duplicates pass.
     */
    private String[] getValidColumns(String[] dbColumns, String[] transColumns) {
        if (transColumns.length == 0) return dbColumns;

        for (String column : transColumns) {
            boolean found = false;
            for (String dbColumn : dbColumns) {
                if (StringUtils.equalsIgnoreCase(dbColumn, column)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new SqoopException(ConnectorError.COLUMN_NOT_FOUND, column);
            }
        }
        return transColumns;
    }



    @Override
    protected void reduce(Data key, Iterable<NullWritable> values,
                          Context context) throws IOException, InterruptedException {

        // An empty group writes nothing.
        Iterator<NullWritable> iter = values.iterator();
        if (!iter.hasNext()) {
            return;
        }
        // Each value stands for one map output with this key, so a record emitted twice is written
        // and inserted twice.
        while (iter.hasNext()) {
            NullWritable nullWritable = iter.next();
            // The record is written to the job output before it is added to the batch.
            context.write(key, nullWritable);

            Object[] objectArray = (Object[]) key.getContent(Data.ARRAY_RECORD);
            batchInsert(objectArray, context);
        }
    }


    private Schema getSchema(String[] validCol) {
        Schema schema = new Schema(tableName);
        ResultSet rs = null;
        try {
            // Selecting only the chosen columns makes the metadata order match the insert's column
            // order.
            rs = this.clickHouseJdbcExecutor.executeQuery(
                    "SELECT " + StringUtils.join(validCol, ",") +
                            " FROM " + tableName + " WHERE 1 = 0");

            ResultSetMetaData rsmt = rs.getMetaData();
            for (int i = 1; i <= rsmt.getColumnCount(); i ++) {
                String columnName = rsmt.getColumnName(i);
                // The column name falls back to the label, then to "Column " plus its 1-based
                // index, e.g. "Column 3".
                if (StringUtils.isEmpty(columnName)) {
                    columnName = rsmt.getColumnLabel(i);
                    if (StringUtils.isEmpty(columnName)) {
                        columnName = "Column " + i;
                    }
                }
                Column column = ClickHouseTypesUtils.sqlTypeToSchemaType(rsmt.getColumnType(i),
                        columnName, rsmt.getPrecision(i), rsmt.getScale(i));
                schema.addColumn(column);
            }
            return schema;
        } catch (SQLException e) {
            LOG.error("getSchema error, validCol={}", validCol, e);
            // The SQLException is logged here and not attached to the SqoopException.
            throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0016, "sql execute error");
        }finally {
            if (rs != null) {
                try {
                    // Closed in finally so the result set is released on success and on failure; a
                    // close error is only logged.
                    rs.close();
                } catch (SQLException e) {
                    LOG.info("Ignoring exception while closing ResultSet", e);
                }
            }
        }
    }



    /**
     * Columns and placeholders both come from tableColumns (all table columns when the list is
     * empty). For example, "a,b,c" gives "INSERT INTO t (a,b,c) VALUES (?,?,?)".
     */
    private String generateInsertSql() {
        StringBuilder builder = new StringBuilder();
        if (tableColumns == null) {
            // Guards the join below; tableColumns is set by getAndCheckColumns in setup.
            throw new SqoopException(ConnectorError.GET_COLUMN_FAILURE, tableName);
        }

        builder.append("INSERT INTO ");
        builder.append(tableName);
        builder.append(" (");
        builder.append(StringUtils.join(tableColumns, ","));
        builder.append(") VALUES (?");

        // The first placeholder is appended with the opening parenthesis, so the loop adds one
        // fewer than the column count.
        for (int i = 1; i < tableColumns.length; i++) {
            builder.append(",?");
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Flushes every 100 rows and resets the count. A row whose values don't fit the table's columns
     * is not inserted: it counts as skipped when bad rows are tolerated (the job keeps dirty data),
     * otherwise it fails the task.
     */
    private void batchInsert(Object[] array, Context context) {
        if (!this.clickHouseJdbcExecutor.addBatch(array)) {
            if (StringUtils.isBlank(context.getConfiguration().get(ConfigurationUtils.DIRTY_DATA_HOME))) {
                throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0002, "a row does not fit the columns of " + tableName);
            }
            // The rejected row is moved from written to skipped; numberOfRows is not incremented,
            // so it doesn't count toward the next flush.
            context.getCounter(SqoopCounters.ROWS_SKIPPED).increment(1);
            context.getCounter(SqoopCounters.ROWS_WRITTEN).increment(-1);
            return;
        }
        this.numberOfRows ++;
        // For example, the 100th accepted row triggers executeBatch(true) and resets the count to
        // 0.
        if (numberOfRows == DEFAULT_ROWS_PER_BATCH) {
            this.clickHouseJdbcExecutor.executeBatch(true);
            this.numberOfRows = 0;
        }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        LOG.info("CleanUp with ClickHouse Reducer *******");
        // Flushes the remainder: 250 accepted rows give two flushes in batchInsert and a last one
        // of 50 here.
        if (numberOfRows > 0) {
            this.clickHouseJdbcExecutor.executeBatch(true);
            this.numberOfRows = 0;
            LOG.info("execute last batch commit.");
        }
        // Runs after any final flush; the executor is closed last.
        this.clickHouseJdbcExecutor.endBatch();
        this.clickHouseJdbcExecutor.close();
        super.cleanup(context);
    }

}
