/*
 * Drives the casino's slot machine and blackjack table through the Phone harness on a single new
 * game. The tests run in name order and share state, so money, the player's position and the
 * replaced random source all carry over from one test to the next. Each test opens the bet panel
 * with FIRE, picks a bet and waits in roundOver until the panel is closed and its money settled.
 * Only then does it check the money and the game time that passed.
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The slot machine and the blackjack table in room 2: panel, bet, money check, round, payout. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMenu(false);
        Phone.newGame();
        // from the spawn: two steps up = the blackjack table (type 0), one left = a slot machine (type 2)
        walk(Phone.UP);
        walk(Phone.UP);
        walk(Phone.LEFT);
    }

    static void walk(int key) throws Exception {
        Phone.key(key, "keyPressed");
        Phone.frames(6);
        // The three frames after the release let it take effect before the next key comes.
        Phone.key(key, "keyReleased");
        Phone.frames(3);
    }

    static int tableType() throws Exception {
        short[][] objects = (short[][]) Phone.get("Camera", "itemData");
        // selectedTable picks a row of itemData, and column 0 of that row is the object type.
        return objects[(int) Phone.num("Camera", "selectedTable")][0];
    }

    /**
     * Writes straight into the player's stats, so no message or panel goes with the change.
     */
    static void setMoney(int money) throws Exception {
        ((int[]) Phone.member(Phone.player(), "stats"))[42] = money;   // a new game starts with 0 $
    }

    // GloftLVNI.random(min, max) = min + |nextInt()| % (max - min)
    static void luck(final int next) throws Exception {
        // Only the no-argument nextInt is overridden, and it returns next for every later draw in
        // the game until luck is called again. For example, luck(10) makes random(0, 100) = 0 + 10
        // % 100 = 10.
        Phone.set("GloftLVNI", "random", new Random() {
            public int nextInt() {
                return next;
            }
        });
    }

    static void roundOver() throws Exception {
        // A negative nextScreenId means no screen switch is still queued, and pendingMoney at 0
        // means the payout has been applied.
        Phone.waitFor("back on screen 0, money paid", 20, () -> Phone.num("MainCanvas", "screenId") == 0
                && Phone.num("MainCanvas", "nextScreenId") < 0 && Phone.num("MainCanvas", "pendingMoney") == 0);
    }

    @Test
    public void a_tooLittleMoneyRefusesTheBet() throws Exception {
        assertEquals("a slot machine in front of the player", 2, tableType());
        assertEquals(0, Phone.money());
        Phone.press(Phone.FIRE);
        Phone.waitFor("bet panel", 5, () -> Phone.num("MainCanvas", "screenId") == 3);
        assertEquals("three bets", 3, Phone.num("MainCanvas", "panelOptionCount"));
        // The start time is kept so the test can show the refusal charged no round time.
        long time = Phone.num("Camera", "elapsedTime");
        Phone.press(Phone.FIRE);
        Phone.waitFor("refusal", 5, () -> Phone.num("MainCanvas", "screenId") == 15);
        assertEquals("NOT ENOUGH MONEY!", ((Vector) Phone.get("Character", "messages")).elementAt(0).toString().toUpperCase());
        // A real round moves the game clock by at least 10000, so anything under 2000 means none
        // was played.
        assertTrue("no round was played", Phone.num("Camera", "elapsedTime") - time < 2000);
        Phone.press(Phone.FIRE);
        roundOver();
        assertEquals(0, Phone.money());
    }

    @Test
    public void b_slotWinPaysBetTimesThree() throws Exception {
        setMoney(100);
        luck(10);   // 10 < 30 % chance: a win
        Phone.press(Phone.FIRE);
        Phone.waitFor("bet panel", 5, () -> Phone.num("MainCanvas", "screenId") == 3);
        Phone.press(Phone.LEFT);   // second bet: 10 $
        // getActionPrice is called by reflection with no arguments and gives the total of the
        // chosen bet.
        assertEquals("total bet", 10, ((Integer) Phone.call("Camera", "getActionPrice", new Class[0], new Object[0])).intValue());
        long time = Phone.num("Camera", "elapsedTime");
        Phone.press(Phone.FIRE);
        roundOver();
        // 100 - 10 + 3 x 10 = 120.
        assertEquals("10 $ bet, 3 x 10 $ back", 120, Phone.money());
        assertTrue("the round took its 10 game minutes", Phone.num("Camera", "elapsedTime") - time >= 10000);
    }

    @Test
    public void c_slotLossTakesTheBet() throws Exception {
        setMoney(100);
        luck(99);   // 99 >= 30 %: a loss
        Phone.press(Phone.FIRE);
        Phone.waitFor("bet panel", 5, () -> Phone.num("MainCanvas", "screenId") == 3);
        Phone.press(Phone.RIGHT);   // third bet: 25 $
        Phone.press(Phone.FIRE);
        roundOver();
        assertEquals("25 $ bet lost", 75, Phone.money());
    }

    @Test
    public void d_blackjackStakeIsSettledOnce() throws Exception {
        walk(Phone.RIGHT);
        assertEquals("the blackjack table in front of the player", 0, tableType());
        setMoney(100);
        luck(0);   // every shuffle swap is a no-op: player A+2, dealer 3+4, then 5 and 6: dealer 18 beats 13
        Phone.press(Phone.FIRE);
        Phone.waitFor("bet panel", 5, () -> Phone.num("MainCanvas", "screenId") == 3);
        assertEquals("two stakes", 2, Phone.num("MainCanvas", "panelOptionCount"));
        long time = Phone.num("Camera", "elapsedTime");
        Phone.press(Phone.FIRE);   // 10 $
        // Screen 89 with minigameState 1 waits until the blackjack game accepts the stand key.
        Phone.waitFor("blackjack", 5, () -> Phone.num("MainCanvas", "screenId") == 89 && Phone.num("MainCanvas", "minigameState") == 1);
        Phone.press(Phone.SOFT_RIGHT);   // stand
        Phone.waitFor("dealer wins", 5, () -> Phone.num("MainCanvas", "minigameState") == 4);
        Phone.press(Phone.SOFT_RIGHT);   // leave? yes
        // UP moves the leave question's cursor to 'yes'.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        roundOver();
        assertEquals("the 10 $ stake is lost once", 90, Phone.money());
        assertTrue("the table's 30 game minutes passed", Phone.num("Camera", "elapsedTime") - time >= 30000);
    }
}
