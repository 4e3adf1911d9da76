/*
 * Keeps a counter node per name in ZooKeeper under a working directory "<parent>/<nodeName>".
 * initialize must run first: it checks its arguments, opens a session, waits until
 * CountDownWatcher sees SyncConnected and then creates each missing component of the working
 * directory. The public node methods build the path as working directory plus name, and every
 * ZooKeeper call goes through zkDoWithRetries, which repeats only connection-loss and timeout
 * errors. createOrUpdateNode upper-cases the name and either creates the node with 1 or adds 1
 * with a write tied to the version it read. ensureAcl requires world read, write and create on
 * each existing path component, and close ends the session.
 */
package org.apache.sqoop.job.etl.HBase;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.utils.Preconditions;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zookeeper client
 */
public class ZKClient {
    private static final Logger LOG = LoggerFactory.getLogger(ZKClient.class);

    // connection to ZooKeeper server.
    private ZooKeeper zkClient;

    /**
     * Authentication entries added to each new session; initialize sets it empty, so none are
     * added.
     */
    private List<ZKAuthInfo> zkAuthInfo;

    /**
     * ACL given to every node this client creates; initialize sets it to the world-open list.
     */
    private List<ACL> zkAcl;

    private String zkHostPort;

    /**
     * Used both as the ZooKeeper session timeout and as the milliseconds createConnection waits
     * for the first connection.
     */
    private int zkSessionTimeout;

    private String znodeWorkingDir;

    /**
     * Total attempts per operation, the first one included.
     */
    private static int NUM_RETRIES = 3;
    /**
     * define zk node value default
     */
    private static final int ZK_NODE_VALUE_DEFAULT = 1;

    /**
     * Initialize the zk client
     */
    public void initialize(String zkQuorum, int zkTimeout,
                              String zkParentZnode, String zkNodeName){
        // Every other method uses the session and working directory set here; connect failures are
        // reported as ZK_ERROR_0002 and directory failures as ZK_ERROR_0003.
        Preconditions.checkArgument(StringUtils.isNotBlank(zkQuorum), ZKError.ZK_ERROR_0001,
            "zkQuorum" + " is blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(zkParentZnode), ZKError.ZK_ERROR_0001,
            "zkParentZnode" + " is blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(zkNodeName), ZKError.ZK_ERROR_0001,
            "zkNodeName" + " is blank");
        this.zkHostPort = zkQuorum;
        this.zkSessionTimeout = zkTimeout;
        // For example, parent "/sqoop" and name "job1" give "/sqoop/job1"; a parent without a
        // leading '/' is rejected by ensureWorDir.
        this.znodeWorkingDir =  zkParentZnode + "/" +  zkNodeName;
        this.zkAcl = ZooDefs.Ids.OPEN_ACL_UNSAFE;
        this.zkAuthInfo = Collections.emptyList();

        try {
            createConnection();
        } catch (Exception e) {
            throw new SqoopException(ZKError.ZK_ERROR_0002, String.format("zkQuorum is %s", zkQuorum), e);
        }
        try {
            ensureWorDir();
        } catch (Exception e){
            throw new SqoopException(ZKError.ZK_ERROR_0003, String.format("zkParentZnode is %s, zkNodeName is %s",
                zkParentZnode, zkNodeName), e);
        }

        LOG.info("initialize finished.");
    }

    /**
     * Blocks until the watcher sees SyncConnected or the session timeout passes, in which case an
     * IOException is thrown; auth entries are added only once the session is up.
     */
    private void createConnection() throws IOException {
        CountDownWatcher zkcWatcher = new CountDownWatcher();
        this.zkClient = new ZooKeeper(this.zkHostPort, this.zkSessionTimeout, zkcWatcher);
        zkcWatcher.waitForZKConnection(this.zkSessionTimeout);
        for (ZKAuthInfo auth : this.zkAuthInfo) {
            this.zkClient.addAuthInfo(auth.getScheme(), auth.getAuth());
        }
    }

    private synchronized void ensureWorDir() throws IOException, InterruptedException, KeeperException {
        // "/sqoop/job1" splits into "", "sqoop", "job1": the empty first part shows the leading
        // '/', and the loop then checks "/sqoop" and then "/sqoop/job1", creating each missing one
        // with empty data, parents before children.
        String[] pathParts = this.znodeWorkingDir.split("/");

        Preconditions.checkArgument( (pathParts.length >= 1 && "".equals(pathParts[0])), ZKError.ZK_ERROR_0001,
            "Invalid path: " + znodeWorkingDir);

        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < pathParts.length; i++) {
            String p = pathParts[i];
            sb.append("/").append(p);
            String prefixPath = sb.toString();

            LOG.debug("Ensuring existence of " + prefixPath);

            Stat stat = existsWithRetries(prefixPath, false);
            if (stat == null) {
                try {
                    createWithRetries(prefixPath, new byte[0], this.zkAcl, CreateMode.PERSISTENT);
                } catch (KeeperException.NodeExistsException e) {
                    // Another client created it since the check, which is all that is wanted.
                }
            }
        }
    }

    /**
     * Unlike createOrUpdateNode and ensureAcl, this and the other node methods use the name
     * exactly as given, without upper-casing.
     */
    public synchronized boolean nodeExists(String nodeName) throws InterruptedException, KeeperException {
        return existsWithRetries(getNodePath(nodeName), false) != null;
    }

    private Stat existsWithRetries(final String path, final boolean watch) throws InterruptedException, KeeperException {
        return zkDoWithRetries(new ZKAction<Stat> () {
            @Override
            public Stat run() throws KeeperException, InterruptedException {
                return ZKClient.this.zkClient.exists(path, watch);
            }
        });
    }

    private String getNodePath(String nodeName) {
        return znodeWorkingDir + "/" + nodeName;
    }

    /**
     * A blank value stores null data rather than an empty array.
     */
    public void createNode(String nodeName, final String value) throws InterruptedException, KeeperException {
        byte[] data = null;
        if (StringUtils.isNotBlank(value)) {
            data = value.getBytes();
        }
        createWithRetries(getNodePath(nodeName), data, this.zkAcl, CreateMode.PERSISTENT);
    }

    private String createWithRetries(final String path, final byte[] data, final List<ACL> acl, final CreateMode mode) throws InterruptedException, KeeperException {
        return zkDoWithRetries(new ZKAction<String> () {
            @Override
            public String run() throws KeeperException, InterruptedException {
                return ZKClient.this.zkClient.create(path, data, acl, mode);
            }
        });
    }

    public void setNodeData(String nodeName, String value) throws KeeperException, InterruptedException {
        byte[] data = null;
        if (StringUtils.isNotBlank(value)) {
            data = value.getBytes();
        }
        // Version -1 lets ZooKeeper overwrite whatever version is present, so this write is never
        // refused for a version mismatch.
        setDataWithRetries(getNodePath(nodeName), data, -1);
    }

    private Stat setDataWithRetries(final String path, final byte[] data, final int version) throws InterruptedException, KeeperException {
        return zkDoWithRetries(new ZKAction<Stat> () {
            @Override
            public Stat run() throws KeeperException, InterruptedException {
                return ZKClient.this.zkClient.setData(path, data, version);
            }
        });
    }

    private byte[] getDataWithRetries(final String path, final boolean watch, final Stat stat) throws InterruptedException, KeeperException {
        return zkDoWithRetries(new ZKAction<byte[]> () {
            @Override
            public byte[] run() throws KeeperException, InterruptedException {
                return ZKClient.this.zkClient.getData(path, watch, stat);
            }
        });
    }

    public String getNodeData(String nodeName) throws InterruptedException, KeeperException {
        byte[] data = getDataWithRetries(getNodePath(nodeName), false, new Stat());
        // Bytes are decoded with the platform default charset, the same one createNode and
        // setNodeData encode with.
        return new String(data);
    }

    private void deleteWithRetries(final String path, final int version) throws KeeperException, InterruptedException {
        zkDoWithRetries(new ZKAction<Void>() {
            @Override
            public Void run() throws KeeperException, InterruptedException {
                ZKClient.this.zkClient.delete(path, version);
                return null;
            }
        });
    }

    public void deleteNode(String nodeName) throws KeeperException, InterruptedException {
        // Version -1 deletes the node whatever its version.
        deleteWithRetries(getNodePath(nodeName), -1);
    }

    /**
     * Only connection loss and operation timeout earn another attempt; every other code, such as
     * NoNode or NodeExists, goes straight to the caller.
     */
    private static boolean shouldRetry(KeeperException.Code code) {
        switch(code) {
            case CONNECTIONLOSS:
            case OPERATIONTIMEOUT:
                return true;
            default:
                return false;
        }
    }

    /**
     * The field is cleared even when closing fails, so later calls return without touching the
     * session.
     */
    public void close() {
        if (this.zkClient != null) {
            try {
                closeWithRetries();
            } catch (Exception e) {
                LOG.warn("", e);
            }
            this.zkClient = null;
        }
    }

    private void closeWithRetries() throws KeeperException, InterruptedException {
        zkDoWithRetries(new ZKAction<Void> () {
            @Override
            public Void run() throws KeeperException, InterruptedException {
                    ZKClient.this.zkClient.close();
                    return null;
            }
        });
    }


    private List<ACL> getACLWithRetries(final String path, final Stat stat) throws KeeperException, InterruptedException {
        return zkDoWithRetries(new ZKAction<List<ACL>> () {
            @Override
            public List<ACL> run() throws KeeperException, InterruptedException {
                    return ZKClient.this.zkClient.getACL(path, stat);
            }
        });
    }

    /**
     * Read, write and create must each be granted to world:anyone, checked in that order; the
     * first one missing is reported as ZK_ERROR_0006 naming the path.
     */
    private void checkAcl(String path) throws KeeperException, InterruptedException{
        List<ACL> aclList = getACLWithRetries(path, new Stat());

        if (!checkPermission(aclList, ZooDefs.Perms.READ)){
            throw new SqoopException(ZKError.ZK_ERROR_0006, String.format("No read permission" +
                ",node path is %s", path));
        }
        if (!checkPermission(aclList, ZooDefs.Perms.WRITE)){
            throw new SqoopException(ZKError.ZK_ERROR_0006, String.format("No write permission" +
                ",node path is %s", path));
        }
        if (!checkPermission(aclList, ZooDefs.Perms.CREATE)){
            throw new SqoopException(ZKError.ZK_ERROR_0006, String.format("No create permission" +
                ",node path is %s", path));
        }
    }

    public void ensureAcl(String nodeName) {
        try {
            // Upper-cased like in createOrUpdateNode, so the walk covers the same path that method
            // writes; components not created yet are skipped.
            nodeName = StringUtils.upperCase(nodeName);
            String nodePath = getNodePath(nodeName);
            String[] pathParts = nodePath.split("/");

            Preconditions.checkArgument((pathParts.length >= 1 && "".equals(pathParts[0])),
                ZKError.ZK_ERROR_0001, "Invalid path: " + nodePath);

            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < pathParts.length; i++) {
                String p = pathParts[i];
                sb.append("/").append(p);
                String prefixPath = sb.toString();
                LOG.info("Check ACL of " + prefixPath);
                Stat stat = existsWithRetries(prefixPath, false);
                if (stat != null) {
                    checkAcl(prefixPath);
                }
            }
        }catch (SqoopException e){
            // Rethrown as it is, so a missing permission keeps ZK_ERROR_0006 instead of being
            // wrapped as ZK_ERROR_0007.
            throw e;
        }catch (Exception e) {
            throw new SqoopException(ZKError.ZK_ERROR_0007, String.format("Node path is %s", getNodePath(nodeName)), e);
        }

        LOG.info("Successfully ensure ACL.");
    }

    /**
     * Checks if specified perminssions are included in the permission of the acl.
     * @param acls limits the acl to be checked,
     * @param perm specified permission,
     * @return  true if this acl contains the specified permissions
     */
    private boolean checkPermission(List<ACL> acls, int perm) {
        // Only entries whose id is world:anyone count, and one entry must hold every bit of perm;
        // perms 31 grants READ (1), since 31 & 1 equals 1.
        for (ACL acl : acls) {
            if (acl.getId().equals(ZooDefs.Ids.ANYONE_ID_UNSAFE)
                && ((perm & acl.getPerms()) == perm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the action up to NUM_RETRIES times with no pause between tries: retryable failures
     * raise retry to 1, then 2, and the third raises it to 3, which is not below 3, so that error
     * is thrown; InterruptedException and other codes are not retried.
     */
    private static <T> T zkDoWithRetries(ZKAction<T> action) throws KeeperException, InterruptedException {
        int retry = 0;
        while(true) {
            try {
                return action.run();
            } catch (KeeperException ke) {
                if (shouldRetry(ke.code()) && ++retry < NUM_RETRIES) {
                    continue;
                }
                throw ke;
            }
        }
    }


    public static class CountDownWatcher implements Watcher {
        private CountDownLatch zkConnectLatch = new CountDownLatch(1);
        private WatchedEvent event;

        /**
         * Only SyncConnected releases the latch; other states such as Disconnected are ignored,
         * and a later reconnect just replaces the stored event, since the latch is already at
         * zero.
         */
        public void process(WatchedEvent watchedEvent) {
            try {
                if (watchedEvent.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    this.event = watchedEvent;
                    this.zkConnectLatch.countDown();
                }
            } catch (Exception e) {
                LOG.warn("", e);
            }
        }

        /**
         * If interrupted, this logs, keeps the thread interrupted and throws, as the connection was
         * never made.
         */
        public WatchedEvent waitForZKConnection(int millisecs) throws IOException {
            try {
                if (!this.zkConnectLatch.await(millisecs, TimeUnit.MILLISECONDS)) {
                    throw new IOException("Unable to connect to zookeeper server");
                }
            } catch (InterruptedException e) {
                LOG.error("Unable to connect to zookeeper server");
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Unable to connect to zookeeper server");
            }
            // Returns the SyncConnected event that released the latch.
            return this.event;
        }
    }

    private interface ZKAction<T> {
        T run() throws KeeperException, InterruptedException;
    }

    /**
     * Scheme and credential bytes, passed unchanged to ZooKeeper.addAuthInfo.
     */
    static class ZKAuthInfo {
        private final String scheme;
        private final byte[] auth;

        public ZKAuthInfo(String scheme, byte[] auth) {
            this.scheme = scheme;
            this.auth = auth;
        }

        String getScheme() {
            return this.scheme;
        }

        byte[] getAuth() {
            return this.auth;
        }
    }

    /**
     * new node, set value to 1, else value = value + 1
     * @param nodeName
     */
    public void createOrUpdateNode(String nodeName) {
        try {
            // Upper-cased so "job1" and "JOB1" count on the same node.
            nodeName = StringUtils.upperCase(nodeName);
            // Another task may create or raise the node between the read and the write. The
            // create then fails with NodeExists and the write, made only on the version read, with
            // BadVersion, and both start again, so no increment is lost.
            while (true) {
                try {
                    if (!nodeExists(nodeName)) {
                        createNode(nodeName, Integer.toString(ZK_NODE_VALUE_DEFAULT));
                    } else {
                        Stat stat = new Stat();
                        String value = new String(getDataWithRetries(getNodePath(nodeName), false, stat));
                        //The node value must be a number.
                        int number = Integer.valueOf(value) + 1;
                        // For example, "4" read at version 7 becomes "5" only if the node is still
                        // at version 7; otherwise BadVersion sends the loop round again.
                        setDataWithRetries(getNodePath(nodeName), String.valueOf(number).getBytes(), stat.getVersion());
                    }
                    break;
                } catch (KeeperException.NodeExistsException | KeeperException.BadVersionException e) {
                    // changed meanwhile: read it again
                }
            }
        }catch (SqoopException e){
            // Rethrown unchanged so its own code is kept; any other failure becomes ZK_ERROR_0004
            // with the node path.
            throw e;
        }catch (Exception e) {
            throw new SqoopException(ZKError.ZK_ERROR_0004, String.format("Zookeeper node path " +
                "is %s", getNodePath(nodeName)), e);
        }

        LOG.info("Successfully create or update node.");
    }

}
