package com.a.a.aa;

import com.a.a.bb.m;
import com.a.a.bc.i;
import com.a.a.be.u;

public class h {

  /**
   * A null listener, for example after a failed instantiation, is ignored. Setup and start run
   * before registration, so the listener is ready when added.
   */
  private static void a(com.a.a.g.f context, i listener) {
    if (listener == null)
      return;

    if (listener instanceof com.a.a.bb.e) {
      ((com.a.a.bb.e) listener).b(context);
    }

    if (listener instanceof m) {
      m uslCandidate = (m) listener;
      uslCandidate.start();
    }
    context.bV().a(listener);
  }

  private static void c(com.a.a.g.f context, String listenerClassName) {
    i statusListener = d(context, listenerClassName);
    a(context, statusListener);
  }

  /**
   * Returns null on any instantiation failure, which the caller then skips.
   */
  private static i d(com.a.a.g.f context, String listenerClassName) {
    i statusListener = null;
    try {
      statusListener = (i) u.a(listenerClassName, i.class, context);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return statusListener;
  }

  /**
   * Installs the listener class named by "logback.statusListenerClass", if one is set.
   */
  static void h(com.a.a.g.f context) {
    // A listener is installed only when the property is non-empty.
    String listenerClass = u.O("logback.statusListenerClass");
    if (!u.isEmpty(listenerClass)) {
      c(context, listenerClass);
    }
  }

}
