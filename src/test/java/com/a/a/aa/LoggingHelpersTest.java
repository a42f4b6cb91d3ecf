/*
 * Exercises three helpers in com.a.a.aa against logback: the number e.w returns for an event of
 * each level, what a child thread reads from a c after its parent set a map, and the status
 * listeners a fresh LoggerContext holds after h.h runs with the logback.statusListenerClass
 * property set to a class name, to an unknown name, or left unset.
 */
package com.a.a.aa;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.status.OnConsoleStatusListener;
import ch.qos.logback.core.status.StatusListener;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LoggingHelpersTest {

    static int severity(Level level) {
        // Only the level is set on the event.
        LoggingEvent event = new LoggingEvent();
        event.setLevel(level);
        return e.w(event);
    }

    @Test
    void levelsMapToSyslogSeverities() {
        assertEquals(7, severity(Level.TRACE));
        assertEquals(7, severity(Level.DEBUG));
        assertEquals(6, severity(Level.INFO));
        assertEquals(4, severity(Level.WARN));
        assertEquals(3, severity(Level.ERROR));
        assertThrows(IllegalArgumentException.class, () -> severity(Level.OFF));
    }

    @Test
    void childThreadGetsACopyOfTheMap() throws Exception {
        c local = new c();
        HashMap<String, String> parent = new HashMap<>();
        parent.put("user", "a");
        local.set(parent);
        AtomicReference<Object> seen = new AtomicReference<>();
        // The child starts after set, and join makes its read visible here; the check is an equal
        // map that is not the same object.
        Thread child = new Thread(() -> seen.set(local.get()));
        child.start();
        child.join();
        assertEquals(parent, seen.get());
        assertNotSame(parent, seen.get());
    }

    /** The status listeners that h.h adds to a new context with the property set to the name, or unset for null. */
    static List<StatusListener> installed(String name) {
        // A new context on each call, so listeners from an earlier call cannot carry over.
        LoggerContext context = new LoggerContext();
        if (name != null) {
            System.setProperty("logback.statusListenerClass", name);
        }
        try {
            h.h(context);
        } finally {
            // Cleared in finally so the property does not leak into another call or test, even if
            // h.h throws.
            System.clearProperty("logback.statusListenerClass");
        }
        return context.getStatusManager().getCopyOfStatusListenerList();
    }

    @Test
    void statusListenerFromPropertyIsStartedAndAdded() {
        List<StatusListener> added = installed(OnConsoleStatusListener.class.getName());
        // A known class gives exactly one listener, started and given a context; an unknown name
        // and an unset property give none.
        assertEquals(1, added.size());
        OnConsoleStatusListener listener = (OnConsoleStatusListener) added.get(0);
        assertTrue(listener.isStarted());
        assertNotNull(listener.getContext());
        assertTrue(installed("no.such.Listener").isEmpty());
        assertTrue(installed(null).isEmpty());
    }
}
