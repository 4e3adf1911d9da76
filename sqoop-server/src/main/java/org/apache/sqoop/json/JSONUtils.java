/*
 * Parses a request body into a json-simple JSONObject for the request handlers, and turns any read
 * or parse failure into a SqoopException with DRIVER_0013.
 */
package org.apache.sqoop.json;

import java.io.IOException;
import java.io.Reader;

import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.error.code.DriverError;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reading JSON request bodies.
 */
public class JSONUtils {

  /** Parses a JSON object; anything else is a SqoopException. */
  public static JSONObject parse(Reader reader) {
    try {
      // Valid JSON that is not an object, for example [1, 2], fails this cast and becomes the same
      // SqoopException; a body of just null passes the cast and returns null.
      return (JSONObject) new JSONParser().parse(reader);
    } catch (IOException | ParseException | ClassCastException e) {
      throw new SqoopException(DriverError.DRIVER_0013, "the request body is no JSON object: " + e, e);
    }
  }

  private JSONUtils() {
  }
}
