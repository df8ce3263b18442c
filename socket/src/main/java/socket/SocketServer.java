package socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain TCP listening: a server socket on a port, each client served on a thread
 * of its own, at most a given number of clients at once. Each line a client sends
 * is handed on as a command together with the client's socket.
 */
public class SocketServer {
  private static final Logger LOGGER = LoggerFactory.getLogger(SocketServer.class);

  private final int port;
  private final Semaphore clients;
  private final BiConsumer<String, Socket> onCommand;

  /**
   * Instantiates a new server that is not listening yet.
   *
   * @param port        Port to listen on.
   * @param clientLimit Number of clients served at once.
   * @param onCommand   Called for each command line with the client's socket.
   */
  public SocketServer(int port, int clientLimit, BiConsumer<String, Socket> onCommand) {
    this.port = port;
    this.clients = new Semaphore(clientLimit);
    this.onCommand = onCommand;
  }

  /**
   * Opens the server socket and accepts clients on a thread of its own. A client
   * beyond the limit waits until another one has left.
   *
   * @throws IOException If the port cannot be opened.
   */
  public void start() throws IOException {
    ServerSocket serverSocket = new ServerSocket(port);
    new Thread(() -> {
      while (true) {
        clients.acquireUninterruptibly();
        try {
          Socket client = serverSocket.accept();
          new Thread(() -> serve(client)).start();
        } catch (IOException exception) {
          LOGGER.error("Stopped accepting clients", exception);
          return;
        }
      }
    }).start();
  }

  private void serve(Socket client) {
    try (client) {
      String command;
      while ((command = readLine(client.getInputStream())) != null) {
        onCommand.accept(command, client);
      }
    } catch (IOException | RuntimeException exception) {
      LOGGER.warn("Closed a client after an error", exception);
    } finally {
      clients.release();
    }
  }

  /**
   * Reads one line byte by byte, so that nothing after it is taken from the stream.
   *
   * @return The line without its line break, or null at the end of the stream.
   */
  private static String readLine(InputStream input) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int next;
    while ((next = input.read()) != '\n') {
      if (next == -1) {
        return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
      }
      line.write(next);
    }
    return line.toString(StandardCharsets.UTF_8).replaceFirst("\r$", "");
  }
}
