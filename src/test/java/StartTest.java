import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up: boot, sound question, title, main menu and its entries (help, credits, sound, cheat code, exit). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * All tests share this one boot, so each starts where the previous one left the game; the name
     * order fixed above keeps that sequence.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        // Waits up to 20 s for state 2, the sound question, before any test presses a key.
        Phone.waitState(2, 20);
    }

    /** Moves the main menu's cursor down to the entry showing text id. */
    static void select(int id) throws Exception {
        // a press can be lost when it comes while the game reads its keys: allow a second round
        for (int i = 0; i < 16 && ((int[]) Phone.get("MainCanvas", "menuIds"))[menuRow()] != id; i++) {
            Phone.press(Phone.DOWN);
        }
        // Fails here rather than pressing FIRE on a wrong entry when 16 presses never reached it.
        assertEquals(id, ((int[]) Phone.get("MainCanvas", "menuIds"))[menuRow()]);
        Phone.press(Phone.FIRE);
    }

    static int menuRow() throws Exception {
        return ((int[]) Phone.get("MainCanvas", "menuState"))[0];
    }

    static String soundSuffix() throws Exception {
        // Suffix of the entry under menuIndex; on the sound entry it reads ": ON" or ": OFF".
        return ((String[]) Phone.get("MainCanvas", "menuSuffixes"))[(int) Phone.num("MainCanvas", "menuIndex")];
    }

    @Test
    public void a_soundQuestionTitleAndMenuSound() throws Exception {
        Phone.press(Phone.SOFT_RIGHT); // only select or the left soft key answer
        Phone.frames(3);
        // State 2 means the question is still open after the ignored key.
        assertEquals(2, Phone.num("MainCanvas", "gameState"));
        Phone.press(Phone.DOWN); // "yes"
        Phone.press(Phone.FIRE);
        Phone.waitState(4, 5);
        assertEquals(1, Phone.num("GloftLVNI", "soundOn"));
        Phone.press(Phone.FIRE);
        Phone.waitState(5, 5);
        Phone.frames(3);
        assertEquals(": ON", soundSuffix());
        // Text 19 is the sound entry; selecting it toggles sound at once, and another FIRE on it
        // toggles it back.
        select(19);
        assertEquals(0, Phone.num("GloftLVNI", "soundOn"));
        assertEquals(": OFF", soundSuffix());
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.num("GloftLVNI", "soundOn"));
        assertEquals(": ON", soundSuffix());
    }

    @Test
    public void b_helpPagesAndCredits() throws Exception {
        select(10);
        Phone.waitState(23, 5);
        Phone.press(Phone.SOFT_LEFT); // next page
        assertEquals(1, Phone.num("MainCanvas", "subState"));
        Phone.press(Phone.FIRE); // nothing on the help pages
        assertEquals(23, Phone.num("MainCanvas", "gameState"));
        Phone.press(Phone.SOFT_RIGHT); // back
        Phone.waitState(5, 5);
        Phone.frames(3);
        select(11);
        Phone.waitState(22, 5);
        Phone.waitFor("the credits to scroll to page 1", 10, () -> Phone.num("MainCanvas", "screenId") == 1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(5, 5);
    }

    @Test
    public void c_cheatCode1973() throws Exception {
        Phone.frames(3);
        assertEquals(0, Phone.num("MainCanvas", "cheatsEnabled"));
        // Key codes 49, 57, 55, 51 are the digits 1, 9, 7, 3, typed on the main menu.
        Phone.press(49);
        Phone.press(57);
        Phone.press(55);
        Phone.press(51);
        assertEquals(1, Phone.num("MainCanvas", "cheatsEnabled"));
    }

    @Test
    public void d_exitAfterConfirmation() throws Exception {
        // Text 12 is the exit entry; it asks through a pending message instead of leaving.
        select(12);
        Phone.frames(3);
        assertNotNull(Phone.get("Character", "pendingMessage"));
        Phone.press(Phone.SOFT_LEFT); // only select answers on the main menu
        Phone.press(Phone.UP); // "yes"
        assertEquals(5, Phone.num("MainCanvas", "gameState"));
        Phone.key(Phone.FIRE, "keyPressed"); // the MIDlet ends before the key comes up
        // A negative gameState is taken as the ended MIDlet.
        Phone.waitFor("the MIDlet to end", 5, () -> Phone.num("MainCanvas", "gameState") < 0);
    }
}
