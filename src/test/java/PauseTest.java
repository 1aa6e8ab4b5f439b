/*
 * Checks the pause menu, the sound entry, hide and show, the status pages, the cheat screen and
 * save and continue, all on one game driven through Phone. The tests run in name order and depend
 * on each other: a starts the game, later tests take the player from state to state, and e moves
 * to room 1, saves, leaves to the menu and continues. State is read and changed through Phone's
 * reflection helpers, and keys are pressed through the emulator's display.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu, save and continue, status pages, hide/show, cheat screen. One game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Sound is answered yes here, so b_ can switch it off and back on.
        Phone.toMenu(true);
    }

    static int[] menu() throws Exception {
        return (int[]) Phone.get("MainCanvas", "menuState");
    }

    static int screen() throws Exception {
        return (int) Phone.num("MainCanvas", "screenId");
    }

    /** After a load: a key on the "press a key" step, then closes the notes until the player walks. */
    static void enterRoom(final int room) throws Exception {
        // gameState 7 with loadStep 23 in the wanted room is the loaded room waiting for a key.
        Phone.waitFor("room " + room + " loaded", 60, () -> Phone.num("MainCanvas", "gameState") == 7
                && Phone.num("Camera", "loadStep") == 23 && Phone.num("MainCanvas", "currentRoom") == room);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 5; i++) { // the room's notes (screen 33) close with fire
            // Each of the five rounds waits for the room or a note, then closes a note if one
            // shows. More than five notes would leave screen 33 and fail the assert below.
            Phone.waitFor("room shown", 20, () -> screen() == 0 || screen() == 33);
            Phone.frames(5);
            if (screen() == 33) {
                Phone.press(Phone.FIRE);
            }
        }
        assertEquals(0, screen());
    }

    static void openPause() throws Exception {
        // SOFT_LEFT while walking opens the pause menu, screen 32.
        Phone.press(Phone.SOFT_LEFT);
        Phone.frames(3);
        assertEquals(32, screen());
    }

    @Test
    public void a_noSaveNoContinueThenNewGame() throws Exception {
        assertFalse((Boolean) Phone.get("MainCanvas", "hasSave"));
        // menuState[1] holds the entry count: with no save there are five entries and no continue.
        assertEquals("new game, sound, help, credits, exit", 5, menu()[1]);
        assertEquals("sound follows new game", 19, ((int[]) Phone.get("MainCanvas", "menuIds"))[1]);
        for (int key : new int[] {49, 57, 55, 51}) { // 1-9-7-3
            Phone.press(key);
        }
        // Typing the sequence on the main menu turns cheats on, and e_ needs that for the '0'
        // cheat screen.
        assertTrue((Boolean) Phone.get("MainCanvas", "cheatsEnabled"));
        Phone.newGame();
    }

    @Test
    public void b_pauseSoundEntryAndResume() throws Exception {
        openPause();
        assertEquals("opens on 'back'", 6, menu()[0]);
        // Three steps down from 'back' reach the sound entry, and each FIRE on it flips soundOn.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("GloftLVNI", "soundOn"));
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("GloftLVNI", "soundOn"));
        // SOFT_RIGHT closes the pause menu back to screen 0.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(3);
        assertEquals(0, screen());
    }

    @Test
    public void c_hideAndShowLandInPause() throws Exception {
        Display display = Display.getDisplay(Phone.midlet);
        Displayable game = display.getCurrent();
        // Showing another Displayable hides the canvas and showing it again brings it back; the
        // game must answer that by opening pause.
        display.setCurrent(new Form("call"));
        // Gives the emulator time to hand the hide to the canvas before it is shown again.
        Thread.sleep(300);
        display.setCurrent(game);
        Phone.frames(3);
        assertEquals(32, screen());
        // The cursor must sit on the last entry, index count - 1.
        assertEquals("on 'back'", menu()[1] - 1, menu()[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(3);
        assertEquals(0, screen());
    }

    @Test
    public void d_statusPages() throws Exception {
        // SOFT_RIGHT while walking opens the status pages, gameState 16.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(2);
        assertEquals(16, Phone.num("MainCanvas", "gameState"));
        int[] pages = new int[4];
        for (int i = 0; i < 4; i++) {
            // Each page is recorded before RIGHT moves on, so the array holds four pages in a row.
            pages[i] = screen();
            Phone.press(Phone.RIGHT);
            Phone.frames(2);
        }
        assertArrayEquals("info, stats, contacts, around", new int[] {26, 28, 29, 26}, pages);
        // SOFT_RIGHT leaves the pages for gameState 7 on screen 0.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(3);
        assertEquals(7, Phone.num("MainCanvas", "gameState"));
        assertEquals(0, screen());
    }

    /** Pause menu, "save", until "saved" shows. */
    static void save() throws Exception {
        openPause();
        // Two steps down from the entry the menu opens on reach "save".
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // screenFrame > 2 lets the notice show for a few frames before the caller's FIRE closes
        // it.
        Phone.waitFor("saved", 5, () -> screen() == 35 && Phone.num("MainCanvas", "screenFrame") > 2);
    }

    @Test
    public void e_saveInTwoRoomsThenContinue() throws Exception {
        int[] stats = (int[]) Phone.member(Phone.player(), "stats");
        // A money value the save must carry.
        stats[42] = 1234;
        save();
        // FIRE closes the notice and returns to the pause menu.
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertEquals(32, screen());
        // Emptying saveBuffer first means the record read next was just filled by this call.
        Phone.set("MainCanvas", "saveBuffer", null);
        assertTrue((Boolean) Phone.call("ChoiceDialog", "saveOrLoad", new Class[] {boolean.class, boolean.class, boolean.class},
                new Object[] {false, true, true}));
        byte[] record = (byte[]) Phone.get("MainCanvas", "saveBuffer");
        assertEquals("saved in room 2", 2, record[71]);
        Phone.press(Phone.SOFT_RIGHT);

        Phone.press(48); // '0': cheat screen
        Phone.frames(2);
        assertEquals(11, Phone.num("MainCanvas", "gameState"));
        Phone.frames(6); // the cheat rows take a key every 6 frames
        // LEFT sets the cheat row to room 1, and SOFT_LEFT loads it.
        Phone.press(Phone.LEFT); // room 1
        Phone.press(Phone.SOFT_LEFT);
        enterRoom(1);
        // Money carries over the room change.
        assertEquals(1234, Phone.money());

        stats = (int[]) Phone.member(Phone.player(), "stats");
        // Money, item 5 and score are changed after the first save, and the name and clock are
        // kept, so the checks after continue need the second save.
        stats[42] = 4321;
        Phone.call("Character", "awardItem", new Class[] {int.class, int.class}, new Object[] {5, 1});
        Phone.set("Character", "score", (short) 300);
        String name = (String) Phone.get("MainCanvas", "nameText");
        long clock = Phone.num("Camera", "elapsedTime");
        save();
        // FIRE closes "saved", then three steps down reach the entry that goes to the main menu,
        // which asks first.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // main menu: asks
        assertEquals(74, screen());
        // DOWN then FIRE is yes: the game saves again, and screen 83 shows that.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // yes: saves
        Phone.waitFor("saved", 5, () -> screen() == 83 && Phone.num("MainCanvas", "screenFrame") > 2);
        Phone.press(Phone.FIRE);
        // gameState 5 is the main menu.
        Phone.waitState(5, 30);
        Phone.frames(3);
        assertEquals("continue is there", 6, menu()[1]);
        assertEquals("and chosen", 1, menu()[0]);
        // Name, clock and score are cleared in memory, so the values checked after continue can
        // only come from the save.
        Phone.set("MainCanvas", "nameText", "");
        Phone.set("Camera", "elapsedTime", 0L);
        Phone.set("Character", "score", (short) 0);
        Phone.press(Phone.FIRE);
        enterRoom(1);
        assertEquals(4321, Phone.money());
        assertEquals(name, Phone.get("MainCanvas", "nameText"));
        // The clock keeps running after the load, so it can only be equal or larger.
        assertTrue(Phone.num("Camera", "elapsedTime") >= clock);
        assertEquals("score, beside the music id", 300, Phone.num("Character", "score"));
        Class who = Phone.player().getClass();
        // Asks with no character given and false.
        assertTrue("owns item 5", (Boolean) Phone.call("Character", "checkItem",
                new Class[] {int.class, who, boolean.class}, new Object[] {5, null, false}));
    }
}
