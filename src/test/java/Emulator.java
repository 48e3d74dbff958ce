import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Test helper: runs NC_MIDlet inside MicroEmulator, in this JVM and without a window, and reaches
 * the running game through the MIDlet's own class loader.
 */
final class Emulator {
    private static ClassLoader loader;

    static synchronized ClassLoader start() throws Exception {
        // a MIDlet that has ended (EXIT) leaves the emulator's launcher current: start anew
        if (loader == null || !running()) {
            System.setProperty("java.awt.headless", "true");
            Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"NC_MIDlet"}));
            t.setDaemon(true);
            t.start();
            long end = System.currentTimeMillis() + 20000;
            while (!running()) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("NC_MIDlet did not start");
                }
                Thread.sleep(20);
            }
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // the canvas starts on screen 0 until its first switch, to the logo (16)
            while (get("GameCanvas", "instance") == null || screen() != 16) {
                Thread.sleep(20);
            }
        }
        return loader;
    }

    /** Ends a running game as its EXIT does, then starts it anew. */
    static void restart() throws Exception {
        if (running()) {
            set("GameCanvas", "running", false);
            waitFor(5000, () -> !running());
        }
        start();
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("NC_MIDlet");
    }

    static Object canvas() throws Exception {
        return get("GameCanvas", "instance");
    }

    static Object get(String cls, String name) throws Exception {
        return field(loader.loadClass(cls), name).get(null);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(loader.loadClass(cls), name).set(null, value);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static int screen() throws Exception {
        return (Integer) get(canvas(), "screen");
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static Object hero() throws Exception {
        return get("GameCanvas", "hero");
    }

    /** The sprite state that an actor shows. */
    static int shown(Object actor) throws Exception {
        return num(get(actor, "sprite"), "playingState");
    }

    /** The labels of the open menu page, and the selected one. */
    static String menu() throws Exception {
        byte[] items = (byte[]) get("Actor", "menuItems");
        String[] labels = (String[]) get("GameCanvas", "menuItems");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            b.append(i == (Integer) get("Actor", "selectedIdx") ? "[" + labels[items[i]] + "]" : labels[items[i]]).append(i + 1 < items.length ? "," : "");
        }
        return b.toString();
    }

    /** Selects the highlighted menu item with the right soft key, once the menu takes it. */
    static void select() throws Exception {
        Object menu = get("GameCanvas", "background");
        waitFor(2000, () -> num(menu, "animCounter") > 5);
        key(-7);
    }

    /** Goes to the title screen with the main menu open. */
    static void mainMenu() throws Exception {
        start();
        // past the logo, the copyright and the loading, if the game has just started
        while (screen() == 16 || screen() == 13) {
            Thread.sleep(200);
            key(53);
        }
        // the requested state: the shown one changes only when the menu is next updated
        if (screen() != 0 || num(get(get("GameCanvas", "background"), "sprite"), "stateIndex") != 1) {
            if (screen() != 0) {
                call(canvas(), "setNextState", 0);
                waitFor(3000, () -> screen() == 0);
            }
            Thread.sleep(200);
            key(53);
        }
        waitFor(2000, () -> shown(get("GameCanvas", "background")) == 1);
    }

    /** From the main menu: NEW GAME, then the difficulty, then past the intro into level 1. */
    static void newGame(int difficulty) throws Exception {
        mainMenu();
        set("Actor", "selectedIdx", 0);
        select();
        waitFor(2000, () -> num(get("GameCanvas", "background"), "animCounter") == 0);
        set("Actor", "selectedIdx", difficulty);
        select();
        waitFor(3000, () -> screen() == 4);
        Thread.sleep(1200);
        key(53);
        waitFor(10000, () -> screen() == 2 && hero() != null && num(hero(), "curState") == 0);
    }

    /** Presses and releases a key on the canvas, as the phone's keypad does. */
    static void key(int keyCode) throws Exception {
        call(canvas(), "keyPressed", keyCode);
        Thread.sleep(150);
        call(canvas(), "keyReleased", keyCode);
        Thread.sleep(150);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A new game at the difficulty, then level n once the hero stands in it. */
    static void level(int n, int difficulty) throws Exception {
        newGame(difficulty);
        if (n != 1) {
            Object old = hero();
            set("GameCanvas", "levelIndex", n);
            call(canvas(), "setNextState", 6);
            waitFor(10000, () -> hero() != null && hero() != old && num(hero(), "curState") == 0);
        }
        // past the blinking that follows the drop-in, so that the hero can be hit
        waitFor(5000, () -> (Integer) get("Actor", "cooldown") < 0);
    }

    static Object entity(int slot) throws Exception {
        return ((Object[]) get("GameCanvas", "entities"))[slot];
    }

    /** The first of the level's own actors of this kind. */
    static Object find(int kind) throws Exception {
        Object[] e = (Object[]) get("GameCanvas", "entities");
        for (int i = 34; i < e.length; i++) {
            if (e[i] != null && num(e[i], "kind") == kind) {
                return e[i];
            }
        }
        return null;
    }

    /** The active actor of the kind in the shared slots from..to. */
    static Object shared(int kind, int from, int to) throws Exception {
        for (int i = from; i <= to; i++) {
            Object a = entity(i);
            if (a != null && num(a, "kind") == kind && (num(a, "flags") & 2) != 0) {
                return a;
            }
        }
        return null;
    }

    /** Stands an actor at x on the ground line y (pixels). */
    static void put(Object actor, int x, int y) throws Exception {
        set(actor, "x", x << 8);
        set(actor, "y", y << 8);
        set(actor, "z", y << 8);
    }

    static void hold(int keyCode, long millis) throws Exception {
        call(canvas(), "keyPressed", keyCode);
        Thread.sleep(millis);
        call(canvas(), "keyReleased", keyCode);
    }

    /** Holds a key until the check holds, at most the given milliseconds; returns whether it did. */
    static boolean holdUntil(int keyCode, long millis, Check check) throws Exception {
        call(canvas(), "keyPressed", keyCode);
        boolean done = waitFor(millis, check);
        call(canvas(), "keyReleased", keyCode);
        return done;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to the given milliseconds for the check to hold; returns whether it did. */
    static boolean waitFor(long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
