package api.sql;

import api.Schema;

import java.util.Set;

/**
 * Schema of an SQL database: its tables.
 */
public interface SQLSchema extends Schema {

  /**
   * Returns the tables of the schema.
   *
   * @return Tables.
   */
  Set<SQLTable> getTables();
}
