package com.a.a.aa;

import ch.qos.logback.classic.Level;

/**
 * Maps the level of an event to its syslog severity.
 */
public class e {
  public static int w(ch.qos.logback.classic.spi.ILoggingEvent event) {
    int severity = 0;

    Level level = event.getLevel();
    // TRACE and DEBUG both map to 7. Any other level throws IllegalArgumentException.
    switch (level.levelInt) {
    case Level.TRACE_INT:
    case Level.DEBUG_INT:
      severity = 7;
      break;
    case Level.INFO_INT:
      severity = 6;
      break;
    case Level.WARN_INT:
      severity = 4;
      break;
    case Level.ERROR_INT:
      severity = 3;
      break;
    default:
      throw new IllegalArgumentException("Level " + level + " is not a valid level for a printing method");
    }

    return severity;
  }
}
