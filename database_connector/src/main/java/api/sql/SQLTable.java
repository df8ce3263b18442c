package api.sql;

import api.Column;
import api.sql.constraint.Constraint;

import java.util.Set;

/**
 * Table of an SQL database.
 */
public interface SQLTable {

  /**
   * Returns the table's name.
   *
   * @return Name.
   */
  String getName();

  /**
   * Returns the table's columns.
   *
   * @return Columns.
   */
  Set<Column> getColumns();

  /**
   * Returns the table's constraints.
   *
   * @return Constraints.
   */
  Set<Constraint> getConstraints();
}
