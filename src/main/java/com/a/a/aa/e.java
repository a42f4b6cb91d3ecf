package com.a.a.aa;

/**
 * Maps the level of an event to a print method code.
 */
public class e {
  public static int w(ch.qos.logback.classic.spi.ILoggingEvent event) {
    int eventMethod = 0;

    ch.qos.logback.classic.Level level = event.getLevel();
    // Levels 5000 and 10000 both map to 7. Any other value throws IllegalArgumentException.
    switch (level.levelInt) {
    case 5000:
    case 10000:
      eventMethod = 7;
      break;
  case 20000:
      eventMethod = 6;
      break;
    case 30000:
      eventMethod = 4;
      break;
  case 40000:
      eventMethod = 3;
      break;
  default:
      throw new IllegalArgumentException("Level " + level + " is not a valid level for a printing method");
    }

    return eventMethod;
  }
}
