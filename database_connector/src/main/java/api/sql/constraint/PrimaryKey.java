package api.sql.constraint;

import api.Column;

/**
 * The column is part of the table's primary key.
 */
public class PrimaryKey extends Constraint {

  public PrimaryKey(Column column) {
    super(column);
  }
}
