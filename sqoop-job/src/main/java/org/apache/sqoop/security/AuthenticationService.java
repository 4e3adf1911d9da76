/*
 * Runs code as a named user through Hadoop's UserGroupInformation, or as the current user when the
 * name is blank, and reports failures as SqoopException.
 */
package org.apache.sqoop.security;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.error.code.CoreError;

/**
 * Runs actions as a given user (the current user when none is given).
 */
public final class AuthenticationService {

  private static final AuthenticationService INSTANCE = new AuthenticationService();

  public static AuthenticationService getInstance() {
    return INSTANCE;
  }

  /**
   * A named user becomes a proxy user on top of the login user, so the login user must be allowed
   * to impersonate them.
   */
  public UserGroupInformation getUGI(String user) {
    try {
      return StringUtils.isBlank(user) ? UserGroupInformation.getCurrentUser()
          : UserGroupInformation.createProxyUser(user, UserGroupInformation.getLoginUser());
    } catch (IOException e) {
      throw new SqoopException(CoreError.CORE_0001, "Can't get the user " + user, e);
    }
  }

  public <T> T doAs(String user, final Callable<T> action) {
    try {
      return getUGI(user).doAs(new PrivilegedExceptionAction<T>() {
        @Override
        public T run() throws Exception {
          return action.call();
        }
      });
    } catch (SqoopException e) {
      throw e;
    } catch (Exception e) {
      throw new SqoopException(CoreError.CORE_0001, "Action as " + user + " failed", e);
    }
  }

  private AuthenticationService() {
  }
}
