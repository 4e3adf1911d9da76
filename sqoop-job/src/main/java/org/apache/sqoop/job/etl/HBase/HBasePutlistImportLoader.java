/*
 * Loads rows from the job's DataReader into one or more HBase tables. load runs three steps in
 * order. First, loaderInit parses the ';'-separated table, column and family settings and builds
 * one HTableHandler per table, keyed by position. Second, loadDataToHBase sends each row to the
 * handler whose key matches the row's first element. Third, loaderDestroy hands over what is left
 * and closes every handler. Each handler turns a row into a Put and caches Puts until the
 * configured size is reached, then passes them to its BufferedMutator.
 */
package org.apache.sqoop.job.etl.HBase;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.DataReader;
import org.apache.sqoop.etl.io.HBaseRecord;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.Loader;
import org.apache.sqoop.job.etl.LoaderContext;
import org.apache.sqoop.job.mr.ConfigurationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBasePutlistImportLoader extends Loader {
  private static final Logger LOG = LoggerFactory
      .getLogger(HBasePutlistImportLoader.class);
  /**
   * Positions in each row array from the DataReader: element 0 is an Integer table index matching
   * the order of the configured table names, element 1 the row key bytes, element 2 the
   * HBaseRecord holding the column values.
   */
  private static final int RECORD_TABLE_INDEX_KEY = 0;
  private static final int RECORD_ROW_KEY_KEY = 1;
  private static final int RECORD_COLUMN_RECORD = 2;

  /**
   * Starts empty so that loaderDestroy has nothing to close when init fails before any handler is
   * built; initDBHandler replaces it.
   */
  private Map<Integer, HTableHandler> handlerMap = new HashMap<Integer, HTableHandler>();
  /**
   * Both maps are keyed by table position, each value holding one group from the settings; entry i
   * of a group names where column i of a record is written.
   */
  private Map<Integer, List<byte[]>> multiColumnsValue;
  private Map<Integer, List<byte[]>> multiFamiliesName;

  @Override
  public void load(LoaderContext context, Object connectionConfiguration, Object jobConfiguration) throws Exception {
    LOG.info("{} {} {}", context.getClass(), connectionConfiguration.getClass(), jobConfiguration.getClass());
    // loaderDestroy runs even if init or loading throws. That hands over the last cached puts and
    // closes every connection opened so far.
    try {
      loaderInit(context);
      loadDataToHBase(context);
    } finally {
      loaderDestroy();
    }
  }

  /**
   * The table list is checked before anything else, and the column and family groups are parsed
   * before the handlers are opened, because each handler takes its groups by position.
   */
  private void loaderInit(LoaderContext context) throws IOException {
    Configuration configuration = ((PrefixContext) context.getContext()).getConfiguration();
    String tableName = configuration.get("loader.job.hbase.table.name");

    if (StringUtils.isBlank(tableName)) {
      throw new SqoopException(MapreduceExecutionError.INPUT_PARAM_NULL, tableName);
    }
    saveTableInfo(configuration);
    initDBHandler(configuration, tableName);
  }

  /**
   * Every handler is destroyed even if one fails, and then the first failure is thrown.
   */
  private void loaderDestroy() throws Exception {
    Exception failure = null;
    Set<Map.Entry<Integer, HTableHandler>> hTableSet = handlerMap.entrySet();
    for (Map.Entry<Integer, HTableHandler> entry : hTableSet) {
      HTableHandler handler = entry.getValue();
      try {
        handler.destroy();
      } catch (Exception e) {
        if (failure == null) {
          failure = e;
        }
      }
    }
    if (failure != null) {
      throw failure;
    }
  }

  private void loadDataToHBase(LoaderContext context) throws Exception {
    DataReader reader = context.getDataReader();

    // When this holds, a row whose index cast, routing or put fails is counted and skipped instead
    // of ending the load; the running total goes to the reader after each failure, so the third
    // bad row sets it to 3.
    if (ConfigurationUtils.isConfiguredFaultToleanceRace(context)) {
      long skippedRows = 0;
      Object[] row;
      while ((row = reader.readArrayRecord()) != null) {
        try {
          int tableIndex = (int) row[RECORD_TABLE_INDEX_KEY];
          LOG.debug("Start to load data to table {}, row: {}.", tableIndex, row);
          if (handlerMap.containsKey(tableIndex)) {
            HTableHandler handler = handlerMap.get(tableIndex);
            handler.saveRecord(row);
          } else {
            LOG.warn("unsupport table {}, row: {}.", tableIndex, row);
            // A table index with no handler fails the row: it is counted as skipped, and the rows
            // after it are still loaded.
            throw new SqoopException(MapreduceExecutionError.FAILED_TO_PUT, "No table with index " + tableIndex);
          }
        } catch (Exception e) {
          skippedRows++;
          reader.setSkippedRows(skippedRows);
        }
      }
      if (skippedRows > 0) {
        LOG.info("skipped rows:{}", skippedRows);
      }
    } else {
      // Here the first failing row ends the load, and the exception reaches load, whose finally
      // still destroys the handlers.
      Object[] row;
      while ((row = reader.readArrayRecord()) != null) {
        int tableIndex = (int) row[RECORD_TABLE_INDEX_KEY];
        LOG.debug("Start to load data to table {}, row: {}.", tableIndex, row);
        if (handlerMap.containsKey(tableIndex)) {
          HTableHandler handler = handlerMap.get(tableIndex);
          handler.saveRecord(row);
        } else {
          LOG.warn("unsupport table {}, row: {}.", tableIndex, row);
          throw new SqoopException(MapreduceExecutionError.FAILED_TO_PUT, "No table with index " + tableIndex);
        }
      }
    }
  }

  private void saveTableInfo(Configuration configuration) {
    // columns pattern is 'columns1,columns2,columns3;columns1,columns2,columns3'
    String columns = configuration.get("loader.job.hbase.columns.name.key");
    Preconditions.checkArgument(StringUtils.isNotBlank(columns), MapreduceExecutionError.MAPRED_EXEC_0031.getMessage(), "The colunms' name are empty.");
    LOG.info("columns name: {}", columns);
    // Both settings must list their groups in the same order as the table names, since group i of
    // each becomes handler i's columns and families.
    multiColumnsValue = parserValue(columns);

    String families = configuration.get("loader.job.hbase.families.name.key");
    Preconditions.checkArgument(StringUtils.isNotBlank(families), MapreduceExecutionError.MAPRED_EXEC_0031.getMessage(), "The families' name are empty.");
    LOG.info("families name: {}", families);
    multiFamiliesName = parserValue(families);
  }

  private void initDBHandler(Configuration configuration, String tableNames) throws IOException {
    handlerMap = new HashMap<Integer, HTableHandler>();

    // StringUtils.split treats a run of ';' as one separator and drops empty pieces, so "t1;;t2"
    // gives two tables with indexes 0 and 1.
    String[] nameList = StringUtils.split(tableNames, ";");
    LOG.info("{} : {}", nameList.length, nameList);

    for (int i = 0; i < nameList.length; i++) {
      String tableName = nameList[i];
      // For example, tables "t1;t2" with columns "a,b;c" give t2 the single column c.
      HTableHandler handler = new HTableHandler(configuration, tableName, multiFamiliesName.get(i), multiColumnsValue.get(i));
      handlerMap.put(i, handler);
    }
  }

  /**
   * Splits on ';' into per-table groups and each group on ',' into names, encoded as UTF-8 by
   * Bytes.toBytes; "a,b;c" yields {0:[a,b], 1:[c]}.
   */
  private Map<Integer, List<byte[]>> parserValue(String values) {
    Map<Integer, List<byte[]>> mapRet = new HashMap<Integer, List<byte[]>>();
    String []tableParts = StringUtils.split(values, ";");
    // Only null input gives null here, and both callers pass values already checked as not blank.
    if (tableParts == null) {
      throw new SqoopException(MapreduceExecutionError.PARSE_FAILED);
    }
    for (int i = 0; i < tableParts.length; i++) {
      String[] parts = StringUtils.split(tableParts[i], ",");
      if (parts == null) {
        throw new SqoopException(MapreduceExecutionError.PARSE_FAILED);
      }

      List<byte[]> partValues = new ArrayList();
      for (String part : parts) {
        partValues.add(Bytes.toBytes(part));
      }
      mapRet.put(i, partValues);
    }

    return mapRet;
  }

  /**
   * One per target table: it owns that table's connection and BufferedMutator, plus the Puts not
   * yet handed to the mutator.
   */
  private class HTableHandler {
    private static final long MAX_CACHE_LIST_SIZE = 10000;
    private List<Put> putListCache;
    private long listCacheSize = 0;
    private Connection connection = null;
    private BufferedMutator bufferedMutator = null;
    private List<byte[]> families;
    private List<byte[]> columns;

    private HTableHandler(Configuration configuration, String tableName, List<byte[]> families, List<byte[]> columns) throws IOException {
      // Threshold read from "hbase.putlist.cache.size", default 10000; a value of 0 or less hands
      // over every record at once, since a list of one already meets it.
      listCacheSize = configuration.getLong("hbase.putlist.cache.size", MAX_CACHE_LIST_SIZE);
      putListCache = new ArrayList<Put>();
      this.families = new ArrayList<byte[]>(families);
      this.columns = new ArrayList<byte[]>(columns);
      // Opened last, so a table without its family or column group opens no connection.
      openDB(configuration, tableName);
    }

    /**
     * If the mutator can't be obtained, the connection opened just before is closed quietly, and
     * the failure is rethrown as FAILED_TO_OPEN_HTABLE.
     */
    private void openDB(Configuration configuration, String tableName) throws IOException {
      try {
        connection = ConnectionFactory.createConnection(configuration);
        bufferedMutator = connection.getBufferedMutator(TableName.valueOf(tableName));
      } catch (Exception e) {
        IOUtils.closeQuietly(connection);
        throw new SqoopException(MapreduceExecutionError.FAILED_TO_OPEN_HTABLE, e);
      }
    }

    /**
     * Builds one Put per row: value i of the record goes to family i and column i of this table,
     * and columns marked null are left out; values [x,y] with marks [false,true] write only x,
     * under family 0 and column 0.
     */
    private void saveRecord(Object[] rowArray) throws IOException {
      byte[] rowKey = (byte[]) rowArray[RECORD_ROW_KEY_KEY];

      Put put = new Put(rowKey);

      HBaseRecord hbRecord = (HBaseRecord) rowArray[RECORD_COLUMN_RECORD];
      List<Boolean> columnNullMark = hbRecord.getColumnNullMark();
      List<byte[]> columnsValue = hbRecord.getColumnsValue();
      int columnsSize = columnsValue.size();

      for (int i = 0; i < columnsSize; i++) {
        if (!columnNullMark.get(i)) {
          byte []value = columnsValue.get(i);
          byte []family = families.get(i);
          byte []column = columns.get(i);
          put.addColumn(family, column, value);
        }
      }

      // add a empty value for rowkey.
      if (put.size() <= 0) {
        // Reached only when every column is marked null; the value at position 0 is written
        // whatever its mark, so the row key still gets a cell.
        byte []value = columnsValue.get(0);
        byte []family = families.get(0);
        byte []column = columns.get(0);
        put.addColumn(family, column, value);
      }

      putListCache.add(put);

      // With the default 10000, the list is handed over and emptied when the 10000th Put is added;
      // the mutator itself decides when its buffered mutations go to the servers.
      if (putListCache.size() >= listCacheSize) {
        putToHBase(putListCache);
        putListCache.clear();
      }
    }

    /**
     * Any mutator failure becomes FAILED_TO_PUT, which the skipping loop in loadDataToHBase counts
     * as a skipped row.
     */
    private void putToHBase(List<Put> puts) {
      try {
        bufferedMutator.mutate(puts);
      } catch (Exception e) {
        throw new SqoopException(MapreduceExecutionError.FAILED_TO_PUT, e);
      }
    }

    /**
     * Order matters: remaining puts go to the mutator, closing the mutator flushes them, and only
     * then is the connection it uses closed, also when handing over or flushing failed. A failure
     * closing the connection is only logged.
     */
    public void destroy() throws IOException {
      try {
        putToHBase(putListCache);
        putListCache.clear();
      } finally {
        try {
          if (bufferedMutator != null) {
            bufferedMutator.close();
          }
        } finally {
          if (connection != null) {
            try {
              connection.close();
            } catch (IOException e) {
              LOG.error("Close HBase connection failed ", e);
            }
          }
        }
      }
    }
  }
}
