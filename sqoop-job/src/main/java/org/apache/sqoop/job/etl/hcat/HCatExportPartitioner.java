/*
 * Splits a Hive table export into HCatExportPartition slices. It reads the table, database, filter
 * and column list from the transformation parameters, and registers any Hive delegation token for
 * the job user. It then asks HcatUtilities for the table's split count and spreads those splits as
 * evenly as possible over at most the extractor value's number of slices. Each slice carries the
 * same table details and a contiguous range of splits.
 */
package org.apache.sqoop.job.etl.hcat;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.utils.SecurityUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.security.token.delegation.DelegationTokenIdentifier;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.framework.configuration.ConnectionConfiguration;
import org.apache.sqoop.framework.configuration.ExportJobConfiguration;
import org.apache.sqoop.framework.configuration.InputForm;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.Partition;
import org.apache.sqoop.job.etl.Partitioner;
import org.apache.sqoop.job.etl.PartitionerContext;
import org.apache.sqoop.security.AuthenticationService;
import org.apache.sqoop.step.TransParametersKey;
import org.apache.sqoop.transformation.TransEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HCatExportPartitioner extends Partitioner<ConnectionConfiguration, ExportJobConfiguration>{
    private static final Logger LOG = LoggerFactory.getLogger(HCatExportPartitioner.class);


    @Override
    public List<Partition> getPartitions(PartitionerContext context,ConnectionConfiguration connectionConfiguration,ExportJobConfiguration jobConfiguration) {
        LOG.debug("get hive partitions.");
        JobConf conf = (JobConf)((PrefixContext) context.getContext()).getConfiguration();
        String json = context.getString("org.apache.sqoop.job.trans");
        TransEngine transEngine = new TransEngine();
        // The engine is used here only to read parameters, so no dirty-data path is given. It is
        // destroyed in the finally block, including on the early return for an empty table.
        transEngine.initialize(json,null,new Configuration());

        String tableName = (String)transEngine.getParameter(TransParametersKey.HIVE_TABLE_NAME);
        String databaseName = (String)transEngine.getParameter(TransParametersKey.HIVE_DATABASE_NAME);
        // A null or blank database name falls back to Hive's database named default.
        if(databaseName==null || "".equals(databaseName.trim())){
          databaseName = "default";
        }
        String filter = (String)transEngine.getParameter(TransParametersKey.HIVE_PARTITION_FITER);
        if(filter == null){
          filter = "";
        }

        String fieldNames = (String)transEngine.getParameter(TransParametersKey.HIVE_FIELD_NAMES);
        if(fieldNames == null){
          fieldNames = "";
        }
        HCatExportPartition partition = new HCatExportPartition(databaseName,tableName,filter);
        partition.setFieldNames(fieldNames);
        long maxPartition = context.getExtractorType().getExtractorValue();
        int partitionCount = 0;
        int len = 0;
        String hiveInstance = null;
        int size = 0;
        try{
          String token = conf.get("hive_token");
          String user = conf.get("loader.job.creation.user");
          UserGroupInformation ugi = AuthenticationService.getInstance().getUGI(user);
          // When a token is present, it is set on the creating user's UGI. It is also decoded into
          // a delegation token and added to the job credentials under the alias HCat Token.
          if (token != null) {
            SecurityUtils.setTokenStr(ugi, token, "HiveServer2ImpersonationToken");
            Token<DelegationTokenIdentifier> hcatToken = new Token<>();
            hcatToken.decodeFromUrlString(token);
            conf.getCredentials().addToken(new Text("HCat Token"), hcatToken);
          }

          InputForm inputForm = jobConfiguration.input;
          // The instance name comes from the Spark instance when no Hive instance is set.
          if (null == inputForm.hiveInstance) {
            hiveInstance = inputForm.sparkInstance.toString();
          }else{
            hiveInstance = inputForm.hiveInstance.toString();
          }
          size = HcatUtilities.getPartitionSize(conf, partition);
          // A table with no splits still yields one slice with offset 0, length 0 and no end flag,
          // so its extractor reads no split.
          if(size < 1){
            List<Partition> ps = new ArrayList<>();
            partition = new HCatExportPartition(databaseName,tableName,filter);
            partition.setOffset(0);
            partition.setLen(0);
            partition.setFieldNames(fieldNames);
            partition.setHiveInstance(hiveInstance);
            ps.add(partition);
            return ps;
          }
          // With fewer splits than allowed slices, each slice gets one split. Otherwise each slice
          // gets size divided by maxPartition, rounded down; for example, 10 splits and 4 slices
          // give len 2.
          if(size < maxPartition){
            partitionCount = size;
            len = 1;
          }else{
            len = (int)(size/maxPartition);
            partitionCount = (int)maxPartition;
          }
        }catch (Exception e){
          LOG.error("Get hive partition error. ",e);
          throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0017,e);
        }finally {
          transEngine.destroy();
        }

        int i = 0;
        int offset = 0;
        List<Partition> partitions = new ArrayList<>();
        // The first size % partitionCount partitions take one extra split each.
        for(; i<size%partitionCount; i++){
          partition = new HCatExportPartition(databaseName,tableName,filter);
          partition.setOffset(offset);
          partition.setLen(len+1);
          // Continuing the example, 10 % 4 = 2, so the slices at offsets 0 and 3 get 3 splits
          // each.
          offset += len+1;
          partition.setFieldNames(fieldNames);
          partition.setHiveInstance(hiveInstance);
          partitions.add(partition);
        }
        for(; i<partitionCount; i++){
          partition = new HCatExportPartition(databaseName,tableName,filter);
          partition.setOffset(offset);
          partition.setLen(len);
          offset += len;
          // Only the last slice is flagged end. In the example, the remaining slices sit at
          // offsets 6 and 8 with 2 splits each, and the one at 8 reads to the end of the split
          // list at read time.
          if(i==partitionCount-1){
            partition.setEnd(true);
          }
          partition.setFieldNames(fieldNames);
          partition.setHiveInstance(hiveInstance);
          partitions.add(partition);
        }

        LOG.info("partitions:{}. ",partitions);
        return partitions;
    }
    
}
