/*
 * Starts the game in MicroEmulator without a screen and keeps its MIDlet and canvas in statics.
 * Every later lookup loads game classes through that MIDlet's class loader, so start, reached
 * through toMenu, must run before anything else. Static fields and methods are reached by
 * reflection; keys go through the emulator's display; waits either count game frames through
 * MainCanvas.frameCount or poll a check against a clock. toMenu and newGame chain these into the
 * boot sequence the tests share.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.junit.Assert;

/** Runs the MIDlet as a player's run does: MicroEmulator without a screen, keys into the canvas, state read back. */
final class Phone {
    /**
     * Arrows, fire and soft keys are negative codes; digit keys are passed as their character
     * codes, 49 for '1'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;
    static Object canvas;

    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"GloftLVNI"});
        Field common = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
        common.setAccessible(true);
        Field exit = common.getType().getDeclaredField("exitOnMIDletDestroy");
        exit.setAccessible(true);
        exit.setBoolean(common.get(null), false); // an exit ends the MIDlet, not the test's JVM
        // Polls up to 200 times, 50 ms apart, about 10 s, for the MIDlet's current Displayable.
        for (int i = 0; i < 200 && canvas == null; i++) {
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                canvas = Display.getDisplay(midlet).getCurrent();
            }
            Thread.sleep(50);
        }
        Assert.assertNotNull("the MIDlet shows its canvas", canvas);
    }

    static Field field(String cls, String name) throws Exception {
        // The class is loaded through the MIDlet's class loader, so the fields are those of the
        // running game's classes.
        Field f = midlet.getClass().getClassLoader().loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        // The null target means only static fields work.
        return field(cls, name).get(null);
    }

    static long num(String cls, String name) throws Exception {
        Object v = get(cls, name);
        // Booleans become 1 or 0 so flags compare like numbers; any other non-Number throws
        // ClassCastException.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).longValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static Object call(String cls, String name, Class[] types, Object[] args) throws Exception {
        Method m = midlet.getClass().getClassLoader().loadClass(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        // Static methods only: invoked on null.
        return m.invoke(null, args);
    }

    static int money() throws Exception {
        return ((int[]) member(player(), "stats"))[42];
    }

    static Object player() throws Exception {
        // The player is entry 0 of the characters array.
        return ((Object[]) get("MainCanvas", "characters"))[0];
    }

    static Object member(Object o, String name) throws Exception {
        // Only fields declared on o's own class are found, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Waits for n frames of the game loop. */
    static void frames(int n) throws Exception {
        // Waits until frameCount has grown by n, polling every 10 ms and giving up quietly after n
        // * 40 polls, about 0.4 s a frame; a stalled loop just returns.
        long end = num("MainCanvas", "frameCount") + n;
        for (int i = 0; i < n * 40 && num("MainCanvas", "frameCount") < end; i++) {
            Thread.sleep(10);
        }
    }

    static void key(int code, String what) throws Exception {
        // through MicroEmulator's display (Method.invoke fails after 15 calls under the MIDlet class loader)
        org.microemu.DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Any other string sends a release.
        if (what.equals("keyPressed")) {
            d.keyPressed(code);
        } else {
            d.keyReleased(code);
        }
    }

    /** Presses and releases a key, one frame each way. */
    static void press(int code) throws Exception {
        key(code, "keyPressed");
        frames(2);
        key(code, "keyReleased");
        frames(2);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, int seconds, Check check) throws Exception {
        // A check already true returns at once; otherwise polls every 20 ms and fails with the
        // message once the deadline passes.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.ok()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Boots to the main menu; the sound question is answered with key (FIRE no, DOWN then FIRE yes). */
    static void toMenu(boolean sound) throws Exception {
        start();
        // State 2 is awaited before the sound answer, then states 4 and 5 after each FIRE.
        waitState(2, 20);
        if (sound) {
            press(DOWN);
        }
        press(FIRE);
        waitState(4, 5);
        press(FIRE);
        waitState(5, 5);
    }

    /** From the main menu: a new game with the default character, until the player walks in room 2. */
    static void newGame() throws Exception {
        press(FIRE);
        // FIRE starts a new game; subState 9 is the prompt the next FIRE answers.
        waitFor("loading prompt", 30, () -> num("MainCanvas", "subState") == 9);
        press(FIRE);
        waitState(18, 30);
        // SOFT_LEFT, DOWN, FIRE on gameState 18 take the default character.
        press(SOFT_LEFT);
        press(DOWN);
        press(FIRE);
        // Screen 22 with loadStep at least 23 is the loaded room; FIRE then brings the welcome
        // box, screen 33.
        waitFor("room 2", 30, () -> num("MainCanvas", "screenId") == 22 && num("Camera", "loadStep") >= 23);
        press(FIRE);
        waitFor("welcome box", 10, () -> num("MainCanvas", "screenId") == 33);
        press(FIRE);
        waitFor("walking", 5, () -> num("MainCanvas", "screenId") == 0);
    }

    static void waitState(final int state, int seconds) throws Exception {
        waitFor("game state " + state, seconds, new Check() {
            public boolean ok() throws Exception {
                return num("MainCanvas", "gameState") == state;
            }
        });
    }
}
