package service.database;

import api.DataChangeListener;
import api.DatabaseConnection;
import api.Schema;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.IdentifyableService;
import service.JsonResponse;
import service.Service;

/**
 * Subclass this service to create a side configurable database service. This
 * service implements the port protocol. Port protocol for database specific
 * operations is summarised below. See class {@link Service} for generic
 * commands.
 *
 * <p>
 * Commands are handled in the following order:
 * </p>
 * <ol>
 * <li>Read the JSON data sent in the line following the command</li>
 * <li>Map JSON data to classes that contain the command parameters</li>
 * <li>Call appropriate class method to execute the command</li>
 * <li>Method builds extended JSON response</li>
 * <li>The response is encoded as a JSON String and sent through the socket to
 * the client</li>
 * </ol>
 *
 * <p>
 * The port protocol implements the following commands for this service.
 * </p>
 *
 * <ul>
 * <li><b>subscribe</b>: Subscribles the socket to the service. That is whenever
 * data has changed, the data change is reported over the socket.</li>
 * <li><b>identify database type</b>: The client can ask for the database type.
 * Returns a string that identifies the database type. See
 * {@link AbstractDatabaseService#getDatabaseType()}</li>
 * <li><b>unsubscribe</b>: Unsubscribe from maintained listener list.</li>
 * <li><b>init</b>: Creates the schema, e.g. the database and tables in order to
 * insert, update, etc. entries.</li>
 * <li><b>insert</b>: Insert data into existent table. An insert does not affect
 * an existing table or database.</li>
 * <li><b>query</b>: Returns rows that match the given query.</li>
 * <li><b>delete</b>: Delete rows that match the given query.</li>
 * <li><b>update</b>: Update cell values.</li>
 * </ul>
 *
 * <p>
 * Nested classes are implemented that standardize certain commands.
 * </p>
 *
 * @param <S> Schema to initiate the underlying database.
 * @param <D> Data of a particular database entity.
 */
public abstract class AbstractDatabaseService<SCHEMA extends Schema, DATA, D, S, Q, U, I> extends IdentifyableService {
  protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

  private final Class<Q> qClass;
  private final Class<S> sClass;
  private final Class<U> uClass;

  private final List<Subscription> subscriptions;
  protected final DatabaseConnection<SCHEMA, DATA> databaseConnection;

  /**
   * Standardized class for query parameters.
   *
   * @param <D> Data type for the parameter.
   */
  public static class QueryParameter<D> {
    @Expose
    private D parameter;
    private final Class<D> dClass;

    /**
     * Instantiates a new {@link QueryParameter} from the given class.
     *
     * @param dClass Class for building up the {@link QueryParameter} for.
     */
    public QueryParameter(Class<D> dClass) {
      assert dClass != null;
      this.parameter = null;
      this.dClass = dClass;
    }

    /**
     * Sets the query parameter.
     *
     * @param parameter Query parameter.
     */
    public void setParameter(D parameter) {
      this.parameter = parameter;
    }

    /**
     * Returns the query parameter.
     * 
     * @return Query parameter.
     */
    public D getParameter() {
      return parameter;
    }

    /**
     * Parses the given JSON data into an instance of this class.
     *
     * @param json JSON formatted String.
     */
    public void fromJSON(String json) {
      assert json != null;
      Type type = TypeToken.get(dClass).getType();
      parameter = new Gson().fromJson(json, type);
    }

    /**
     * Returns a JSON formatted String representing this class.
     *
     * @return JSON formatted String.
     */
    public String toJSON() {
      return new Gson().toJson(parameter);
    }
  }

  /**
   * Standardized class for retrieving data change information. That is when data
   * of a table has been inserted, updated or deleted.
   *
   * @param <D> Data type the data change event retrieves.
   */
  public static abstract class DataChanged<D> {
    private String operation;
    private D newData;
    private D oldData;

    /**
     * Instantiates a new {@link DataChanged} class with the specified operation.
     * 
     * @param operation Operation this data change is associated with.
     */
    public DataChanged(String operation) {
      assert operation != null;
      this.operation = operation;
    }

    /**
     * Sets the new data. That is the data that has been added to the database.
     * 
     * @param newData New data.
     */
    public void setNewData(D newData) {
      this.newData = newData;
    }

    /**
     * Sets the old data. That is the data that has been removed from the database.
     * 
     * @param oldData Old data.
     */
    public void setOldData(D oldData) {
      this.oldData = oldData;
    }

    /**
     * Returns the operation.
     * 
     * @return Operation.
     */
    public String getOperation() {
      return operation;
    }

    /**
     * Returns the new data that has been added to the database.
     * 
     * @return New data.
     */
    public Optional<D> getNewData() {
      return Optional.ofNullable(newData);
    }

    /**
     * Returns the old data that has been removed from the database.
     * 
     * @return Old data.
     */
    public Optional<D> getOldData() {
      return Optional.ofNullable(oldData);
    }
  }

  /**
   * Implementation of a data change listener which is registered and unregistered
   * at the corresponding database connection. That is, it is useful for the
   * subscribe and unsubscribe methods.
   * 
   * @see AbstractDatabaseService#subscribe(QueryParameter, Socket)
   * @see AbstractDatabaseService#unsubscribe(Socket)
   */
  protected class Subscription implements DataChangeListener<SCHEMA, DATA> {
    private final Socket socket;
    private final Predicate<DATA> dataFilter;

    private final PrintWriter writer;

    /**
     * Instantiates a new {@link Subscription} associated with a socket and a
     * data filter predicate.
     * 
     * @param socket     Socket of the subscription.
     * @param dataFilter Data filter predicate.
     */
    public Subscription(Socket socket, Predicate<DATA> dataFilter) {
      assert socket != null;
      assert dataFilter != null;
      this.socket = socket;
      this.dataFilter = dataFilter;

      try {
        this.writer = new PrintWriter(socket.getOutputStream(), true);
      } catch (IOException exception) {
        throw new RuntimeException(exception);
      }
    }

    /**
     * Builds response from the given data change information and sends it through
     * the socket assigned to this subscription.
     * 
     * @param dataChanged Data change information.
     */
    private void returnResponse(DataChanged<D> dataChanged) {
      JsonResponse<Status, DataChanged<D>> response = new JsonResponse(Status.class, dataChanged.getClass());
      response.status = new Status("success", "");
      response.result = dataChanged;
      String json = response.toJSON();
      writer.println(json);
    }

    @Override
    public void initiated(SCHEMA newSchema) {
      // Do nothing.
    }

    /**
     * Called as soon as the given data has been inserted into the database. Builds
     * a response and sends it by means of the socket assigned to this subscription.
     * 
     * @param insertedData Inserted data.
     */
    @Override
    public void inserted(DATA insertedData) {
      if (!dataFilter.test(insertedData)) {
        return;
      }

      DataChanged<D> dataChanged = dataChanged("insert", null, insertedData);
      returnResponse(dataChanged);
    }

    /**
     * Called as soon as the given data has been deleted from the database. Builds a
     * response and sends it by means of the socket assigned to this subscription.
     * 
     * @param deletedData Deleted data.
     */
    @Override
    public void deleted(DATA deletedData) {
      if (!dataFilter.test(deletedData)) {
        return;
      }

      DataChanged<D> dataChanged = dataChanged("delete", deletedData, null);
      returnResponse(dataChanged);
    }

    /**
     * Called as soon as the value of oldData has been set to newData. Builds a
     * response and sends it by means of the socket assigned to this subscription.
     * 
     * @param oldData Data before the update.
     * @param newData Data after the update.
     */
    @Override
    public void updated(DATA oldData, DATA newData) {
      if (!dataFilter.test(oldData) && !dataFilter.test(newData)) {
        return;
      }

      DataChanged<D> dataChanged = dataChanged("update", oldData, newData);
      returnResponse(dataChanged);
    }
  }

  /**
   * Instantiates a new {@link AbstractDatabaseService} with classes for this
   * service.
   * 
   * @param sClass             Class for schema related operations.
   * @param qClass             Class for data related operations.
   * @param uClass             Class for update related operations.
   * @param databaseConnection Database connection instance.
   * @param port               Service port.
   * @param clientLimit        Number of clients allowed to connect.
   */
  public AbstractDatabaseService(Class<S> sClass, Class<Q> qClass, Class<U> uClass,
      DatabaseConnection<SCHEMA, DATA> databaseConnection, Port port, int clientLimit) {
    super(port, clientLimit);

    assert qClass != null;
    assert sClass != null;
    assert uClass != null;
    assert databaseConnection != null;

    this.qClass = qClass;
    this.sClass = sClass;
    this.uClass = uClass;
    this.subscriptions = new ArrayList<>(clientLimit);
    this.databaseConnection = databaseConnection;
  }

  @Override
  protected String getServiceType() {
    return "database service";
  }

  /**
   * Called via {@link Service#onCommand(String, Socket)}.
   */
  @Override
  protected void onCustomCommand(String command, Socket socket) {
    try {
      BufferedReader reader = getReader(socket);
      PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);

      if (command.equals("identify database type")) {
        JsonResponse<Status, String> response = new JsonResponse<>(Status.class, String.class);
        response.status = new Status("success", "");
        response.result = getDatabaseType();

        writer.println(response.toJSON());
        return;
      }

      if (command.equals("insert")) {
        QueryParameter<Q> parameter = new QueryParameter<>(qClass);
        parameter.fromJSON(reader.readLine());

        JsonResponse<Status, I> response = insertIntoDatabase(parameter);

        writer.println(response.toJSON());
        return;
      }

      if (command.equals("query")) {
        QueryParameter<Q> parameter = new QueryParameter<>(qClass);
        parameter.fromJSON(reader.readLine());

        JsonResponse<Status, D> response = queryDatabase(parameter);

        writer.println(response.toJSON());
        return;
      }

      if (command.equals("delete")) {
        QueryParameter<Q> parameter = new QueryParameter<>(qClass);
        parameter.fromJSON(reader.readLine());

        JsonResponse<Status, I> response = deleteFromDatabase(parameter);

        writer.println(response.toJSON());
        return;
      }

      if (command.equals("update")) {
        QueryParameter<U> parameter = new QueryParameter<>(uClass);
        parameter.fromJSON(reader.readLine());

        JsonResponse<Status, I> response = updateDatabase(parameter);

        writer.println(response.toJSON());
        return;
      }

      if (command.equals("subscribe")) {
        QueryParameter<Q> parameter = new QueryParameter<>(qClass);
        parameter.fromJSON(reader.readLine());

        JsonResponse<Status, I> response = subscribe(parameter, socket);

        writer.println(response.toJSON());
        return;
      }

      if (command.equals("unsubscribe")) {
        JsonResponse<Status, I> response = unsubscribe(socket);

        writer.println(response.toJSON());
        return;
      }

      if (command.equals("init")) {
        QueryParameter<S> parameter = new QueryParameter<>(sClass);
        parameter.fromJSON(reader.readLine());

        JsonResponse<Status, I> response = init(parameter);

        writer.println(response.toJSON());
        return;
      }

      writer.println(String.format("invalid command: %s", command));
    } catch (IOException exception) {
      throw new RuntimeException(exception);
    }
  }

  /**
   * Unsubscribes the given socket. Method
   * {@link AbstractDatabaseService#unsubscriptionDone(List)} is called.
   * 
   * @param socket Socket to unsubscribe.
   * 
   * @return Response.
   */
  protected JsonResponse<Status, I> unsubscribe(Socket socket) {

    List<Subscription> subscriptionsToRemove = subscriptions.stream()
        .filter(subscription -> subscription.socket == socket).collect(Collectors.toList());

    subscriptionsToRemove.forEach(databaseConnection::unregisterDataChangeListener);
    subscriptions.removeAll(subscriptionsToRemove);

    return unsubscriptionDone(subscriptionsToRemove);
  }

  /**
   * Subscribes the given socket to the data matching the given parameter. Method
   * {@link AbstractDatabaseService#subscriptionDone(List)} is called.
   * 
   * @param parameter Parameter that specifies the data this socket wants to watch
   *                  for.
   * @param socket    Socket to subscribe.
   * 
   * @return Response.
   */
  protected JsonResponse<Status, I> subscribe(QueryParameter<Q> parameter, Socket socket) {
    Predicate<DATA> dataFilter = translate(parameter);

    if (subscriptions.stream()
        .anyMatch(subscription -> subscription.socket == socket && subscription.dataFilter.equals(dataFilter))) {
      return subscriptionDone(Collections.emptyList());
    }

    Subscription subscription = new Subscription(socket, dataFilter);
    databaseConnection.registerDataChangeListener(subscription);
    subscriptions.add(subscription);

    return subscriptionDone(Collections.singletonList(subscription));
  }

  /**
   * Returns a prepared instance of {@link DataChanged}.
   * 
   * @param operation Operation, done on the data.
   * @param oldData   Old data.
   * @param newData   New data.
   * 
   * @return Instance of data change object for the given arguments.
   */
  protected abstract DataChanged<D> dataChanged(String operation, DATA oldData, DATA newData);

  /**
   * Translates the given parameters to a predicate, that filters all data for the
   * given parameters.
   * 
   * @param parameter Parameter.
   * 
   * @return Data filtering predicate.
   */
  protected abstract Predicate<DATA> translate(QueryParameter<Q> parameter);

  /**
   * Is called after a socket has been unsubscribed. Clients implement this method
   * by building a JSON response that is sent back to the client.
   *
   * @param subscriptionsToRemmove Subscriptions that are removed.
   *
   * @return Response. A status is added to the response.
   */
  protected abstract JsonResponse<Status, I> unsubscriptionDone(List<Subscription> subscriptionsToRemmove);

  /**
   * Is called after a socket has been added to the subscriptions and a
   * {@link DataChangeListener} has been registered for the database. Clients
   * implement this method by building a JSON response that is sent back to the
   * client.
   * 
   * @param subscriptions Subscriptions that are added.
   * 
   * @return Response. A status is added to the response.
   */
  protected abstract JsonResponse<Status, I> subscriptionDone(List<Subscription> subscriptions);

  /**
   * Returns a JSON response ready to be send back. The response contains a status
   * object and a payload depending on the concrete client implementation.
   *
   * @param parameter Data.
   *
   * @return Response ready to be send back. The response contains a status object
   *         and a payload depending on the concrete client implementation.
   */
  protected abstract JsonResponse<Status, I> init(QueryParameter<S> parameter);

  /**
   * Returns a JSON response ready to be send back. The response contains a status
   * object and a payload depending on the concrete client implementation.
   *
   * @param parameter Data.
   *
   * @return Response ready to be send back. The response contains a status object
   *         and a payload depending on the concrete client implementation.
   */
  protected abstract JsonResponse<Status, I> insertIntoDatabase(QueryParameter<Q> parameter);

  /**
   * Returns a JSON response ready to be send back. The response contains a status
   * object and a payload depending on the concrete client implementation.
   *
   * @param parameter Data.
   *
   * @return Response ready to be send back. The response contains a status object
   *         and a payload depending on the concrete client implementation.
   */
  protected abstract JsonResponse<Status, I> updateDatabase(QueryParameter<U> parameter);

  /**
   * Returns a JSON response ready to be send back. The response contains a status
   * object and a payload depending on the concrete client implementation.
   *
   * @param parameter Data.
   *
   * @return Response ready to be send back. The response contains a status object
   *         and a payload depending on the concrete client implementation.
   */
  protected abstract JsonResponse<Status, I> deleteFromDatabase(QueryParameter<Q> parameter);

  /**
   * Returns a JSON response ready to be send back. The response contains a status
   * object and a payload depending on the concrete client implementation.
   *
   * @param parameter Data.
   *
   * @return Response ready to be send back. The response contains a status object
   *         and a payload depending on the concrete client implementation.
   */
  protected abstract JsonResponse<Status, D> queryDatabase(QueryParameter<Q> parameter);

  /**
   * Returns a string identifying the database the service is connected to.
   * 
   * @return String identifying the database the service is connected to.
   */
  protected abstract String getDatabaseType();
}
