/*
 * Drives the exit flow through the Phone harness from the main menu. The first prompt (scene 126)
 * is backed out of with the left soft key to menu scene 2. A second try reaches scene 127 with
 * both pictures loaded, and the right soft key then clears the scene manager and ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksTwiceShowsThePicturesAndEnds() throws Exception {
        Phone.mainMenu();
        Phone.keys(Phone.UP, Phone.FIRE);
        assertEquals(126, Phone.scene());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, Phone.scene());
        Phone.keys(Phone.UP, Phone.FIRE, Phone.RIGHT_SOFT);
        assertEquals(127, Phone.scene());
        assertNotNull(Phone.screen.sceneController.backgroundImage);
        assertNotNull(Phone.screen.sceneController.bannerImage);
        Phone.screen.keyPressed(Phone.RIGHT_SOFT);
        assertNull(Phone.screen.sceneManager);
        // Polls up to 40 times at 50 ms, about two seconds, so the final check does not depend on
        // how quickly the emulator switches away from the MIDlet.
        for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == Phone.midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
