package api.sql.constraint;

import api.Column;

/**
 * The column takes no NULL value.
 */
public class NotNull extends Constraint {

  public NotNull(Column column) {
    super(column);
  }
}
