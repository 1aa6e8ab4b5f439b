import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, character creation, room 2, walking, exits, city map. One game, tests in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Only to the main menu; the first test starts the game itself, and the tests below share
        // it.
        Phone.toMenu(false);
    }

    static long n(String cls, String field) throws Exception {
        return Phone.num(cls, field);
    }

    static String name() throws Exception {
        return (String) Phone.get("MainCanvas", "nameText");
    }

    static int[] pos() throws Exception {
        return (int[]) Phone.member(Phone.player(), "position");
    }

    /** Waits for a room to load, answers its key prompt and closes the notices until the player can walk. */
    static void enter() throws Exception {
        // Screen 22 with timer 1 and load step 23 is the finished load waiting for its key prompt.
        Phone.waitFor("room loaded", 20, () -> n("MainCanvas", "screenId") == 22 && n("MainCanvas", "screenTimer") == 1
                && n("Camera", "loadStep") == 23);
        Phone.press(Phone.FIRE);
        // The check presses FIRE on every notice (screen 33) it meets, so several are closed in
        // turn.
        Phone.waitFor("walking", 20, () -> {
            if (n("MainCanvas", "screenId") == 33) {
                Phone.press(Phone.FIRE);
            }
            Phone.frames(2);
            return n("MainCanvas", "screenId") == 0 && Phone.get("Character", "pendingMessage") == null;
        });
    }

    /** Holds a key until the player stops moving; returns the position then. */
    static int[] walk(int key) throws Exception {
        Phone.key(key, "keyPressed");
        // No position is (-1,-1), so the loop samples at least once.
        int[] last = {-1, -1};
        // Stops when two samples 4 frames apart match, or after 60 rounds (240 frames).
        for (int i = 0; i < 60 && (pos()[0] != last[0] || pos()[1] != last[1]); i++) {
            last = pos().clone();
            Phone.frames(4);
        }
        Phone.key(key, "keyReleased");
        Phone.frames(2);
        return pos().clone();
    }

    /** Pause menu, first entry: the city map, once it takes keys. */
    static void cityMap() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);   // from 'back' round to the first entry
        Phone.press(Phone.FIRE);
        Phone.waitFor("city map", 10, () -> n("MainCanvas", "gameState") == 15 && n("MainCanvas", "screenId") == 30
                && ((int[]) Phone.get("MainCanvas", "uiState"))[1] == 1);
    }

    @Test
    public void a_creationEndsInRoom2WithTheTypedName() throws Exception {
        Phone.press(Phone.FIRE);   // new game
        Phone.waitState(6, 5);
        Phone.waitFor("loading bar", 20, () -> n("MainCanvas", "subState") == 9);
        Phone.press(Phone.FIRE);   // the key prompt
        Phone.waitState(18, 5);
        int[] stats = (int[]) Phone.member(Phone.player(), "stats");
        // RIGHT on the gender row switches to 1 and to that gender's default name.
        Phone.press(Phone.RIGHT);
        assertEquals("gender", 1, stats[0]);
        assertEquals("KATE", name());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);   // an empty name keeps the default one
        assertEquals("KATE", name());
        assertEquals(1, n("MainCanvas", "subState"));
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        assertEquals("gender", 0, stats[0]);
        assertEquals("JACK", name());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Key codes 50-53 are the digits 2-5 on the name keypad; the right soft key deletes.
        int[] keys = {50, 50, 51, 52, Phone.SOFT_RIGHT, 53};   // 2 twice, 3, 4, delete, 5
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
        }
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("\u00e2\u00e4\u00ed", name());
        Phone.press(Phone.SOFT_LEFT);   // confirm: no save yet, text 753
        assertEquals("PLEASE CONFIRM YOUR CHOICE.", Phone.get("Character", "pendingMessage"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(7, 5);
        enter();
        assertEquals(2, n("MainCanvas", "currentRoom"));
        assertEquals("\u00e2\u00e4\u00ed", name());
        // Positions count 256 per tile, centre at 128: 4 * 256 + 128 = 1152, 5 * 256 + 128 = 1408.
        assertArrayEquals("spawn cell (4,5)", new int[] {1152, 1408}, pos());
    }

    @Test
    public void b_walkingMovesAndStopsAtPeopleAndWalls() throws Exception {
        // Key code 51 is '3'; x stays 1152, so only y falls toward the guest.
        int[] p = walk(51);   // '3': straight at the guest standing at (1152,1152)
        assertEquals(1152, p[0]);
        // Must stop more than half a tile (128) from the guest at y = 1152.
        assertTrue("stopped before the guest: " + p[1], p[1] < 1408 && p[1] > 1152 + 128);
        p = walk(Phone.LEFT);   // along the front edge to the wall in column 0
        assertTrue("moved left: " + p[0], p[0] < 512);
        // Column 0 is wall and ends at 256, so x never goes below it.
        assertTrue("stopped at the wall: " + p[0], p[0] >= 256);
    }

    @Test
    public void c_exitSaysWhyItIsLockedThenLoadsTheNextRoom() throws Exception {
        Phone.key(Phone.DOWN, "keyPressed");   // slides along the front edge to the door to room 7 at (2,5)
        // The door cell (2,5) centres at x = 640; past 620 means arrived.
        Phone.waitFor("at the door", 10, () -> pos()[0] > 620);
        Phone.key(Phone.DOWN, "keyReleased");
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        assertEquals("exits menu", 24, n("MainCanvas", "screenId"));
        // 185 + 7 is the name text of room 7.
        assertEquals("room 7 first", 185 + 7, ((int[]) Phone.get("MainCanvas", "menuIds"))[0]);
        Phone.press(Phone.FIRE);
        assertEquals("THE POKER ROOM IS CLOSED NOW.", ((java.util.Vector) Phone.get("Character", "messages")).elementAt(0));
        assertEquals(2, n("MainCanvas", "currentRoom"));
        Phone.waitFor("message box", 5, () -> n("MainCanvas", "screenId") == 15);
        Phone.press(Phone.FIRE);
        // Bits 2 and 7: rooms 2 and 7 unlocked.
        Phone.set("Character", "unlockedMask", Long.valueOf(4 + 128));   // what the story's script op 124 does
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        enter();
        assertEquals(7, n("MainCanvas", "currentRoom"));
        // Tile (7,1): 7 * 256 + 128 = 1920, 1 * 256 + 128 = 384.
        assertArrayEquals("at room 7's door back to room 2", new int[] {1920, 384}, pos());
    }

    @Test
    public void d_cityMapReturnsOrTravelsForItsCost() throws Exception {
        // Bit 1 adds room 1, the lobby, as unlocked and active.
        Phone.set("Character", "unlockedMask", Long.valueOf(4 + 128 + 2));
        Phone.set("Character", "activeMask", Long.valueOf(4 + 128 + 2));
        cityMap();
        assertEquals("area of room 7", 1, n("MainCanvas", "subState"));
        Phone.press(Phone.SOFT_RIGHT);   // back: the room is loaded again
        enter();
        assertEquals(7, n("MainCanvas", "currentRoom"));
        cityMap();
        Phone.press(Phone.LEFT);   // area 0, the hotel
        Phone.press(Phone.FIRE);
        Phone.waitFor("room list", 5, () -> n("MainCanvas", "screenId") == 31);
        assertEquals("lobby", 185 + 1, ((int[]) Phone.get("MainCanvas", "menuIds"))[0]);
        long before = n("Camera", "elapsedTime");
        Phone.press(Phone.FIRE);
        enter();
        assertEquals(1, n("MainCanvas", "currentRoom"));
        // 15 game minutes = 15000 in elapsedTime.
        assertTrue("one map step costs 15 minutes", n("Camera", "elapsedTime") - before >= 15000);
    }
}
