/*
 * Creates an in-memory Derby database with schema S1 and table PEOPLE, points the JDBC link db at
 * it and starts the server. One test reads schemas, tables, fields and samples and creates a table
 * over HTTP; the other checks that failures become 500 replies with an error code and message, and
 * that the server keeps answering afterwards.
 */
package org.apache.sqoop.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Link metadata of a JDBC link (Derby) over HTTP, and its error replies.
 */
public class LinkMetaTest extends ServerFixture {

  @BeforeClass
  public static void start() throws Exception {
    writeConf(freePort());
    // Link db and the connection below name the same in-memory database metadb, so the tables made
    // here are the ones the server sees in this JVM.
    writeDerbyLink("db", "metadb");
    try (Connection connection = DriverManager.getConnection("jdbc:derby:memory:metadb;create=true");
         Statement statement = connection.createStatement()) {
      statement.execute("CREATE SCHEMA S1");
      statement.execute("CREATE TABLE S1.PEOPLE (ID INTEGER, NAME VARCHAR(20))");
      statement.execute("INSERT INTO S1.PEOPLE VALUES (1, 'ann'), (2, 'bob')");
    }
    startServer();
  }

  @Test
  public void readsAndCreatesWhatTheDatabaseHolds() throws Exception {
    // contains, not equals, because Derby also lists its own system schemas.
    assertTrue(((JSONArray) call("GET", "db?op=getSchema", null).json.get("schemas")).contains("S1"));
    assertEquals(Arrays.asList("PEOPLE"), call("GET", "db?op=getTable&schema=S1", null).json.get("tables"));

    // Spaces in the SQL are sent URL-encoded as %20.
    JSONObject bySql = call("GET", "db?op=getFieldBySql&sql=SELECT%20NAME%20FROM%20S1.PEOPLE", null).json;
    // Compared as parsed JSON, so the order of keys inside each field object does not matter.
    assertEquals(json("[{\"scale\":0,\"name\":\"NAME\",\"length\":20,\"type\":\"VARCHAR\"}]"), bySql.get("fields"));

    // fields and sample rows; the separator typed as \t is a tab
    JSONObject field = call("GET", "db?op=getField&schema=S1&table=PEOPLE&fieldSeparator=%5Ct", null).json;
    // Here VARCHAR reports scale null, while getFieldBySql above reported 0 for the same column.
    assertEquals(json("[{\"scale\":0,\"name\":\"ID\",\"length\":10,\"type\":\"INTEGER\"},"
        + "{\"scale\":null,\"name\":\"NAME\",\"length\":20,\"type\":\"VARCHAR\"}]"), field.get("fields"));
    // %5C is the URL-encoded backslash, so the server receives the two characters \t.
    assertEquals(Arrays.asList("1\tann", "2\tbob"), field.get("sample"));

    // The body gives DECIMAL a length of 8 and a scale of 2; the fields read back below must carry
    // the same values.
    Reply created = call("POST", "db?op=createTable", "{\"schema\": \"S1\", \"table\": \"Pets\", \"fields\": ["
        + "{\"name\": \"id\", \"type\": \"INTEGER\"}, {\"name\": \"price\", \"type\": \"DECIMAL\", \"length\": 8, \"scale\": 2}]}");
    assertEquals(200, created.status);
    // The mixed-case name Pets comes back as given, listed after PEOPLE.
    assertEquals(Arrays.asList("PEOPLE", "Pets"), call("GET", "db?op=getTable&schema=S1", null).json.get("tables"));
    assertEquals(json("[{\"scale\":0,\"name\":\"id\",\"length\":10,\"type\":\"INTEGER\"},"
        + "{\"scale\":2,\"name\":\"price\",\"length\":8,\"type\":\"DECIMAL\"}]"),
        call("GET", "db?op=getField&schema=S1&table=Pets", null).json.get("fields"));
  }

  /**
   * Parses expected JSON text into json-simple lists and maps so it can be compared with equals
   * against a reply.
   */
  private static Object json(String text) throws Exception {
    return new JSONParser().parse(text);
  }

  @Test
  public void errorsAreRepliedAndTheServerGoesOn() throws Exception {
    // A link name with no repository file.
    Reply unknown = call("GET", "nosuch?op=getSchema", null);
    assertEquals(500, unknown.status);
    assertEquals("DRIVER_0013", unknown.json.get("error-code"));
    assertTrue(unknown.json.toJSONString(), ((String) unknown.json.get("message")).contains("link nosuch does not exist"));

    // the database's own message, not "null"
    Reply exists = call("POST", "db?op=createTable", "{\"schema\": \"S1\", \"table\": \"PEOPLE\", \"fields\": [{\"name\": \"ID\", \"type\": \"INTEGER\"}]}");
    assertEquals(500, exists.status);
    assertTrue(exists.json.toJSONString(), ((String) exists.json.get("message")).contains("already exists"));

    // A type that is not a known column type must be rejected with a message ending in the type
    // exactly as sent.
    Reply badType = call("POST", "db?op=createTable", "{\"table\": \"T2\", \"fields\": [{\"name\": \"A\", \"type\": \"INT) --\"}]}");
    assertTrue(badType.json.toJSONString(), ((String) badType.json.get("message")).endsWith("- invalid type INT) --"));

    // a lookup that the database fails is an error, not an empty success
    Reply badSql = call("GET", "db?op=getFieldBySql&sql=SELECT%20NOSUCH%20FROM%20S1.PEOPLE", null);
    assertEquals(500, badSql.status);
    assertTrue(badSql.json.toJSONString(), ((String) badSql.json.get("message")).contains("NOSUCH"));

    // A normal request still succeeds after the failed ones above.
    assertEquals(200, call("GET", "db?op=getSchema", null).status);
  }
}
