/**
 * Socket module: logs through SLF4J, exports the socket package.
 */
module socket {
    requires org.slf4j;

    exports socket;
}
