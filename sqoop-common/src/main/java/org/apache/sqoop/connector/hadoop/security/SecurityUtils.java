package org.apache.sqoop.connector.hadoop.security;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.sqoop.job.etl.TransferableContext;

/**
 * Acting on behalf of the user who submitted a job.
 */
public class SecurityUtils {

  /** The context key that names the submitting user. */
  private static final String SUBMISSION_USER = "org.apache.sqoop.job.submission.user";

  /**
   * A proxy of the submitting user on top of the login user, holding the current user's tokens.
   */
  public static UserGroupInformation createProxyUserAndLoadDelegationTokens(TransferableContext context) throws IOException {
    UserGroupInformation current = UserGroupInformation.getCurrentUser();
    String user = context.getString(SUBMISSION_USER);
    if (StringUtils.isEmpty(user)) {
      user = current.getShortUserName();
    }
    UserGroupInformation proxy = UserGroupInformation.createProxyUser(user, UserGroupInformation.getLoginUser());
    proxy.addCredentials(current.getCredentials());
    return proxy;
  }

  private SecurityUtils() {
  }
}
