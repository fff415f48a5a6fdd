/*
 * With debugEnabled set, picks each entry of Menu > Debug in turn. It checks that the pet screen
 * then shows that state, with a frame whose corner colour matches one of that state's own frame
 * images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * With debugEnabled, Menu > Debug switches the pet screen to each state and its frames.
 */
public class DebugTest {

    /**
     * Reads the ARGB value of the pixel at (0, 0).
     */
    private static int colour(Image image) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0];
    }

    @Test
    public void debugListShowsEachStateWithItsOwnFrames() throws Exception {
        // The static flag is set before restart so that the new MIDlet's menu has the Debug entry,
        // number 6.
        Tamagotchi.debugEnabled = true;
        Tamagotchi midlet = Phone.restart(null);
        String[] states = {"sick", "happy", "sad", "left", "hungry"};
        String[][] frames = {Tamagotchi.sickFrames, Tamagotchi.hapFrames, Tamagotchi.sadFrames,
            Tamagotchi.leftFrames, Tamagotchi.huFrames};
        for (int entry = 0; entry < states.length; entry++) {
            Phone.menu();
            Phone.select("Menu", 6);
            Phone.select("Debug", entry);
            String state = states[entry];
            Phone.waitFor(state, () -> state.equals(midlet.petStateName)
                    && midlet.stateSprite != null && Phone.current() == midlet.petCanvas);
            // The painter's images are loaded apart from the test's, so frames are matched by
            // colour rather than by identity.
            Set<Integer> colours = new HashSet<>();
            for (String path : frames[entry]) {
                colours.add(colour(Image.createImage(path)));
            }
            assertTrue(state, colours.contains(colour(midlet.petCanvas.painter.currentFrame())));
        }
        // The last entry, hungry, is the state left in place.
        assertEquals("hungry", midlet.petStateName);
    }
}
