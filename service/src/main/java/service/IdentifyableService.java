package service;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * A service that answers the command <b>identify</b> with its type.
 */
public abstract class IdentifyableService extends Service {

  /**
   * Instantiates a new identifyable service on the given port.
   *
   * @param port        Port to listen on.
   * @param clientLimit Number of clients served at once.
   */
  public IdentifyableService(Port port, int clientLimit) {
    super(port, clientLimit);
  }

  @Override
  protected void onCommand(String command, Socket socket) {
    if (!command.equals("identify")) {
      super.onCommand(command, socket);
      return;
    }

    JsonResponse<Status, String> response = new JsonResponse<>(Status.class, String.class);
    response.status = new Status("success", "");
    response.result = getServiceType();
    try {
      new PrintWriter(socket.getOutputStream(), true).println(response.toJSON());
    } catch (IOException exception) {
      throw new RuntimeException(exception);
    }
  }

  /**
   * Returns the type of this service.
   *
   * @return Service type.
   */
  protected abstract String getServiceType();
}
