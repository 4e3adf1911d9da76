/*
 * Reads the rows of one Hive table through HCatalog for an export and passes each row through a
 * transformation engine to the job's data writer. extract first runs initialize, which sets up the
 * TransEngine and builds a HiveConf from the job configuration. It also loads the table and its
 * full schema, data columns followed by partition columns, from the metastore. processPartition
 * then prepares an HCatReader for the table and partition filter and reads, one split at a time,
 * the split range given by the HCatExportPartition. The row counters are fields filled during
 * reading and read back through the getters after extraction.
 */
package org.apache.sqoop.job.etl.hcat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.ql.metadata.Table;
import org.apache.hive.hcatalog.common.HCatUtil;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.data.transfer.DataTransferFactory;
import org.apache.hive.hcatalog.data.transfer.HCatReader;
import org.apache.hive.hcatalog.data.transfer.ReadEntity;
import org.apache.hive.hcatalog.data.transfer.ReaderContext;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.DataWriter;
import org.apache.sqoop.etl.io.HiveExportRecord;
import org.apache.sqoop.framework.configuration.ConnectionConfiguration;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.Extractor;
import org.apache.sqoop.job.etl.ExtractorContext;
import org.apache.sqoop.job.mr.ConfigurationUtils;
import org.apache.sqoop.transformation.TransEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HCatExportExtractor extends Extractor<ConnectionConfiguration,HCatExportPartition>{
  private static final Logger LOG = LoggerFactory.getLogger(HCatExportExtractor.class);
  private HCatExportPartition partition;
  private Configuration conf;
  private IMetaStoreClient client;

  /**
   * Counts every record taken from a split, including records the transformation later drops.
   */
  @Override
  public long getRowsRead() {
    return rowsRead;
  }

  /**
   * Counts only the records for which the transformation produced at least one value and which
   * were handed to the data writer.
   */
  @Override
  public long getRowsWritten() {
    return rowsWritten;
  }

  /**
   * Copied from the TransEngine when processPartition finishes, on success or failure; it stays
   * zero before that.
   */
  @Override
  public long getRowsSkipped() {
    return rowsSkipped;
  }

  private TransEngine transEngine;
  private DataWriter dataWriter;
  private Table table;
  private HCatSchema hCatFullTableSchema;

  private long rowsRead = 0;
  private long rowsWritten = 0;
  private long rowsSkipped = 0;
  private HiveConf hiveConf;

  @Override
  public void extract(ExtractorContext context, ConnectionConfiguration connectionConfiguration,
                      Object connectorJobConf, Object frameworkJobConf, HCatExportPartition partition) {

    initialize(context, partition);

    processPartition();

  }

  /**
   * Must run before processPartition, because it sets conf, transEngine, dataWriter, hiveConf,
   * partition and hCatFullTableSchema, which processPartition reads. Any failure here is rethrown
   * as MAPRED_EXEC_0017.
   */
  public void initialize(ExtractorContext context, HCatExportPartition partition) {
    try{
      conf = ((PrefixContext) context.getContext()).getConfiguration();

      String json = context.getString("loader.job.connector.context.org.apache.sqoop.job.trans");
      transEngine = new TransEngine();
      transEngine.initialize(json, ConfigurationUtils.getDirtyDataStoredPath(context), conf);
      transEngine.updateDirtyFile(partition.getTableName());

      dataWriter = context.getDataWriter();

      hiveConf = new HiveConf();
      // The job configuration is added as a resource on top of the Hive defaults, so the job's own
      // Hive settings reach the metastore client and the reader.
      hiveConf.addResource(conf);

      String hiveSaslEnabled = conf.get("hive.metastore.sasl.enabled");
      // The four security properties are copied only when hive.metastore.sasl.enabled reads true
      // after trimming and lowercasing. For example, "TRUE " qualifies and "yes" does not.
      if (hiveSaslEnabled != null) {
        hiveSaslEnabled = hiveSaslEnabled.trim().toLowerCase();
        if ("true".equals(hiveSaslEnabled)) {
          hiveConf.set("hive.metastore.sasl.enabled", conf.get("hive.metastore.sasl.enabled"));
          hiveConf.set("hive.metastore.kerberos.principal", conf.get("hive.metastore.kerberos.principal"));
          hiveConf.set("hive.metastore.thrift.sasl.qop", conf.get("hive.metastore.thrift.sasl.qop"));
          hiveConf.set("hive.server2.authentication", conf.get("hive.server2.authentication"));
        }
      }
      // The metastore URIs are copied whether or not SASL is on.
      hiveConf.set("hive.metastore.uris", conf.get("hive.metastore.uris"));
      client = HCatUtil.getHiveMetastoreClient(hiveConf);
      this.partition = partition;
      LOG.info("partition:{}",partition);
      table = HCatUtil.getTable(client, partition.getDatabaseName(), partition.getTableName());
      HCatSchema tableSchema = HCatUtil.extractSchema(table);
      // Builds a new schema from the table's data columns and then appends the partition columns,
      // so record fields can be looked up by name across both. For example, a table (id, name)
      // partitioned by dt gives id, name, dt.
      hCatFullTableSchema = new HCatSchema(tableSchema.getFields());
      HCatSchema partitionColumns = HCatUtil.getPartitionColumns(table);
      for (HCatFieldSchema hfs : partitionColumns.getFields()) {
        hCatFullTableSchema.append(hfs);
      }
      dataWriter = context.getDataWriter();
    }catch (Exception e){
      LOG.error("Initalize HCatExportExtractor error.",e);
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0017,e);
    }finally {
      // The metastore is only needed for the table and its schema; reading goes through HCatReader.
      HCatUtil.closeHiveClientQuietly(client);
    }
  }

  private void processPartition(){
    try {
      // Copies every HiveConf entry into a plain map, which HCatReader takes as its configuration,
      // so the SASL and metastore settings set above reach the reader.
      Iterator<Map.Entry<String,String>> itr = hiveConf.iterator();
      Map<String,String> map = new HashMap<>();
      while (itr.hasNext()) {
        Map.Entry<String,String> kv = itr.next();
        map.put(kv.getKey(), kv.getValue());
      }

      ReadEntity entity = new ReadEntity.Builder().withDatabase(partition.getDatabaseName()).withTable(partition.getTableName()).withFilter(partition.getFilter()).build();
      HCatReader reader = DataTransferFactory.getHCatReader(entity, map);
      // prepareRead returns a ReaderContext that holds the table's splits; each split is then
      // opened by its index with a reader of its own.
      ReaderContext cntxt = reader.prepareRead();
      // Reads splits from offset to offset+len-1. The slice flagged end reads up to the split
      // count the reader reports at this point instead. For example, with offset 8, len 2, end set
      // and 11 splits, it reads splits 8 to 10.
      int max = partition.getOffset() + partition.getLen();
      if(partition.isEnd()){
        max = cntxt.numSplits();
      }
      List<String> fieldNameList = hCatFullTableSchema.getFieldNames();
      // The configured field list, when there is one, names the fields taken from each record,
      // as spelled in the transformation (record fields are found in any letter case).
      if (!partition.getFieldNames().isEmpty()) {
        fieldNameList = Arrays.asList(partition.getFieldNames().split(","));
      }

      for (int i = partition.getOffset(); i < max; i++) {
        HCatReader hCatReader = DataTransferFactory.getHCatReader(cntxt, i);
        Iterator<HCatRecord> itrRecord = null;

        // A split that fails to open is logged and fails the extraction, so its rows are not
        // silently missing from the export.
        try {
          itrRecord = hCatReader.read();
        } catch (Exception e) {
          LOG.error("An exception occurred while reading split " + i, e);
          throw e;
        }

        // Each record is copied field by field into a HiveExportRecord, and rowsRead is counted
        // before the transformation decides whether to keep the row.
        while (itrRecord.hasNext()) {
          HCatRecord record = itrRecord.next();
          HiveExportRecord hiveExportRecord = new HiveExportRecord();

          for (String fieldName : fieldNameList) {
            Object field = record.get(fieldName, hCatFullTableSchema);
            hiveExportRecord.setField(fieldName, field);
          }
          ++rowsRead;

          List<Object> lines = new ArrayList<>();
          transEngine.transHBaseRecord(hiveExportRecord, lines);
          // When the transformation returns no values, the row is filtered out: it is neither
          // written nor counted in rowsWritten.
          if(lines.size() == 0){
            continue;
          }
          dataWriter.writeArrayRecord(lines.toArray());
          ++rowsWritten;
        }
      }
    } catch (Exception e) {
      LOG.error("ProcessPartition error.", e);
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0017,e);
    } finally {
      // Runs on both success and failure, so the skipped count reflects the work done so far and
      // the engine is released in either case.
      rowsSkipped = transEngine.getRowsSkipped();
      transEngine.destroy();
    }
  }



}
