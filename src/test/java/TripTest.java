/*
 * Tests the night club's entry fee and the timed events that follow on one game with cheats on.
 * boot types the cheat code at the menu so key 0 later opens the cheat screen, which goTo uses to
 * reload a chosen room. The tests depend on their name order: b_ leaves the club held, which both
 * the sleep in c_ and the repeated fee question in d_ rely on. Money and tiredness are written
 * straight into the stats array, and time is moved by setting Camera.elapsedTime.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Trips: the night club's entry fee (screen 105), the fee asked again (98/99), the sleep (103/104). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TripTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMenu(false);
        for (int key : new int[] {49, 57, 55, 51}) { // cheat code 1-9-7-3
            Phone.press(key);
        }
        Phone.newGame();
    }

    static int screen() throws Exception {
        return (int) Phone.num("MainCanvas", "screenId");
    }

    static int[] stats() throws Exception {
        return (int[]) Phone.member(Phone.player(), "stats");
    }

    /** Waits for the room, presses a key at the prompt and closes the notes until the player walks. */
    static void walkIn(final int room) throws Exception {
        // The room counts as ready only once gameState is 7, loadStep has reached 23 and
        // currentRoom matches.
        Phone.waitFor("room " + room + " loaded", 60, () -> Phone.num("MainCanvas", "gameState") == 7
                && Phone.num("Camera", "loadStep") == 23 && Phone.num("MainCanvas", "currentRoom") == room);
        Phone.press(Phone.FIRE);
        // The five rounds always run, so a notice that opens a few frames late is still closed.
        // Screens 33 and 15 are dismissed, while 0 and 105 are left as they are.
        for (int i = 0; i < 5; i++) {
            Phone.waitFor("room shown", 20, () -> screen() == 0 || screen() == 33 || screen() == 105 || screen() == 15);
            Phone.frames(5);
            if (screen() == 33 || screen() == 15) {
                Phone.press(Phone.FIRE);
            }
        }
    }

    /** Through the cheat screen (key 0): room row, then RELOAD. */
    static void goTo(int room) throws Exception {
        Phone.press(48);
        Phone.frames(2);
        // gameState 11 confirms the cheat screen opened.
        assertEquals(11, Phone.num("MainCanvas", "gameState"));
        Phone.frames(6);
        int from = (int) Phone.num("MainCanvas", "currentRoom");
        // The target row is reached by counting presses from the current room. For example, going
        // from 2 to 4 takes two RIGHT presses.
        for (int i = from; i != room; i += room > from ? 1 : -1) {
            Phone.press(room > from ? Phone.RIGHT : Phone.LEFT);
            Phone.frames(6);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("room " + room + " loaded", 60, () -> Phone.num("MainCanvas", "gameState") == 7
                && Phone.num("Camera", "loadStep") == 23 && Phone.num("MainCanvas", "currentRoom") == room);
        Phone.press(Phone.FIRE);
    }

    static byte held() throws Exception {
        // Byte 27 of Camera.flags: b_ expects 4 once the club is paid, and a_ and d_ expect 0.
        return ((byte[]) Phone.get("Camera", "flags"))[27];
    }

    /** Closes the messages and notices (screens 15, 106) until the player walks again. */
    static void closeNotes() throws Exception {
        // At most eight rounds of eight frames each; the method stops early once screen 0 shows
        // with no message queued.
        for (int i = 0; i < 8; i++) {
            Phone.frames(8);
            if (screen() == 0 && ((java.util.Vector) Phone.get("Character", "messages")).isEmpty()) {
                return;
            }
            Phone.press(Phone.FIRE);
        }
        fail("notes still open on screen " + screen());
    }

    @Test
    public void a_tooPoorForTheFeeIsSentToTheLobby() throws Exception {
        // 5 $ is below the club's fee.
        stats()[42] = 5;
        goTo(4);
        Phone.waitFor("fee question", 10, () -> screen() == 105);
        assertEquals("the only answer is 'leave'", 1, Phone.num("MainCanvas", "choiceIndex"));
        Phone.press(Phone.FIRE);
        walkIn(1);
        assertEquals(5, Phone.money());
        assertEquals("nothing held", 0, held());
    }

    @Test
    public void b_payingTakesTheFee() throws Exception {
        stats()[42] = 100;
        goTo(4);
        Phone.waitFor("fee question", 10, () -> screen() == 105);
        Phone.press(Phone.UP); // 'yes'
        Phone.press(Phone.FIRE);
        // 100 - 80 leaves a fee of 20 $.
        Phone.waitFor("paid", 5, () -> Phone.money() == 80 && screen() != 105);
        assertEquals("the club is held", 4, held());
        assertEquals("stat 36 bonus", 5, stats()[36]);
        closeNotes();
    }

    @Test
    public void c_sleepSkipsEightHoursAndRests() throws Exception {
        stats()[24] = 99;
        // One game hour is 60000, so start is 21:00 and 480000 is eight hours.
        long start = 60000L * 21;
        Phone.set("Camera", "elapsedTime", start - 1000); // 20:59: the next hour brings tiredness to 100
        Phone.waitFor("asleep", 10, () -> screen() == 104);
        Phone.waitFor("awake", 20, () -> screen() != 104);
        assertEquals("8 game hours", start + 480000, Phone.num("Camera", "elapsedTime"), 2000);
        assertEquals("100 - 70, no rise while asleep", 30, stats()[24]);
        closeNotes();
    }

    @Test
    public void d_feeAskedAgainSendsThePoorAway() throws Exception {
        stats()[42] = 5;
        Phone.set("Character", "roomDaysLeft", (byte) 1); // last day the club is held
        // The third day ends at 24 x 3 game hours, so 1000 before that is 23:59.
        Phone.set("Camera", "elapsedTime", 60000L * 24 * 3 - 1000); // 23:59
        Phone.waitFor("asked again", 10, () -> screen() == 99);
        Phone.press(Phone.FIRE);
        walkIn(1);
        assertEquals(5, Phone.money());
        assertEquals("nothing held", 0, held());
    }
}
