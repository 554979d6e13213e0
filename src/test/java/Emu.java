import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, which runs the game loop and paints as the
 * phone does; keys go in through the canvas's own key handlers.
 */
final class Emu {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8, FIRE = -5, POUND = 35;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Boots to the language screen; properties are the JAD's extra lines. */
    static void boot(String properties) throws Exception {
        File jad = File.createTempFile("hulk", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Hulk\nMIDlet-Version: 1.0.0\n" + properties);
        w.close();
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "Hulk"});
        waitFor("language screen", 20000, () -> GameMenu.curScreen == 25 && GameMenu.curMode == 0);
    }

    /**
     * Boots and takes the first language: the main menu. Fire goes again should a slow start
     * lose the press.
     */
    static void bootToMainMenu(String properties) throws Exception {
        boot(properties);
        long end = System.currentTimeMillis() + 30000;
        while (GameMenu.curScreen != 2 || GameMenu.curMode != 0) {
            Assert.assertTrue("timed out waiting for the main menu", System.currentTimeMillis() < end);
            if (GameMenu.curScreen == 25 && GameMenu.curMode == 0)
                press(FIRE);
            else
                Thread.sleep(20);
        }
    }

    /** Opens the main menu with its first item selected. */
    static void toMainMenu() throws Exception {
        between(() -> { GameMenu.showMainMenu(0); return null; });
        onScreen(2);
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                Assert.fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Holds a key for a few frames, as a finger does. */
    static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 200);
    }

    static void hold(int keyCode, long millis) throws InterruptedException {
        Hulk.gameScreen.keyPressed(keyCode);
        Thread.sleep(millis);
        Hulk.gameScreen.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Waits until a menu screen has slid in and takes keys. */
    static void onScreen(int screen) throws InterruptedException {
        waitFor("screen " + screen, 10000, () -> GameMenu.curScreen == screen && GameMenu.curMode == 0);
    }

    /**
     * Runs code on the emulator's event thread, between two frames, so the game loop cannot
     * touch the same static state meanwhile; returns its result and rethrows its failure.
     */
    static <T> T between(Callable<T> code) throws Exception {
        Object[] out = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Hulk.midlet).callSerially(() -> {
            try {
                out[0] = code.call();
            } catch (Throwable t) {
                out[1] = t;
            }
            done.countDown();
        });
        Assert.assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
        if (out[1] instanceof Error) throw (Error) out[1];
        if (out[1] != null) throw (Exception) out[1];
        @SuppressWarnings("unchecked") T result = (T) out[0];
        return result;
    }

    /** Reads a static field, private ones too. */
    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static method, private ones too, by name (names are unique in these classes). */
    static Object call(Class<?> c, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                    throw (Error) e.getCause();
                }
            }
        throw new NoSuchMethodException(name);
    }
}
