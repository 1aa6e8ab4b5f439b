import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 9: the night club's entry fee (screen 105), the fee asked again (98/99), the sleep (103/104). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TripTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        Phone.waitState(2, 20);
        Phone.press(Phone.FIRE);
        Phone.waitState(4, 5);
        Phone.press(Phone.FIRE);
        Phone.waitState(5, 5);
        for (int key : new int[] {49, 57, 55, 51}) { // cheat code 1-9-7-3
            Phone.press(key);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("loaded", 30, () -> Phone.num("MainCanvas", "subState") == 9);
        Phone.press(Phone.FIRE);
        Phone.waitState(18, 10);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        walkIn(2);
    }

    static int screen() throws Exception {
        return (int) Phone.num("MainCanvas", "screenId");
    }

    static int[] stats() throws Exception {
        return (int[]) Phone.member(Phone.player(), "stats");
    }

    static void p(String s) throws Exception {
        System.out.println(s + ": room " + Phone.num("MainCanvas", "currentRoom") + " screen " + screen() + " next " + Phone.num("MainCanvas", "nextScreenId")
                + " money " + Phone.money() + " choice " + Phone.num("MainCanvas", "choiceIndex") + " dlg " + Phone.num("MainCanvas", "dialogHead") + "/" + Phone.num("MainCanvas", "dialogTail")
                + " f27 " + ((byte[]) Phone.get("Camera", "flags"))[27] + " st24 " + stats()[24] + " st36 " + stats()[36] + " clock " + Phone.num("Camera", "elapsedTime") + " msgs " + ((java.util.Vector) Phone.get("Character", "messages")).size());
    }

    /** Waits for the room, presses a key at the prompt and closes the notes until the player walks. */
    static void walkIn(final int room) throws Exception {
        Phone.waitFor("room " + room + " loaded", 60, () -> Phone.num("MainCanvas", "gameState") == 7
                && Phone.num("Camera", "loadStep") == 23 && Phone.num("MainCanvas", "currentRoom") == room);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 5; i++) {
            Phone.waitFor("room shown", 20, () -> screen() == 0 || screen() == 33 || screen() == 105 || screen() == 15);
            Phone.frames(5);
            p("walkIn");
            if (screen() == 33 || screen() == 15) {
                Phone.press(Phone.FIRE);
            }
        }
    }

    /** Through the cheat screen (key 0): room row, then RELOAD. */
    static void goTo(int room) throws Exception {
        Phone.press(48);
        Phone.frames(2);
        assertEquals(11, Phone.num("MainCanvas", "gameState"));
        Phone.frames(6);
        int from = (int) Phone.num("MainCanvas", "currentRoom");
        for (int i = from; i != room; i += room > from ? 1 : -1) {
            Phone.press(room > from ? Phone.RIGHT : Phone.LEFT);
            Phone.frames(6);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("room " + room + " loaded", 60, () -> Phone.num("MainCanvas", "gameState") == 7
                && Phone.num("Camera", "loadStep") == 23 && Phone.num("MainCanvas", "currentRoom") == room);
        Phone.press(Phone.FIRE);
    }

    static void watch(String tag, int n) throws Exception { for (int i = 0; i < n; i++) { Phone.frames(3); p(tag + i); } }

    @Test
    public void a_tooPoorSentAway() throws Exception {
        stats()[42] = 5;
        goTo(4);
        watch("a", 5);
        Phone.press(Phone.FIRE);
        watch("b", 3);
        walkIn(1);
    }

    @Test
    public void b_refuseThenPay() throws Exception {
        stats()[42] = 100;
        goTo(4);
        watch("c", 5);
        Phone.press(Phone.FIRE);
        watch("d", 3);
        walkIn(1);
        goTo(4);
        watch("e", 5);
        Phone.press(Phone.UP);
        watch("f", 2);
        Phone.press(Phone.FIRE);
        watch("g", 30);
    }

    @Test
    public void c_sleep() throws Exception {
        stats()[24] = 99;
        Phone.set("Camera", "elapsedTime", 60000L * 21 - 2000);
        watch("h", 60);
    }

    @Test
    public void d_askAgain() throws Exception {
        Phone.set("Character", "stateA", (byte) 1);
        Phone.set("Camera", "elapsedTime", 60000L * 24 * 3 - 2000);
        watch("i", 20);
        Phone.press(Phone.FIRE);
        watch("j", 20);
    }
}
