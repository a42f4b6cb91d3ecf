/*
 * Installs an optional status listener on a logback LoggerContext, named by the
 * logback.statusListenerClass system property. The named class is instantiated as a
 * StatusListener, given the context if it is ContextAware, started if it has a LifeCycle, then
 * added to the context's status manager. An empty property does nothing. A failed instantiation
 * prints its stack trace and adds nothing.
 */
package com.a.a.aa;

import ch.qos.logback.core.spi.LifeCycle;
import ch.qos.logback.core.status.StatusListener;
import ch.qos.logback.core.util.OptionHelper;

public class h {

  private static void startAndAdd(ch.qos.logback.classic.LoggerContext context, StatusListener listener) {
    if (listener == null)
      return;

    if (listener instanceof ch.qos.logback.core.spi.ContextAware) {
      ((ch.qos.logback.core.spi.ContextAware) listener).setContext(context);
    }

    // setContext runs first, so the listener already has its context when it starts.
    if (listener instanceof LifeCycle) {
      ((LifeCycle) listener).start();
    }
    context.getStatusManager().add(listener);
  }

  private static void addByClassName(ch.qos.logback.classic.LoggerContext context, String listenerClassName) {
    startAndAdd(context, instantiate(context, listenerClassName));
  }

  private static StatusListener instantiate(ch.qos.logback.classic.LoggerContext context, String listenerClassName) {
    StatusListener statusListener = null;
    try {
      statusListener = (StatusListener) OptionHelper.instantiateByClassName(listenerClassName, StatusListener.class, context);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return statusListener;
  }

  /**
   * Installs the listener class named by "logback.statusListenerClass", if one is set.
   */
  static void h(ch.qos.logback.classic.LoggerContext context) {
    String listenerClass = OptionHelper.getSystemProperty("logback.statusListenerClass");
    if (!OptionHelper.isEmpty(listenerClass)) {
      addByClassName(context, listenerClass);
    }
  }

}
