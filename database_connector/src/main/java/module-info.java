/**
 * Database API module: needs JDBC, exports its three API packages.
 */
module database_connector {
    requires java.sql;

    exports api;
    exports api.sql;
    exports api.sql.constraint;
}
