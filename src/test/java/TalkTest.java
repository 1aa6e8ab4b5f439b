import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Talks, scenes, hints, money in room 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTest {
    @BeforeClass
    public static void boot() throws Exception {
        // A fresh game: both scenes are unplayed and the money is 0.
        Phone.toMenu(false);
        Phone.newGame();
    }

    static long screen() throws Exception {
        return Phone.num("MainCanvas", "screenId");
    }

    static int[] pos(int slot) throws Exception {
        // Slots follow the room's object ids: 0 the player, 10 the dealer, 12 the guest.
        return (int[]) Phone.member(((Object[]) Phone.get("MainCanvas", "characters"))[slot], "position");
    }

    static int[] stats(int slot) throws Exception {
        return (int[]) Phone.member(((Object[]) Phone.get("MainCanvas", "characters"))[slot], "stats");
    }

    static void waitScreen(final int id, int seconds) throws Exception {
        Phone.waitFor("screen " + id, seconds, () -> screen() == id);
    }

    // first talk to the guest plays his scene: camera, line, yes/no question, walk, wait, hint shown once
    @Test
    public void a_guestSceneRunsToItsEnd() throws Exception {
        // The guest stands one tile above the spawn, so he is selected without walking.
        Phone.waitFor("guest in front", 5, () -> Phone.num("Camera", "selectedCharacter") == 12);
        int[] start = pos(12).clone();
        Phone.press(Phone.FIRE);
        waitScreen(16, 5);
        Phone.waitFor("guest line", 5, () -> Phone.num("MainCanvas", "dialogActive") == 1);
        String line = ((String[]) Phone.get("MainCanvas", "dialogTexts"))[(int) Phone.num("MainCanvas", "dialogHead")];
        // {E becomes SIR for gender 0, MISS otherwise; the compare stops five characters after the
        // '!' and treats line breaks as spaces.
        assertEquals("the text inserted by {E, then the rest", "HELLO, " + (stats(0)[0] == 0 ? "SIR" : "MISS") + "! WANT",
                line.replace('\n', ' ').substring(0, line.indexOf('!') + 6));
        Phone.frames(4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("question", 5, () -> Phone.num("MainCanvas", "choiceCount") == 2);
        // The question takes keys only after a few frames, like the panel below.
        Phone.frames(4);
        Phone.press(Phone.DOWN);
        assertEquals("'no' picked", 1, Phone.num("MainCanvas", "choiceIndex"));
        Phone.press(Phone.FIRE);
        waitScreen(19, 10);
        // Positions count 256 per tile: the scene moves the guest from tile (4,4) to (5,4).
        assertEquals(start[0] + 256, pos(12)[0]);
        assertTrue(((java.util.Vector) Phone.get("Character", "messages")).get(0).toString().startsWith("!"));
        Phone.frames(16);
        Phone.press(Phone.FIRE);
        waitScreen(0, 10);
        Phone.frames(20);
        // The hint is shown once and then removed from the message queue.
        assertEquals("the hint is gone", 0, ((java.util.Vector) Phone.get("Character", "messages")).size());
        assertEquals(0, screen());
        assertEquals(0, Phone.num("MainCanvas", "cutscene"));
        // 511 = bits 0-8: all nine rooms are unlocked and active.
        assertEquals("the scene opens every room", 511, Phone.num("Character", "unlockedMask") & Phone.num("Character", "activeMask"));
    }

    // panel root -> option -> round: relation and money change; then the gift; back ends on screen 0
    @Test
    public void b_talkOptionsGiveAnswerAndMoney() throws Exception {
        Phone.press(Phone.FIRE);
        waitScreen(4, 5);
        Phone.frames(4);                         // the panel takes keys from its 3rd frame
        Phone.press(Phone.DOWN);                 // root option 4: (255,3)
        Phone.press(Phone.FIRE);
        Phone.waitFor("second panel", 5, () -> screen() == 4 && Phone.num("MainCanvas", "stackTop") == 1);
        Phone.frames(4);
        Phone.press(Phone.FIRE);                 // (3,0): ask for a tip
        waitScreen(7, 5);
        // Tip row 12: relation -2 and +10 $.
        assertEquals(-2, stats(12)[48]);
        Phone.waitFor("root panel", 5, () -> screen() == 4 && Phone.num("MainCanvas", "stackTop") == 0);
        assertEquals(10, Phone.money());
        Phone.frames(4);
        Phone.press(Phone.RIGHT);                // root option 3: (255,2), 3 options
        Phone.press(Phone.FIRE);
        Phone.waitFor("gift panel", 5, () -> screen() == 4 && Phone.num("MainCanvas", "panelOptionCount") == 3);
        Phone.frames(4);
        Phone.press(Phone.FIRE);                 // (2,0): a gift of 5 $
        Phone.waitFor("root panel", 10, () -> screen() == 4 && Phone.num("MainCanvas", "stackTop") == 0);
        // Gift row 8: -2 + 5 = 3 relation, and 10 - 5 = 5 $.
        assertEquals(3, stats(12)[48]);
        assertEquals(5, Phone.money());
        // Stat 38 is read before leaving, since the charm reward comes on the way out.
        int charm = stats(0)[38];
        Phone.frames(4);
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(15, 5);                       // the liked last answer earns charm, shown as a message
        assertEquals(charm + 5, stats(0)[38]);
        Phone.press(Phone.FIRE);
        waitScreen(0, 5);
    }

    // the dealer's first talk plays his scene; '*' skips it (no line, no hint), then his panel opens
    @Test
    public void c_starSkipsTheDealerScene() throws Exception {
        // (896, 384) is the centre of tile (3,1), next to the dealer on (2,1).
        pos(0)[0] = 896;                         // stand in front of the dealer (walking has its own test)
        pos(0)[1] = 384;
        Phone.waitFor("dealer", 5, () -> Phone.num("Camera", "selectedCharacter") == 10);
        Phone.press(Phone.FIRE);
        waitScreen(16, 5);
        Phone.frames(4);
        // Key code 42 is '*'.
        Phone.press(42);
        waitScreen(0, 5);
        assertEquals(0, ((java.util.Vector) Phone.get("Character", "messages")).size());
        assertEquals(0, Phone.num("MainCanvas", "dialogActive"));
        Phone.press(Phone.FIRE);
        waitScreen(4, 5);
        Phone.frames(4);
        Phone.press(Phone.SOFT_RIGHT);
        waitScreen(0, 5);
    }
}
