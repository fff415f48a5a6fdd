/*
 * Drives the running MIDlet through Phone as a player would, and reads back the pet's state name
 * and status bars. The tests check medicine and washing, that the sound setting outlives an exit,
 * that Exit and Sleep & Exit treat time away differently, and that a timer tick never covers the
 * open menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Caring for the pet: the actions, the sound setting, the ticks and the two ways out.
 */
public class CareTest {

    /**
     * Runs Actions > the given entry and waits for its animation and then the pet screen.
     */
    private static void act(int entry, String canvasField) throws Exception {
        Tamagotchi midlet = Phone.midlet;
        Phone.menu();
        Phone.select("Menu", 0);
        Phone.select("Actions", entry);
        // The field named is read by reflection. The null check stops an action field that is
        // still null from matching an empty display.
        Phone.waitFor("the action screen", () -> Phone.current() != null
                && Phone.current() == Tamagotchi.class.getField(canvasField).get(midlet));
        Phone.waitFor("the pet screen", () -> Phone.current() == midlet.petCanvas);
    }

    @Test
    public void medicineShowsItsAnimationAndRaisesHealth() throws Exception {
        // Health 2000 is below 3000, so he starts sick.
        Phone.restart(Phone.pet(10000, 0, 0, 10000, 2000));
        assertEquals("sick", Phone.midlet.petStateName);
        act(1, "medicCanvas");
        assertEquals("happy", Phone.midlet.petStateName);
        // Medicine adds 5000 to health, giving 7000, which is a 70 px bar out of 100.
        assertEquals(70, Phone.statusBars()[4]);
        act(1, "medicCanvas");
        // 7000 + 5000 is capped at 10000, which fills the bar.
        assertEquals("at most 10000", 100, Phone.statusBars()[4]);
    }

    @Test
    public void washShowsItsAnimationAndCleansHim() throws Exception {
        Phone.restart(Phone.pet(10000, 0, 0, 500, 10000));
        act(2, "washCanvas");
        assertEquals(100, Phone.statusBars()[3]);
        // Washing a pet who is already clean still runs the whole animation.
        act(2, "washCanvas");
    }

    @Test
    public void soundSettingIsKeptAfterARestart() throws Exception {
        Tamagotchi midlet = Phone.restart(null);
        Phone.menu();
        // Entry 2 switches the sound, which restart leaves on, so its label now reads off.
        Phone.select("Menu", 2);
        assertEquals("Sound: Off", ((List) Phone.current()).getString(2));
        Phone.command(midlet.backCommand);
        Phone.exitThrough(5);
        // Phone.start, unlike restart, keeps the record stores, so the saved setting is read back.
        midlet = Phone.start();
        assertFalse(midlet.soundOn);
        Phone.menu();
        assertEquals("Sound: Off", ((List) Phone.current()).getString(2));
    }

    @Test
    public void exitKeepsHimLivingButSleepPausesHim() throws Exception {
        long threeHours = 3L * 3600 * 1000;
        Phone.restart(null);
        Phone.exitThrough(5);
        Phone.shiftSavedTime(threeHours);
        // Three hours are 90 ticks. Hunger is 13500, not above 15000, and 13500 of the 22000 scale
        // gives a 61 px bar. Happiness is 10000 - 9000 = 1000, below 4000, so he is sad.
        assertEquals("sad", Phone.start().petStateName);
        assertEquals("hunger 90 ticks * 150", 61, Phone.statusBars()[2]);

        Phone.restart(null);
        // Entry 4 is Sleep & Exit: the three hours are skipped, so hunger stays 0 and he is still
        // happy.
        Phone.exitThrough(4);
        Phone.shiftSavedTime(threeHours);
        assertEquals("happy", Phone.start().petStateName);
        assertEquals(0, Phone.statusBars()[2]);
    }

    @Test
    public void aTickShowsTheNewStateButNeverCoversTheMenu() throws Exception {
        int interval = Tamagotchi.statusSaveInterval;
        // A 3 s interval makes ticks come quickly; the finally block restores the old value for
        // the other tests.
        Tamagotchi.statusSaveInterval = 3000;
        try {
            // Tick 1 brings happiness to 3950, below 4000, so he is sad while hunger is 14950.
            // Tick 2 brings hunger to 15100, above 15000, so he is hungry.
            Tamagotchi midlet = Phone.restart(Phone.pet(4050, 0, 14800, 10000, 10000));
            Phone.waitFor("the sad pet", () -> midlet.petStateName.equals("sad"));
            Phone.waitFor("the sad pet screen", () -> Phone.current() == midlet.petCanvas);
            Phone.menu();
            Phone.waitFor("the hungry pet", () -> midlet.petStateName.equals("hungry"));
            // The loader thread has ended, so any screen switch made after the new pet screen was
            // built has already happened.
            Phone.waitFor("its screen", () -> midlet.stateSprite != null && !midlet.stateLoader.isAlive());
            Phone.waitForTitle("Menu");
            // The short wait lets a late switch to the pet screen show up before the title is
            // checked.
            Thread.sleep(300);
            assertEquals("Menu", Phone.current().getTitle());
        } finally {
            Tamagotchi.statusSaveInterval = interval;
        }
    }
}
