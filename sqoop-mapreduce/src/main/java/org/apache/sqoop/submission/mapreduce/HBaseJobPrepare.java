/*
 * Prepares a MapReduce job that writes HBase files. prepareHbaseJob picks a unique HDFS output
 * directory under a shared temp directory, then calls configTableInfo. configTableInfo copies the
 * table, row key and column settings from the submission context into the job Configuration. It
 * then retries prepareImportData2HBase, which reads each target table's column families and packs
 * their compression, bloom filter, block size and encoding into flat configuration strings before
 * switching the job to SqoopHBaseOutputFormat. uploadAuthFile is independent: it copies the
 * Kerberos principal and keytab from server configuration into the job and ships the keytab file
 * through "tmpfiles".
 */
package org.apache.sqoop.submission.mapreduce;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.sqoop.common.MapContext;
import org.apache.sqoop.common.MutableMapContext;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.core.SqoopConfiguration;
import org.apache.sqoop.error.code.CoreError;
import org.apache.sqoop.job.mr.hbase.HBaseOperation;
import org.apache.sqoop.job.mr.hbase.HDFSClient;
import org.apache.sqoop.job.mr.hbase.SqoopHBaseOutputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseJobPrepare {
    private static final Logger LOG = LoggerFactory.getLogger(HBaseJobPrepare.class);
    /**
     * Number of rounds configTableInfo tries before it throws.
     */
    private static final int LOADER_CONNECT_HBASE_RETRY_ROUNDS = 3;
    /**
     * Shared instance made on the first getInstance call; the class has no instance fields, so
     * callers share a stateless helper.
     */
    private static HBaseJobPrepare jobPrepare = null;

    public static HBaseJobPrepare getInstance() {
        if (jobPrepare == null) {
            jobPrepare = new HBaseJobPrepare();
        }
        return jobPrepare;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private HBaseJobPrepare() {
    }

    /**
     * prepare the job output directory for hbase
     * 
     * @param mmc
     * @param jobId
     * @param job
     */
    public void prepareHbaseJob(MutableMapContext mmc, long jobId, Job job) {

        Configuration conf = job.getConfiguration();
        // build the output dir under the fixed hbase tmp path
        StringBuffer outputDir = new StringBuffer();
        // The base directory is fixed here; setHbaseTmpPath creates it if needed and seeds
        // outputDir with it plus a trailing slash.
        String hbaseTmpOutputPath = "/user/loader/etl_hbase_tmp";
        setHbaseTmpPath(conf, hbaseTmpOutputPath, outputDir);

        Date curTime = new Date();
        SecureRandom rd = new SecureRandom();
        // Job id, clock milliseconds and a random number keep submissions apart; for job 7 the
        // string becomes "/user/loader/etl_hbase_tmp//7_<millis>_<random>", with a double slash
        // because the prefix already ends in '/'.
        outputDir.append("/").append(jobId).append("_").append(curTime.getTime())
                .append("_").append(Math.abs(rd.nextLong()));
        // The same string goes to hbase.rowkey.output.path and to FileOutputFormat, so both name
        // one directory.
        conf.set("hbase.rowkey.output.path", outputDir.toString());
        FileOutputFormat.setOutputPath(job, new Path(outputDir.toString()));
        LOG.info("HBase output directory: " + outputDir.toString());

        // Runs after the output path is set; a SqoopException from here means no round succeeded.
        configTableInfo(mmc, conf, job);

    }

    /**
     * Fills the caller's buffer in place, after the directory has been created.
     */
    private void setHbaseTmpPath(Configuration conf, String hbaseTmpOutputPath, StringBuffer outputDir) {
        String hbaseJobTempPath = hbaseTmpOutputPath + "/";
        createHdfsPath(conf, hbaseJobTempPath);
        outputDir.append(hbaseJobTempPath);
    }
    
    
    /**
     * Creates the directory only when missing, as world-writable with the sticky bit, so all users
     * can add entries but only remove their own; an existing directory keeps its permissions.
     */
    public void createHdfsPath(Configuration conf, String path) {

        HDFSClient hdfsClient = new HDFSClient(conf);
        if (!hdfsClient.fileExist(new Path(path))) {
            hdfsClient.mkdir(path, FsPermission.valueOf("drwxrwxrwt"));
        }
    }

    /**
     * put the hbase table info to Configuration and prepare the import,
     * retrying a few rounds
     * 
     * @param mmc
     * @param conf
     * @param job
     */
    private void configTableInfo(MutableMapContext mmc, Configuration conf,
            Job job) {
        // Table names, row key and column list are copied unchanged from the submission context
        // into the job configuration.
        String[] tableNameArray = null;
        String tableNames = mmc
                .getString("org.apache.sqoop.job.hbase.table.name.key");
        conf.set("org.apache.sqoop.job.hbase.table.name.key", tableNames);
        LOG.info("Hbase Table : " + tableNames);

        conf.set("org.apache.sqoop.job.hbase.row.key",
                mmc.getString("org.apache.sqoop.job.hbase.row.key"));
        LOG.info("Hbase Rowkey : "
                + mmc.getString("org.apache.sqoop.job.hbase.row.key"));

        conf.set("org.apache.sqoop.job.hbase.columns.name.key",
                mmc.getString("org.apache.sqoop.job.hbase.columns.name.key"));
        LOG.info("Hbase Columns : "
                + mmc.getString("org.apache.sqoop.job.hbase.columns.name.key"));

        // Names are separated by ';', so "t1;t2" gives two tables; tableNames must be non-null
        // here, and split drops trailing empty names.
        tableNameArray = tableNames.split(";");
        // There are at most three rounds, numbered 1 to 3, and the loop stops at the first
        // success. If every round fails, MAPREDUCE_0002 reaches the caller, so the job does not go
        // on without the HBase output format and family settings.
        for (int i = 1; i < LOADER_CONNECT_HBASE_RETRY_ROUNDS + 1; i++) {
            // Each round rebuilds its strings from scratch, so a failed round leaves no partial
            // family settings in conf.
            if (prepareImportData2HBase(conf, i, tableNameArray, job)) {
                LOG.info(" prepare Import Data to HBase success.");
                return;
            }
        }
        throw new SqoopException(MapreduceSubmissionError.MAPREDUCE_0002,
                "can't prepare the HBase tables " + tableNames + " in "
                        + LOADER_CONNECT_HBASE_RETRY_ROUNDS + " rounds");
    }

    /**
     * query table descriptor and configure the hfile output with right compression
     * 
     * @param conf
     * @param round
     * @param tableNameArray
     * @param job
     */
    private boolean prepareImportData2HBase(Configuration conf, int round,
            String[] tableNameArray, Job job) {
        // Each get* helper prefixes '&' for tables after the first, so all tables merge into one
        // flat list; tables t1 (families a, b) and t2 (family c) give compression like
        // "a=gz&b=none&c=snappy", and a family name found in two tables appears twice.
        StringBuilder compress = new StringBuilder();
        StringBuilder bloomType = new StringBuilder();
        StringBuilder blockSize = new StringBuilder();
        StringBuilder dataBlockEncoding = new StringBuilder();
        for (int index = 0; index < tableNameArray.length; index++) {
            HBaseAdmin hbaseAdmin = null;
            HTable table = null;
            String tableName = tableNameArray[index];
            try {
                // A fresh admin and table handle are opened for each table and closed in finally
                // whatever the outcome.
                hbaseAdmin = new HBaseAdmin(conf);
                // A missing table is only logged; the steps after it still run, and any exception
                // they throw ends the round as failed.
                if (!hbaseAdmin.tableExists(tableName.getBytes())) {
                    LOG.error("The table doesn't exist.");
                }

                table = new HTable(conf, tableName);
                // getFamilies may return null; the helpers iterate it, so a null surfaces as a
                // NullPointerException caught below as a failed round.
                Collection<HColumnDescriptor> hFamilies = getFamilies(table);
                
                // configure incremental load with the first table
                if (index == 0) {
                    // Only the first listed table goes to configureIncrementalLoad; later tables
                    // add only their family settings.
                    SqoopHBaseOutputFormat.configureIncrementalLoad(job, table);
                }

                compress.append(getCompression(hFamilies, index));
                // bloomType
                bloomType.append(getBloomType(hFamilies, index));
                // block size
                blockSize.append(getBlockSize(hFamilies, index));
                // data block encoding
                dataBlockEncoding.append(getDataBlockEncoding(hFamilies,
                        index));
            } catch (SqoopException e) {
                // Either catch returns false so configTableInfo moves to the next round; the
                // unclosed handles are still closed by finally.
                LOG.error(" failed to prepare date to HBase in re_connect round : " + round, e);
                return false;
            } catch (Exception e) {
                LOG.error(" failed to prepare date to HBase in re_connect round : " + round, e);
                return false;
            } finally {
                HBaseOperation.closeHBaseTable(table);
                HBaseOperation.closeHBaseAdmin(hbaseAdmin);
            }
        }
        // Reached only when every table succeeded; these four strings carry the per-family
        // settings gathered above.
        conf.set(
                "hbase.hfileoutputformat.families.compression",
                compress.toString());
        conf.set("hbase.hfileoutputformat.families.bloomtype",
                bloomType.toString());
        conf.set("hbase.mapreduce.hfileoutputformat.blocksize",
                blockSize.toString());
        conf.set(
                "hbase.mapreduce.hfileoutputformat.families.datablock.encoding",
                dataBlockEncoding.toString());
        
        // Set last in the round, so it replaces any output format chosen earlier.
        job.setOutputFormatClass(SqoopHBaseOutputFormat.class);
        
        return true;
    }

    /**
     * get HColumnDescriptor
     * 
     * @param table
     * @return the column families, or null without a table descriptor
     * @throws IOException
     */
    private Collection<HColumnDescriptor> getFamilies(HTable table)
            throws IOException {
        // Descriptor lookup can throw IOException, which the caller treats as a failed round.
        HTableDescriptor htd = table.getTableDescriptor();
        if (htd != null) {
            return htd.getFamilies();
        }
        return null;
    }

    /**
     * get compression
     * 
     * @param hFamilies
     * @return String
     * @throws IOException
     */
    private String getCompression(
            Collection<HColumnDescriptor> hFamilies, int index)
            throws IOException {
        StringBuilder compressionSb = new StringBuilder();
        // The leading '&' joins this table's fragment onto the previous table's; the first table
        // starts bare.
        if (index != 0) {
            compressionSb.append('&');
        }

        int i = 0;
        for (HColumnDescriptor hcd : hFamilies) {
            if (i++ > 0) {
                compressionSb.append('&');
            }
            // Names and values are URL-encoded in UTF-8, so an '&' or '=' inside them cannot break
            // the key=value&key=value format.
            compressionSb.append(URLEncoder.encode(
                    hcd.getNameAsString(), "UTF-8"));
            compressionSb.append('=');
            compressionSb.append(URLEncoder.encode(hcd
                    .getCompression().getName(), "UTF-8"));

        }
        return compressionSb.toString();
    }

    /**
     * get bloom type
     * 
     * @param hFamilies
     * @return String
     * @throws IOException
     */
    private String getBloomType(
            Collection<HColumnDescriptor> hFamilies, int index)
            throws IOException {
        // Same layout as the compression string, with the bloom filter type as each value.
        StringBuilder bloomTypeSb = new StringBuilder();
        if (index != 0) {
            bloomTypeSb.append('&');
        }

        int i = 0;
        for (HColumnDescriptor hcd : hFamilies) {
            if (i++ > 0) {
                bloomTypeSb.append('&');
            }
            bloomTypeSb.append(URLEncoder.encode(
                    hcd.getNameAsString(), "UTF-8"));
            bloomTypeSb.append('=');
            String bloomType = hcd.getBloomFilterType()
                    .toString();
            // A null type string falls back to HColumnDescriptor's default bloom filter before
            // encoding.
            if (bloomType == null) {
                bloomType = HColumnDescriptor.DEFAULT_BLOOMFILTER;
            }
            bloomTypeSb.append(URLEncoder.encode(bloomType, "UTF-8"));
        }
        return bloomTypeSb.toString();
    }

    /**
     * get block size
     * 
     * @param hFamilies
     * @return String
     * @throws IOException
     */
    private String getBlockSize(
            Collection<HColumnDescriptor> hFamilies, int index)
            throws IOException {
        // Same layout, with the block size as a decimal value, for example "a=65536".
        StringBuilder blockSizeSb = new StringBuilder();
        if (index != 0) {
            blockSizeSb.append('&');
        }
        int i = 0;
        for (HColumnDescriptor hcd : hFamilies) {
            if (i++ > 0) {
                blockSizeSb.append('&');
            }
            blockSizeSb.append(URLEncoder.encode(
                    hcd.getNameAsString(), "UTF-8"));
            blockSizeSb.append('=');
            blockSizeSb.append(URLEncoder.encode(
                    String.valueOf(hcd.getBlocksize()), "UTF-8"));
        }
        return blockSizeSb.toString();
    }

    /**
     * get data block encoding
     * 
     * @param hFamilies
     * @return String
     * @throws IOException
     */
    private String getDataBlockEncoding(
            Collection<HColumnDescriptor> hFamilies, int index)
            throws IOException {
        // Same layout, with the data block encoding name as each value.
        StringBuilder encodingSb = new StringBuilder();
        if (index != 0) {
            encodingSb.append('&');
        }

        int i = 0;
        for (HColumnDescriptor hcd : hFamilies) {
            if (i++ > 0) {
                encodingSb.append('&');
            }
            encodingSb.append(URLEncoder.encode(
                    hcd.getNameAsString(), "UTF-8"));
            encodingSb.append('=');
            DataBlockEncoding encoding = hcd
                    .getDataBlockEncoding();
            // A family with no encoding set is written as NONE, so every family still gets an
            // entry.
            if (encoding == null) {
                encoding = DataBlockEncoding.NONE;
            }
            encodingSb.append(URLEncoder.encode(encoding.toString(),
                    "UTF-8"));
        }
        return encodingSb.toString();
    }

    /**
     * Reads the principal and keytab path from the server context and puts them into the job; the
     * keytab path must be non-blank and name an existing file, not a directory, or a CORE_0001
     * SqoopException is thrown.
     */
    public void uploadAuthFile(Configuration conf) {
        MapContext context = SqoopConfiguration.getInstance().getContext();
        String principal = context.getString("org.apache.sqoop.security.authentication.kerberos.principal");
        conf.set("org.apache.sqoop.security.authentication.kerberos.principal", principal);
        String keytab_zk = context.getString("org.apache.sqoop.security.authentication.kerberos.keytab");
        if (keytab_zk == null || keytab_zk.trim().length() == 0) {
            throw new SqoopException(
                    CoreError.CORE_0001,
                    "Environment variable loader.zk.keytab.for.hbasejob is not set.");
        }

        File keytabFile = new File(keytab_zk);
        if (!keytabFile.exists() || keytabFile.isDirectory()) {
            throw new SqoopException(CoreError.CORE_0001, keytab_zk);
        }
        // Only the bare file name is stored, since the keytab travels to tasks through "tmpfiles"
        // under that name rather than under its server path.
        conf.set("org.apache.sqoop.security.authentication.kerberos.keytab",
                keytabFile.getName());
        StringBuilder sb = new StringBuilder();
        try {
            // toURL can throw MalformedURLException, an IOException; it is wrapped in a
            // SqoopException whose message is then the still-empty buffer.
            sb.append(keytabFile.toURI().toURL().toString());
            conf.set("tmpfiles", sb.toString());
        } catch (IOException ex) {
            throw new SqoopException(CoreError.CORE_0001, sb.toString(), ex);
        }
    }

}
