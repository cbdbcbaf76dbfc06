/*
 * Double-buffers a canvas: drawing goes into an off-screen image, and paint copies that image to
 * the screen at its top-left corner. run() loops forever, asking for a repaint and then sleeping
 * for the static sleepMillis, which every instance shares.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseCanvas extends Canvas implements Runnable {
    private Image buffer;
    private Graphics bufferGraphics;
    public static int sleepMillis = 100; // thread sleep interval, shared by every canvas
    public int width;
    public int height;

    public BaseCanvas() {
        this.buffer = Image.createImage(this.getWidth(), this.getHeight());
        this.bufferGraphics = this.buffer.getGraphics();
    }

    /**
     * Non-positive sizes are ignored. Otherwise the old image and its content are dropped, and a
     * blank image of the new size replaces it.
     */
    public final void resize(int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        this.buffer = null;
        this.width = w;
        this.height = h;
        this.buffer = Image.createImage(w, h);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    /**
     * The phone may settle its screen size after the canvas is built; the buffer follows it.
     */
    protected void sizeChanged(int w, int h) {
        this.resize(w, h);
    }

    public void run() {
        while (true) {
            super.repaint();
            try {
                Thread.sleep(BaseCanvas.sleepMillis);
            } catch (InterruptedException ie) {
                // ignore
            }
        }
    }

    public final Graphics getBufferGraphics() {
        // Returns a new Graphics on the current buffer on each call, not the stored
        // bufferGraphics.
        return this.buffer.getGraphics();
    }

    public void paint(Graphics g) {
        if (this.bufferGraphics == null) {
            this.bufferGraphics = this.buffer.getGraphics();
        }
        g.drawImage(this.buffer, 0, 0, 20);
    }

    public final Image getBuffer() {
        return this.buffer;
    }
}
