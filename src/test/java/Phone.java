import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real TCA in MicroEmulator's headless phone and drives its canvas: keys through
 * keyPressed/keyReleased, frames through paint.
 */
public final class Phone {
    static TCA midlet;
    static GameScreen screen;
    private static Graphics graphics;

    static GameScreen boot() throws Exception {
        if (screen == null) {
            // The system class loader lets tests and the MIDlet share classes and statics. The
            // memory record store starts empty each run. Polling allows up to 10 s.
            Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "TCA"});
            for (int i = 0; i < 200 && screen == null; i++) {
                Thread.sleep(50);
                midlet = (TCA) MIDletBridge.getCurrentMIDlet();
                if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameScreen) {
                    screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
                }
            }
            // This is the off-screen 240x320 target that frames draw into.
            graphics = Image.createImage(240, 320).getGraphics();
            // The canvas thread repaints on its own; one long sleep leaves the frames to the tests.
            BaseCanvas.sleepMillis = Integer.MAX_VALUE;
            // This waits until the frame counter holds still for three 300 ms checks, meaning the
            // canvas thread has reached its long sleep.
            int counter = -1;
            for (int still = 0; still < 3; still++) {
                if (counter != screen.sceneManager.counters[0]) {
                    still = 0;
                }
                counter = screen.sceneManager.counters[0];
                Thread.sleep(300);
            }
        }
        return screen;
    }

    /** A new game manager at the main menu, as restartGame makes it. */
    static BattleScreen mainMenu() throws Exception {
        boot();
        // A pause left by an earlier test would block every key.
        TCA.paused = false;
        screen.sceneManager = new BattleScreen(screen);
        screen.setScene((byte) 2);
        frames(1);
        return screen.sceneManager;
    }

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.paint(graphics);
        }
    }

    /** One frame drawn into a new picture. */
    static Image picture() {
        Image image = Image.createImage(240, 320);
        screen.paint(image.getGraphics());
        return image;
    }

    /**
     * A full press and release, then one frame, so the scene acts on the key.
     */
    static void press(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
        frames(1);
    }

    static void keys(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    static BattleScreen game() {
        return screen.sceneManager;
    }

    static int scene() {
        return screen.scene;
    }
}
