package selveria.cfmu.chmi.log;

import org.apache.log4j.Logger;

/**
 * The CHMI log: writes through log4j (configured by log4j.properties on the class path).
 * Messages are warnings, throwables errors, traces go to TRACE level.
 */
public final class LoggerAccess {

  private static final LoggerAccess INSTANCE = new LoggerAccess();

  private final Logger logger = Logger.getLogger("selveria.cfmu.chmi");

  private LoggerAccess() {
  }

  public static LoggerAccess getLogger() {
    return INSTANCE;
  }

  public void log(String message) {
    logger.warn(message);
  }

  public void log(String message, Throwable t) {
    logger.error(message, t);
  }

  public void log(Throwable t) {
    logger.error(t.getMessage(), t);
  }

  public void trace(String message) {
    logger.trace(message);
  }
}
