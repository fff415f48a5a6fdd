/*
 * Drives the MIDlet through Phone from its pet screen. The tests check that the pet screen
 * animates, that Back returns from the menu, that the status bars match the values, that each help
 * page opens and Back climbs up, and that Reset keeps the pet on No and gives a new, saved one on
 * Yes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * The pet screen and the screens reached from its menu: status, help pages and reset.
 */
public class PetScreenTest {

    @Test
    public void startShowsTheAnimatedPetScreen() throws Exception {
        Tamagotchi midlet = Phone.restart(null);
        assertEquals("happy", midlet.petStateName);
        Image first = midlet.petCanvas.painter.currentFrame();
        // The painter's timer stepping to another frame changes the image returned.
        Phone.waitFor("the next frame", () -> midlet.petCanvas.painter.currentFrame() != first);
    }

    @Test
    public void menuOpensAndBackReturnsToThePet() throws Exception {
        Tamagotchi midlet = Phone.restart(null);
        Phone.menu();
        Phone.command(midlet.backCommand);
        Phone.waitFor("the pet screen", () -> Phone.current() == midlet.petCanvas);
    }

    @Test
    public void statusShowsThePetsValues() throws Exception {
        Phone.restart(Phone.pet(7350, 2000, 11000, 5000, 9000));
        // Happiness 7350 / 100 rounds down to 73; hunger 11000 on its 22000 scale gives 50.
        assertArrayEquals(new int[] {73, 20, 50, 50, 90}, Phone.statusBars());
    }

    @Test
    public void helpPagesOpenAndBackLeadsUp() throws Exception {
        Tamagotchi midlet = Phone.restart(null);
        Phone.menu();
        Phone.select("Menu", 3);
        // Help topics 0 to 3 each open a page, and Back returns to the list.
        String[] titles = {"About Pedro", "Caring For Pedro", "Other Options", "About"};
        for (int topic = 0; topic < titles.length; topic++) {
            Phone.select("Help Topics", topic);
            Phone.waitForTitle(titles[topic]);
            Form page = (Form) Phone.current();
            assertTrue(((StringItem) page.get(0)).getText().length() > 40);
            Phone.command(midlet.backCommand);
        }
        Phone.waitForTitle("Help Topics");
        Phone.command(midlet.backCommand);
        Phone.waitForTitle("Menu");
    }

    @Test
    public void resetNoKeepsThePetAndYesGivesANewOne() throws Exception {
        // Happiness 1000, below 4000, makes him sad.
        Tamagotchi midlet = Phone.restart(Phone.pet(1000, 0, 0, 10000, 10000));
        assertEquals("sad", midlet.petStateName);
        Phone.menu();
        Phone.select("Menu", 3);
        // Entry 4 of Help Topics is Reset.
        Phone.select("Help Topics", 4);
        Phone.waitForTitle("Reset");
        Phone.command(midlet.noCommand);
        Phone.waitForTitle("Help Topics");
        // The wait shows that No leaves Help Topics showing and the pet unchanged.
        Thread.sleep(500);
        assertEquals("Help Topics", Phone.current().getTitle());
        assertEquals("sad", midlet.petStateName);

        Phone.select("Help Topics", 4);
        Phone.waitForTitle("Reset");
        // Yes must build a new pet screen, so the old one is kept to compare against.
        Object oldScreen = midlet.petCanvas;
        Phone.command(midlet.yesCommand);
        Phone.waitFor("the new pet", () -> Phone.current() == midlet.petCanvas && midlet.petCanvas != oldScreen);
        assertEquals("happy", midlet.petStateName);
        // The new pet is saved to the store at full happiness.
        assertEquals(10000, Phone.savedPet().happiness);
    }
}
