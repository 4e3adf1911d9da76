package org.apache.sqoop.core.connector.jdbc.configuration;

/**
 * The table a job reads (IMPORT) or writes (EXPORT). An IMPORT reads tableName (its columns, all
 * when blank) or the query sql; with partitionColumn (a whole-number column) and more than one
 * extractor, each map task reads one range of that column.
 */
public class TableForm {

  public String schemaName;

  public String tableName;

  public String sql;

  public String columns;

  public String partitionColumn;
}
