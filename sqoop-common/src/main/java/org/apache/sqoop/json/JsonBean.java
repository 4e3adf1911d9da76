package org.apache.sqoop.json;

import org.json.simple.JSONObject;

/**
 * A reply body of the server.
 */
public interface JsonBean {

  JSONObject extract();
}
