package socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain TCP listening: a server socket on a port, each client served on a thread
 * of its own, at most a given number of clients at once. Each line a client sends
 * is handed on as a command together with the client's socket, unless the command
 * reads it itself through {@link SocketServer#getReader(Socket)}.
 */
public class SocketServer {
  private static final Logger LOGGER = LoggerFactory.getLogger(SocketServer.class);

  private final int port;
  private final Semaphore clients;
  private final BiConsumer<String, Socket> onCommand;
  private final Map<Socket, BufferedReader> readers = new ConcurrentHashMap<>();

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

  /**
   * Returns the one reader of a client's lines, which its commands share.
   *
   * @param client Socket of a client being served.
   * @return Reader of the client's lines.
   */
  public BufferedReader getReader(Socket client) {
    return readers.get(client);
  }

  private void serve(Socket client) {
    try (client) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
      readers.put(client, reader);
      String command;
      while ((command = reader.readLine()) != null) {
        onCommand.accept(command, client);
      }
    } catch (IOException | RuntimeException exception) {
      LOGGER.warn("Closed a client after an error", exception);
    } finally {
      readers.remove(client);
      clients.release();
    }
  }
}
