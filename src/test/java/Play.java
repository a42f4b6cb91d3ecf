/*
 * Launches _Project once in MicroEmulator's headless launcher with an in-memory record store and a
 * 320 by 240 screen, then keeps the game canvas, its GameCanvas2 and GameMenu, the display and the
 * frame-loop thread in static fields. Tests send input on the display's event thread, and key and
 * tap first wait for the loop to finish a frame so input does not race the loop's own handling.
 * waitFor polls a condition for up to 20 seconds, get and set reach private fields by reflection,
 * and texts records what one paint draws.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.jupiter.api.Assertions.fail;

/** Starts _Project once in MicroEmulator's headless launcher and drives it as a player does. */
final class Play {

    static GameCanvas canvas;
    static GameCanvas2 game;
    static GameMenu data;
    static Thread loop;
    static Display display;

    static synchronized void start() throws Exception {
        // Guarded and synchronized so a second test class reuses the running emulator instead of
        // launching another.
        if (canvas != null) {
            return;
        }
        // Set before the launcher starts so AWT does not look for a display.
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "320", "240", "_Project"});
        // The MIDlet starts asynchronously, so this waits for both its instance and a GameCanvas
        // on screen.
        waitFor("the game screen", () -> _Project.instance != null
                && Display.getDisplay(_Project.instance).getCurrent() instanceof GameCanvas);
        display = Display.getDisplay(_Project.instance);
        canvas = (GameCanvas) display.getCurrent();
        game = (GameCanvas2) get(canvas, "game");
        data = canvas.menu;
        // The loop thread is found by its stack, so it must already be inside GameCanvas.run; the
        // assignment inside the condition keeps the thread once found.
        waitFor("the frame loop", () -> (loop = loopThread()) != null);
    }

    private static Thread loopThread() {
        // Returns the first thread with GameCanvas.run anywhere on its stack, or null while none
        // has it.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    return t.getKey();
                }
            }
        }
        return null;
    }

    static Object get(Object owner, String name) {
        try {
            // A Class argument reads a static field, any other object an instance field;
            // getDeclaredField searches only the exact class, not its superclasses, and a missing
            // field fails the test as an AssertionError.
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 2 ms and fails the test once 20 seconds pass.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until no wipe runs, then for the next frame to end: a key given while the frame loop
     * sleeps is not taken by the loop's own handleInput as well.
     */
    static void nextFrame() {
        waitFor("the wipe to end", () -> !(Boolean) get(game, "transitioning") && GameMenu.transitioning);
        // frameStart_time changes when a new frame begins, and TIMED_WAITING shows the loop asleep
        // after that frame's work.
        long frame = (Long) get(canvas, "frameStart_time");
        waitFor("a frame", () -> (Long) get(canvas, "frameStart_time") != frame
                && loop.getState() == Thread.State.TIMED_WAITING);
    }

    /** Runs the handler on the emulator's event thread, where it puts key, pointer and paint events. */
    static void onEventThread(Runnable handler) {
        // callSerially only queues the runnable; the future carries its completion or exception
        // back here, and get waits at most 20 seconds, turning a timeout or failure into an
        // AssertionError.
        CompletableFuture<Void> done = new CompletableFuture<>();
        display.callSerially(() -> {
            try {
                handler.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        try {
            done.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void key(int code) {
        nextFrame();
        onEventThread(() -> {
            // Press and release run in one event, so no frame sees the key held.
            canvas.keyPressed(code);
            canvas.keyReleased(code);
        });
    }

    static void tap(int x, int y) {
        nextFrame();
        // Only a press is sent.
        onEventThread(() -> canvas.pointerPressed(x, y));
    }

    static void waitState(int state) {
        waitFor("state " + state, () -> GameMenu.state == state);
    }

    /** The strings that one paint of the game screen draws, drawn into an off-screen image. */
    static List<String> texts() {
        List<String> drawn = new ArrayList<>();
        // Each overridden method forwards to a real off-screen Graphics, so painting proceeds as
        // usual while drawString also records its text.
        Graphics g = Image.createImage(320, 240).getGraphics();
        onEventThread(() -> canvas.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) { drawn.add(s); g.drawString(s, x, y, anchor); }
            public void setColor(int rgb) { g.setColor(rgb); }
            public void setFont(Font font) { g.setFont(font); }
            public Font getFont() { return g.getFont(); }
            public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
            public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
            public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
            public int getClipX() { return g.getClipX(); }
            public int getClipY() { return g.getClipY(); }
            public int getClipWidth() { return g.getClipWidth(); }
            public int getClipHeight() { return g.getClipHeight(); }
            public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
            public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) {
                g.drawRegion(i, sx, sy, w, h, t, x, y, a);
            }
            public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
                g.drawRGB(rgb, off, scan, x, y, w, h, alpha);
            }
        }));
        return drawn;
    }
}
