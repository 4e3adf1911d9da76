/*
 * Connects to a Hive metastore using settings copied from a job configuration, in order to count
 * the read splits of a filtered table, fetch a table's columns as JSON, and obtain a delegation
 * token. Each method builds a fresh HiveConf on top of conf and copies the metastore URIs and,
 * where SASL is on, the Kerberos and SASL keys plus a fixed token signature. When
 * "hive.metastore.sasl.enabled" is "true", getTableSchema first calls getToken. It then attaches
 * that token to a proxy user and runs _getTableSchema as that user; otherwise it calls
 * _getTableSchema directly. Schema failures come back inside HiveColumnData as a message, while
 * token failures are thrown as SqoopException.
 */
package org.apache.sqoop.job.etl.hcat;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.utils.SecurityUtils;
import org.apache.hadoop.hive.ql.metadata.Table;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hive.hcatalog.common.HCatUtil;
import org.apache.hive.hcatalog.data.transfer.DataTransferFactory;
import org.apache.hive.hcatalog.data.transfer.HCatReader;
import org.apache.hive.hcatalog.data.transfer.ReadEntity;
import org.apache.hive.hcatalog.data.transfer.ReaderContext;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.framework.MInstanceConfigurator;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.thrift.TException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HcatUtilities {
    private static final Logger LOG = LoggerFactory.getLogger(HcatUtilities.class);

    /**
     * Returns how many splits HCatalog plans for reading the partition's database, table and
     * filter, with no impersonation; metastore and read-preparation exceptions reach the caller
     * unchanged.
     */
    public static int getPartitionSize(JobConf conf, HCatExportPartition partition) throws MetaException, NoSuchObjectException, TException, IOException{
        MInstanceConfigurator.logHiveConf(conf);
        HiveConf hiveConf = new HiveConf();
        hiveConf.addResource(conf);
        
        // The flag is trimmed and lower-cased before the test, so " TRUE " enables the SASL keys
        // while "yes" or a missing key leaves them as loaded from conf.
        String hiveSaslEnabled = conf.get("hive.metastore.sasl.enabled");
        if ( hiveSaslEnabled != null ){
            hiveSaslEnabled = hiveSaslEnabled.trim().toLowerCase();
            if ( "true".equals(hiveSaslEnabled) ){

                hiveConf.set("hive.metastore.sasl.enabled",conf.get("hive.metastore.sasl.enabled"));
                hiveConf.set("hive.metastore.kerberos.principal",conf.get("hive.metastore.kerberos.principal"));
                hiveConf.set("hive.metastore.thrift.sasl.qop",conf.get("hive.metastore.thrift.sasl.qop"));
                hiveConf.set("hive.server2.authentication",conf.get("hive.server2.authentication"));
                hiveConf.set("hive.metastore.token.signature", "HiveServer2ImpersonationToken");
            }
        }


        // The URIs are copied whether or not SASL is enabled.
        hiveConf.set("hive.metastore.uris", conf.get("hive.metastore.uris")); 
        
        // Copy the hive configuration into a plain map for the HCatalog reader
        Iterator<Map.Entry<String, String>> itr = hiveConf.iterator();
        Map<String, String> map = new HashMap<String, String>();
         
        while (itr.hasNext()) {
            Map.Entry<String, String> kv = itr.next();
            map.put(kv.getKey(), kv.getValue());
        }

        
        ReadEntity entity = new ReadEntity.Builder()
        .withDatabase(partition.getDatabaseName())
        .withTable(partition.getTableName())
        .withFilter(partition.getFilter())
        .build();

        // The reader is built from the copied map rather than from hiveConf itself, and
        // prepareRead contacts the metastore to plan the splits whose count is returned.
        HCatReader reader =  DataTransferFactory.getHCatReader(entity, map);
        ReaderContext cntxt = reader.prepareRead();

        int numSplits = cntxt.numSplits();
        LOG.info("numSplits:{}", numSplits);

        return numSplits;

    }

    /**
     * userName is used only on the SASL path, where metastore calls must run as a proxy for that
     * user; otherwise the schema is read as the current user. On the SASL path this method also
     * writes the token signature into the caller's conf.
     */
    public static HiveColumnData getTableSchema(JobConf conf, HCatExportPartition partition, String userName) throws IOException{
        MInstanceConfigurator.logHiveConf(conf);
        String hiveSaslEnabled = conf.get("hive.metastore.sasl.enabled");
        if ( hiveSaslEnabled != null ){
            hiveSaslEnabled = hiveSaslEnabled.trim().toLowerCase();
            if ( "true".equals(hiveSaslEnabled) ){

                // getToken throws SqoopException on failure, so no schema lookup is attempted
                // without a token.
                String token = getToken(conf,userName,partition.getHiveInstance());
            
                conf.set("hive.metastore.token.signature", "HiveServer2ImpersonationToken");
                UserGroupInformation ugi = UserGroupInformation.createProxyUser(userName, UserGroupInformation.getCurrentUser());

                // The token is stored on the proxy user under the same signature that was just
                // written to conf, so the metastore client created inside run() can find it.
                SecurityUtils.setTokenStr(ugi,token, "HiveServer2ImpersonationToken");

                return ugi.doAs( new PrivilegedAction<HiveColumnData>() {
                    @Override
                    public HiveColumnData run() {
                        return _getTableSchema(conf,partition);
                    }
                });
            }
        } 

        return _getTableSchema(conf,partition);

    }

    /**
     * Never throws: a null Hive instance or any exception returns a HiveColumnData with a message,
     * and a caught exception also leaves data null. On success each column becomes a JSON object
     * with "column", "field_name", "type" and "length".
     */
    private static HiveColumnData _getTableSchema(JobConf conf, HCatExportPartition partition){
        HiveColumnData hcd = new HiveColumnData();
        try{
            String hiveInstance = partition.getHiveInstance();
            if (  hiveInstance == null ) {
                hcd.seteMeassage("Selected hiveIntance does not exists."); 
                return hcd;
            }
            HiveConf hiveConf = new HiveConf();
            hiveConf.addResource(conf);

            String hiveSaslEnabled = conf.get("hive.metastore.sasl.enabled");
            if ( hiveSaslEnabled != null ){
                hiveSaslEnabled = hiveSaslEnabled.trim().toLowerCase();
                if ( "true".equals(hiveSaslEnabled) ){

                    hiveConf.set("hive.metastore.sasl.enabled",conf.get("hive.metastore.sasl.enabled"));
                    hiveConf.set("hive.metastore.kerberos.principal",conf.get("hive.metastore.kerberos.principal"));
                    hiveConf.set("hive.metastore.thrift.sasl.qop",conf.get("hive.metastore.thrift.sasl.qop"));
                    hiveConf.set("hive.server2.authentication",conf.get("hive.server2.authentication"));
                    hiveConf.set("hive.metastore.token.signature", "HiveServer2ImpersonationToken");
                }
            }

            hiveConf.set("hive.metastore.uris", conf.get("hive.metastore.uris"));
            // The client is closed in the finally block as soon as the table is fetched;
            // everything after that line works only on the returned Table object.
            IMetaStoreClient client =  HCatUtil.getHiveMetastoreClient(hiveConf);
            Table table;
            try {
                table = HCatUtil.getTable(client, partition.getDatabaseName(), partition.getTableName());
            } finally {
                HCatUtil.closeHiveClientQuietly(client);
            }

            // getAllCols gives the data columns followed by the partition columns, so partition
            // keys also appear in the JSON.
            List<FieldSchema> fields = table.getAllCols();
            
            
            JSONArray data = new JSONArray();
                
            for( FieldSchema field : fields) {
            
                LOG.info(field.getName() + "," + field.getType());
            
                JSONObject columnField = new JSONObject();
            
                columnField.put("column", field.getName());
                // Both keys get the same column name.
                columnField.put("field_name", field.getName());
            
                String type = field.getType();
            
                String upperCaseType = type.toUpperCase();
            
                // Split a type such as VARCHAR(20) into its name and the text inside the parentheses
                int openParenIndex = upperCaseType.indexOf("(");
                type = upperCaseType;
                String length="";
            
                // The test is > 0, so a type with no "(" keeps its full upper-cased name and an
                // empty length. For example "varchar(20)" gives VARCHAR and "20", "decimal(10,2)"
                // gives DECIMAL and "10,2", and "string" gives STRING and "".
                if ( openParenIndex > 0 ) {
                    type = upperCaseType.substring(0, openParenIndex);
                    int closeParenIndex = upperCaseType.indexOf(")",openParenIndex);
            
                    // If there is no closing parenthesis, as in "CHAR(5", the type is cut to CHAR
                    // but length stays "".
                    if ( closeParenIndex > 0 ){
                        length = upperCaseType.substring(openParenIndex+1, closeParenIndex);
                    }
                }
            
                columnField.put("type", type);
                columnField.put("length", length);
            
                data.add(columnField);
            }

            hcd.setData(data);
            
            return hcd;
        } catch (Exception e) {
            // The cause appears only in this log; the caller sees just e.getMessage() in
            // eMeassage.
            LOG.error("Failed to get hive table schema",e);
            hcd.setData(null);
            hcd.seteMeassage(e.getMessage());
            return hcd;
        }

    }

    /**
     * Unlike the other methods, this one copies the SASL and Kerberos keys without checking the
     * flag. It asks the metastore for a token owned by user, with the login user's short name as
     * renewer.
     */
    public static String getToken(Configuration conf, String user, String hiveInstance) {
        try{

            MInstanceConfigurator.logHiveConf(conf);

            HiveConf hiveConf = new HiveConf();
            hiveConf.addResource(conf);

            hiveConf.set("hive.metastore.sasl.enabled",conf.get("hive.metastore.sasl.enabled"));
            hiveConf.set("hive.metastore.kerberos.principal",conf.get("hive.metastore.kerberos.principal"));
            hiveConf.set("hive.metastore.thrift.sasl.qop",conf.get("hive.metastore.thrift.sasl.qop"));
            hiveConf.set("hive.server2.authentication",conf.get("hive.server2.authentication"));
            hiveConf.set("hive.metastore.uris", conf.get("hive.metastore.uris"));
            hiveConf.set("hive.metastore.token.signature", "HiveServer2ImpersonationToken");
             
             
             
            IMetaStoreClient client =  HCatUtil.getHiveMetastoreClient(hiveConf);
            
            try {
                return client.getDelegationToken(user, UserGroupInformation.getLoginUser().getShortUserName());
            } finally {
                HCatUtil.closeHiveClientQuietly(client);
            }

         

        } catch (Exception e) {
            LOG.error("Get hive token error.", e);
            // Any failure, including client creation, is logged with its cause and then rethrown
            // as MAPRED_EXEC_0026 with a fixed message.
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0026,"Get hive token error.");
        }
    }
}
