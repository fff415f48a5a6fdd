/*
 * Checks BitmapFont against a real font strip: its line height, wrapping at spaces within a width
 * in pixels, a word too wide kept whole, and split keeping the empty parts around the line breaks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitmapFontTest {

    @Test
    public void wrapBreaksAtSpacesWithinTheWidthAndKeepsLineBreaks() throws Exception {
        Phone.restart(null);
        BitmapFont font = new BitmapFont("/fonts/pxlhgr_outline");
        assertEquals(9, font.lineHeight);
        assertEquals("Duck, jump\nand shoot\n\nPress 5", font.wrap("Duck, jump and shoot\n\nPress 5", 60));
        assertEquals("unbreakable\nword", font.wrap("unbreakable word", 30));
        assertArrayEquals(new String[] {"", "Game Paused", "", "Press 5"},
                BitmapFont.split("\n", "\nGame Paused\n\nPress 5"));
    }
}
