/*
 * Plays three table games in room 2 of one fresh game by sending key presses, and reads state and
 * money back through Phone's reflection helpers. boot runs once: it reaches the menu with sound
 * off, starts a new game and waits until the player walks. The tests then run in name order and
 * share that game, and each walk starts from where the previous test left the player, so renaming
 * tests changes the routes. Each test sets money directly, starts its table with playTable, plays,
 * waits for the money to settle and returns to walking, so the next test starts on screen 0.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Blackjack, poker and darts, started at their tables in room 2 as a player starts them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest {
    @BeforeClass
    public static void boot() throws Exception {
        // false leaves out the DOWN press, so FIRE alone answers the sound question and sound
        // stays off.
        Phone.toMenu(false);
        Phone.newGame();
        walking();
    }

    static long screen() throws Exception {
        return Phone.num("MainCanvas", "screenId");
    }

    static long state() throws Exception {
        return Phone.num("MainCanvas", "minigameState");
    }

    /** Presses 5 through messages until the player walks in room 2 again. */
    static void walking() throws Exception {
        // Goes on while the screen is not 0, a cutscene runs, messages are queued or one is
        // pending, for at most 60 rounds of 3 frames, after which the asserts below fail.
        for (int i = 0; i < 60 && (screen() != 0 || Phone.num("MainCanvas", "cutscene") != 0
                || ((java.util.Vector) Phone.get("Character", "messages")).size() > 0
                || Phone.get("Character", "pendingMessage") != null); i++) {
            if (screen() == 15 || screen() == 19 || screen() == 33) {   // screen 0 opens these itself
                Phone.press(Phone.FIRE);
            }
            Phone.frames(3);
        }
        assertEquals(0, screen());
        assertEquals(2, Phone.num("MainCanvas", "currentRoom"));
    }

    /** Walks along tile x ('1'/'9'), then tile y ('3'/'7'), to (x, y) in 1/256 tile. */
    static void walkTo(int x, int y) throws Exception {
        for (int axis = 0; axis < 2; axis++) {
            // A route is a chain of calls, each an L-shaped leg: x is walked first, then y.
            int d = (axis == 0 ? x : y) - pos()[axis];
            // A d of 0 picks the decreasing key, which is released at once because the loop
            // condition is already false.
            int key = axis == 0 ? (d > 0 ? 57 : 49) : (d > 0 ? 55 : 51);
            Phone.key(key, "keyPressed");
            // Holds the key until no more than 30/256 tile is left in the direction of travel, or
            // for 100 frames; an overshoot makes the product negative and also stops it. Example:
            // from x 640 to 896 the key is held until x passes 866.
            for (int i = 0; i < 100 && ((axis == 0 ? x : y) - pos()[axis]) * Integer.signum(d) > 30; i++) {
                Phone.frames(1);
            }
            Phone.key(key, "keyReleased");
            Phone.frames(3);
        }
    }

    static int[] pos() throws Exception {
        return (int[]) Phone.member(Phone.player(), "position");
    }

    static void setMoney(int money) throws Exception {
        ((int[]) Phone.member(Phone.player(), "stats"))[42] = money;
    }

    /** Picks the first action of the table in front of the player (panel 3, then 5 again). */
    static void playTable(int table) throws Exception {
        // With a character selected, FIRE would go to that person and not the table, so each walk
        // must end with only the table in reach.
        assertEquals("nobody in reach", -1, Phone.num("Camera", "selectedCharacter"));
        assertEquals(table, Phone.num("Camera", "selectedTable"));
        Phone.press(Phone.FIRE);
        // Screen 3 is the table's panel; the second FIRE takes its first entry.
        Phone.waitFor("table panel", 5, () -> screen() == 3);
        Phone.press(Phone.FIRE);
    }

    static void settled() throws Exception {
        // Money is compared only after pendingMoney is back to 0, so a partly counted sum is never
        // checked.
        Phone.waitFor("money counted", 5, () -> Phone.num("MainCanvas", "pendingMoney") == 0);
    }

    static int total(byte[] hand) {
        int total = 0;
        int aces = 0;
        // A -1 ends the hand before the array does.
        for (int i = 0; i < hand.length && hand[i] != -1; i++) {
            // Card index mod 13 plus 1, capped at 10: index 12 gives 13, so 10; index 13 gives 1,
            // an ace.
            int value = Math.min(hand[i] % 13 + 1, 10);
            aces += value == 1 ? 1 : 0;
            total += value == 1 ? 11 : value;
        }
        // Aces count 11 first and drop to 1 one at a time while the total is over 21: ace, ace, 9
        // is 31, then 21.
        for (; aces > 0 && total > 21; aces--) {
            total -= 10;
        }
        return total;
    }

    @Test
    public void a_blackjack() throws Exception {
        // Reaches the blackjack table, table 0, in three legs from room 2's starting spot.
        walkTo(896, 1408);
        walkTo(896, 896);
        walkTo(640, 896);
        setMoney(0);
        playTable(0);   // a 10 $ stake with no money: the table refuses
        // Screen 15 is the refusal notice; walking presses it away.
        Phone.waitFor("refused", 5, () -> screen() == 15);
        walking();
        setMoney(100);
        playTable(0);
        // State 1 on screen 89 is the player's turn.
        Phone.waitFor("blackjack", 5, () -> screen() == 89 && state() == 1);
        // Both arrays are read once here and totalled after play, as the array objects stand at
        // that time.
        byte[] hand = (byte[]) Phone.get("MainCanvas", "playerHand");
        byte[] dealer = (byte[]) Phone.get("MainCanvas", "dealerHand");
        Phone.press(Phone.FIRE);   // hit
        Phone.frames(3);
        assertTrue("a hit deals a third card", hand[2] != -1);
        // A hit can end the turn, so stand is pressed only while the state is still 1.
        if (state() == 1) {
            Phone.press(Phone.SOFT_RIGHT);   // stand
        }
        Phone.waitFor("settled", 5, () -> state() >= 3 && state() <= 6);
        settled();
        int me = total(hand);
        int bank = total(dealer);
        // Maps the totals to the state the test expects, 3 a win, 4 a loss, 6 even; a player over
        // 21 loses unless the dealer is over too. Example: 18 against 17 gives 3 and money 110; 22
        // against 23 gives 6 and money 100.
        long expected = me > 21 ? (bank > 21 ? 6 : 4) : bank > 21 || me > bank ? 3 : me == bank ? 6 : 4;
        assertEquals("result of " + me + " against " + bank, expected, state());
        assertEquals(100 + (expected == 3 ? 10 : expected == 4 ? -10 : 0), Phone.money());
        Phone.press(Phone.SOFT_RIGHT);   // quit? yes
        Phone.frames(3);
        // UP then FIRE answers yes to the quit question.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        walking();
        // Leaving the table must not move money again.
        assertEquals(100 + (expected == 3 ? 10 : expected == 4 ? -10 : 0), Phone.money());
    }

    @Test
    public void b_poker() throws Exception {
        walkTo(1600, 896);   // the poker table in reach, its player (opponent) not
        setMoney(2000);
        playTable(1);
        Phone.waitFor("poker", 10, () -> screen() == 97 && state() == 1);
        Phone.press(Phone.FIRE);   // the dealer's word on the tell
        Phone.waitFor("cards", 5, () -> state() == 3);
        Phone.press(Phone.FIRE);   // call
        Phone.waitFor("showdown", 5, () -> state() == 8);
        long chips = Phone.num("MainCanvas", "playerChips");
        assertEquals(300, Math.abs(chips - 1500));
        assertEquals(3000, chips + Phone.num("MainCanvas", "opponentChips"));
        Phone.press(Phone.FIRE);   // deal
        Phone.waitFor("cards", 5, () -> state() == 3);
        Phone.press(Phone.SOFT_RIGHT);   // fold
        Phone.waitFor("folded", 5, () -> state() == 8);
        // A fold costs the player 50 chips.
        assertEquals(chips - 50, Phone.num("MainCanvas", "playerChips"));
        Phone.press(Phone.SOFT_RIGHT);   // quit? yes
        Phone.frames(3);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        settled();
        // On quitting, the chips above or below 1500 go into money in steps of 5. Example: 1800
        // chips, fold to 1750, so 2000 + 250 = 2250.
        assertEquals(2000 + (chips - 50 - 1500) / 5 * 5, Phone.money());
        walking();
    }

    @Test
    public void c_darts() throws Exception {
        walkTo(1920, 640);
        setMoney(100);
        playTable(4);
        Phone.waitFor("darts", 10, () -> screen() == 91);
        // 3 * 256 + 128 is the centre of tile 3 on x.
        assertEquals("the player steps to the throw line", 3 * 256 + 128, pos()[0]);
        // Throws until the screen leaves 91, the shots run out or 60 rounds pass.
        for (int i = 0; i < 60 && screen() == 91 && Phone.num("MainCanvas", "shotsLeft") > 0; i++) {
            if (i % 2 == 1) {
                // On odd rounds the aim alternates: UP on 1, 5, 9…, DOWN on 3, 7, 11….
                Phone.press(i % 4 == 1 ? Phone.UP : Phone.DOWN);   // aim along the lane
            }
            Phone.press(Phone.FIRE);
            Phone.frames(10);
        }
        // Screen 22 with loadStep 23 is the same loaded room state that newGame waits for before
        // its FIRE.
        for (int i = 0; i < 100 && !(screen() == 22 && Phone.num("Camera", "loadStep") == 23); i++) {
            Phone.frames(5);
            if (screen() == 19) {
                Phone.press(Phone.FIRE);   // the score notice
            }
        }
        Phone.press(Phone.FIRE);
        long score = Phone.num("MainCanvas", "shootingScore");   // 8 or 5 a hit, 0 after the special target
        // At most 8 points per hit.
        assertTrue(score <= 8 * Phone.num("MainCanvas", "hits"));
        settled();
        assertEquals(100 + score, Phone.money());
        walking();
    }
}
