/*
 * Reads the rows of one HBase partition and passes each through a transformation engine to the
 * job's data writer. extract reads the family and column lists from the configuration, builds the
 * TransEngine, and opens one connection and table. It then scans each region of the partition in
 * turn through extractRegion, which pulls rows in batches and converts each one with readOneRow.
 * The connection, table, engine, column lists and batch size are instance state set up in extract,
 * so the private helpers work only after that setup. Counters for rows read, written and skipped
 * are kept for the framework to query once extraction ends.
 */
package org.apache.sqoop.job.etl.HBase;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.DataWriter;
import org.apache.sqoop.etl.io.HBaseExportRecord;
import org.apache.sqoop.framework.configuration.ConnectionConfiguration;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.ExportConnectorError;
import org.apache.sqoop.job.etl.Extractor;
import org.apache.sqoop.job.etl.ExtractorContext;
import org.apache.sqoop.job.mr.ConfigurationUtils;
import org.apache.sqoop.step.TransParametersKey;
import org.apache.sqoop.transformation.TransEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * extract datas from HBase.
 */
public class HBaseExportExtractor extends Extractor<ConnectionConfiguration, HBaseExportPartition> {

    private static final Logger LOG = LoggerFactory.getLogger(HBaseExportExtractor.class);

    private DataWriter dataWriter;

    /**
     * Incremented once per HBase row scanned, whether or not the transformation yields any output
     * for it.
     */
    private long rowsRead = 0;

    /**
     * Counts only rows whose transformation produced at least one value and were handed to the
     * writer.
     */
    private long rowsWritten = 0;

    /**
     * Copied from the transformation engine when extract finishes; rows the engine drops are
     * counted there, not here.
     */
    private long rowsSkipped = 0;

    private String userName;

    private TransEngine transEngine;

    private HTable hTable = null;

    private Connection connection = null;

    /**
     * Qualifiers paired by index with multiFamiliesName. saveTableInfo rejects lists of unequal
     * length, so initScan can read both lists at the same position.
     */
    private List<byte[]> multiColumnsValue;

    private List<byte[]> multiFamiliesName;

    /**
     * Used both as the scanner caching and as the number of rows asked of each scanner.next call.
     */
    private int cachingSize = 0;


    @Override
    public long getRowsRead() {
        return rowsRead;
    }

    @Override
    public long getRowsWritten() {
        return rowsWritten;
    }

    @Override
    public long getRowsSkipped() {
        return rowsSkipped;
    }

    @Override
    public void extract(ExtractorContext context, ConnectionConfiguration connectionConfiguration,
                        Object connectorJobConf, Object frameworkJobConf, HBaseExportPartition partition) {
        Preconditions.checkNotNull(context, ExportConnectorError.INPUT_PARAM_NUM.getMessage(),
                new Object[] { "the input parameter context is null."});

        Preconditions.checkNotNull(connectionConfiguration, ExportConnectorError.INPUT_PARAM_NUM.getMessage(),
                new Object[] { "the input parameter connectionConfiguration is null."});

        Preconditions.checkNotNull(connectorJobConf, ExportConnectorError.INPUT_PARAM_NUM.getMessage(),
                new Object[] { "the input parameter connectorJobConf is null."});

        Preconditions.checkNotNull(frameworkJobConf, ExportConnectorError.INPUT_PARAM_NUM.getMessage(),
                new Object[] { "the input parameter frameworkJobConf is null."});

        Preconditions.checkNotNull(partition, ExportConnectorError.INPUT_PARAM_NUM.getMessage(),
                new Object[] { "the input parameter partition is null."});

        Configuration configuration = ((PrefixContext) context.getContext()).getConfiguration();
        dataWriter = context.getDataWriter();

        int regionNum = partition.getRegionNum();

        // A partition with no regions returns before the column lists, engine or connection are
        // set up, so there is nothing to close.
        if (regionNum == 0) {
            return;
        }
        // Must run before any scan, because initScan reads the family and column lists it fills; a
        // size mismatch aborts the job here.
        saveTableInfo(configuration);

        this.setTransEngine(context);
        try {
            LOG.info("Login success by {}", userName);

            // The table name comes from the engine's parameters, not from the region beans, so a
            // single table handle serves every region.
            String tableNames = (String) this.transEngine.getParameter(TransParametersKey.HBASE_TABLE_NAMES);

            this.openDB(configuration, tableNames);

            LOG.info("openDB[{}] success, regionNum:{} ", tableNames, regionNum);

            transEngine.updateDirtyFile(tableNames);

             // Defaults to 1000 and is capped there (HBase's own default is Integer.MAX_VALUE),
             // because the same value is the batch size that scanner.next allocates for.
             cachingSize = (int) Math.min(configuration.getLong("hbase.client.scanner.caching", 1000), 1000);

            // Regions are scanned one after another on the same table handle; a failure in any
            // region ends the whole extraction.
            for (int index = 0; index < regionNum; index++) {
                HBaseExportRegionBean region = partition.getRegion(index);
                LOG.info("Start extract {} {}", index, region);
                this.extractRegion(configuration, region);
            }
        } catch (SqoopException e) {
            // SqoopExceptions pass through unchanged; every other exception or error is logged and
            // wrapped in MAPRED_EXEC_0017.
            LOG.error("Occurs a sqoop error", e);
            throw e;
        } catch (Exception ex) {
            LOG.error("Occurs an error", ex);
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0017, ex);
        } catch (Throwable th) {
            LOG.error("Occurs an error", th);
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0017, th);
        } finally {
            // The finally block runs after success or failure, so the skipped count is taken
            // before the engine is destroyed, and the table and connection are released even when
            // a region fails.
            this.rowsSkipped = this.transEngine.getRowsSkipped();
            transEngine.destroy();
            this.closeDB();
        }
    }

    private void setTransEngine(ExtractorContext context) {
        // The engine is configured from a JSON string under the prefixed trans key, together with
        // the job's dirty-data storage path and configuration.
        String json = context.getString("loader.job.connector.context.org.apache.sqoop.job.trans");
        Configuration conf = ((PrefixContext) context.getContext()).getConfiguration();

        this.transEngine = new TransEngine();
        this.transEngine.initialize(json, ConfigurationUtils.getDirtyDataStoredPath(context), conf);
    }

    /**
     * Both keys hold comma-separated lists. A missing key yields an empty list; when both are
     * missing, the size check passes and the scan gets no column restriction.
     */
    private void saveTableInfo(Configuration configuration) {
        String columns = configuration.get("loader.job.hbase.columns.name.key");
        LOG.info("columns name: {}", columns);
        this.multiColumnsValue = parserValue(columns);

        String families = configuration.get("loader.job.hbase.families.name.key");
        LOG.info("families name: {}", families);
        this.multiFamiliesName = parserValue(families);

        if (this.multiColumnsValue.size() != this.multiFamiliesName.size()) {
            LOG.error("family size[{}] doesn't match column size[{}]", this.multiFamiliesName.size(), this.multiColumnsValue.size());
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0017, "family size doesn't match column size");
        }
    }

    /**
     * commons-lang split drops empty tokens, so "f1,,f2" gives two entries. Each token becomes its
     * UTF-8 bytes via Bytes.toBytes, and a null input gives an empty list.
     */
    private List<byte[]> parserValue(String values) {
        List<byte[]> listRet = new ArrayList<>();
        if (values == null) {
            return listRet;
        }

        String[] splitValue = StringUtils.split(values, ",");

        for (int j = 0; j < splitValue.length; j++) {
            listRet.add(Bytes.toBytes(splitValue[j]));
        }
        return listRet;
    }

    private void extractRegion(Configuration conf, HBaseExportRegionBean region)
            throws IOException {
        Scan scan = this.initScan(region);
        scan.setCaching(cachingSize);

        ResultScanner scanner = null;

        String tableName = region.getTableName();

        try {
            scanner = this.getScanner(conf, scan);
            // An empty batch from the scanner marks the end of the region and ends the loop.
            Result[] results = this.nextRows(conf, scanner);

            while (results.length != 0) {
                List<Object> lines = new ArrayList<>();
                for (Result result : results) {
                    HBaseExportRecord hbaseRecord = this.readOneRow(tableName, result);
                    rowsRead++;

                    // One list is reused for every row. Clearing it before each transform keeps
                    // the previous row's values out, and toArray gives the writer its own array.
                    lines.clear();
                    this.transEngine.transHBaseRecord(hbaseRecord, lines);
                    // A row the engine turns into no values is counted as read but is neither
                    // written nor counted as written.
                    if(lines.size() != 0) {
                        this.dataWriter.writeArrayRecord(lines.toArray());
                        rowsWritten++;
                    }
                }

                results = this.nextRows(conf, scanner);
            }
        } finally {
            // Closing in finally releases the region scanner even if a transform or a write throws
            // partway through a batch.
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    /**
     * Builds a record keyed by the row key and copies the family, qualifier and value of every raw
     * cell into it. The CellUtil clones give the record its own byte arrays rather than views into
     * the Result's buffer.
     */
    private HBaseExportRecord readOneRow(String tableName, Result result) {
        HBaseExportRecord record = new HBaseExportRecord(tableName, result.getRow());
        LOG.debug("Table:{}, RowKey: {}.", record.getTableName(), record.getRowKey());

        Cell[] values = result.rawCells();

        for (Cell value : values) {
            LOG.debug("family: {}, value:{}, getQualifier:{}, Key:{}.",
                    CellUtil.cloneFamily(value),
                    CellUtil.cloneValue(value),
                    CellUtil.cloneQualifier(value),
                    CellUtil.cloneRow(value));
            record.addColumn(CellUtil.cloneFamily(value),
                    CellUtil.cloneQualifier(value),
                    CellUtil.cloneValue(value));
        }
        return record;
    }

    /**
     * Block caching is turned off for this single-pass scan. The range runs from the region's
     * start key inclusive to its end key exclusive, and an empty key leaves that end open. Each
     * family is paired with the column at the same index; with no pairs, HBase returns every
     * column.
     */
    private Scan initScan(HBaseExportRegionBean region) {
        Scan scan = new Scan();
        scan.setCacheBlocks(false);
        scan.setStartRow(region.getStartKey());
        scan.setStopRow(region.getEndKey());

        for (int index = 0; index < this.multiFamiliesName.size(); index++) {
            scan.addColumn(this.multiFamiliesName.get(index), this.multiColumnsValue.get(index));
        }

        return scan;
    }

    /**
     * Opens one connection from the job configuration and a table handle by name, and reports any
     * failure as FAILED_TO_OPEN_HTABLE. closeDB releases both.
     */
    private void openDB(Configuration configuration, String tableName) {
        try {
            connection = ConnectionFactory.createConnection(configuration);
            hTable = (HTable) connection.getTable(TableName.valueOf(tableName));
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.FAILED_TO_OPEN_HTABLE, e);
        }
    }

    /**
     * Closes the table before the connection, and the connection also when the table was never
     * opened. Resetting both makes a repeated call do nothing.
     */
    private void closeDB() {
        if (hTable != null) {
            try {
                hTable.close();
            } catch (IOException e) {
                LOG.error("Occurs an error when close Table", e);
            } finally {
                hTable = null;
            }
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                LOG.error("Close HBase connection failed ", e);
            } finally {
                connection = null;
            }
        }
    }

    /**
     * Any failure to open the scanner, including runtime exceptions, is reported as
     * FAILED_TO_OPEN_HTABLE.
     */
    private ResultScanner getScanner(Configuration configuration, Scan scan) throws IOException {

        try {
            return this.hTable.getScanner(scan);
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.FAILED_TO_OPEN_HTABLE, e);
        }
    }

    /**
     * Returns up to cachingSize rows, and an empty array once the scanner is exhausted. Errors are
     * wrapped the same way as in getScanner.
     */
    private Result[] nextRows(Configuration configuration, ResultScanner scanner) throws IOException {
        try {
            return  scanner.next(cachingSize);
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.FAILED_TO_OPEN_HTABLE, e);
        }
    }
}
