/*
 * Wraps one ClickHouse JDBC connection for a job's reads and batched writes. The constructor reads
 * host, port, database, user and security mode from the Hadoop configuration and picks one host at
 * random from a comma list. It then opens an SSL connection with strict verification and a shared
 * forward-only statement. Queries run on that shared statement, while writes follow beginBatch,
 * then addBatch per row, executeBatch, and endBatch. close commits when auto-commit is off and
 * then releases all JDBC objects.
 */
package org.apache.sqoop.job.mr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.connector.ConnectorError;
import org.apache.sqoop.schema.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.yandex.clickhouse.ClickHouseDataSource;
import ru.yandex.clickhouse.settings.ClickHouseProperties;

public class ClickHouseJdbcExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(ClickHouseJdbcExecutor.class);
    private static final String JOINER = ",";
    private static final String KERBEROS = "kerberos";
    private Connection connection;
    private Statement statement;
    private PreparedStatement preparedStatement;
    /**
     * Per-column converters built from the schema in beginBatch; null means rows are bound as
     * given.
     */
    private List<ClickHouseTypesUtils.BaseCodec> codeList = null;
    private static final String CLICKHOUSE_DRIVER = "ru.yandex.clickhouse.ClickHouseDriver";
    private static final String CLICKHOUSE_JDBC_PREFIX = "jdbc:clickhouse://";
    private static final int FETCH_SIZE = 10000;
    // Number of rows fetched from the server per round trip
    private int fetchSize = FETCH_SIZE;
    /**
     * Database used when loader.job.clickhouse.database.name is missing or blank.
     */
    private String DEFAULT = "default";

    public ClickHouseJdbcExecutor(Configuration configuration) {

        String balanceIps = configuration.get("clickhouse_balance_ip");
        if (isEmpty(balanceIps)) {
            throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0001, "connect argument error",
                new IllegalArgumentException("clickhouse balance ip is null."));
        }
        String balanceIp = getBalanceIp(balanceIps);
        String port = configuration.get("clickhouse_balance_https_port");
        if (isEmpty(port)) {
            throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0001, "connect argument error",
                new IllegalArgumentException("clickhouse port is null."));
        }
        String databaseName = configuration.get("loader.job.clickhouse.database.name");
        if (isEmpty(databaseName)) {
            databaseName = DEFAULT;
        }
        String username = configuration.get("clickhouse_username");
        if (isEmpty(username)) {
            throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0001, "connect argument error",
                new IllegalArgumentException("clickhouse username is null."));
        }
        String keytabPath = configuration.get("clickhouse_keytab_path");
        String secMode = configuration.get("clickhouse_security_mode");
        String url = getUrl(balanceIp, port, databaseName);
        LOG.info("url={}", url);
        LOG.info("secMode={}", secMode);
        String password = "";
        // Under the kerberos mode the keytab path is passed in the password slot; otherwise the
        // password is empty.
        if (KERBEROS.equals(secMode)) {
            password = keytabPath;
        }
        initialize(CLICKHOUSE_DRIVER, url, username, password);
    }

    private boolean isEmpty(String input) {
        return input == null || input.trim().equals("");
    }

    private String getBalanceIp(String balanceIp) {
        // Example: "h1,h2,h3" splits into 3 entries, nextInt(3) yields 0 to 2, so each host is
        // equally likely per executor.
        String [] balanceIps = balanceIp.split(JOINER);
        Random random = new Random();
        Integer number = random.nextInt(balanceIps.length);
        return balanceIps[number];
    }

    private String getUrl(String balanceIp, String port, String database) {
        return CLICKHOUSE_JDBC_PREFIX + balanceIp + ":" + port + "/" + database;
    }

    private void initialize(String driver, String url, String user, String password) {
        try {
            // NoClassDefFoundError is caught too, so a missing driver library surfaces as
            // JDBC_CONNECTOR_0000 with the driver name instead of an error.
            Class.forName(driver);
            ClickHouseProperties clickHouseProperties = initClickHouseProperties();
            ClickHouseDataSource clickHouseDataSource = new ClickHouseDataSource(url, clickHouseProperties);
            connection = clickHouseDataSource.getConnection(user, password);
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            LOG.error("Get connection failed, exception: ", e);
            // Whatever was opened before the failure is closed here; null fields are skipped by
            // closeAutoCloseable.
            closeAutoCloseable(statement);
            closeAutoCloseable(connection);
            throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0000, driver, e);
        } catch (SQLException e) {
            closeAutoCloseable(statement);
            closeAutoCloseable(connection);
            throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0001, "sql execute error", e);
        }
    }

    private ClickHouseProperties initClickHouseProperties () {
        ClickHouseProperties clickHouseProperties = new ClickHouseProperties();
        clickHouseProperties.setSsl(true);
        // Strict mode makes the driver verify the server certificate, not only encrypt.
        clickHouseProperties.setSslMode("strict");
        // Plain responses: Debian's clickhouse-server 18.16 sends no body for compress=1.
        clickHouseProperties.setCompress(false);
        return clickHouseProperties;
    }

    public void setAutoCommit(boolean autoCommit) {
        try {
            connection.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            LOG.error("setAutoCommit error:", e);
            throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0002, "sql execute error", e);
        }
    }

    private void closeAutoCloseable(final AutoCloseable... closeObjects) {
        if (closeObjects == null) {
            return;
        }
        for (AutoCloseable closeObj : closeObjects) {
            if (closeObj != null) {
                try {
                    closeObj.close();
                } catch (Exception ex) {
                    LOG.error("Exception during closing autocloseable ", ex);
                }
            }
        }
    }

    public ResultSet executeQuery(String sql) {
        try {
            // Auto-commit is turned off on each query, so close will later issue a commit on this
            // connection.
            connection.setAutoCommit(false);
            statement.setFetchSize(fetchSize);
            // The result set stays open and belongs to the shared statement; per JDBC, running
            // another query on it closes the previous result set, so callers must finish reading
            // first.
            return statement.executeQuery(sql);
        } catch (SQLException e) {
            LOG.error("Failed to executeQuery", e);
            throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0002, "sql execute error", e);
        }
    }

    public String[] getQueryColumns(String query) {
        Statement statement = null;
        ResultSet rs = null;
        try {
            // A separate statement is used so an open result set from executeQuery on the shared
            // statement is not closed.
            statement =
                connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            rs = statement.executeQuery(query);
            ResultSetMetaData rsmd = rs.getMetaData();
            int count = rsmd.getColumnCount();
            String[] columns = new String[count];
            for (int i = 0; i < count; i++) {
                // JDBC metadata is 1-based, so array slot i holds column i + 1.
                columns[i] = rsmd.getColumnName(i + 1);
                rsmd.getColumnType(i + 1);
            }
            return columns;
        } catch (SQLException e) {
            LOG.error("getQueryColumns error query={}", query, e);
            throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0003, "sql execute error", e);
        } finally {
            closeAutoCloseable(rs);
            closeAutoCloseable(statement);
        }
    }

    public void beginBatch(String sql, Schema schema) {
        try {
            // Replaces any earlier prepared statement, so addBatch and executeBatch must come
            // after this call.
            this.preparedStatement =
                connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
        } catch (SQLException e) {
            LOG.error("beginBatch sql={}:", sql, e);
            throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0002, "sql execute error", e);
        }
        // With a null schema, any codec list from an earlier call stays in place.
        if (schema != null) {
            LOG.info("Schema info: {}", schema.getColumns());
            this.codeList = ClickHouseTypesUtils.getCodecBySchema(schema);
            LOG.info("codeList: {}", this.codeList.toString());
        }
    }

    public boolean addBatch(Object[] array) {
        if (array == null || array.length == 0) {
            return false;
        }
        try {
            // Codecs are used only when the row is not longer than the codec list. Example: 3
            // values with 5 codecs convert through codecs 0 to 2, while 6 values fall to the raw
            // branch below.
            if (codeList != null && array.length <= codeList.size()) {
                for (int i = 0; i < array.length; i++) {
                    try {
                        preparedStatement.setObject((i + 1), codeList.get(i).coverToDBObject(array[i]));
                    } catch (ParseException | IllegalArgumentException e) {
                        LOG.error("Data[{}] info: Column[{}]", i, codeList.get(i).getColumnType());
                        LOG.error("Need delete to show value:[{}]", new Object[]{array});
                        LOG.error("Failure to parse to db ", e);
                        // The row is not added to the batch, though earlier parameters may already
                        // be set; the next row overwrites them.
                        return false;
                    }
                }
            } else {
                for (int i = 0; i < array.length; i++) {
                    preparedStatement.setObject((i + 1), array[i]);
                    LOG.info("Data:{}.", array[i]);
                }
            }
            // Only reached when every value was bound, so each queued row is complete.
            preparedStatement.addBatch();
            return true;
        } catch (SQLException e) {
            LOG.error("addBatch array={}:", array, e);
            throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0002, "sql execute error", e);
        }
    }

    public void executeBatch(boolean isLastBatch) {
        try {
            preparedStatement.executeBatch();
            // Only the last batch commits; with auto-commit off, earlier batches stay uncommitted
            // until then or until close.
            if (isLastBatch) {
                connection.commit();
            }
        } catch (SQLException e) {
            LOG.error("catch an error", e);
            throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0002, "sql execute error", e);
        }
    }

    public void endBatch() {
        try {
            if(preparedStatement != null) {
                // The field is not cleared, so close closes it again, which JDBC treats as a
                // no-op.
                preparedStatement.close();
            }
        } catch (SQLException e) {
            LOG.error("endBatch error:", e);
            throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0002, "sql execute error", e);
        }
    }

    public void close() {
        try {
            // Commits leftovers when auto-commit was turned off, such as rows sent by executeBatch
            // calls that were not marked as last.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            LOG.error("Failed to commit transaction", e);
            throw new SqoopException(ConnectorError.JDBC_CONNECTOR_0002, "sql execute error", e);
        } finally {
            // Closed also when the commit fails; the prepared statement too, if endBatch was skipped.
            closeAutoCloseable(preparedStatement, statement, connection);
        }
        LOG.info("close clickhouse jdbc done.");
    }
}
