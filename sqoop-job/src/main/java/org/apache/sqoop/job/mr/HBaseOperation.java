/*
 * Reads HBase table metadata: whether a table exists, each column family's name, data block
 * encoding and compression, and which server holds each region. Each reader opens its own
 * Connection from the given Configuration and gets an Admin or Table from it. In a finally block
 * it closes that handle and then the connection through the close helpers, so nothing is kept open
 * between calls. Failures inside the read are rethrown as SqoopException with MAPRED_EXEC_0027.
 * The overloads that take a user run the same readers inside AuthenticationService.doAs, so the
 * HBase calls are made as that user.
 */
package org.apache.sqoop.job.mr;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.log4j.Logger;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.security.AuthenticationService;

public class HBaseOperation {
    private static final Logger LOG = Logger.getLogger(HBaseOperation.class);

    /**
     * Returns whether the named table exists. The argument checks run before the try, so an empty
     * name or a null conf surfaces as Guava's IllegalArgumentException or NullPointerException
     * rather than as a SqoopException.
     */
    public static boolean tableExist(String tableName, Configuration conf) {
        Preconditions.checkArgument(!tableName.isEmpty(), MapreduceExecutionError.MAPRED_EXEC_0027.getMessage(),
                "The input parameter tableName is empty.");
        Preconditions.checkNotNull(conf, MapreduceExecutionError.MAPRED_EXEC_0027.getMessage(),
                "The input parameter conf is null.");
        boolean tableExist = false;
        HBaseAdmin hbaseAdmin = null;
        Connection connection = null;
        try {
            connection = ConnectionFactory.createConnection(conf);
            // The cast requires getAdmin to return an HBaseAdmin; a ClassCastException here is
            // caught and wrapped like any other failure in the try block.
            hbaseAdmin = (HBaseAdmin) connection.getAdmin();

            tableExist = hbaseAdmin.tableExists(TableName.valueOf(tableName.getBytes()));
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0027,e);
        } finally {
            // The admin is closed before the connection that created it. Both helpers log and
            // swallow IOException, so a close failure never replaces the exception thrown from the
            // try block or the value being returned.
            closeHBaseAdmin(hbaseAdmin);
            closeHBaseConnection(connection);
        }
        return tableExist;
    }

    /**
     * Maps each column family of the table to the name of its data block encoding, taken from the
     * encoding's toString. Keys are family names passed through URLEncoder with UTF-8, so a family
     * named "a b" becomes the key "a+b". A table with no families yields an empty map, and because
     * a HashMap is used, iteration order over the result is unspecified.
     */
    public static Map<String, String> getDatablockEncoding(String tableName, Configuration conf) {
        Preconditions.checkArgument(!tableName.isEmpty(), MapreduceExecutionError.MAPRED_EXEC_0027.getMessage(),
                "The input parameter tableName is empty.");
        Preconditions.checkNotNull(conf, MapreduceExecutionError.MAPRED_EXEC_0027.getMessage(),
                "The input parameter conf is null.");
        Map<String, String> encodingMap = new HashMap<>();
        HTable table = null;
        Connection connection = null;
        try {
            connection = ConnectionFactory.createConnection(conf);
            table = (HTable) connection.getTable(TableName.valueOf(tableName));
            HTableDescriptor htd = table.getTableDescriptor();
            // These descriptor checks sit inside the try, so a null descriptor or family
            // collection is wrapped into a SqoopException by the catch below, unlike the argument
            // checks above.
            Preconditions.checkNotNull(htd, MapreduceExecutionError.MAPRED_EXEC_0027.getMessage(),
                    "The HTableDescriptor is null.");
            Collection<HColumnDescriptor> families = htd.getFamilies();
            Preconditions.checkNotNull(families, MapreduceExecutionError.MAPRED_EXEC_0027.getMessage(),
                    "The families is null.");
            for (HColumnDescriptor hcd : families) {
                String encoding = hcd.getDataBlockEncoding().toString();
                encodingMap.put(URLEncoder.encode(hcd.getNameAsString(), "UTF-8"), encoding);
            }
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0027, e);
        } finally {
            closeHBaseTable(table);
            closeHBaseConnection(connection);
        }
        return encodingMap;
    }

    /**
     * Serialises every family's compression as "name=codec" pairs joined by '&', with both sides
     * URL-encoded in UTF-8. For families "f1" and "f 2" whose compression names are "gz" and
     * "none", the result is "f1=gz&f+2=none". A table with no families yields "", and pairs appear
     * in the order of the descriptor's family collection.
     */
    public static String getCompression(String tableName, Configuration conf) {
        Preconditions.checkArgument(!tableName.isEmpty(), MapreduceExecutionError.MAPRED_EXEC_0027.getMessage(),
                "The input parameter tableName is empty.");
        Preconditions.checkNotNull(conf, MapreduceExecutionError.MAPRED_EXEC_0027.getMessage(),
                "The input parameter conf is null.");
        StringBuilder compressionSb = new StringBuilder();
        HTable table = null;
        Connection connection = null;
        try {
            connection = ConnectionFactory.createConnection(conf);
            table = (HTable) connection.getTable(TableName.valueOf(tableName));
            HTableDescriptor htd = table.getTableDescriptor();
            Preconditions.checkNotNull(htd, MapreduceExecutionError.MAPRED_EXEC_0027.getMessage(),
                    "The HTableDescriptor is null.");
            Collection<HColumnDescriptor> families = htd.getFamilies();
            Preconditions.checkNotNull(families, MapreduceExecutionError.MAPRED_EXEC_0027.getMessage(),
                    "The families is null.");

            int i = 0;
            for (HColumnDescriptor hcd : families) {
                // i starts at 0, so the first pair gets no separator and every later pair is
                // preceded by '&'.
                if (i++ > 0) {
                    compressionSb.append('&');
                }
                compressionSb.append(URLEncoder.encode(hcd.getNameAsString(), "UTF-8"));
                compressionSb.append('=');
                compressionSb.append(URLEncoder.encode(hcd.getCompression().getName(), "UTF-8"));
            }
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0027, e);
        } finally {
            closeHBaseTable(table);
            closeHBaseConnection(connection);
        }
        return compressionSb.toString();
    }

    /**
     * Lists the table's column family names, each URL-encoded in UTF-8, in the order the
     * descriptor returns them. An empty list means the table has no families.
     */
    public static List<String> getFamilies(String tableName, Configuration conf) {
        Preconditions.checkArgument(!tableName.isEmpty(), MapreduceExecutionError.MAPRED_EXEC_0027.getMessage(),
                "The input parameter tableName is empty.");
        Preconditions.checkNotNull(conf, MapreduceExecutionError.MAPRED_EXEC_0027.getMessage(),
                "The input parameter conf is null.");
        List<String> familyList = new ArrayList<>();
        HTable table = null;
        Connection connection = null;
        try {
            connection = ConnectionFactory.createConnection(conf);
            table = (HTable) connection.getTable(TableName.valueOf(tableName));
            HTableDescriptor htd = table.getTableDescriptor();
            Preconditions.checkNotNull(htd, MapreduceExecutionError.MAPRED_EXEC_0027.getMessage(),
                    "The HTableDescriptor is null.");
            Collection<HColumnDescriptor> families = htd.getFamilies();
            Preconditions.checkNotNull(families, MapreduceExecutionError.MAPRED_EXEC_0027.getMessage(),
                    "The families is null.");

            for (HColumnDescriptor hcd : families) {
                familyList.add(URLEncoder.encode(hcd.getNameAsString(), "UTF-8"));
            }
        } catch (Exception e) {

            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0027, e);

        } finally {
            closeHBaseTable(table);
            closeHBaseConnection(connection);
        }
        return familyList;
    }


    /**
     * Gets the HBase regions with their server locations.
     */
    public static NavigableMap<HRegionInfo, ServerName> getRegions(String tableName, Configuration config) {
        HTable table = null;
        Connection connection = null;
        // The TreeMap orders regions by HRegionInfo's natural ordering, so callers iterate them in
        // sorted order. If two locations carried equal region info, only the last server would be
        // kept.
        NavigableMap<HRegionInfo, ServerName> regions = new TreeMap<HRegionInfo, ServerName>();
        try {
            connection = ConnectionFactory.createConnection(config);
            table = (HTable) connection.getTable(TableName.valueOf(tableName));
            // Asks the region locator for all region locations in one call. Null entries in that
            // list are skipped rather than dereferenced.
            List<HRegionLocation> regionLocations = table.getRegionLocator().getAllRegionLocations();
            for (HRegionLocation regionLocation : regionLocations) {
                if (regionLocation != null) {
                    HRegionInfo regionInfo = regionLocation.getRegionInfo();
                    regions.put(regionInfo, regionLocation.getServerName());
                }
            }
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0027, e);
        } finally {
            closeHBaseTable(table);
            closeHBaseConnection(connection);
        }
        return regions;
    }


    /**
     * Closes the table if it is non-null. An IOException is logged, not rethrown, so callers can
     * use this in finally blocks without masking an earlier exception.
     */
    public static void closeHBaseTable(HTable table) {
        try {
            if (table != null) {
                table.close();
            }

        } catch (IOException e) {
            LOG.error("Failed to close HTable.", e);
        }
    }

    /**
     * Same null-tolerant, log-and-swallow close as closeHBaseTable, applied to a connection.
     */
    public static void closeHBaseConnection(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }

        } catch (IOException e) {
            LOG.error("Failed to close HBase connection.", e);
        }
    }

    /**
     * Same null-tolerant, log-and-swallow close, applied to an HBaseAdmin.
     */
    public static void closeHBaseAdmin(HBaseAdmin hbaseAdmin) {
        try {
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        } catch (IOException e) {
            LOG.error("Failed to close HBaseAdmin.", e);
        }
    }

    /**
     * Runs tableExist as the given user through AuthenticationService.doAs. The Callable only
     * delegates, so argument checks and error wrapping are those of the two-argument overload. The
     * parameters are final because the anonymous Callable captures them.
     */
    public static boolean tableExist(final String tableName, final Configuration config, String user) {
        LOG.debug("Start to  validate table");
        return AuthenticationService.getInstance().doAs(user, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return HBaseOperation.tableExist(tableName, config);
            }
        });
    }

    /**
     * Runs getDatablockEncoding as the given user. The result map and its URL-encoded keys come
     * unchanged from the two-argument overload.
     */
    public static Map<String, String> getDatablockEncoding(final String tableName, final Configuration config, String user) {
        LOG.debug("Start to get datablockEncoding");
        return AuthenticationService.getInstance().doAs(user, new Callable<Map<String, String>>() {
            @Override
            public Map<String, String> call() throws Exception {
                return HBaseOperation.getDatablockEncoding(tableName, config);
            }
        });

    }

    /**
     * Runs getCompression as the given user and returns its '&'-joined string unchanged.
     */
    public static String getCompression(final String tableName, final Configuration config, String user) {
        LOG.debug("Start to  get compression");
        return AuthenticationService.getInstance().doAs(user, new Callable<String>() {
            @Override
            public String call() throws Exception {
                return HBaseOperation.getCompression(tableName, config);
            }
        });
    }

    /**
     * Runs getFamilies as the given user and returns its list of encoded family names.
     */
    public static List<String> getFamilies(final String tableName, final Configuration config, String user) {
        LOG.debug("Start to  get Families");
        return AuthenticationService.getInstance().doAs(user, new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                return HBaseOperation.getFamilies(tableName, config);
            }
        });
    }

    /**
     * Runs getRegions as the given user. Any exception escaping doAs is rethrown wrapped in a new
     * SqoopException with MAPRED_EXEC_0027, including a SqoopException already raised by
     * getRegions.
     */
    public static NavigableMap<HRegionInfo, ServerName> getRegions(final String tableName, final Configuration config, String user) throws IOException {
        LOG.debug("Start to  get Regions");
        try {
            return AuthenticationService.getInstance().doAs(user, new Callable<NavigableMap<HRegionInfo, ServerName>>() {
                @Override
                public NavigableMap<HRegionInfo, ServerName> call() throws Exception {
                    return HBaseOperation.getRegions(tableName,config);
                }
            });
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0027,e);
        }
    }

    /**
     * Closes the table as the given user. Close errors are logged by the one-argument helper and
     * never reach doAs.
     */
    public static void closeHBaseTable(final HTable table, String user){
        LOG.debug("Start to close HBaseTable");
        AuthenticationService.getInstance().doAs(user, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HBaseOperation.closeHBaseTable(table);
                return null;
            }
        });
    }

}
