/*
 * Drives the Train Robbery game through the running MIDlet with key presses, then checks its
 * results by reading the screen's private fields by name. open reaches the game from the pet's
 * menu and swaps in a Random whose nextInt always returns the shared roll, so each test sets the
 * dice through roll. play then starts play with key 5, and value turns fields into ints so
 * waitUntil can poll any of them. Tests that finish a round go back through continueToThePet and
 * then read the pet's status bars.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Train Robbery as the MIDlet runs it: Actions > Train Robbery, then the phone's keys. The game's
 * dice are set by the test: a roll of 2 or more keeps enemies from firing and barriers away.
 */
public class TrainRobberyTest {

    private static final int MENU = -6;
    private static final int CONTINUE = -7;
    /**
     * The digit codes 50 to 56 are the MIDP Canvas codes for keys 2, 5, 6 and 8.
     */
    private static final int KEY_2 = 50;
    private static final int KEY_5 = 53;
    private static final int KEY_6 = 54;
    private static final int KEY_8 = 56;

    /**
     * Read on every nextInt call, so a test can change the dice in the middle of a game; 50 is
     * kept for the whole game unless a test sets another value.
     */
    private final AtomicInteger roll = new AtomicInteger(50);
    private TrainRobberyScreen game;

    private void open(GameListener pet) throws Exception {
        Phone.restart(pet);
        Phone.menu();
        Phone.select("Menu", 0);
        Phone.select("Actions", 0);
        Phone.waitFor("the game", () -> Phone.current() instanceof TrainRobberyScreen);
        game = (TrainRobberyScreen) Phone.current();
        // This must run after the screen is current and before the first key press, so the first
        // frame already uses the test's dice.
        Phone.set(game, "random", new Random() {
            public int nextInt() {
                return roll.get();
            }
        });
    }

    private void play(GameListener pet) throws Exception {
        open(pet);
        Phone.press(KEY_5);
        // State 1 is play; the game's own state field is read directly because the key press is
        // checked at once.
        assertEquals(1, value("state"));
    }

    private int value(String field) throws Exception {
        Object v = Phone.get(game, field);
        // Booleans map to 1 or 0, so barrierVisible false compares equal to 0 in waitUntil.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Integer) v;
    }

    private void waitUntil(String field, int expected) throws Exception {
        Phone.waitFor(field + " " + expected, () -> value(field) == expected);
    }

    /**
     * On the result screen, Continue shows the text and a second Continue goes back to the pet.
     */
    private void continueToThePet() throws Exception {
        Phone.press(CONTINUE);
        assertEquals(3, value("state"));
        Phone.press(CONTINUE);
        Phone.waitFor("the pet screen", () -> Phone.current() == Phone.midlet.petCanvas);
    }

    @Test
    public void menuLeavesFromTheInfoBoxAndFromPlay() throws Exception {
        open(null);
        Phone.press(MENU);
        Phone.waitFor("the pet screen", () -> Phone.current() == Phone.midlet.petCanvas);

        play(null);
        int frame = value("frameCount");
        // At least three frames are counted first, so Menu is pressed while the loop is really
        // running.
        Phone.waitFor("the loop", () -> value("frameCount") > frame + 2);
        Phone.press(MENU);
        Phone.waitFor("the pet screen", () -> Phone.current() == Phone.midlet.petCanvas);
        int stopped = value("frameCount");
        // The frame count stays the same over this pause only if leaving the game stopped the
        // loop.
        Thread.sleep(300);
        assertEquals("the loop has ended", stopped, value("frameCount"));
        assertEquals("no result", 0, Phone.statusBars()[1]);
    }

    @Test
    public void theLeverStopsTheTrainAndTheLootFeedsThePet() throws Exception {
        play(Phone.pet(5000, 0, 11000, 10000, 10000));
        Phone.press(KEY_6);
        Phone.waitFor("the lever", () -> value("trainStopped") == 1);
        Phone.release(KEY_6);
        waitUntil("state", 2);
        assertEquals(1, value("won"));
        continueToThePet();
        int[] bars = Phone.statusBars();
        assertEquals("happiness +3000", 80, bars[0]);
        assertEquals("hunger -8000", 13, bars[2]);
    }

    @Test
    public void losingAllHealthEndsTheGameAndSaddensThePet() throws Exception {
        play(null);
        Phone.set(game, "health", 10);
        // Roll 0 is below 2, so enemies fire on a game that has only 10 health left.
        roll.set(0);
        waitUntil("state", 2);
        assertEquals(0, value("won"));
        assertEquals(0, value("health"));
        continueToThePet();
        assertEquals("sadness +1000", 10, Phone.statusBars()[1]);
    }

    @Test
    public void coveringTheGamePausesItAndFiveResumes() throws Exception {
        play(null);
        // Putting a Form over the game hides the canvas, which should move it to state 5.
        Phone.onEventThread(() -> Phone.midlet.display.setCurrent(new Form("Call")));
        waitUntil("state", 5);
        Phone.onEventThread(() -> Phone.midlet.display.setCurrent(game));
        Phone.waitFor("the game", () -> Phone.current() == game);
        int frame = value("frameCount");
        Thread.sleep(200);
        // Showing the canvas again does not resume play; only key 5 does.
        assertEquals("paused", frame, value("frameCount"));
        Phone.press(KEY_5);
        assertEquals(1, value("state"));
        Phone.waitFor("the loop", () -> value("frameCount") > frame + 2);
    }

    @Test
    public void reloadRefillsTheGunAndBlocksFiringUntilDone() throws Exception {
        play(null);
        Phone.press(CONTINUE);
        assertEquals("a full gun is not reloaded", 0, value("reloadTimer"));
        for (int shot = 0; shot < 3; shot++) {
            Phone.press(KEY_5);
        }
        assertEquals(3, value("bulletsLeft"));
        // Waits for the last shot to finish, so the next Continue is read as a reload.
        waitUntil("gunState", 0);
        Phone.press(CONTINUE);
        assertTrue(value("reloadTimer") > 0);
        Phone.press(KEY_5);
        assertEquals("no shot while reloading", 0, value("gunState"));
        // The gun is full again before reloadTimer reaches 0, and firing stays blocked until the
        // timer ends.
        waitUntil("bulletsLeft", 6);
        waitUntil("reloadTimer", 0);
        Phone.press(KEY_5);
        assertEquals(5, value("bulletsLeft"));
    }

    @Test
    public void duckingBlocksFiringAndAJumpCannotStartMidAir() throws Exception {
        play(null);
        Phone.press(KEY_8);
        Phone.press(KEY_5);
        assertEquals("no shot while ducking", 6, value("bulletsLeft"));
        Phone.release(KEY_8);
        Phone.press(KEY_5);
        assertEquals(5, value("bulletsLeft"));

        Phone.press(KEY_2);
        // jumpDirection 2 is the fall, so the second key 2 comes in mid-air and must not restart
        // the rise (1).
        waitUntil("jumpDirection", 2);
        Phone.press(KEY_2);
        assertFalse("no new jump while falling", value("jumpDirection") == 1);
        waitUntil("jumpDirection", 0);
    }

    private void barrierPasses() throws Exception {
        // Puts the barrier at x 188 and shows it, then waits until it has passed Pedro.
        Phone.set(game, "barrierX", 188);
        Phone.set(game, "barrierVisible", true);
        waitUntil("barrierVisible", 0);
    }

    @Test
    public void theBarrierHitsUnlessPedroDucks() throws Exception {
        play(null);
        Phone.press(KEY_8);
        barrierPasses();
        assertEquals(100, value("health"));
        Phone.release(KEY_8);
        barrierPasses();
        assertEquals(90, value("health"));
    }

    /**
     * Shoots the first enemy down with four shots, then walks to what it dropped.
     */
    private void collectTheLoot(int kind) throws Exception {
        // Roll 51 is in force while play starts, and roll 50 + kind is in force when the enemy
        // drops its loot: kind 1 gives the money bag and kind 0 gives the med kit.
        roll.set(51);
        play(null);
        roll.set(50 + kind);
        for (int shot = 0; shot < 4; shot++) {
            Phone.press(KEY_5);
            int frame = value("frameCount");
            // Two frames between presses make each press count as its own shot.
            Phone.waitFor("a frame between shots", () -> value("frameCount") > frame + 1);
        }
        Phone.waitFor("the loot", () -> ((Vector<?>) Phone.get(game, "pickups")).size() == 1);
        // Health is set below 100 so the med kit's heal shows in the result, while the money bag
        // leaves it at 95.
        Phone.set(game, "health", 95);
        Phone.press(KEY_6);
        Phone.waitFor("the pickup", () -> ((Vector<?>) Phone.get(game, "pickups")).isEmpty());
        Phone.release(KEY_6);
    }

    @Test
    public void aMoneyBagScoresAndAMedKitHealsUpToFull() throws Exception {
        collectTheLoot(1);
        // 130 is 30 for the enemy plus 100 for the bag; the second run starts a new game, so its
        // score is only the enemy's 30.
        assertEquals("30 for the enemy, 100 for the bag", 130, value("score"));
        assertEquals(95, value("health"));
        collectTheLoot(0);
        assertEquals(30, value("score"));
        assertEquals(100, value("health"));
    }
}
