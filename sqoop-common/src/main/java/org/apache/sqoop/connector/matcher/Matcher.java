package org.apache.sqoop.connector.matcher;

import org.apache.sqoop.schema.Schema;

/**
 * Pairs the schema a transfer reads with the schema it writes.
 */
public interface Matcher {

  Schema getFromSchema();

  Schema getToSchema();
}
