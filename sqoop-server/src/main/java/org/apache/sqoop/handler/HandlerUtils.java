/*
 * Keeps one static Repository that setRepository installs and the other methods read; the field
 * starts null, so a getter called before setRepository fails. getLinkFromLinkName turns a missing
 * link into a SqoopException with DRIVER_0013, and the two counts come straight from the
 * repository.
 */
package org.apache.sqoop.handler;

import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.error.code.DriverError;
import org.apache.sqoop.model.MLink;
import org.apache.sqoop.repository.Repository;

/**
 * The handlers' and monitors' access to the repository that the server start opened.
 */
public class HandlerUtils {

  private static Repository repository;

  public static void setRepository(Repository repository) {
    HandlerUtils.repository = repository;
  }

  public static MLink getLinkFromLinkName(String linkName) {
    MLink link = repository.getLink(linkName);
    if (link == null) {
      throw new SqoopException(DriverError.DRIVER_0013, "link " + linkName + " does not exist");
    }
    return link;
  }

  public static long getJobsNumber() {
    return repository.getJobsNumber();
  }

  public static long getLinksNumber() {
    return repository.getLinksNumber();
  }

  private HandlerUtils() {
  }
}
