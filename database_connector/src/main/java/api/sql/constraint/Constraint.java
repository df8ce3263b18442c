package api.sql.constraint;

import api.Column;

/**
 * Constraint on a column of an SQL table.
 */
public abstract class Constraint {
  private final Column column;

  /**
   * Instantiates a new constraint on the given column.
   *
   * @param column Column.
   */
  protected Constraint(Column column) {
    this.column = column;
  }

  /**
   * Returns the constrained column.
   *
   * @return Column.
   */
  public Column getColumn() {
    return column;
  }
}
