/*
 * Reads the port and client limit from the first two arguments, opens the SQL connection at the
 * JDBC URL in the third, starts the service on it and logs the port.
 */
package service.database;

import api.sql.SQLDatabaseConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.Service.Port;

/**
 * Starts the SQL database service. Arguments: port, client limit, JDBC URL.
 */
public class Main {
  private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

  public static void main(String[] args) throws Exception {
    Port port = new Port(Integer.parseInt(args[0]));
    new SQLDatabaseService(port, Integer.parseInt(args[1]), new SQLDatabaseConnection(args[2])).start();
    LOGGER.info("Listening on port {}", port.number());
  }
}
