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
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"NC_MIDlet"}));
            t.setDaemon(true);
            t.start();
            long end = System.currentTimeMillis() + 20000;
            while (MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("NC_MIDlet")) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("NC_MIDlet did not start");
                }
                Thread.sleep(20);
            }
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            while (get("GameCanvas", "instance") == null) {
                Thread.sleep(20);
            }
        }
        return loader;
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
