package org.apache.sqoop.server;

import org.apache.sqoop.json.JsonBean;

/**
 * Answers the requests under one path of the server.
 */
public interface RequestHandler {

  JsonBean handleEvent(RequestContext ctx);
}
