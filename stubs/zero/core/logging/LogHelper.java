/*
 * Stand-in for the web framework's logging helper: it logs through the given java.util.logging
 * logger, naming the class and method that logged.
 */
package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs messages on behalf of a class and method.
 */
public final class LogHelper {

    private LogHelper() {
    }

    /**
     * Logs one message.
     *
     * @param logger
     *     the logger to write to
     * @param level
     *     the level of the message
     * @param className
     *     the class that logs
     * @param methodName
     *     the method that logs
     * @param message
     *     the message
     */
    public static void log(Logger logger, Level level, String className, String methodName, String message) {
        logger.logp(level, className, methodName, message);
    }
}
