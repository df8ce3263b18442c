package service;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.Socket;

import socket.SocketServer;

/**
 * A service that clients talk to over a TCP socket, one command line at a time.
 * Commands that a subclass does not answer itself are handed to
 * {@link Service#onCustomCommand(String, Socket)}.
 */
public abstract class Service {
  private final SocketServer server;

  /**
   * Status sent in every answer.
   *
   * @param status  "success" or another status word.
   * @param message Message going with the status.
   */
  public record Status(String status, String message) {
  }

  /**
   * Port the service listens on.
   *
   * @param number Port number.
   */
  public record Port(int number) {
  }

  /**
   * Instantiates a new service on the given port.
   *
   * @param port        Port to listen on.
   * @param clientLimit Number of clients served at once.
   */
  public Service(Port port, int clientLimit) {
    this.server = new SocketServer(port.number(), clientLimit, this::onCommand);
  }

  /**
   * Starts listening for clients.
   *
   * @throws IOException If the port cannot be opened.
   */
  public void start() throws IOException {
    server.start();
  }

  /**
   * Returns the reader of a client's lines, shared by all its commands, so that
   * no line is lost to another reader.
   *
   * @param socket Socket of the client.
   * @return Reader of the client's lines.
   */
  protected BufferedReader getReader(Socket socket) {
    return server.getReader(socket);
  }

  /**
   * Called for each command line a client sends.
   *
   * @param command Command line.
   * @param socket  Socket of the client.
   */
  protected void onCommand(String command, Socket socket) {
    onCustomCommand(command, socket);
  }

  /**
   * Answers a command that is not a generic one.
   *
   * @param command Command line.
   * @param socket  Socket of the client.
   */
  protected abstract void onCustomCommand(String command, Socket socket);
}
