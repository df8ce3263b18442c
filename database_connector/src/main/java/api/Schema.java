package api;

/**
 * Schema a database is initiated with.
 */
public interface Schema {
}
