package service.database;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test client: sends lines to a service and reads its answers, as nc would.
 */
class Client implements AutoCloseable {
  final Socket socket;
  private final BufferedReader reader;
  private final PrintWriter writer;

  Client(int port) throws IOException {
    socket = new Socket("localhost", port);
    socket.setSoTimeout(10000);
    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    writer = new PrintWriter(socket.getOutputStream(), true);
  }

  /** Starts the service the way the README does, on a free port, and returns that port. */
  static int startService(int clientLimit, String url) throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Main.main(new String[] {String.valueOf(port), String.valueOf(clientLimit), url});
    return port;
  }

  /** Sends the lines, a command and its JSON line, and returns the answer. */
  String send(String... lines) throws IOException {
    for (String line : lines) {
      writer.println(line);
    }
    return read();
  }

  String read() throws IOException {
    return reader.readLine();
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }
}
