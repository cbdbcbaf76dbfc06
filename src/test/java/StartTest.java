/*
 * Checks the boot run from logo through the two prompts to the main menu: keys are ignored until
 * the logo's frames have run, and right soft answers each prompt, which leaves sound off and music
 * level 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startRunsLogoPromptTitleAndMusicPromptToTheMenu() throws Exception {
        Phone.boot();
        assertEquals(0, Phone.scene());
        int early = Phone.game().counters[0];
        assertTrue(early <= 30);
        Phone.press(Phone.FIRE);
        assertEquals("a key before the logo has run is ignored", 0, Phone.scene());
        // After these 16 frames FIRE is taken and opens scene 99.
        Phone.frames(16);
        Phone.press(Phone.FIRE);
        assertEquals(99, Phone.scene());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.scene());
        assertFalse(Phone.screen.soundOn);
        Phone.press(Phone.FIRE);
        assertEquals(111, Phone.scene());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.scene());
        assertEquals(4, MusicManager.musicLevel);
        assertEquals("新游戏", Phone.game().mainText.substring(5, 8));
    }

}
