/*
 * Carries the JDBC link settings and serves the admin UI's metadata calls. Each call opens its own
 * connection through connect and closes it before returning. Names that come from requests are
 * quoted with quote and tableName, or escaped with pattern for metadata searches. The static
 * helpers also build SQL for the loader, the extractor and the partitioner.
 */
package org.apache.sqoop.core.connector.jdbc.configuration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.error.code.GenericJdbcConnectorError;
import org.apache.sqoop.json.LinkMetaBean;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The link configuration of the generic JDBC connector, with the metadata calls of the admin UI
 * (LinkMetaRequestHandler calls them by name). Request keys: schema, table, sql, fieldSeparator,
 * jsonbody ({"schema": .., "table": .., "fields": [{"name", "type", "length", "scale"}, ..]}).
 */
public class LinkConfiguration {

  /**
   * Caps getSampleByTable at this many rows through setMaxRows.
   */
  private static final int SAMPLE_ROWS = 10;

  public LinkConfig linkConfig = new LinkConfig();

  public List<String> getSchema(Map<String, String> request) throws SQLException {
    List<String> schemas = new ArrayList<String>();
    // The request is not read; all schemas the driver reports are returned.
    try (Connection connection = connect(); ResultSet rs = connection.getMetaData().getSchemas()) {
      while (rs.next()) {
        schemas.add(rs.getString("TABLE_SCHEM"));
      }
    }
    return schemas;
  }

  public List<String> getTables(Map<String, String> request) throws SQLException {
    List<String> tables = new ArrayList<String>();
    try (Connection connection = connect()) {
      DatabaseMetaData meta = connection.getMetaData();
      // Any schema is searched when none is given, and only tables and views are listed.
      try (ResultSet rs = meta.getTables(null, pattern(meta, request.get("schema")), "%", new String[] {"TABLE", "VIEW"})) {
        while (rs.next()) {
          tables.add(rs.getString("TABLE_NAME"));
        }
      }
    }
    return tables;
  }

  public List<LinkMetaBean.Field> getFieldByTable(Map<String, String> request) throws SQLException {
    List<LinkMetaBean.Field> fields = new ArrayList<LinkMetaBean.Field>();
    try (Connection connection = connect()) {
      DatabaseMetaData meta = connection.getMetaData();
      // A null table name matches every table in the schema. Size and scale come back as null when
      // the driver reports none.
      try (ResultSet rs = meta.getColumns(null, pattern(meta, request.get("schema")), pattern(meta, request.get("table")), "%")) {
        while (rs.next()) {
          fields.add(new LinkMetaBean.Field(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"),
              intOrNull(rs, "COLUMN_SIZE"), intOrNull(rs, "DECIMAL_DIGITS")));
        }
      }
    }
    return fields;
  }

  public List<LinkMetaBean.Field> getFieldBySql(Map<String, String> request) throws SQLException {
    List<LinkMetaBean.Field> fields = new ArrayList<LinkMetaBean.Field>();
    // Only prepares the query, without executing it, to read the column metadata.
    try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(request.get("sql"))) {
      ResultSetMetaData meta = statement.getMetaData();
      for (int i = 1; i <= meta.getColumnCount(); i++) {
        fields.add(new LinkMetaBean.Field(meta.getColumnLabel(i), meta.getColumnTypeName(i), meta.getPrecision(i), meta.getScale(i)));
      }
    }
    return fields;
  }

  public List<String> getSampleByTable(Map<String, String> request) throws SQLException {
    // Fields are joined with "," unless fieldSeparator is given.
    String separator = request.get("fieldSeparator") == null ? "," : request.get("fieldSeparator");
    List<String> sample = new ArrayList<String>();
    try (Connection connection = connect(); Statement statement = connection.createStatement()) {
      statement.setMaxRows(SAMPLE_ROWS);
      String sql = "SELECT * FROM " + tableName(connection.getMetaData(), request.get("schema"), request.get("table"));
      try (ResultSet rs = statement.executeQuery(sql)) {
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next()) {
          String[] values = new String[columns];
          for (int i = 0; i < columns; i++) {
            // A null column value becomes an empty string when joined, since StringUtils.join
            // renders null elements that way.
            values[i] = rs.getString(i + 1);
          }
          sample.add(StringUtils.join(values, separator));
        }
      }
    }
    return sample;
  }

  public void createTable(Map<String, String> request) throws SQLException {
    JSONObject body;
    try {
      body = (JSONObject) new JSONParser().parse(request.get("jsonbody"));
    } catch (ParseException e) {
      throw new SqoopException(GenericJdbcConnectorError.GENERIC_JDBC_CONNECTOR_0001, e.toString());
    }
    try (Connection connection = connect(); Statement statement = connection.createStatement()) {
      DatabaseMetaData meta = connection.getMetaData();
      List<String> columns = new ArrayList<String>();
      for (Object item : (JSONArray) body.get("fields")) {
        JSONObject field = (JSONObject) item;
        String type = (String) field.get("type");
        // The type must start with a letter and contain only letters, digits, underscores or
        // spaces. "DOUBLE PRECISION" passes, while "VARCHAR(10)" is rejected, because length and
        // scale are given as separate fields.
        if (type == null || !type.matches("[A-Za-z][A-Za-z0-9_ ]*")) {
          throw new SqoopException(GenericJdbcConnectorError.GENERIC_JDBC_CONNECTOR_0001, "invalid type " + type);
        }
        // Length 20 on VARCHAR gives "VARCHAR(20)", and length 10 with scale 2 on DECIMAL gives
        // "DECIMAL(10,2)". A scale without a length is ignored, and a non-numeric value throws
        // NumberFormatException.
        if (field.get("length") != null) {
          type += "(" + Integer.parseInt(field.get("length").toString())
              + (field.get("scale") == null ? "" : "," + Integer.parseInt(field.get("scale").toString())) + ")";
        }
        // quote throws for a missing name, so a field without one aborts the whole CREATE before
        // anything is executed.
        columns.add(quote(meta, (String) field.get("name")) + " " + type);
      }
      statement.executeUpdate("CREATE TABLE " + tableName(meta, (String) body.get("schema"), (String) body.get("table"))
          + " (" + StringUtils.join(columns, ", ") + ")");
    }
  }

  public Connection connect() throws SQLException {
    // Loading the driver class is skipped when no driver is configured, leaving DriverManager to
    // find one by the URL.
    if (StringUtils.isNotBlank(linkConfig.jdbcDriver)) {
      try {
        Class.forName(linkConfig.jdbcDriver);
      } catch (ClassNotFoundException e) {
        throw new SqoopException(GenericJdbcConnectorError.GENERIC_JDBC_CONNECTOR_0000, linkConfig.jdbcDriver, e);
      }
    }
    return DriverManager.getConnection(linkConfig.connectionString, linkConfig.username, linkConfig.password);
  }

  /** A metadata search pattern that matches the name alone (null: any). */
  private static String pattern(DatabaseMetaData meta, String name) throws SQLException {
    // With escape "\", "my_tab" becomes "my\_tab". The escape itself is doubled first so that the
    // escapes added after it are not doubled again. Without an escape string, the name is used as
    // given.
    String escape = meta.getSearchStringEscape();
    if (name == null || StringUtils.isEmpty(escape)) {
      return name;
    }
    return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
  }

  private static Integer intOrNull(ResultSet rs, String column) throws SQLException {
    int value = rs.getInt(column);
    // getInt returns 0 for SQL NULL, so wasNull is what tells a real 0 from a missing value.
    return rs.wasNull() ? null : value;
  }

  /** Names can't be statement parameters: they are quoted. */
  public static String quote(DatabaseMetaData meta, String name) throws SQLException {
    if (name == null) {
      throw new SqoopException(GenericJdbcConnectorError.GENERIC_JDBC_CONNECTOR_0001, "a name is missing");
    }
    // With the quote '"', the name a"b becomes "a""b", because an embedded quote is doubled. A
    // driver that reports a space (no quoting) trims to "", and the name then passes through
    // unchanged.
    String quote = meta.getIdentifierQuoteString().trim();
    return quote + name.replace(quote, quote + quote) + quote;
  }

  /** A ','-list of column names, each quoted, joined by ", ". */
  public static String columnList(DatabaseMetaData meta, String columns) throws SQLException {
    List<String> quoted = new ArrayList<String>();
    // Names are split on ',' and trimmed. Empty tokens are dropped, so "a,,b" gives two columns.
    for (String column : StringUtils.split(columns, ',')) {
      quoted.add(quote(meta, column.trim()));
    }
    return StringUtils.join(quoted, ", ");
  }

  public static String tableName(DatabaseMetaData meta, String schema, String table) throws SQLException {
    // A null or empty schema gives just the quoted table. A null table throws from quote.
    return (StringUtils.isEmpty(schema) ? "" : quote(meta, schema) + ".") + quote(meta, table);
  }
}
