import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 11: blackjack, poker and darts, started where a player starts them in room 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        Phone.waitState(2, 20);
        Phone.press(Phone.FIRE);
        Phone.waitState(4, 5);
        Phone.press(Phone.FIRE);
        Phone.waitState(5, 5);
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 5);
        Phone.waitFor("loading", 20, () -> Phone.num("MainCanvas", "subState") == 9);
        Phone.press(Phone.FIRE);
        Phone.waitState(18, 5);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("room 2 loaded", 30, () -> Phone.num("Camera", "loadStep") == 23);
        Phone.press(Phone.FIRE);
        walking();
    }

    /** Answers what the room's welcome and scene ask until the player walks again. */
    static void walking() throws Exception {
        for (int i = 0; i < 40 && !(Phone.num("MainCanvas", "screenId") == 0 && Phone.num("MainCanvas", "cutscene") == 0); i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(5);
        }
        dump("walking");
    }

    static int[] pos() throws Exception {
        return (int[]) Phone.member(Phone.player(), "position");
    }

    /** Walks along tile x with '1'/'9', then along tile y with '3'/'7' (1/256 tile). */
    static void walkTo(int x, int y) throws Exception {
        for (int axis = 0; axis < 2; axis++) {
            int target = axis == 0 ? x : y;
            int d = target - pos()[axis];
            if (Math.abs(d) < 40) {
                continue;
            }
            int key = axis == 0 ? (d > 0 ? 57 : 49) : (d > 0 ? 55 : 51);
            Phone.key(key, "keyPressed");
            for (int i = 0; i < 100 && (target - pos()[axis]) * Integer.signum(d) > 30; i++) {
                Phone.frames(1);
            }
            Phone.key(key, "keyReleased");
            Phone.frames(3);
        }
        dump("walked to " + x + "," + y);
    }

    static void dump(String what) throws Exception {
        int[] pos = pos();
        System.out.println(what + ": screen " + Phone.num("MainCanvas", "screenId") + " pos " + pos[0] + "," + pos[1]
                + " sel ch " + Phone.num("Camera", "selectedCharacter") + " table " + Phone.num("Camera", "selectedTable")
                + " money " + Phone.money() + " msgs " + Phone.get("Character", "messages") + " mg " + Phone.num("MainCanvas", "minigameState")
                + " hand " + java.util.Arrays.toString((byte[]) Phone.get("MainCanvas", "playerHand"))
                + " dealer " + java.util.Arrays.toString((byte[]) Phone.get("MainCanvas", "dealerHand"))
                + " chips " + Phone.num("MainCanvas", "playerChips") + "/" + Phone.num("MainCanvas", "opponentChips") + " cut " + Phone.num("MainCanvas", "cutscene")
                + " dlg " + Phone.num("MainCanvas", "dialogHead") + "/" + Phone.num("MainCanvas", "dialogTail") + " choice " + Phone.num("MainCanvas", "choiceIndex"));
    }

    @Test
    public void a_blackjack() throws Exception {
        walkTo(896, 1408);
        walkTo(896, 896);
        walkTo(640, 896);
        Phone.press(Phone.FIRE); Phone.frames(10); dump("fire");
        Phone.press(Phone.FIRE); Phone.frames(20); dump("fire");
        Phone.press(Phone.FIRE); Phone.frames(20); dump("fire");
        ((int[]) Phone.member(Phone.player(), "stats"))[42] = 100;
        Phone.press(Phone.FIRE); Phone.frames(10); dump("fire");
        Phone.press(Phone.FIRE); Phone.frames(20); dump("fire");
        Phone.press(Phone.FIRE); Phone.frames(10); dump("hit");
        Phone.press(Phone.SOFT_RIGHT); Phone.frames(20); dump("stand");
        Phone.press(Phone.FIRE); Phone.frames(10); dump("deal");
        Phone.press(Phone.SOFT_RIGHT); Phone.frames(20); dump("stand");
        Phone.press(Phone.SOFT_RIGHT); Phone.frames(20); dump("quit?");
        Phone.press(Phone.SOFT_RIGHT); Phone.frames(20); dump("quit?");
        Phone.press(Phone.UP); Phone.frames(5); dump("up");
        Phone.press(Phone.FIRE); Phone.frames(20); dump("fire");
        for (int i = 0; i < 8; i++) { Phone.frames(10); dump("wait"); }
    }

    @Test
    public void b_poker() throws Exception {
        walking();
        walkTo(1700, 896);
        walkTo(1700, 700);
        Phone.press(Phone.FIRE); Phone.frames(10); dump("fire");
        Phone.press(Phone.FIRE); Phone.frames(20); dump("fire");
        for (int i = 0; i < 6; i++) { Phone.frames(10); dump("wait"); }
        Phone.press(Phone.FIRE); Phone.frames(20); dump("fire");
        Phone.press(Phone.FIRE); Phone.frames(20); dump("call");
        Phone.press(Phone.FIRE); Phone.frames(20); dump("deal");
        Phone.press(Phone.SOFT_RIGHT); Phone.frames(20); dump("fold");
        Phone.press(Phone.SOFT_RIGHT); Phone.frames(20); dump("quit?");
        Phone.press(Phone.UP); Phone.frames(5); dump("up");
        Phone.press(Phone.FIRE); Phone.frames(20); dump("fire");
        for (int i = 0; i < 8; i++) { Phone.frames(10); dump("wait"); }
    }

    static void dartDump(String what) throws Exception {
        System.out.println(what + ": screen " + Phone.num("MainCanvas", "screenId") + " gs " + Phone.num("MainCanvas", "gameState") + " room " + Phone.num("MainCanvas", "currentRoom")
            + " shots " + Phone.num("MainCanvas", "shotsLeft") + " hits " + Phone.num("MainCanvas", "hits") + " score " + Phone.num("MainCanvas", "shootingScore")
            + " targets " + Phone.num("MainCanvas", "targetCount") + " darts " + Phone.num("MainCanvas", "dartCount") + " money " + Phone.money() + " pos " + pos()[0] + "," + pos()[1]
            + " ups " + Phone.num("MainCanvas", "upSteps") + " downs " + Phone.num("MainCanvas", "downSteps"));
    }

    @Test
    public void c_darts() throws Exception {
        walking();
        walkTo(1920, 700);
        walkTo(1920, 640);
        ((int[]) Phone.member(Phone.player(), "stats"))[42] = 100;
        Phone.press(Phone.FIRE); Phone.frames(10); dump("fire");
        Phone.press(Phone.FIRE); Phone.frames(20); dump("fire");
        for (int i = 0; i < 40; i++) {
            if (i % 3 == 0) Phone.press(Phone.FIRE); else Phone.frames(3);
            dartDump("dart " + i);
            Object[] darts = (Object[]) Phone.get("MainCanvas", "darts");
            Object[] chars = (Object[]) Phone.get("MainCanvas", "characters");
            int[] slots = (int[]) Phone.get("MainCanvas", "targetSlots");
            StringBuffer sb = new StringBuffer("   part0 " + (((Number) Phone.member(((Object[]) Phone.get("MainCanvas", "parts"))[0], "x")).intValue() >> 8) + "," + (((Number) Phone.member(((Object[]) Phone.get("MainCanvas", "parts"))[0], "y")).intValue() >> 8));
            for (int d = 0; darts != null && d < darts.length; d++) if (darts[d] != null) sb.append(" dart " + (((Number) Phone.member(darts[d], "x")).intValue() >> 8) + "," + (((Number) Phone.member(darts[d], "y")).intValue() >> 8));
            for (int t = 0; slots != null && t < slots.length; t++) if (slots[t] != 0) {
                int[] tp = (int[]) Phone.member(chars[slots[t]], "position"); int[] sp = new int[2];
                Phone.call("LevelManager", "toScreenCoords", new Class[] {int.class, int.class, int[].class}, new Object[] {tp[0], tp[1], sp});
                sb.append(" target " + slots[t] + " tile " + tp[0] + "," + tp[1] + " screen " + sp[0] + "," + sp[1]);
            }
            System.out.println(sb);
        }
        for (int i = 0; i < 20; i++) { Phone.frames(10); dartDump("wait"); }
    }
}
