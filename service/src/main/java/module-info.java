/**
 * Service module: uses the socket module and Gson, exports service.
 */
module service {
    requires socket;
    requires com.google.gson;

    exports service;
}
