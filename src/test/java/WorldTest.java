import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 8: new game, character creation, room 2, walking, exits, city map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        Phone.waitState(2, 20);
        Phone.press(Phone.FIRE);
        Phone.waitState(4, 5);
        Phone.press(Phone.FIRE);
        Phone.waitState(5, 5);
    }

    static int sub() throws Exception { return (int) Phone.num("MainCanvas", "subState"); }
    static int[] stats() throws Exception { return (int[]) Phone.member(Phone.player(), "stats"); }
    static String name() throws Exception { return (String) Phone.get("MainCanvas", "nameText"); }
    static void p(String s) throws Exception { System.out.println(s + " | sub " + sub() + " name [" + name() + "] st0 " + stats()[0] + " st3 " + stats()[3]+ " st4 " + stats()[4]+ " st5 " + stats()[5]+ " st55 " + stats()[55]+ " st8 " + stats()[8]+ " st9 " + stats()[9] + " msg " + Phone.get("Character","pendingMessage")); }

    @Test
    public void a_creationEndsInRoom2() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 5);
        Phone.waitFor("loading", 20, () -> sub() == 9);
        Phone.press(Phone.FIRE);
        Phone.waitState(18, 5);
        Phone.frames(3);
        p("start");
        Phone.press(Phone.RIGHT); p("gender right");
        Phone.press(Phone.LEFT); p("gender left");
        Phone.press(Phone.DOWN); p("down");
        Phone.press(Phone.FIRE); p("fire on name");
        Phone.press(50); p("2");
        Phone.press(50); p("2");
        Phone.press(51); p("3");
        Phone.press(52); p("4");
        Phone.press(Phone.SOFT_RIGHT); p("del");
        Phone.press(53); p("5");
        Phone.press(48); p("0");
        Phone.press(57); p("9");
        Phone.frames(25); p("wait");
        Phone.press(Phone.SOFT_LEFT); p("end");
        for (int i = 0; i < 9; i++) { Phone.press(Phone.DOWN); p("down"); Phone.press(Phone.RIGHT); p("right"); Phone.press(Phone.FIRE); p("fire"); }
        Phone.press(Phone.SOFT_LEFT); p("softleft");
        Phone.press(Phone.FIRE); p("no");
        Phone.press(Phone.SOFT_LEFT); p("softleft");
        Phone.press(Phone.DOWN); p("down");
        Phone.press(Phone.FIRE); p("yes");
        System.out.println("state " + Phone.num("MainCanvas", "gameState"));
    }

    /** Waits for a room to load, presses a key at the prompt and closes the notices until the player walks. */
    static void enter() throws Exception {
        Phone.waitFor("room loaded", 20, () -> Phone.num("MainCanvas", "screenId") == 22 && Phone.num("MainCanvas", "timerIndex") == 1 && Phone.num("Camera", "loadStep") == 23);
        Phone.press(Phone.FIRE);
        Phone.waitFor("walking", 20, () -> {
            System.out.println("  enter scr " + Phone.num("MainCanvas", "screenId") + " cut " + Phone.num("MainCanvas", "cutscene") + " selc " + Phone.num("Camera", "selectedCharacter") + " sel " + Phone.num("MainCanvas", "selectPressed") + " msg " + Phone.get("Character", "pendingMessage"));
            if (Phone.num("MainCanvas", "screenId") == 33) {
                Phone.press(Phone.FIRE);
            }
            Phone.frames(2);
            return Phone.num("MainCanvas", "screenId") == 0 && Phone.get("Character", "pendingMessage") == null;
        });
    }

    static String pos() throws Exception { int[] q = (int[]) Phone.member(Phone.player(), "position"); return q[0] + "," + q[1]; }
    static void hold(int key, int n) throws Exception { Phone.key(key, "keyPressed"); for (int i = 0; i < n; i++) { Phone.frames(1); System.out.print(pos() + " s" + Phone.num("MainCanvas", "screenId") + "; "); } Phone.key(key, "keyReleased"); Phone.frames(2); System.out.println(); }

    @Test
    public void b_walk() throws Exception {
        enter();
        Object[] cs = (Object[]) Phone.get("MainCanvas", "characters");
        for (int i = 0; i < cs.length; i++) if (cs[i] != null) { int[] q = (int[]) Phone.member(cs[i], "position"); System.out.println("char " + i + " " + q[0] + "," + q[1] + " id " + Phone.member(cs[i], "id")); }
        System.out.println("room " + Phone.num("MainCanvas", "currentRoom") + " money " + Phone.money());
        hold(51, 30);
        hold(Phone.RIGHT, 40);
        hold(Phone.UP, 40);
        hold(Phone.LEFT, 40);
        hold(Phone.DOWN, 40);
        hold(56, 40);
        hold(52, 40);
        hold(50, 40);
        for (int i = 0; i < 10; i++) { System.out.println("scr " + Phone.num("MainCanvas", "screenId") + " next " + Phone.num("MainCanvas", "nextScreenId") + " cut " + Phone.num("MainCanvas", "cutscene") + " zone " + Phone.num("MainCanvas", "currentZone")+ " msg " + Phone.get("Character", "pendingMessage") + " msgs " + Phone.get("Character", "messages")); Phone.frames(5); }
    }

    static void menu(String what) throws Exception {
        int[] ids = (int[]) Phone.get("MainCanvas", "menuIds");
        int n = ((int[]) Phone.get("MainCanvas", "menuState"))[1];
        String t = "";
        for (int i = 0; i < n; i++) t += ids[i] + " ";
        System.out.println(what + " scr " + Phone.num("MainCanvas", "screenId") + " state " + Phone.num("MainCanvas", "gameState") + " menu " + t + " at " + ((int[]) Phone.get("MainCanvas", "menuState"))[0] + " slot " + Phone.num("Camera", "selectedSlot") + " msgs " + Phone.get("Character", "messages") + " msg " + Phone.get("Character", "pendingMessage") + " room " + Phone.num("MainCanvas", "currentRoom") + " pos " + pos());
    }

    @Test
    public void c_exit() throws Exception {
        Phone.key(Phone.DOWN, "keyPressed");
        Phone.waitFor("at the door", 10, () -> ((int[]) Phone.member(Phone.player(), "position"))[0] > 620);
        Phone.key(Phone.DOWN, "keyReleased");
        Phone.frames(2);
        menu("door");
        Phone.press(Phone.FIRE);
        menu("fire");
        Phone.press(Phone.FIRE);
        menu("fire");
        for (int i = 0; i < 5; i++) { Phone.frames(5); menu("wait"); }
        Phone.press(Phone.FIRE);
        menu("fire");
        Phone.press(Phone.FIRE);
        menu("fire");
        Phone.set("Character", "unlockedMask", Long.valueOf(4 + 128));
        Phone.press(Phone.FIRE);
        menu("fire");
        Phone.press(Phone.FIRE);
        menu("fire");
        for (int i = 0; i < 5; i++) { Phone.frames(5); menu("wait"); }
    }

    static void m(String what) throws Exception {
        menu(what);
        System.out.println("   state15 sub " + sub() + " time " + Phone.num("Camera", "elapsedTime") + " loadStep " + Phone.num("Camera", "loadStep"));
    }

    /** Opens the pause menu and picks its first entry, the city map. */
    static void cityMap() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        m("pause");
        Phone.press(Phone.FIRE);
        Phone.waitFor("city map", 10, () -> Phone.num("MainCanvas", "gameState") == 15 && Phone.num("MainCanvas", "screenId") == 30 && ((int[]) Phone.get("MainCanvas", "uiState"))[1] == 1);
    }

    @Test
    public void d_map() throws Exception {
        enter();
        menu("room7");
        Phone.set("Character", "unlockedMask", Long.valueOf(4 + 128 + 2));
        Phone.set("Character", "activeMask", Long.valueOf(4 + 128 + 2));
        cityMap();
        m("map");
        Phone.press(Phone.LEFT); m("left");
        Phone.press(Phone.SOFT_RIGHT); m("sr");
        for (int i = 0; i < 3; i++) { Phone.frames(4); m("wait"); }
        enter();
        cityMap();
        Phone.press(Phone.LEFT); m("left");
        Phone.press(Phone.FIRE); m("fire");
        Phone.waitFor("room list", 10, () -> Phone.num("MainCanvas", "screenId") == 31);
        m("list");
        Phone.press(Phone.FIRE); m("fire");
        enter();
        m("in");
    }
}
