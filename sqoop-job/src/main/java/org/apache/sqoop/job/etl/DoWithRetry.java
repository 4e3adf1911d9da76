/*
 * Runs HDFS and HBase admin operations through one shared retry loop. Each public wrapper wraps
 * its call in an Action and hands it to doWithRetries, which reruns the call after a fixed sleep
 * until it returns or the attempt limit is used up. The HBase enable, disable and delete wrappers
 * also lower the client retry setting and skip the call when the table is absent. Results of the
 * HDFS client calls come back unchanged, and the HBase wrappers return nothing.
 */
package org.apache.sqoop.job.etl;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.sqoop.job.mr.HDFSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoWithRetry {
    private static final Logger LOG = LoggerFactory.getLogger(DoWithRetry.class);

    /**
     * Any exception thrown from run counts as a failed attempt; a returned value, including false
     * or null, ends the loop.
     */
    private interface Action<T> {
        T run() throws Exception;
    }

    /**
     * retryMaxNum is the total number of attempts, and sleepTime is the pause in milliseconds
     * before each new one. For example, with retryMaxNum 3, failures raise retry to 1 and then 2,
     * each followed by a sleep, and the third failure throws. A value of 1 or less gives a single
     * attempt with no sleep.
     */
    public static <T> T doWithRetries(int retryMaxNum, int sleepTime, Action<T> action) throws Exception {
        int retry = 0;
        while (true) {
            try {
                // A false result from rename, delete or fileExist is returned as is and is not
                // retried.
                return action.run();
            } catch (Exception e) {
                // The counter is raised before the check, so the exception from the last attempt
                // is the one rethrown.
                retry++;
                if (retry < retryMaxNum) {
                    LOG.warn("Retry {} times ", retry);
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ex) {
                        // An interrupted sleep cancels the retries: the thread stays interrupted
                        // and the last failure is rethrown.
                        LOG.error("", ex);
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                } else {
                    LOG.error("Retry to run failed");
                    // Only the final exception propagates; earlier failures are dropped, and only
                    // their count is logged.
                    throw e;
                }
            }
        }
    }

    /**
     * Reports the HDFS client's rename result; the rename is repeated only when it throws.
     */
    public static boolean renameWithRetries(final HDFSClient hdfsClient, final Path oldPath, final Path newPath, int retryMaxNum, int sleepTime)
            throws Exception {
        return doWithRetries(retryMaxNum, sleepTime, new Action<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                return hdfsClient.rename(oldPath, newPath);
            }
        });
    }

    /**
     * isRecursive is passed through on every attempt.
     */
    public static boolean deleteWithRetries(final HDFSClient hdfsClient, final Path dirPath, final boolean isRecursive, int retryMaxNum, int sleepTime)
            throws Exception {
        return doWithRetries(retryMaxNum, sleepTime, new Action<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                return hdfsClient.delete(dirPath, isRecursive);
            }
        });
    }

    public static boolean fileExistWithRetries(final HDFSClient hdfsClient, final Path dirPath, int retryMaxNum, int sleepTime)
            throws Exception {
        return doWithRetries(retryMaxNum, sleepTime, new Action<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                return hdfsClient.fileExist(dirPath);
            }
        });
    }

    /**
     * Takes a file name string rather than a Path, as the client's touchFile expects.
     */
    public static boolean touchFileWithRetries(final HDFSClient hdfsClient, final String fileName, int retryMaxNum, int sleepTime)
            throws Exception {
        return doWithRetries(retryMaxNum, sleepTime, new Action<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                return hdfsClient.touchFile(fileName);
            }
        });
    }

    public static void disableTableWithRetries(final HBaseAdmin hbaseAdmin, final String tableName, int retryMaxNum, int sleepTime)
            throws Exception {
        doWithRetries(retryMaxNum, sleepTime, new Action<Void>() {
            @Override
            public Void run() throws Exception {
                // The configuration is read and adjusted inside run, so this happens again before
                // every attempt.
                Configuration configuration = hbaseAdmin.getConfiguration();
                if (configuration != null) {
                    // Sets the HBase client retry count to 1 on the admin's configuration, when
                    // the admin has one.
                    configuration.setInt(HConstants.HBASE_CLIENT_RETRIES_NUMBER, 1);
                }
                // When the table does not exist, no call is made and the attempt succeeds, so a
                // missing table is never an error here.
                if(hbaseAdmin.tableExists(TableName.valueOf(tableName))) {
                    hbaseAdmin.disableTable(TableName.valueOf(tableName));
                }
                return null;
            }
        });
    }

    public static void enableTableWithRetries(final HBaseAdmin hbaseAdmin, final String tableName, int retryMaxNum, int sleepTime)
            throws Exception {
        doWithRetries(retryMaxNum, sleepTime, new Action<Void>() {
            @Override
            public Void run() throws Exception {
                Configuration configuration = hbaseAdmin.getConfiguration();
                if (configuration != null) {
                    configuration.setInt(HConstants.HBASE_CLIENT_RETRIES_NUMBER, 1);
                }
                // Enabling follows the same steps as disabling: set the retry count to 1, check
                // that the table exists, then act.
                if(hbaseAdmin.tableExists(TableName.valueOf(tableName))) {
                    hbaseAdmin.enableTable(TableName.valueOf(tableName));
                }
                return null;
            }
        });
    }


    public static void deleteTableWithRetries(final HBaseAdmin hbaseAdmin, final String tableName, int retryMaxNum, int sleepTime)
            throws Exception {
        doWithRetries(retryMaxNum, sleepTime, new Action<Void>() {
            @Override
            public Void run() throws Exception {
                Configuration configuration = hbaseAdmin.getConfiguration();
                if (configuration != null) {
                    configuration.setInt(HConstants.HBASE_CLIENT_RETRIES_NUMBER, 1);
                }
                // Because of the existence check, deleting a table that is already gone returns
                // normally.
                if(hbaseAdmin.tableExists(TableName.valueOf(tableName))) {
                    hbaseAdmin.deleteTable(TableName.valueOf(tableName));
                }
                return null;
            }
        });
    }

    public static void createTableWithRetries(final HBaseAdmin hbaseAdmin, final HTableDescriptor desc, final byte[][] startKeys, int retryMaxNum, int sleepTime)
            throws Exception {
        doWithRetries(retryMaxNum, sleepTime, new Action<Void>() {
            @Override
            public Void run() throws Exception {
                // Unlike the enable, disable and delete wrappers, this one changes no retry
                // setting and checks for no existing table. startKeys are passed as the region
                // split keys.
                hbaseAdmin.createTable(desc, startKeys);
                return null;
            }
        });
    }

    public static void bulkLoadWithRetries(final LoadIncrementalHFiles loadHfile, final Path dirPath, final Admin admin, final HTable table, final RegionLocator regionLocator, int retryMaxNum, int sleepTime)
            throws Exception {
        doWithRetries(retryMaxNum, sleepTime, new Action<Void>() {
            @Override
            public Void run() throws Exception {
                // Each attempt reruns the bulk load over the whole directory with the same admin,
                // table and region locator.
                loadHfile.doBulkLoad(dirPath, admin, table, regionLocator);
                return null;
            }
        });
    }
}
