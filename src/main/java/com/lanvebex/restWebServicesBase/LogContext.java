package com.lanvebex.restWebServicesBase;

import java.util.function.Supplier;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Logs the lines of one request, each prefixed with the request's correlation id.
 */
public class LogContext {

  private static final XLogger LOGGER = XLoggerFactory.getXLogger(LogContext.class);

  private final String prefix;

  public LogContext(String correlationId) {
    this.prefix = "[" + correlationId + "] ";
  }

  public void println(String message) {
    println(message, XLogger.Level.INFO);
  }

  public void println(String message, XLogger.Level level) {
    var line = prefix + message;
    switch (level) {
      case TRACE -> LOGGER.trace(line);
      case DEBUG -> LOGGER.debug(line);
      case INFO -> LOGGER.info(line);
      case WARN -> LOGGER.warn(line);
      case ERROR -> LOGGER.error(line);
    }
  }

  /**
   * The message is built only when debug logging is on.
   */
  public void printlnDebug(Supplier<String> message) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(prefix + message.get());
    }
  }
}
