/**
 * Packages the database service code as a module that exports only the service.database package to
 * other modules.
 */
module service.database {
    requires service;
    requires database_connector;
    requires java.xml;
    requires org.slf4j;
    requires com.google.gson;
    requires socket;

    exports service.database;
}
