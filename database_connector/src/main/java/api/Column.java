package api;

/**
 * Column of a database table.
 */
public interface Column {

  /**
   * Returns the column's name.
   *
   * @return Name.
   */
  String getName();

  /**
   * Returns the column's datatype.
   *
   * @return Datatype.
   */
  String getDatatype();
}
