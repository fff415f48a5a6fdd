/*
 * Tests GameListener apart from the phone by moving a pet's saved times back and loading its
 * bytes. This shows the clamping in each tick, the catch-up ticks after Exit against the skipped
 * time after Sleep & Exit, and that each saved field reads back. The state test loads pets through
 * Phone.restart and checks the order of the state rules at their bounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pet's rules: the tick's bounds, the state order, the catch-up after Exit against the skip
 * after Sleep & Exit, and the saved bytes.
 */
public class PetRulesTest {

    /**
     * Read once, when the class loads.
     */
    private static final long INTERVAL = Tamagotchi.statusSaveInterval;

    /**
     * A pet saved the given number of intervals ago, loaded now.
     */
    private static GameListener loadedAfter(GameListener pet, int intervals) throws Exception {
        // Shifting both times back by whole intervals makes loading see that many intervals gone,
        // so it runs that many ticks, or skips them for a sleeping pet.
        pet.startTime -= intervals * INTERVAL;
        pet.currentTime -= intervals * INTERVAL;
        // A null owner is enough here, because loading and tick never use it.
        return new GameListener(null, pet.toBytes());
    }

    @Test
    public void tickKeepsValuesInBoundsAndStopsOnceHeHasLeft() throws Exception {
        // Tick 1 gives hunger 22000 (capped), cleanliness 0, happiness 0 and health 50; hunger is
        // above 15000, so sadness is 100. Tick 2 gives health 0 and sadness 200. Tick 3 returns at
        // once.
        GameListener neglected = loadedAfter(Phone.pet(50, 0, 21950, 50, 150), 3);
        assertEquals(22000, neglected.hunger);
        assertEquals(0, neglected.cleanliness);
        assertEquals(0, neglected.happiness);
        assertEquals(0, neglected.health);
        assertEquals("the third tick, after he left, changes nothing", 200, neglected.sadness);

        // Health 9980 + 50 is capped at 10000; since he is well fed and clean, sadness drops below
        // zero, to -100.
        GameListener cared = loadedAfter(Phone.pet(10000, 0, 0, 10000, 9980), 1);
        assertEquals(10000, cared.health);
        assertEquals(-100, cared.sadness);
        assertEquals(150, cared.hunger);
    }

    @Test
    public void exitCatchesUpTheTimeAwayButSleepSkipsIt() throws Exception {
        // 90 ticks give hunger 90 * 150 = 13500 and happiness 10000 - 90 * 100 = 1000.
        GameListener caughtUp = loadedAfter(Phone.pet(10000, 0, 0, 10000, 10000), 90);
        assertEquals(90 * 150, caughtUp.hunger);
        assertEquals(1000, caughtUp.happiness);
        assertEquals("he aged by the time away", 90 * INTERVAL, caughtUp.currentTime - caughtUp.startTime);

        GameListener asleep = Phone.pet(10000, 0, 0, 10000, 10000);
        asleep.sleep();
        // Loading a sleeping pet moves both times forward by the time away, so the gap between
        // them stays 0 and currentTime lands at about now.
        GameListener woken = loadedAfter(asleep, 90);
        assertEquals(0, woken.hunger);
        assertEquals(10000, woken.happiness);
        assertEquals("the time asleep does not count", 0, woken.currentTime - woken.startTime);
        assertTrue(System.currentTimeMillis() - woken.currentTime < 1000);
        byte[] saved = woken.toBytes();
        // The last saved byte is the sleeping flag, which loading cleared, so false is written as
        // 0.
        assertEquals("he is awake again", 0, saved[saved.length - 1]);
    }

    @Test
    public void savedBytesReadBack() throws Exception {
        // Negative sadness and a past start time must both survive a round trip through toBytes.
        GameListener pet = Phone.pet(1234, -56, 7890, 4321, 8765);
        pet.startTime -= 98765;
        GameListener read = new GameListener(null, pet.toBytes());
        assertEquals(1234, read.happiness);
        assertEquals(-56, read.sadness);
        assertEquals(7890, read.hunger);
        assertEquals(4321, read.cleanliness);
        assertEquals(8765, read.health);
        assertEquals(pet.startTime, read.startTime);
        assertEquals(pet.currentTime, read.currentTime);
    }

    @Test
    public void stateFollowsTheFirstRuleThatHolds() throws Exception {
        // Health 0 gives left before any other rule. 2999 gives sick. Hunger 15001 gives hungry.
        // Happiness 3999 gives sad, since hunger 15000 is not above the limit. Sadness 5001 gives
        // sad. At the exact bounds he is happy, even with cleanliness 0, which no state rule
        // reads.
        assertEquals("left", Phone.restart(Phone.pet(0, 9000, 22000, 0, 0)).petStateName);
        assertEquals("sick", Phone.restart(Phone.pet(0, 9000, 22000, 0, 2999)).petStateName);
        assertEquals("hungry", Phone.restart(Phone.pet(0, 9000, 15001, 0, 3000)).petStateName);
        assertEquals("sad", Phone.restart(Phone.pet(3999, 0, 15000, 10000, 10000)).petStateName);
        assertEquals("sad", Phone.restart(Phone.pet(10000, 5001, 0, 10000, 10000)).petStateName);
        assertEquals("happy", Phone.restart(Phone.pet(4000, 5000, 15000, 0, 3000)).petStateName);
    }
}
