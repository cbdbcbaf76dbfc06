import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Splash screen shown while TCA builds the game, and the start-up flags.
 */
public final class Config extends Canvas {
    /** True while the splash still loads; TCA waits for it to turn false. */
    public static boolean loaded = false;
    /** Music allowed: the first applyVolume sets level 4 when on, 0 when off. */
    public static boolean musicAllowed = true;
    /** Fast mode halves the step of the screens' animations. */
    public static boolean fastMode = false;
    private TCA midlet;

    public Config(TCA midlet) {
        this.midlet = midlet;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // 16777215 is 0xFFFFFF, white text on the black fill.
        g.setColor(16777215);
        // Anchor 17 is HCENTER | TOP, so the text's top edge sits at mid-height, centred across.
        g.drawString("Loading...", this.getWidth() / 2, this.getHeight() / 2, 17);
    }
}
