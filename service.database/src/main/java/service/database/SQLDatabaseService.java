package service.database;

import api.DatabaseConnection;
import api.sql.SQLDatabaseConnection;
import api.sql.SQLSchema;
import api.sql.SQLTable;
import api.sql.constraint.Constraint;
import api.sql.constraint.NotNull;
import api.sql.constraint.PrimaryKey;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.JsonResponse;

/**
 * The SQL database service is an instantiation for {@link AbstractDatabaseService}
 * that allows to access an SQL databases by means of a socket.
 *
 * Classes are implemented that represent queries, update requests, rows of SQL
 * tables and database table columns.
 *
 * Also, a {@link DataChanged} class is implemented, which represents information
 * about data that has been inserted, deleted or updated.
 *
 * @see AbstractDatabaseService
 */
public class SQLDatabaseService
    extends AbstractDatabaseService<SQLSchema, SQLDatabaseConnection.Row,
    SQLDatabaseService.QueryResponse, SQLDatabaseService.SchemaParameter, SQLDatabaseService.QueryParameter,
    SQLDatabaseService.UpdateParameter, SQLDatabaseService.Info> {
  private final SQLDatabaseConnection databaseConnection;

  /**
   * Class used to query SQL databases.
   *
   * @see AbstractDatabaseService.QueryParameter
   */
  public static class QueryParameter extends ArrayList<Row> {
  }

  /**
   * Class used to represent query responses.
   *
   * @see AbstractDatabaseService.QueryParameter
   */
  public static class QueryResponse extends ArrayList<Row> {
  }

  /**
   * Class used to initialize SQL databases.
   *
   * @see AbstractDatabaseService.QueryParameter
   */
  public static class SchemaParameter extends ArrayList<Table> {
  }

  /**
   * Represents and handles SQL database update request objects.
   *
   * @see AbstractDatabaseService.QueryParameter
   */
  public static class UpdateParameter {
    private Row data;
    private QueryParameter searchPattern;

    /**
     * Returns a new update parameter for the given data and the given search pattern.
     *
     * @param data Data.
     * @param searchPattern Search pattern that is used to select the rows that shall be updated.
     */
    public UpdateParameter(Row data, QueryParameter searchPattern) {
      this.data = data;
      this.searchPattern = searchPattern;
    }

    /**
     * Returns the data.
     *
     * @return Data.
     */
    public Row getData() {
      return data;
    }

    /**
     * Returns the search pattern that is used to select the rows that shall be updated.
     *
     * @return Search pattern.
     */
    public QueryParameter getSearchPattern() {
      return searchPattern;
    }
  }

  /**
   * Class that represents SQL table columns.
   *
   * @see AbstractDatabaseService.QueryParameter
   */
  public static class Column implements api.Column {
    @Expose
    private String name;
    @Expose
    private String datatype;

    /**
     * Initializes a new SQL database table column with the given name and datatype.
     *
     * @param name Name of the column.
     * @param datatype Column datatype.
     */
    public Column(String name, String datatype) {
      this.name = name;
      this.datatype = datatype;
    }

    /**
     * Returns the columns name.
     *
     * @return Name.
     */
    @Override
    public String getName() {
      return name;
    }

    /**
     * Returns the columns datatype.
     *
     * @return Datatype.
     */
    public String getDatatype() {
      return datatype;
    }
  }

  /**
   * Class that represents SQL tables.
   *
   * @see AbstractDatabaseService.QueryParameter
   */
  public static class Table implements SQLTable {
    private static final Logger LOGGER = LoggerFactory.getLogger(Table.class);

    private String tableName;
    private Set<Column> columns;
    private Map<String, Set<String>> constraintColumns;

    /**
     * Instantiates a new SQL table for the given data.
     *
     * @param tableName Table name.
     * @param columns Table columns.
     * @param constraintColumns Constraint names mapped to the names of their columns.
     */
    public Table(String tableName, Set<Column> columns, Map<String, Set<String>> constraintColumns) {
      assert tableName != null;
      assert columns != null;
      assert constraintColumns != null;

      this.tableName = tableName;
      this.columns = columns;
      this.constraintColumns = constraintColumns;
    }

    /**
     * Returns the constraints of the table.
     *
     * @return Table constraints.
     */
    @Override
    public Set<Constraint> getConstraints() {

      Set<Constraint> constraints = new HashSet<>();
      constraintColumns.forEach((constraintName, columns) -> {
        // removing excessive spaces for further processing
        String name = constraintName.trim();

        Set<api.Column> columnSet = new HashSet<>();
        columns.forEach(columnName -> {
          Optional<api.Column> optionalColumn = getColumns().stream()
              .filter(column -> column.getName().equalsIgnoreCase(columnName))
              .findAny();

          if (!optionalColumn.isPresent()) {
            LOGGER.warn(String.format("Column '%s' does not exist", columnName));
            return;
          }

          columnSet.add(optionalColumn.get());
        });

        if (name.equalsIgnoreCase("primary key")) {
          columnSet.forEach(column -> constraints.add(new PrimaryKey(column)));
          return;
        }
        else if (name.equalsIgnoreCase("not null")) {
          columnSet.forEach(column -> constraints.add(new NotNull(column)));
          return;
        }

        LOGGER.warn(String.format("Unknown constraint: '%s'", name));
      });

      return constraints;
    }

    /**
     * Returns the tables name.
     *
     * @return Name.
     */
    @Override
    public String getName() {
      return tableName;
    }

    /**
     * Returns all columns of the table.
     *
     * @return Columns.
     */
    @Override
    public Set<api.Column> getColumns() {
      return columns.stream()
          .collect(Collectors.toSet());
    }
  }

  /**
   * Class that represents rows of database tables.
   *
   * @see AbstractDatabaseService.QueryParameter
   */
  public static class Row {
    private Map<String, String> columnValues;
    private String table;

    /**
     * Instantiates a new row from the given column values and the given parent table.
     *
     * @param columnValues Column values.
     * @param table Parent table name.
     */
    public Row(Map<String, String> columnValues, String table) {
      assert columnValues != null;
      assert table != null;

      this.columnValues = columnValues;
      this.table = table;
    }

    /**
     * Returns column value mapping. The keys are the column names.
     *
     * @return Column value mapping.
     */
    public Map<String, String> getColumnValues() {
      return columnValues;
    }

    /**
     * Returns the parent tables name.
     *
     * @return Parent table's name.
     */
    public String getTable() {
      return table;
    }
  }

  /**
   * Empty class used as the result of responses that carry no payload.
   *
   * @see AbstractDatabaseService
   */
  public static class Info {
  }

  /**
   * Filter predicate. A row is accepted if and only if it matches a row entry with
   * the same table and every column value of that entry, read as a regular
   * expression, matches the row's value of that column.
   *
   * @see SQLDatabaseService
   */
  private static class RowFilter implements Predicate<SQLDatabaseConnection.Row> {
    private final List<Row> pattern;

    /**
     * Instantiates a new row filter from the given pattern.
     *
     * @param pattern Filter pattern.
     */
    private RowFilter(List<Row> pattern) {
      assert pattern != null;
      this.pattern = pattern;
    }

    @Override
    public boolean test(SQLDatabaseConnection.Row row) {
      return pattern.stream()
          .anyMatch(patternRow -> {
            if (!row.getTable().getName().equalsIgnoreCase(patternRow.getTable())) {
              return false;
            }

            if (patternRow.getColumnValues().isEmpty()) {
              return true;
            }

            return patternRow.getColumnValues().entrySet().stream()
                .allMatch(columnValuePattern -> {
                  Optional<api.Column> optionalColumn = row.getColumns().stream()
                      .filter(column ->
                          columnValuePattern.getKey().equalsIgnoreCase(column.getName()))
                      .findAny();

                  if (!optionalColumn.isPresent()) {
                    return false;
                  }

                  Optional<DatabaseConnection.Value> value = row.get(optionalColumn.get());

                  String columnValue = "";
                  if (value.isPresent()) {
                    columnValue = value.get().get();
                  }

                  Pattern valuePattern = Pattern.compile(columnValuePattern.getValue());
                  return valuePattern.matcher(columnValue).matches();
                });
          });
    }
  }

  /**
   * Represents insertions, updates or deletions to a SQL database.
   */
  public static class DataChanged extends AbstractDatabaseService.DataChanged<QueryResponse> {

    /**
     * Instantiates a new data change event with the given operation.
     * @param operation Operation of the event.
     */
    public DataChanged(String operation) {
      super(operation);
    }
  }

  /**
   * Instantiates a new SQL database service for the given connection.
   *
   * @param port Port of the service.
   * @param clientLimit Client limit.
   * @param databaseConnection Database connection.
   */
  public SQLDatabaseService(
      Port port, int clientLimit, SQLDatabaseConnection databaseConnection) {
    super(
        SchemaParameter.class,
        QueryParameter.class,
        UpdateParameter.class,
        databaseConnection,
        port,
        clientLimit
    );

    this.databaseConnection = databaseConnection;
  }

  /**
   * Returns the type of the database the service is reading and writing from/to.
   *
   * @return SQL database type.
   */
  @Override
  protected String getDatabaseType() {
    return "SQL database";
  }

  /**
   * Returns event data from a SQL database change event.
   *
   * @param operation Operation that has changed the data.
   * @param oldData Data before the operation.
   * @param newData Data after the operation.
   *
   * @return Event data.
   */
  @Override
  protected AbstractDatabaseService.DataChanged<QueryResponse> dataChanged(
      String operation, SQLDatabaseConnection.Row oldData, SQLDatabaseConnection.Row newData) {
    DataChanged dataChanged = new DataChanged(operation);

    QueryResponse oData = new QueryResponse();
    if (oldData != null) {
      Map<String, String> columnValues = new HashMap<>();
      oldData.getColumns()
          .forEach(column -> {
            Optional<DatabaseConnection.Value> value = oldData.get(column);
            String valueString = "";
            if (value.isPresent()) {
              valueString = value.get().get();
            }

            columnValues.put(column.getName(), valueString);
          });

      oData.add(new Row(columnValues, oldData.getTable().getName()));
    }

    QueryResponse nData = new QueryResponse();
    if (newData != null) {
      Map<String, String> columnValues = new HashMap<>();
      newData.getColumns()
          .forEach(column -> {
            Optional<DatabaseConnection.Value> value = newData.get(column);
            String valueString = "";
            if (value.isPresent()) {
              valueString = value.get().get();
            }

            columnValues.put(column.getName(), valueString);
          });

      nData.add(new Row(columnValues, newData.getTable().getName()));
    }

    dataChanged.setOldData(oData);
    dataChanged.setNewData(nData);

    return dataChanged;
  }

  /**
   * Translates from the query parameter to the row filter for SQL databases.
   *
   * @see QueryParameter
   * @see RowFilter
   *
   * @param parameter Query parameter.
   *
   * @return Row filter.
   */
  @Override
  protected Predicate<SQLDatabaseConnection.Row> translate(
      AbstractDatabaseService.QueryParameter<QueryParameter> parameter) {
    return new RowFilter(parameter.getParameter());
  }

  @Override
  protected JsonResponse<Status, Info> unsubscriptionDone(
      List<Subscription> subscriptionsToRemmove) {
    JsonResponse<Status, Info> response = new JsonResponse<>(Status.class, Info.class);

    response.status = new Status("success", "");
    response.result = new Info();
    return response;
  }

  @Override
  protected JsonResponse<Status, Info> subscriptionDone(List<Subscription> subscriptionsAdded) {
    JsonResponse<Status, Info> response = new JsonResponse<>(Status.class, Info.class);

    response.status = new Status("success", "");
    response.result = new Info();
    return response;
  }

  @Override
  protected JsonResponse<Status, Info> init(AbstractDatabaseService.QueryParameter<SchemaParameter> parameter) {
    databaseConnection.init(() -> parameter.getParameter().stream()
        .collect(Collectors.toSet()));

    JsonResponse<Status, Info> response = new JsonResponse<>(Status.class, Info.class);

    response.status = new Status("success", "");
    response.result = new Info();
    return response;
  }

  @Override
  protected JsonResponse<Status, Info> insertIntoDatabase(
      AbstractDatabaseService.QueryParameter<QueryParameter> parameter) {
    parameter.getParameter().forEach(row -> {
      Map<api.Column, DatabaseConnection.Value> columnValueMap = new HashMap<>();

      String tableName = row.getTable();
      Set<Column> columns = new HashSet<>();
      row.getColumnValues().forEach((columnName, value) -> {
        Column column = new Column(columnName, "");

        columns.add(column);
        columnValueMap.put(column, new DatabaseConnection.Value(value));
      });

      Table table = new Table(tableName, columns, Collections.emptyMap());

      databaseConnection.insert(new SQLDatabaseConnection.Row(columnValueMap, table));
    });

    JsonResponse<Status, Info> response = new JsonResponse<>(Status.class, Info.class);
    response.status = new Status("success", "");
    response.result = new Info();
    return response;
  }

  @Override
  protected JsonResponse<Status, Info> updateDatabase(
      AbstractDatabaseService.QueryParameter<UpdateParameter> parameter) {
    Map<api.Column, DatabaseConnection.Value> columnValueMap = new HashMap<>();

    Set<Column> columns = new HashSet<>();
    parameter.getParameter().getData().getColumnValues().forEach((columnName, valueString) -> {
      String value = "";
      if (valueString != null) {
        value = valueString;
      }

      Column column = new Column(columnName, "");
      columnValueMap.put(column, new DatabaseConnection.Value(value));
      columns.add(column);
    });

    Table table =
        new Table(parameter.getParameter().getData().getTable(), columns, Collections.emptyMap());
    SQLDatabaseConnection.Row row = new SQLDatabaseConnection.Row(columnValueMap, table);

    databaseConnection.update(row, new RowFilter(parameter.getParameter().getSearchPattern()));

    JsonResponse<Status, Info> response = new JsonResponse<>(Status.class, Info.class);
    response.status = new Status("success", "");
    response.result = new Info();
    return response;
  }

  @Override
  protected JsonResponse<Status, Info> deleteFromDatabase(
      AbstractDatabaseService.QueryParameter<QueryParameter> parameter) {
    databaseConnection.delete(new RowFilter(parameter.getParameter()));

    JsonResponse<Status, Info> response = new JsonResponse<>(Status.class, Info.class);
    response.status = new Status("success", "");
    response.result = new Info();
    return response;
  }

  @Override
  protected JsonResponse<Status, QueryResponse> queryDatabase(
      AbstractDatabaseService.QueryParameter<QueryParameter> parameter) {
    Stream<SQLDatabaseConnection.Row> rowStream =
        databaseConnection.read(new RowFilter(parameter.getParameter()));

    QueryResponse queryResponse = new QueryResponse();
    rowStream.forEach(row -> {
      Map<String, String> columnValues = new HashMap<>();
      row.getColumns()
          .forEach(column -> {
            Optional<DatabaseConnection.Value> value = row.get(column);
            String valueString = "";
            if (value.isPresent()) {
              valueString = value.get().get();
            }

            columnValues.put(column.getName(), valueString);
          });

      Row responseRow = new Row(columnValues, row.getTable().getName());

      queryResponse.add(responseRow);
    });

    JsonResponse<Status, QueryResponse> response =
        new JsonResponse<>(Status.class, QueryResponse.class);

    response.status = new Status("success", "");
    response.result = queryResponse;
    return response;
  }
}
