/*
 * Drives the front screens through Phone, where each key is a press, a release and one painted
 * frame, then checks fields of BattleScreen and GameScreen. Each test starts from Phone.mainMenu,
 * a fresh BattleScreen at scene 2, so cursors and pages begin at zero. Statics such as
 * BaseCanvas.sleepMillis, BattleRenderer.screenShift and TCA.paused outlive a test, so the tests
 * that change them set them back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FrontScreensTest {
    @Test
    public void mainMenuWrapsAndOpensEachScreen() throws Exception {
        BattleScreen game = Phone.mainMenu();
        Phone.press(Phone.UP);
        // UP from entry 0 wraps to 6 and DOWN wraps back to 0, so the menu has seven entries.
        assertEquals(6, game.cursors[0]);
        Phone.press(Phone.DOWN);
        assertEquals(0, game.cursors[0]);
        // This is the expected scene for each entry index, and the -1 makes the loop skip entry 2.
        int[] scenes = new int[]{3, 7, -1, 8, 9, 34, 126};
        for (int entry = 0; entry < 7; entry++) {
            if (scenes[entry] < 0) {
                continue;
            }
            game = Phone.mainMenu();
            for (int i = 0; i < entry; i++) {
                // 56 is the MIDP key code of the 8 key, which is expected to step the cursor down,
                // so these presses land on the entry index.
                Phone.press(56);
            }
            Phone.press(Phone.FIRE);
            assertEquals("entry " + entry, scenes[entry], Phone.scene());
        }
    }

    @Test
    public void quittingToTheMenuDoesNotKillItsConfirmKey() throws Exception {
        BattleScreen game = Phone.mainMenu();
        // The handler is marked finished, as after leaving a screen, and after one frame FIRE must
        // still open scene 3.
        Phone.screen.inputHandler.finished = true;
        Phone.frames(1);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.scene());
    }

    @Test
    public void optionsChangeMusicDifficultyAndSoundAndSurviveARestart() throws Exception {
        Phone.mainMenu();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(8, Phone.scene());
        BattleScreen game = Phone.game();
        // From level 3, one RIGHT gives 4 at volume 100, and the next RIGHT wraps to 0 at volume
        // 0.
        MusicManager.musicLevel = 3;
        Phone.press(Phone.RIGHT);
        assertEquals(4, MusicManager.musicLevel);
        assertEquals(100, PlayerUtil.getVolume());
        Phone.press(Phone.RIGHT);
        assertEquals(0, MusicManager.musicLevel);
        assertEquals(0, PlayerUtil.getVolume());
        Phone.press(Phone.DOWN);
        Phone.screen.difficulty = 1;
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.screen.difficulty);
        assertEquals(60, BaseCanvas.sleepMillis);
        Phone.press(Phone.DOWN);
        assertEquals("the sound row is reachable", 2, game.cursors[0]);
        boolean sound = Phone.screen.soundOn;
        Phone.press(Phone.LEFT);
        assertEquals(!sound, Phone.screen.soundOn);
        // DOWN from row 2 wraps to row 0, so options has three rows, and back returns to the menu
        // with the cursor on entry 3.
        Phone.press(Phone.DOWN);
        assertEquals(0, game.cursors[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.scene());
        assertEquals(3, game.cursors[0]);

        // A second GameScreen on the same midlet must read difficulty and sound back from the
        // in-memory record store that Phone.boot selects.
        GameScreen restarted = new GameScreen(Phone.midlet);
        assertEquals(2, restarted.difficulty);
        assertEquals(!sound, restarted.soundOn);
        assertEquals(60, BaseCanvas.sleepMillis);
        // This restores the never-waking delay from Phone.boot, so the canvas thread paints
        // nothing between test frames.
        BaseCanvas.sleepMillis = Integer.MAX_VALUE;
        Phone.mainMenu();
    }

    @Test
    public void eachMusicLevelChangePlaysItsCueToTheEnd() throws Exception {
        Phone.mainMenu();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.screen.musicManager.stopMusic();
        MusicManager.musicLevel = 3;
        for (int i = 0; i < 50; i++) {
            Phone.press(i % 2 == 0 ? Phone.LEFT : Phone.RIGHT);
            long start = System.currentTimeMillis();
            // After each of the 50 alternating presses, the loop waits at most 1000 ms for
            // MusicManager.playing to drop.
            while (MusicManager.playing && System.currentTimeMillis() - start < 1000) {
                Thread.yield();
            }
            assertFalse("cue " + i + " is stuck", MusicManager.playing);
        }
    }

    @Test
    public void helpTurnsAndScrollsItsPages() throws Exception {
        Phone.mainMenu();
        // Three UP presses go 0, 6, 5, 4, which lands on the help entry.
        Phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(9, Phone.scene());
        BattleScreen game = Phone.game();
        assertEquals(game.labels.length, game.counters[0]);
        // LEFT from page 0 wraps to 11, so there are twelve pages, and two RIGHT presses then go
        // 11, 0, 1.
        Phone.press(Phone.LEFT);
        assertEquals(11, game.pages[0]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.pages[0]);
        assertTrue(game.labels[0].startsWith("五键"));
        for (int i = 0; i < 20; i++) {
            Phone.press(Phone.DOWN);
        }
        // Twenty DOWN presses stop on the last line instead of wrapping.
        assertEquals(game.counters[0] - 1, game.cursors[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.scene());
        assertEquals(4, game.cursors[0]);
    }

    @Test
    public void screenAdjustMovesThePicture() throws Exception {
        Phone.mainMenu();
        Phone.keys(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(34, Phone.scene());
        Image before = Phone.picture();
        // Fifteen DOWN presses leave the shift held at -12, and the yellow line moves up the same
        // 12 rows.
        for (int i = 0; i < 15; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(-12, BattleRenderer.screenShift);
        Image after = Phone.picture();
        assertEquals(yellowRow(before, 100) - 12, yellowRow(after, 100));
        Phone.press(Phone.UP);
        assertEquals(-11, BattleRenderer.screenShift);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.scene());
        assertEquals(5, Phone.game().cursors[0]);
        BattleRenderer.screenShift = 0;
    }

    @Test
    public void hidingTheCanvasPausesUntilTheRightSoftKey() throws Exception {
        Phone.mainMenu();
        Display display = Display.getDisplay(Phone.midlet);
        // Showing another Displayable hides the canvas, and the loop polls up to 40 × 50 ms = 2 s
        // for the pause.
        display.setCurrent(new Config(Phone.midlet));
        for (int i = 0; i < 40 && !TCA.paused; i++) {
            Thread.sleep(50);
        }
        assertTrue(TCA.paused);
        assertTrue(Phone.game().active);
        // While paused, FIRE changes nothing, and only the right soft key resumes the game.
        Phone.press(Phone.FIRE);
        assertTrue(TCA.paused);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(TCA.paused);
        display.setCurrent(Phone.screen);
        Thread.sleep(500);
    }

    /** The row, below the top edge, where the picture's yellow diagonal crosses column x. */
    private static int yellowRow(Image image, int x) {
        int[] rgb = new int[1];
        for (int y = 20; y < image.getHeight(); y++) {
            image.getRGB(rgb, 0, 1, x, y, 1, 1);
            // getRGB yields ARGB, so the alpha byte is masked off before the yellow test, and a
            // picture with no yellow gives -1.
            if ((rgb[0] & 0xffffff) == 0xffff00) {
                return y;
            }
        }
        return -1;
    }
}
