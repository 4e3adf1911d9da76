/*
 * Connects to a ZooKeeper quorum, makes sure a persistent working path exists, and reads, writes,
 * deletes and counts child nodes under that path. initialize must run first: it opens the session,
 * waiting until the session reaches SyncConnected, and then creates each missing component of the
 * working path. Every ZooKeeper call goes through zkDoWithRetries, which repeats it only on
 * connection loss or operation timeout. Node names become paths as workingDir/name; ensureAcl and
 * createOrUpdateNode upper-case the name first, while the other public methods use it as given.
 * createOrUpdateNode keeps a decimal counter in a node's data and uses version checks so that
 * concurrent callers each add one.
 */
package org.apache.sqoop.job.mr.hbase;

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

public class ZKClient {

  private static final Logger LOG = LoggerFactory.getLogger(ZKClient.class);

  /**
   * The live session; null before initialize and again after close, which every retry action
   * assumes is set.
   */
  private ZooKeeper zkClient;
  private List<ZKAuthInfo> zkAuthInfo;
  /**
   * Applied to every node this client creates; checkAcl later expects the world:anyone entry this
   * list holds.
   */
  private List<ACL> zkAcl;
  private String zkHostPort;
  private int zkSessionTimeout;
  /**
   * Parent of every node this client addresses, for example "/a" and "b" give "/a/b"; it must
   * begin with "/" for ensureWorDir to accept it.
   */
  private String znodeWorkingDir;

  /**
   * Total attempts, not extra ones: zkDoWithRetries tries a call at most three times.
   */
  private static int NUM_RETRIES = 3;
  /**
   * Value a counter node gets when createOrUpdateNode first creates it.
   */
  private static final int ZK_NODE_VALUE_DEFAULT = 1;

  /**
   * Blank arguments fail the precondition checks before any connection is attempted; a failed
   * connection and a failed path creation surface as SqoopExceptions with different error codes.
   */
  public void initialize(String zkQuorum, int zkTimeout, String zkParentZnode, String zkNodeName) {
    Preconditions.checkArgument(StringUtils.isNotBlank(zkQuorum), ZKError
        .ZK_ERROR_0001, "zkQuorum is blank");
    Preconditions.checkArgument(StringUtils.isNotBlank(zkParentZnode), ZKError
        .ZK_ERROR_0001, "zkParentZnode is blank");
    Preconditions.checkArgument(StringUtils.isNotBlank(zkNodeName), ZKError
        .ZK_ERROR_0001, "zkNodeName is blank");

    this.zkHostPort = zkQuorum;
    this.zkSessionTimeout = zkTimeout;
    this.znodeWorkingDir = zkParentZnode + "/" + zkNodeName;

    this.zkAcl = ZooDefs.Ids.OPEN_ACL_UNSAFE;
    this.zkAuthInfo = Collections.emptyList();
    // The connection must come first, since ensureWorDir uses zkClient.
    try {
      createConnection();
    } catch (Exception e) {
      throw new SqoopException(ZKError.ZK_ERROR_0002, String.format("zkQuorum is %s", zkQuorum),
          e);
    }
    try {
      ensureWorDir();
    } catch (Exception e) {
      throw new SqoopException(ZKError.ZK_ERROR_0003, String.format("zkParentZnode is %s, " +
          "zkNodeName is %s", zkParentZnode, zkNodeName), e);
    }
    LOG.info("initialize finished.");
  }

  private void createConnection() throws IOException {
    CountDownWatcher zkcWatcher = new CountDownWatcher();
    zkClient = new ZooKeeper(zkHostPort, zkSessionTimeout, zkcWatcher);
    // The session timeout also bounds how long to wait for the first SyncConnected event; on
    // expiry an IOException ends initialize.
    zkcWatcher.waitForZKConnection(zkSessionTimeout);

    // Credentials are added only once the session is connected; with the empty list initialize
    // sets, none are added.
    for (ZKAuthInfo auth : zkAuthInfo) {
      zkClient.addAuthInfo(auth.getScheme(), auth.getAuth());
    }
  }

  private synchronized void ensureWorDir() throws IOException, InterruptedException,
      KeeperException {
    // Ensure that the working directory exists
    // We need to create each component separately,
    // as zkc.create() will fail if parent does not exist
    String[] pathParts = znodeWorkingDir.split("/");
    // Splitting "/a/b" gives ["", "a", "b"], so an empty first part proves the path is absolute.
    Preconditions.checkArgument(pathParts.length >= 1 && "".equals(pathParts[0]), ZKError
        .ZK_ERROR_0001, "Invalid path: " + znodeWorkingDir);

    StringBuilder sb = new StringBuilder();
    // Walks the prefixes "/a", then "/a/b", creating each missing one with empty data so that
    // every child has its parent.
    for (int i = 1; i < pathParts.length; i++) {
      sb.append("/").append(pathParts[i]);
      String prefixPath = sb.toString();

      LOG.debug("Ensuring existence of " + prefixPath);

      Stat stat = existsWithRetries(prefixPath, false);
      if (stat == null) {
        try {
          createWithRetries(prefixPath, new byte[0], zkAcl, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
          // Another client created it since the check, which is all that is wanted.
        }
      }
    }
  }

  /**
   * The name is used exactly as passed, with no upper-casing.
   */
  public synchronized boolean nodeExists(String nodeName) throws InterruptedException,
      KeeperException {
    return existsWithRetries(getNodePath(nodeName), false) != null;
  }

  private Stat existsWithRetries(final String path, final boolean watch) throws InterruptedException, KeeperException {
    return zkDoWithRetries(new ZKAction<Stat>() {
      public Stat run() throws KeeperException, InterruptedException {
        return zkClient.exists(path, watch);
      }
    });
  }

  /**
   * This method return the node path. znodeWorkingDir/nodeName
   */
  private String getNodePath(String nodeName) {
    return znodeWorkingDir + "/" + nodeName;
  }

  /**
   * A blank value stores null data; if the node already exists, NodeExistsException reaches the
   * caller.
   */
  public void createNode(String nodeName, String value) throws InterruptedException,
      KeeperException {
    byte[] data = null;
    if (StringUtils.isNotBlank(value)) {
      data = value.getBytes();
    }
    createWithRetries(getNodePath(nodeName), data, zkAcl, CreateMode.PERSISTENT);

  }

  private String createWithRetries(final String path, final byte[] data, final List<ACL> acl,
      final CreateMode mode) throws InterruptedException, KeeperException {
    return zkDoWithRetries(new ZKAction<String>() {
      @Override
      public String run() throws KeeperException, InterruptedException {
        return zkClient.create(path, data, acl, mode);
      }
    });
  }

  public void setNodeData(String nodeName, String value) throws KeeperException,
      InterruptedException {
    byte[] data = null;
    if (StringUtils.isNotBlank(value)) {
      data = value.getBytes();
    }
    // Version -1 makes ZooKeeper overwrite whatever version is there.
    setDataWithRetries(getNodePath(nodeName), data, -1);
  }

  private Stat setDataWithRetries(final String path, final byte[] data, final int version)
      throws InterruptedException, KeeperException {
    return zkDoWithRetries(new ZKAction<Stat>() {
      @Override
      public Stat run() throws KeeperException, InterruptedException {
        return zkClient.setData(path, data, version);
      }
    });

  }

  private byte[] getDataWithRetries(final String path, final boolean watch, final Stat stat)
      throws InterruptedException, KeeperException {
    return zkDoWithRetries(new ZKAction<byte[]>() {
      @Override
      public byte[] run() throws KeeperException, InterruptedException {
        return zkClient.getData(path, watch, stat);
      }
    });
  }

  public String getNodeData(String nodeName) throws InterruptedException, KeeperException {
    // The Stat is filled by the read but not used here.
    byte[] data = getDataWithRetries(getNodePath(nodeName), false, new Stat());
    return new String(data);
  }

  private void deleteWithRetries(final String path, final int version) throws KeeperException,
      InterruptedException {
    zkDoWithRetries(new ZKAction<Void>() {
      @Override
      public Void run() throws KeeperException, InterruptedException {
        zkClient.delete(path, version);
        return null;
      }
    });
  }

  public void deleteNode(String nodeName) throws KeeperException, InterruptedException {
    deleteWithRetries(getNodePath(nodeName), -1);
  }

  /**
   * Only these two codes are treated as transient; every other KeeperException fails at once.
   */
  private static boolean shouldRetry(KeeperException.Code code) {
    switch (code) {
      case CONNECTIONLOSS:
        return true;
      case OPERATIONTIMEOUT:
        return true;
      default:
        return false;
    }
  }

  /**
   * Calling close again is a no-op, and failures are only logged.
   */
  public void close() {
    if (zkClient != null) {
      try {
        closeWithRetries();
      } catch (Exception e) {
        LOG.warn("", e);
      }
      // Cleared even when closing failed, so later calls see no session.
      zkClient = null;
    }
  }

  private void closeWithRetries() throws KeeperException, InterruptedException {
    zkDoWithRetries(new ZKAction<Void>() {
      @Override
      public Void run() throws KeeperException, InterruptedException {
        zkClient.close();
        return null;
      }
    });
  }

  private List<ACL> getACLWithRetries(final String path, final Stat stat) throws KeeperException,
      InterruptedException {
    return zkDoWithRetries(new ZKAction<List<ACL>>() {
      @Override
      public List<ACL> run() throws KeeperException, InterruptedException {
        return zkClient.getACL(path, stat);
      }
    });
  }

  /**
   * Checks read, then write, then create, and the first missing permission ends with
   * ZK_ERROR_0006.
   */
  private void checkAcl(String path) throws KeeperException, InterruptedException {
    // Assuming that the client will always use ACL_UNSAFE as the ACL
    // when creating the node
    List<ACL> aclList = getACLWithRetries(path, new Stat());
    if (!checkPermission(aclList, ZooDefs.Perms.READ)) {
      throw new SqoopException(ZKError.ZK_ERROR_0006, String.format("No read permission," +
          "node path is %s", path));
    }
    if (!checkPermission(aclList, ZooDefs.Perms.WRITE)) {
      throw new SqoopException(ZKError.ZK_ERROR_0006, String.format("No write permission," +
          "node path is %s", path));
    }
    if (!checkPermission(aclList, ZooDefs.Perms.CREATE)) {
      throw new SqoopException(ZKError.ZK_ERROR_0006, String.format("No create permission," +
          "node path is %s", path));
    }
  }

  public void ensureAcl(String nodeName) {
    try {
      // Upper-cased the same way as in createOrUpdateNode, so both address the same node.
      nodeName = StringUtils.upperCase(nodeName);
      String nodePath = getNodePath(nodeName);
      // Check the ACL of every existing component of the node path
      String[] pathParts = nodePath.split("/");
      Preconditions.checkArgument(pathParts.length >= 1 && "".equals(pathParts[0]), ZKError
          .ZK_ERROR_0001, "Invalid path: " + nodePath);

      StringBuilder sb = new StringBuilder();
      // Prefixes that do not exist yet are skipped; only existing ones must grant the permissions.
      for (int i = 1; i < pathParts.length; i++) {
        sb.append("/").append(pathParts[i]);
        String prefixPath = sb.toString();

        LOG.info("Check ACL of " + prefixPath);

        Stat stat = existsWithRetries(prefixPath, false);
        if (stat == null) {
          continue;
        }

        checkAcl(prefixPath);
      }
    } catch (SqoopException e) {
      throw e;
    } catch (Exception e) {
      throw new SqoopException(ZKError.ZK_ERROR_0007, String.format("Node path is %s",
          getNodePath(nodeName)), e);
    }
    LOG.info("Successfully ensure ACL.");
  }

  private boolean checkPermission(List<ACL> aclList, int perms) {
    for (ACL acl : aclList) {
      // Check if we have the acl and permission
      if (acl.getId().equals(ZooDefs.Ids.ANYONE_ID_UNSAFE)
          && (perms & acl.getPerms()) == perms) {
        return true;
      }
    }

    return false;
  }

  private static <T> T zkDoWithRetries(ZKAction<T> action) throws KeeperException,
      InterruptedException {
    int retry = 0;
    while (true) {
      try {
        return action.run();
      } catch (KeeperException ke) {
        // Trace: the first failure makes retry 1 and loops, the second makes it 2 and loops, and
        // the third makes it 3, which is not below 3, so it throws. There is no pause between
        // attempts.
        if (shouldRetry(ke.code()) && ++retry < NUM_RETRIES) {
          continue;
        }
        throw ke;
      }
    }
  }

  private interface ZKAction<T> {
    T run() throws KeeperException, InterruptedException;
  }

  /**
   * Releases waitForZKConnection on the first SyncConnected event; other states are ignored.
   */
  public static class CountDownWatcher implements Watcher {
    private CountDownLatch zkConnectLatch = new CountDownLatch(1);
    private WatchedEvent event;

    @Override
    public void process(WatchedEvent watchedevent) {
      try {
        if (watchedevent.getState() == Event.KeeperState.SyncConnected) {
          event = watchedevent;
          zkConnectLatch.countDown();
        }
      } catch (Exception e) {
        LOG.warn("", e);
      }
    }

    public WatchedEvent waitForZKConnection(int millisecs) throws IOException {
      try {
        // The latch's countDown and await order the write of event before the read that returns
        // it.
        if (!zkConnectLatch.await(millisecs, TimeUnit.MILLISECONDS)) {
          throw new IOException("Unable to connect to zookeeper server");
        }
      } catch (InterruptedException e) {
        LOG.error("Unable to connect to zookeeper server");
        // Restores the interrupt flag before reporting the interruption as an
        // InterruptedIOException.
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("Unable to connect to zookeeper server");
      }
      return event;
    }
  }

  static class ZKAuthInfo {

    private final String scheme;
    private final byte[] auth;

    public ZKAuthInfo(String scheme, byte[] auth) {
      this.scheme = scheme;
      this.auth = auth;
    }

    String getScheme() {
      return scheme;
    }

    byte[] getAuth() {
      return auth;
    }
  }

  /**
   * Increments a counter node, creating it with 1 when it is absent.
   */
  public void createOrUpdateNode(String nodeName) {
    try {
      nodeName = StringUtils.upperCase(nodeName);
      // A create or a write on the version read that another task got ahead of starts again.
      while (true) {
        try {
          if (!nodeExists(nodeName)) {
            createNode(nodeName, Integer.toString(ZK_NODE_VALUE_DEFAULT));
          } else {
            Stat stat = new Stat();
            // The Stat receives the version that is read, so the write below succeeds only if
            // nobody changed the node since.
            String value = new String(getDataWithRetries(getNodePath(nodeName), false, stat));
            // For example, "4" read at version 3 becomes "5", written only while the version is
            // still 3; text that is not a number ends in ZK_ERROR_0004.
            int number = Integer.valueOf(value);
            number = number + 1;

            setDataWithRetries(getNodePath(nodeName), String.valueOf(number).getBytes(), stat.getVersion());
          }
          break;
        } catch (KeeperException.NodeExistsException | KeeperException.BadVersionException e) {
          // changed meanwhile: read it again
        }
      }
    } catch (SqoopException e) {
      throw e;
    } catch (Exception e) {
      throw new SqoopException(ZKError.ZK_ERROR_0004, String.format("Zookeeper node path is %s",
          getNodePath(nodeName)), e);
    }
    LOG.info("Successfully create or update node.");
  }
}
