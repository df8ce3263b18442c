/*
 * End-to-end tests of the SQL database service. Each test starts a new service on a free port over
 * a SQLite file in a fresh temporary folder, talks to it through Client sockets, and checks both
 * the JSON answers and the table contents read back over a separate JDBC connection. A data
 * command is a command line followed by one JSON line, so send takes both. The tests cover init
 * with constraints, insert, query, update, delete, subscriptions and finding stored rows after a
 * restart.
 */
package service.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLDatabaseServiceTest {
  /**
   * Start of every success answer, up to the result value.
   */
  private static final String SUCCESS = "{\"status\":{\"status\":\"success\",\"message\":\"\"},\"result\":";
  /**
   * Answer with an empty result object, expected for init, insert, update and delete.
   */
  private static final String DONE = SUCCESS + "{}}";
  /**
   * One users table: id INTEGER as primary key and name TEXT as not null; the constraint map takes
   * a constraint word to its column names.
   */
  private static final String USERS = "[{\"tableName\":\"users\",\"columns\":[{\"name\":\"id\",\"datatype\":\"INTEGER\"},"
      + "{\"name\":\"name\",\"datatype\":\"TEXT\"}],\"constraintColumns\":{\"primary key\":[\"id\"],\"not null\":[\"name\"]}}]";
  /**
   * Two users rows, with every value sent as a string.
   */
  private static final String ANN_AND_BOB = "[{\"table\":\"users\",\"columnValues\":{\"id\":\"1\",\"name\":\"ann\"}},"
      + "{\"table\":\"users\",\"columnValues\":{\"id\":\"2\",\"name\":\"bob\"}}]";

  /**
   * JUnit gives each test a new folder, so every test starts with an empty database.
   */
  @TempDir
  Path folder;
  private String url;
  private int port;

  @BeforeEach
  void start() throws Exception {
    // The URL is kept so that select and a restarted service open the same file.
    url = "jdbc:sqlite:" + folder.resolve("test.db");
    // A limit of three covers the tests that open two clients at once.
    port = Client.startService(3, url);
  }

  /** Returns the rows that the SQL selects, read straight from the database file. */
  private String select(String sql) throws SQLException {
    // Rows are joined by commas and their columns by pipes, for example 1|ann,2|bob; StringJoiner
    // adds a NULL column as the text null.
    StringJoiner rows = new StringJoiner(",");
    try (Connection connection = DriverManager.getConnection(url);
        ResultSet result = connection.createStatement().executeQuery(sql)) {
      while (result.next()) {
        StringJoiner row = new StringJoiner("|");
        for (int index = 1; index <= result.getMetaData().getColumnCount(); index++) {
          row.add(result.getString(index));
        }
        rows.add(row.toString());
      }
    }
    return rows.toString();
  }

  @Test
  void initCreatesTablesWithDatatypesAndConstraints() throws Exception {
    try (Client client = new Client(port)) {
      assertEquals(DONE, client.send("init", USERS));
    }
    assertEquals("id|INTEGER|0|1,name|TEXT|1|0",
        select("SELECT name, type, \"notnull\", pk FROM pragma_table_info('users') ORDER BY name"));
  }

  @Test
  void initWarnsOfUnknownConstraintAndStillCreatesTable() throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // The test expects the warning on standard error, so it captures that stream and restores it
    // in finally whatever the outcome.
    System.setErr(new PrintStream(log, true));
    try (Client client = new Client(port)) {
      assertEquals(DONE, client.send("init", USERS.replace("not null", "unique")));
    } finally {
      System.setErr(err);
    }
    assertTrue(log.toString().contains("Unknown constraint: 'unique'"));
    // The unknown constraint is dropped, so name is not NOT NULL, yet the table exists.
    assertEquals("id|0,name|0", select("SELECT name, \"notnull\" FROM pragma_table_info('users') ORDER BY name"));
  }

  @Test
  void insertStoresRows() throws Exception {
    try (Client client = new Client(port)) {
      // Both commands sent at once, before the first answer.
      assertEquals(DONE, client.send("init", USERS, "insert", ANN_AND_BOB));
      // The answer to insert follows the answer to init on the same stream.
      assertEquals(DONE, client.read());
    }
    assertEquals("1|ann,2|bob", select("SELECT id, name FROM users ORDER BY id"));
  }

  @Test
  void queryMatchesTableInAnyCaseAndValuesAsRegularExpressions() throws Exception {
    try (Client client = new Client(port)) {
      client.send("init", USERS);
      client.send("insert", ANN_AND_BOB);

      // USERS finds the users table, and a.* together with id 1 selects ann alone.
      String ann = client.send("query", "[{\"table\":\"USERS\",\"columnValues\":{\"name\":\"a.*\",\"id\":\"1\"}}]");
      assertTrue(ann.startsWith(SUCCESS) && ann.contains("\"name\":\"ann\"") && !ann.contains("bob"), ann);

      // Empty columnValues match every row of the table.
      String all = client.send("query", "[{\"table\":\"users\",\"columnValues\":{}}]");
      assertTrue(all.contains("\"name\":\"ann\"") && all.contains("\"name\":\"bob\""), all);

      // Plain a finds nothing, so a pattern has to match the whole value, not just part of it.
      assertEquals(SUCCESS + "[]}", client.send("query", "[{\"table\":\"users\",\"columnValues\":{\"name\":\"a\"}}]"));
    }
  }

  @Test
  void updateSetsValuesOfMatchingRows() throws Exception {
    try (Client client = new Client(port)) {
      client.send("init", USERS);
      client.send("insert", ANN_AND_BOB);
      // Only the columns given in data change, here name of the row with id 2.
      assertEquals(DONE, client.send("update", "{\"data\":{\"table\":\"users\",\"columnValues\":{\"name\":\"cat\"}},"
          + "\"searchPattern\":[{\"table\":\"users\",\"columnValues\":{\"id\":\"2\"}}]}"));
    }
    assertEquals("1|ann,2|cat", select("SELECT id, name FROM users ORDER BY id"));
  }

  @Test
  void deleteRemovesMatchingRows() throws Exception {
    try (Client client = new Client(port)) {
      client.send("init", USERS);
      client.send("insert", ANN_AND_BOB);
      assertEquals(DONE, client.send("delete", "[{\"table\":\"users\",\"columnValues\":{\"id\":\"1\"}}]"));
    }
    assertEquals("2|bob", select("SELECT id, name FROM users ORDER BY id"));
  }

  @Test
  void subscriberHearsOnlyChangesOfMatchingRows() throws Exception {
    // subscriber only listens while other makes the changes.
    try (Client subscriber = new Client(port); Client other = new Client(port)) {
      other.send("init", USERS);
      assertEquals(DONE, subscriber.send("subscribe", "[{\"table\":\"users\",\"columnValues\":{\"id\":\"1\"}}]"));
      other.send("insert", ANN_AND_BOB);

      // The notice arrives unasked, as a success answer naming the operation with ann in newData
      // and an empty oldData.
      String change = subscriber.read();
      assertTrue(change.startsWith(SUCCESS + "{\"operation\":\"insert\",\"newData\":[")
          && change.contains("\"name\":\"ann\"") && change.endsWith("\"oldData\":[]}}"), change);

      // The update of bob to cat matches this second pattern.
      subscriber.send("subscribe", "[{\"table\":\"users\",\"columnValues\":{\"name\":\"cat\"}}]");
      other.send("update", "{\"data\":{\"table\":\"users\",\"columnValues\":{\"name\":\"cat\"}},"
          + "\"searchPattern\":[{\"table\":\"users\",\"columnValues\":{\"id\":\"2\"}}]}");
      String update = subscriber.read();
      assertTrue(update.contains("\"operation\":\"update\"") && update.contains("\"name\":\"cat\""), update);
      // No other notice is waiting, so the next line is the answer to the unknown command.
      assertEquals("invalid command: next", subscriber.send("next"));
    }
  }

  @Test
  void unsubscribedClientHearsNoMoreChanges() throws Exception {
    try (Client subscriber = new Client(port); Client other = new Client(port)) {
      other.send("init", USERS);
      subscriber.send("subscribe", "[{\"table\":\"users\",\"columnValues\":{}}]");
      assertEquals(DONE, subscriber.send("unsubscribe"));
      other.send("insert", ANN_AND_BOB);

      // After unsubscribe the insert sends nothing, so the next line answers next.
      assertEquals("invalid command: next", subscriber.send("next"));
    }
  }

  @Test
  void restartedServiceFindsStoredRows() throws Exception {
    try (Client client = new Client(port)) {
      client.send("init", USERS);
      client.send("insert", ANN_AND_BOB);
    }
    // A new service with a limit of one, over the same file, still finds the rows the first one
    // stored.
    try (Client client = new Client(Client.startService(1, url))) {
      String rows = client.send("query", "[{\"table\":\"users\",\"columnValues\":{\"id\":\"2\"}}]");
      assertTrue(rows.contains("\"name\":\"bob\"") && !rows.contains("ann"), rows);
    }
  }
}
