package api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connection to a database that tells its registered listeners of each change.
 *
 * @param <SCHEMA> Schema type.
 * @param <DATA>   Data type.
 */
public abstract class DatabaseConnection<SCHEMA extends Schema, DATA> {
  protected final List<DataChangeListener<SCHEMA, DATA>> listeners = new CopyOnWriteArrayList<>();

  /**
   * Value of a table cell.
   */
  public static class Value {
    private final String value;

    /**
     * Instantiates a new value.
     *
     * @param value Value as a String.
     */
    public Value(String value) {
      this.value = value;
    }

    /**
     * Returns the value.
     *
     * @return Value as a String.
     */
    public String get() {
      return value;
    }
  }

  /**
   * Registers a listener that hears of every change from now on.
   *
   * @param listener Listener.
   */
  public void registerDataChangeListener(DataChangeListener<SCHEMA, DATA> listener) {
    listeners.add(listener);
  }

  /**
   * Unregisters the given listener.
   *
   * @param listener Listener.
   */
  public void unregisterDataChangeListener(DataChangeListener<SCHEMA, DATA> listener) {
    listeners.remove(listener);
  }
}
