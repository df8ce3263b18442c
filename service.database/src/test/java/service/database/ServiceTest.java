/*
 * Tests of the generic commands and client handling, each on a freshly started service over an
 * in-memory SQLite database: identify, the database type, an unknown command, the client limit,
 * and that a failing command ends only its own connection.
 */
package service.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

class ServiceTest {
  private static final String SUCCESS = "{\"status\":{\"status\":\"success\",\"message\":\"\"},\"result\":";
  /**
   * In-memory database, as these tests keep no data.
   */
  private static final String URL = "jdbc:sqlite::memory:";

  @Test
  void startedServiceIdentifiesItself() throws Exception {
    try (Client client = new Client(Client.startService(2, URL))) {
      assertEquals(SUCCESS + "\"database service\"}", client.send("identify"));
    }
  }

  @Test
  void identifiesDatabaseType() throws Exception {
    try (Client client = new Client(Client.startService(2, URL))) {
      assertEquals(SUCCESS + "\"SQL database\"}", client.send("identify database type"));
    }
  }

  @Test
  void answersWrongCommand() throws Exception {
    try (Client client = new Client(Client.startService(2, URL))) {
      assertEquals("invalid command: hello", client.send("hello"));
    }
  }

  @Test
  void servesNoMoreClientsThanTheLimit() throws Exception {
    int port = Client.startService(1, URL);
    try (Client first = new Client(port); Client second = new Client(port)) {
      first.send("identify");
      // With a limit of one, the second client connects but is not served, so its read times out;
      // once the first closes, its identify is answered.
      second.socket.setSoTimeout(500);
      assertThrows(SocketTimeoutException.class, () -> second.send("identify"));

      first.close();
      second.socket.setSoTimeout(10000);
      assertEquals(SUCCESS + "\"database service\"}", second.read());
    }
  }

  @Test
  void failedCommandClosesOnlyItsClient() throws Exception {
    int port = Client.startService(2, URL);
    try (Client failing = new Client(port); Client other = new Client(port)) {
      other.send("init", "[{\"tableName\":\"t\",\"columns\":[{\"name\":\"id\",\"datatype\":\"INTEGER\"}],"
          + "\"constraintColumns\":{\"primary key\":[\"id\"]}}]");
      String row = "[{\"table\":\"t\",\"columnValues\":{\"id\":\"1\"}}]";
      other.send("insert", row);

      // A second insert of id 1 breaks the primary key; the failing client gets no answer and
      // readLine returns null, while other is still served.
      assertNull(failing.send("insert", row));
      assertEquals("invalid command: hello", other.send("hello"));
    }
  }
}
