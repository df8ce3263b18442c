package api;

/**
 * Hears of the changes made through a {@link DatabaseConnection}.
 *
 * @param <SCHEMA> Schema type.
 * @param <DATA>   Data type.
 */
public interface DataChangeListener<SCHEMA, DATA> {

  /**
   * Called after the database has been initiated with the given schema.
   *
   * @param newSchema Schema.
   */
  void initiated(SCHEMA newSchema);

  /**
   * Called after the given data has been inserted.
   *
   * @param insertedData Inserted data.
   */
  void inserted(DATA insertedData);

  /**
   * Called after the given data has been deleted.
   *
   * @param deletedData Deleted data.
   */
  void deleted(DATA deletedData);

  /**
   * Called after oldData has been set to newData.
   *
   * @param oldData Data before the update.
   * @param newData Data after the update.
   */
  void updated(DATA oldData, DATA newData);
}
