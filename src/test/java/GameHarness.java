import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in the emulator, headless, on the project's 240 x 320 device. begin() first
 * sets the state that a passed splash leaves (the check itself stays in force), then goes on from
 * MainMIDlet as the splash would. Keys and touches go through the emulator's display.
 */
public final class GameHarness {
    private static boolean started = false;
    // the settings (JAD attributes) the game reads
    public static String jad = "src/main/jad/tank.jad";

    public static void launch() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "device/device.xml", "--propertiesjad", jad, "MainMIDlet"});
    }

    /** Behind the splash: the title loaded and "press 5" shown. */
    public static void begin() throws Exception {
        if (!started) {
            set(MainMIDlet.class, "startCount", 1);
            set(TankCanvas.class, "activationCount", 1);
            String[] strings = (String[]) get(TankCanvas.class, "checkStrings");
            for (int i = 0; i < strings.length; i++) {
                strings[i] = "any text";
            }
            launch();
            started = true;
            waitLoaded();
        }
    }

    /** Behind the splash and past the title: the main menu with its list. */
    public static void toMenu() throws Exception {
        begin();
        if (GameCanvas.getState() == 3) {
            pass(1);
        }
        if (MainMenu.splashActive) {
            press(53);
        }
    }

    /** Moves the main menu's list to entry index and chooses it. */
    public static void choose(int index) {
        while (MainMenu.menu.selectedIndex != index) {
            press(MainMenu.menu.selectedIndex < index ? -2 : -1);
        }
        press(53);
    }

    /** Paints the current screen into an image, as the display would. */
    public static Image paint() {
        Image image = Image.createImage(240, 320);
        GameCanvas.canvas.paint(image.getGraphics());
        return image;
    }

    public static void waitLoaded() {
        waitUntil(() -> GameCanvas.canvas != null && GameCanvas.getState() == 3 && GameResources.state == -100
                && GameResources.loadProgress >= 240, "loading done");
    }

    /** Waits out a loading screen and presses 5 on it. */
    public static void pass(int expectedState) {
        waitLoaded();
        press(53);
        waitUntil(() -> GameCanvas.getState() == expectedState, "canvas state " + expectedState);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void press(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        sync();
    }

    public static void touch(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        sync();
    }

    /** Returns once the display has handled every event queued so far. */
    public static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MainMIDlet.instance).callSerially(done::countDown);
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("display did not drain its events");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitUntil(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    System.err.println(e.getKey() + " " + java.util.Arrays.toString(e.getValue()));
                }
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object get(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
