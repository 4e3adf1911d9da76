/*
 * Puts one SqoopClient per server URL behind the single ISqoopClient interface, and sends each
 * request to those clients one at a time until an attempt returns. The order comes from a fresh
 * iterator taken from the RoundRobinSelector. setupSelector fills the shared clients list and
 * builds the selector over it; the bulk setters pass settings and cache clears to every client in
 * that list. Each attempt's exception is sorted by rethrowServerError: a server's own
 * SqoopException goes to the caller, while anything else is logged, reported with informFailure,
 * and the next client is tried. Once the iterator is exhausted, save and update methods return
 * Status.ERROR and the rest throw CLIENT_0001; the single-URL accessors always throw
 * UnsupportedOperationException.
 */
package org.apache.sqoop.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.token.Token;
import org.apache.log4j.Logger;
import org.apache.sqoop.client.request.SqoopResourceRequests;
import org.apache.sqoop.common.Direction;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.json.VersionBean;
import org.apache.sqoop.model.MConnector;
import org.apache.sqoop.model.MDriver;
import org.apache.sqoop.model.MDriverConfig;
import org.apache.sqoop.model.MJob;
import org.apache.sqoop.model.MLink;
import org.apache.sqoop.model.MPrincipal;
import org.apache.sqoop.model.MPrivilege;
import org.apache.sqoop.model.MResource;
import org.apache.sqoop.model.MRole;
import org.apache.sqoop.model.MSubmission;
import org.apache.sqoop.validation.Status;

/**
 * Client over several servers: each call is tried on the servers in
 * round-robin order, reporting failed ones to the selector, until one succeeds.
 */
public class RoundRobinSqoopClient implements ISqoopClient {

  /**
   * Shared by all instances. Each client-side failure is logged here at error level with its
   * exception, before the failed client is reported to the selector.
   */
  public static final Logger LOG = Logger.getLogger(RoundRobinSqoopClient.class);

  /**
   * Replaced by a new selector on every setupSelector call, so whatever the old selector recorded
   * through informFailure is dropped along with it.
   */
  private RoundRobinSelector selector;
  /**
   * Holds the array given to the constructor or to setServerUrls, kept as it is; changing its
   * elements later does not rebuild the clients.
   */
  private String[] urls;
  /**
   * Holds one SqoopClient per URL, in URL order. The same list object is cleared and refilled in
   * place by setupSelector and handed to each new selector.
   */
  private List<ISqoopClient> clients = new ArrayList<ISqoopClient>(2);

  /**
   * The clients and the selector are built here from the URLs, so every URL already has its
   * SqoopClient before the first request.
   */
  public RoundRobinSqoopClient(String... serverURLs) {
    setupSelector(serverURLs);
  }

  @Override
  public void setServerUrls(String... serverURLs) {
    // Replaces every client with a fresh SqoopClient. Any requests object set earlier with
    // setSqoopRequests is not given to the new clients, so call setSqoopRequests again after this
    // if it was used.
    setupSelector(serverURLs);
  }

  @Override
  public String[] getServerUrls() {
    // Returns the stored array itself, not a copy, so a caller that writes into it also changes
    // urls.
    return urls;
  }

  @Override
  public void setServerUrl(String serverUrl) {
    // A single URL cannot stand for a set of servers, so both single-URL accessors always throw;
    // callers must use setServerUrls and getServerUrls.
    throw new UnsupportedOperationException("Only support multi urls");
  }

  @Override
  public String getServerUrl() {
    throw new UnsupportedOperationException("Only support multi urls");
  }

  private void setupSelector(String... serverURLs){
    this.urls = serverURLs;
    // Clearing first drops the clients of the previous URLs; without it, the old servers would
    // stay in the rotation alongside the new ones.
    clients.clear();
    for(String serverURL : serverURLs) {
      // Order follows serverURLs: with URLs a and b, the list becomes [client for a, client for
      // b].
      clients.add(new SqoopClient(serverURL));
    }
    // Built only after the list is filled, so the selector never sees a half-built list from this
    // call.
    selector = new RoundRobinSelector(clients);
  }

  @Override
  public void setSqoopRequests(SqoopResourceRequests requests) {
    // Each client gets the same requests object. Only the clients that exist now receive it, so
    // clients made by a later setServerUrls do not have it.
    for (ISqoopClient client : clients) {
      client.setSqoopRequests(requests);
    }
  }

  @Override
  public void clearCache() {
    // Clears every client, not only the one the selector would pick next, so no server's client
    // keeps data cached from before this call.
    for (ISqoopClient client : clients) {
      client.clearCache();
    }
  }

  /**
   * An error that a server answered with (a SqoopException of the server's own codes, e.g. for a
   * name that does not exist or an invalid request) belongs to the request, not to the server: it
   * is thrown to the caller as it is, the server is not reported and the request is not sent to the
   * next server. A client-side error (ClientError) or any other exception returns here.
   */
  private static void rethrowServerError(Exception e) {
    // A null error code is not an instance of ClientError, so it is treated as a server error and
    // thrown too. The throw happens inside the caller's catch block, which its own try does not
    // cover, so it leaves the calling method at once.
    if (e instanceof SqoopException && !(((SqoopException) e).getErrorCode() instanceof ClientError)) {
      throw (SqoopException) e;
    }
  }

  /**
   * Every call below follows the same pattern: one iterator from the selector per call, one
   * attempt per client it yields, and the first result that does not throw is returned. An error
   * that the server answered with reaches the caller at once (rethrowServerError); any other
   * exception counts as a failure of that server. It is logged, the client is reported to the
   * selector, and the next client is tried.
   */
  @Override
  public MConnector getConnector(String connectorName) {
    // A new iterator for each call, so the attempts of one call are linked to other calls only
    // through what the selector itself keeps.
    Iterator<ISqoopClient> it = selector.createIterator();
    // Declared outside the try so that the catch block can report the client whose call failed.
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // Returning from inside the try ends the loop on the first result that does not throw,
        // even a null one.
        return client.getConnector(connectorName);
      } catch (Exception e) {
        rethrowServerError(e);
        // Reached only when rethrowServerError let the exception pass, so a server's own answers
        // are never logged or reported here.
        LOG.error(e);
        // A failure of the server is only logged; once every client has failed, the caller sees
        // CLIENT_0001 instead.
        selector.informFailure(client);
      }
    }
    // If the iterator yields a and then b and both fail on the client side, each is logged and
    // reported, and then this exception is thrown. It carries no cause; only the log holds the
    // real failures. If the iterator yields nothing at all, it is thrown without a single attempt.
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public Collection<MConnector> getConnectors() {
    // The whole collection comes from the one server that answered; results are never merged
    // across servers.
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.getConnectors();
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public Collection<MConnector> getConnectorsByDirection(Direction direction) {
    // direction is passed on unchanged to each server tried; it is not checked here.
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.getConnectorsByDirection(direction);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public ResourceBundle getConnectorConfigBundle(String connectorName) {
    // The bundle comes from the first server that answers; nothing here compares it with the
    // bundles of other servers.
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.getConnectorConfigBundle(connectorName);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public MDriverConfig getDriverConfig() {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // Takes no arguments, so a retry on the next server repeats exactly the same request.
        return client.getDriverConfig();
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public MDriver getDriver() {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.getDriver();
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public ResourceBundle getDriverConfigBundle() {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.getDriverConfigBundle();
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public MLink createLink(String connectorName) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // Each call takes its own iterator, so nothing here makes createLink and a later saveLink
        // of the same link go to the same server.
        return client.createLink(connectorName);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public MLink getLink(String linkName) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.getLink(linkName);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public List<MLink> getLinks() {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.getLinks();
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  /**
   * Unlike the lookups, save and update return Status.ERROR instead of throwing when no server
   * can be reached, so callers must check the returned status. An error that a server answered
   * with (e.g. an invalid configuration) is thrown to the caller, as by the lookups.
   */
  @Override
  public Status saveLink(MLink link) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // A save that fails other than by the server's answer is sent again, unchanged, to the
        // next server.
        return client.saveLink(link);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    // Every server failed: the log has each failure.
    return Status.ERROR;
  }

  @Override
  public Status updateLink(MLink link, String oldLinkName) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // oldLinkName goes with every attempt, so a retry on the next server names the same link
        // as the first try.
        return client.updateLink(link, oldLinkName);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    // If a server itself returns Status.ERROR, the caller gets the same value as here; only the
    // log tells the two cases apart.
    return Status.ERROR;
  }

  @Override
  public void enableLink(String linkName, boolean enabled) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // The explicit return below is what stops the loop after a void call; without it, a
        // successful call would be repeated on every remaining server.
        client.enableLink(linkName, enabled);
        return;
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    // Void actions have no status to return, so when no server succeeds they throw CLIENT_0001,
    // like the lookups.
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public void deleteLink(String linkName) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // A client-side failure says nothing about whether the server acted, yet the same delete
        // is then sent to the next server, and that server's result is what the caller sees.
        client.deleteLink(linkName);
        return;
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public MJob createJob(String fromLinkName, String toLinkName) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // Both link names go to the one server being tried; neither name is checked here.
        return client.createJob(fromLinkName, toLinkName);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public MJob getJob(String jobName) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.getJob(jobName);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public List<MJob> getJobs() {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.getJobs();
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public List<MJob> getJobsByConnector(String cName) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // Nothing here filters by connector; the list is whatever the called client returns for
        // cName.
        return client.getJobsByConnector(cName);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public Status saveJob(MJob job) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // As with saveLink, a client-side failure sends the same job to the next server, and only
        // when the iterator runs out is Status.ERROR returned.
        return client.saveJob(job);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    return Status.ERROR;
  }

  @Override
  public Status updateJob(MJob job, String oldJobName) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.updateJob(job, oldJobName);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    return Status.ERROR;
  }

  @Override
  public void enableJob(String jName, boolean enabled) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        client.enableJob(jName, enabled);
        return ;
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public void deleteJob(String jobName) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        client.deleteJob(jobName);
        return;
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public void deleteAllLinks() {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // Goes to one server only: the first one that succeeds ends the call, and no other server
        // is asked to delete anything.
        client.deleteAllLinks();
        return;
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public void deleteAllJobs() {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        client.deleteAllJobs();
        return;
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public void deleteAllLinksAndJobs() {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // One server handles the combined delete; a failure does not fall back to calling
        // deleteAllLinks and deleteAllJobs separately.
        client.deleteAllLinksAndJobs();
        return;
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public MSubmission startJob(String jobName) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // Returns as soon as one server accepts the start; the submission that server returns is
        // the one the caller gets.
        return client.startJob(jobName);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  /**
   * An InterruptedException from the inner call reaches the caller at once: the server is not
   * reported and the same start request is not sent to the next server.
   */
  @Override
  public MSubmission startJob(String jobName, SubmissionCallback callback, long pollTime)
    throws InterruptedException {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // The callback and pollTime go with every attempt, so a retry on the next server reuses
        // the same callback object.
        return client.startJob(jobName, callback, pollTime);
      } catch (InterruptedException e) {
        // This catch must come before the general Exception handler: InterruptedException is
        // itself an Exception and would otherwise be logged and retried.
        throw e;
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public MSubmission stopJob(String jName) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // The stop goes to whichever server the iterator yields first; nothing here ties it to the
        // server that startJob used.
        return client.stopJob(jName);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public MSubmission getJobStatus(String jName) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.getJobStatus(jName);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public List<MSubmission> getSubmissions() {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.getSubmissions();
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public List<MSubmission> getSubmissionsForJob(String jobName) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.getSubmissionsForJob(jobName);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public List<MRole> getRoles() {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.getRoles();
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public void createRole(MRole role) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // A create that fails on the client side is repeated on the next server with the same
        // MRole object.
        client.createRole(role);
        return;
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public void dropRole(MRole role) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        client.dropRole(role);
        return;
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public void grantRole(List<MRole> rList, List<MPrincipal> principalList) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // Both lists go whole to one server per attempt; they are never split across servers.
        client.grantRole(rList, principalList);
        return;
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public void revokeRole(List<MRole> rList, List<MPrincipal> pList) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        client.revokeRole(rList, pList);
        return;
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public List<MRole> getRolesByPrincipal(MPrincipal mp) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.getRolesByPrincipal(mp);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public List<MPrincipal> getPrincipalsByRole(MRole mr) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.getPrincipalsByRole(mr);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public void grantPrivilege(List<MPrincipal> principalList, List<MPrivilege> mPrivileges) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        client.grantPrivilege(principalList, mPrivileges);
        return;
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public void revokePrivilege(List<MPrincipal> principalList, List<MPrivilege> mPrivileges) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        client.revokePrivilege(principalList, mPrivileges);
        return;
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public List<MPrivilege> getPrivilegesByPrincipal(MPrincipal principal, MResource mResource) {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // mResource is passed on as given, null included; nothing here checks it.
        return client.getPrivilegesByPrincipal(principal, mResource);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public Token<?>[] addDelegationTokens(String renewer, Credentials credentials)
    throws IOException {
    // IOException is declared but never thrown from here: an IOException from a client is caught
    // as an Exception, logged, and the next server is tried, and running out ends in CLIENT_0001.
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        return client.addDelegationTokens(renewer, credentials);
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }

  @Override
  public VersionBean readVersion() {
    Iterator<ISqoopClient> it = selector.createIterator();
    ISqoopClient client = null;
    while(it.hasNext()) {
      try {
        client = it.next();
        // Reports the version of whichever server answered, which can be a different server from
        // one call to the next.
        return client.readVersion();
      } catch (Exception e) {
        rethrowServerError(e);
        LOG.error(e);
        selector.informFailure(client);
      }
    }
    throw new SqoopException(ClientError.CLIENT_0001, "there is no valid server.");
  }
}
