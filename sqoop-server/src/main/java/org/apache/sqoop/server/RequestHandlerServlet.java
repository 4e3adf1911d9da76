/*
 * Routes each GET or POST to one shared RequestHandler, building a RequestContext per request and
 * writing the returned bean as UTF-8 JSON. Handlers run concurrently on the container's threads
 * through this single instance.
 */
package org.apache.sqoop.server;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.json.JsonBean;
import org.json.simple.JSONObject;

/**
 * Hands GET and POST requests to a RequestHandler and writes the bean it returns as the JSON reply.
 * A SqoopException becomes an error reply (HTTP 500) with its code and message.
 */
@SuppressWarnings("unchecked")
public class RequestHandlerServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Logger LOG = Logger.getLogger(RequestHandlerServlet.class);

  /**
   * Transient because HttpServlet is Serializable and RequestHandler is not declared Serializable.
   */
  private final transient RequestHandler handler;

  public RequestHandlerServlet(RequestHandler handler) {
    this.handler = handler;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    handle(req, resp);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    handle(req, resp);
  }

  private void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    JSONObject reply;
    try {
      JsonBean bean = handler.handleEvent(new RequestContext(req));
      // A handler that returns no bean yields {}, which is what a request without op receives.
      reply = bean == null ? new JSONObject() : bean.extract();
    } catch (SqoopException e) {
      // Only SqoopException is turned into a JSON reply; any other exception leaves this method to
      // the container.
      LOG.error("Request " + req.getMethod() + " " + req.getRequestURI() + " failed", e);
      reply = new JSONObject();
      reply.put("error-code", e.getErrorCode().getCode());
      reply.put("message", e.getMessage());
      // The status has to be set before the body is written, since writing can commit the response
      // headers.
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    // The charset must be set before getWriter is called so that the writer encodes in UTF-8.
    resp.setContentType("application/json;charset=UTF-8");
    resp.getWriter().write(reply.toJSONString());
  }
}
