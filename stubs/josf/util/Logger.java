// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.util;

/** The host's logger, on java.util.logging. */
public class Logger {

    private final java.util.logging.Logger logger;

    private Logger(String name) {
        logger = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }
}
