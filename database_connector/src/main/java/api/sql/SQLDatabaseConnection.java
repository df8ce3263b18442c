package api.sql;

import api.Column;
import api.DatabaseConnection;
import api.sql.constraint.Constraint;
import api.sql.constraint.NotNull;
import api.sql.constraint.PrimaryKey;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Connection to an SQLite database through JDBC, for a {@code jdbc:sqlite:} URL.
 * Stored rows are told apart by SQLite's rowid. The methods are synchronized, so
 * that several threads can share one connection.
 */
public class SQLDatabaseConnection extends DatabaseConnection<SQLSchema, SQLDatabaseConnection.Row> {
  private final Connection connection;

  /**
   * Row of an SQL table: a value for each column, none for NULL.
   */
  public static class Row {
    private final Map<Column, Value> columnValues;
    private final SQLTable table;

    /**
     * Instantiates a new row of the given table.
     *
     * @param columnValues Columns mapped to their values.
     * @param table        Table of the row.
     */
    public Row(Map<Column, Value> columnValues, SQLTable table) {
      this.columnValues = columnValues;
      this.table = table;
    }

    public SQLTable getTable() {
      return table;
    }

    public Set<Column> getColumns() {
      return columnValues.keySet();
    }

    /**
     * Returns the value of the given column.
     *
     * @param column Column of this row.
     *
     * @return Value, empty for NULL.
     */
    public Optional<Value> get(Column column) {
      return Optional.ofNullable(columnValues.get(column));
    }
  }

  /** Column as the database stores it. */
  private record StoredColumn(String name, String datatype) implements Column {
    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getDatatype() {
      return datatype;
    }
  }

  /** Table as the database stores it. */
  private record StoredTable(String name, Set<Column> columns) implements SQLTable {
    @Override
    public String getName() {
      return name;
    }

    @Override
    public Set<Column> getColumns() {
      return columns;
    }

    @Override
    public Set<Constraint> getConstraints() {
      return Set.of();
    }
  }

  /**
   * Connects to the database at the given JDBC URL.
   *
   * @param url JDBC URL, such as {@code jdbc:sqlite:back-end.db}.
   *
   * @throws SQLException If the database cannot be opened.
   */
  public SQLDatabaseConnection(String url) throws SQLException {
    connection = DriverManager.getConnection(url);
  }

  /**
   * Creates each table of the schema that does not exist yet, with its columns'
   * datatypes and its primary key and not null constraints.
   *
   * @param schema Schema.
   */
  public synchronized void init(SQLSchema schema) {
    try {
      for (SQLTable table : schema.getTables()) {
        Set<Constraint> constraints = table.getConstraints();
        StringJoiner definitions = new StringJoiner(", ");
        for (Column column : table.getColumns()) {
          boolean notNull = constraints.stream()
              .anyMatch(constraint -> constraint instanceof NotNull && constraint.getColumn() == column);
          definitions.add(quote(column.getName()) + " " + column.getDatatype() + (notNull ? " NOT NULL" : ""));
        }
        String primaryKey = constraints.stream()
            .filter(PrimaryKey.class::isInstance)
            .map(constraint -> quote(constraint.getColumn().getName()))
            .collect(Collectors.joining(", "));
        if (!primaryKey.isEmpty()) {
          definitions.add("PRIMARY KEY (" + primaryKey + ")");
        }
        execute("CREATE TABLE IF NOT EXISTS " + quote(table.getName()) + " (" + definitions + ")", List.of());
      }
    } catch (SQLException exception) {
      throw new RuntimeException(exception);
    }
    listeners.forEach(listener -> listener.initiated(schema));
  }

  /**
   * Inserts the given row into its table.
   *
   * @param row Row.
   */
  public synchronized void insert(Row row) {
    List<Column> columns = new ArrayList<>(row.getColumns());
    try {
      execute("INSERT INTO " + quote(row.getTable().getName()) + " ("
          + columns.stream().map(column -> quote(column.getName())).collect(Collectors.joining(", "))
          + ") VALUES (" + columns.stream().map(column -> "?").collect(Collectors.joining(", ")) + ")",
          values(row, columns));
    } catch (SQLException exception) {
      throw new RuntimeException(exception);
    }
    listeners.forEach(listener -> listener.inserted(row));
  }

  /**
   * Returns the rows of every table that the filter accepts.
   *
   * @param filter Row filter.
   *
   * @return Accepted rows.
   */
  public synchronized Stream<Row> read(Predicate<Row> filter) {
    List<Row> rows = new ArrayList<>();
    try {
      for (String table : tableNames()) {
        rows.addAll(rows(table).values());
      }
    } catch (SQLException exception) {
      throw new RuntimeException(exception);
    }
    return rows.stream().filter(filter);
  }

  /**
   * Sets the column values of data in each row of data's table that the filter
   * accepts.
   *
   * @param data   Table and column values to set.
   * @param filter Row filter.
   */
  public synchronized void update(Row data, Predicate<Row> filter) {
    String table = data.getTable().getName();
    List<Column> columns = new ArrayList<>(data.getColumns());
    String assignments = columns.stream()
        .map(column -> quote(column.getName()) + " = ?")
        .collect(Collectors.joining(", "));
    Map<Long, Row> before;
    Map<Long, Row> after;
    try {
      before = rows(table);
      before.values().removeIf(row -> !filter.test(row));
      for (long rowid : before.keySet()) {
        List<Object> parameters = values(data, columns);
        parameters.add(rowid);
        execute("UPDATE " + quote(table) + " SET " + assignments + " WHERE rowid = ?", parameters);
      }
      after = rows(table);
    } catch (SQLException exception) {
      throw new RuntimeException(exception);
    }
    before.forEach((rowid, oldRow) -> listeners.forEach(listener -> listener.updated(oldRow, after.get(rowid))));
  }

  /**
   * Deletes the rows of every table that the filter accepts.
   *
   * @param filter Row filter.
   */
  public synchronized void delete(Predicate<Row> filter) {
    try {
      for (String table : tableNames()) {
        for (Map.Entry<Long, Row> entry : rows(table).entrySet()) {
          if (filter.test(entry.getValue())) {
            execute("DELETE FROM " + quote(table) + " WHERE rowid = ?", List.of(entry.getKey()));
            listeners.forEach(listener -> listener.deleted(entry.getValue()));
          }
        }
      }
    } catch (SQLException exception) {
      throw new RuntimeException(exception);
    }
  }

  private List<String> tableNames() throws SQLException {
    List<String> names = new ArrayList<>();
    try (ResultSet tables = connection.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})) {
      while (tables.next()) {
        names.add(tables.getString("TABLE_NAME"));
      }
    }
    return names;
  }

  /**
   * Reads all rows of the given table.
   *
   * @return The rows by their rowid.
   */
  private Map<Long, Row> rows(String tableName) throws SQLException {
    Map<Long, Row> rows = new LinkedHashMap<>();
    try (PreparedStatement statement = connection.prepareStatement("SELECT rowid, * FROM " + quote(tableName));
        ResultSet result = statement.executeQuery()) {
      ResultSetMetaData metaData = result.getMetaData();
      List<Column> columns = new ArrayList<>();
      for (int index = 2; index <= metaData.getColumnCount(); index++) {
        columns.add(new StoredColumn(metaData.getColumnName(index), metaData.getColumnTypeName(index)));
      }
      SQLTable table = new StoredTable(tableName, new LinkedHashSet<>(columns));
      while (result.next()) {
        Map<Column, Value> values = new LinkedHashMap<>();
        for (int index = 0; index < columns.size(); index++) {
          String value = result.getString(index + 2);
          values.put(columns.get(index), value == null ? null : new Value(value));
        }
        rows.put(result.getLong(1), new Row(values, table));
      }
    }
    return rows;
  }

  private static List<Object> values(Row row, List<Column> columns) {
    return columns.stream()
        .map(column -> row.get(column).map(Value::get).orElse(null))
        .collect(Collectors.toCollection(ArrayList::new));
  }

  private void execute(String sql, List<?> parameters) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int index = 0; index < parameters.size(); index++) {
        statement.setObject(index + 1, parameters.get(index));
      }
      statement.executeUpdate();
    }
  }

  private static String quote(String identifier) {
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }
}
