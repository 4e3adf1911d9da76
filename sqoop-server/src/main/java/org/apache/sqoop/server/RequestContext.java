/*
 * Wraps one servlet request for a RequestHandler, giving it the path, the method and the body
 * reader. Read and method failures surface as exceptions instead of null results.
 */
package org.apache.sqoop.server;

import java.io.IOException;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;

import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.error.code.DriverError;

/**
 * One HTTP request as a handler sees it.
 */
public class RequestContext {

  public static enum Method {
    GET, POST, PUT, DELETE
  }

  private final HttpServletRequest request;

  public RequestContext(HttpServletRequest request) {
    this.request = request;
  }

  public String getPath() {
    return request.getRequestURI();
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  /** The last element of the path, e.g. the link name of /v1/linkmeta/NAME. */
  public String getLastURLElement() {
    String path = getPath();
    // getRequestURI carries no query string, so /v1/linkmeta/db?op=getSchema gives "db"; a path
    // ending in a slash gives the empty string.
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public Method getMethod() {
    // A method name outside the four constants, such as HEAD, makes valueOf throw
    // IllegalArgumentException.
    return Method.valueOf(request.getMethod());
  }

  public Reader getReader() {
    try {
      // The servlet API lets the body be read once per request, so callers share this one reader.
      return request.getReader();
    } catch (IOException e) {
      throw new SqoopException(DriverError.DRIVER_0013, "can't read the request body", e);
    }
  }
}
