/*
 * Runs the game's main screen. It owns the scene, input, rendering and music helpers, loads saved
 * options, and repaints on the thread started at the end of its constructor. Each paint advances
 * the scene state and lets the renderer draw into the inherited buffer. It then copies that buffer
 * into a fixed 240×320 image, shows it, and overlays ok/back labels for menu scenes. Touches in
 * six edge zones become key codes fed through the same keyPressed/keyReleased path as real keys.
 * setScene releases the old scene's images and loads the new scene's before refreshing the scene
 * state.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    private TCA midlet = null;
    /**
     * Field initializers run before the constructor body, so these helpers already exist when
     * options are loaded and setScene is called.
     */
    public BattleScreen sceneManager = new BattleScreen(this);
    public InputController inputHandler = new InputController(this);
    public BattleRenderer sceneController = new BattleRenderer(this);
    public MusicManager musicManager = new MusicManager();
    public Renderer dataStore = new Renderer();
    /**
     * Runs the inherited run() loop, so once started this screen repaints every
     * BaseCanvas.sleepMillis.
     */
    private Thread thread = new Thread(this);
    public byte scene = 1;
    public byte difficulty = 1;
    public boolean soundOn = true;
    public int offset = 0;
    public final String[] heroNames = new String[]{"希安", "塞伊纳", "阿伊琳"};
    public final String[] statLabels = new String[]{
        "基本攻击力:", "基本防御力:", "攻击力增加:", "防御力增加:",
        "能量值增加:", "HP增加:", "MP增加:", "命中率增加:",
        "攻击率增加:", "躲避率增加:"
    };
    private Image screenBuffer;
    private Graphics screenGraphics;
    private static Font smallFont;
    /**
     * Both coordinates stay -1 while no touch is active, which lies outside every zone tested in
     * getTouchKey.
     */
    private int pointerX = -1;                   // touch x position
    private int pointerY = -1;                   // touch y position
    /**
     * Key codes for the six touch zones, in the order getTouchKey tests them: the left then right
     * zone of the top, middle and bottom rows.
     */
    private char[] touchKeys = new char[]{'1', '3', '7', '9', '*', '#'};
    private String okLabel = "确定";
    private String backLabel = "返回";

    public GameScreen(TCA midlet) {
        this.midlet = midlet;

        // load saved options
        if (RecordChecker.exists("option.dat")) {
            // Options are four ints: music level, difficulty, and two flags where 0 means on and
            // any other value means off.
            int[] opts = this.musicManager.loadOptions();
            MusicManager.musicLevel = opts[0];
            this.difficulty = (byte) opts[1];
            if (opts[2] == 0) {
                this.musicManager.soundEnabled = true;
            } else {
                this.musicManager.soundEnabled = false;
            }
            if (opts[3] == 0) {
                this.soundOn = true;
            } else {
                this.soundOn = false;
            }
        }

        // Runs after the saved music level is applied, since applyVolume turns musicLevel into the
        // player volume.
        this.musicManager.applyVolume();
        this.setScene((byte) 1);
        // With offset 0, difficulty 1 gives 300 - 120 = 180 ms between repaints and difficulty 2
        // gives 60 ms. The value is static, so it applies to every canvas.
        BaseCanvas.sleepMillis = 300 - this.difficulty * 120 + this.offset;

        // The composed frame always has this fixed size, whatever the device screen reports.
        this.screenBuffer = Image.createImage(240, 320);
        this.screenGraphics = this.screenBuffer.getGraphics();
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Started last, so the first repaint sees every field already set.
        this.thread.start();
    }

    public final void paint(Graphics g) {
        System.out.println(this.scene);
        g.setFont(smallFont);

        // While paused, only a black screen is drawn, with a centred message and a back label in
        // the bottom-right corner. Anchors 17 and 40 are TOP|HCENTER and BOTTOM|RIGHT.
        if (TCA.paused) {
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
            g.setColor(16777215);
            g.drawString("游戏已暂停", this.width / 2, this.height / 2, 17);
            g.drawString("返回", this.width, this.height, 40);
        } else {
            // Order matters. The scene state advances first, then the base buffer is drawn and
            // centred, and only then is it copied into screenBuffer and shown.
            this.sceneManager.update();
            // This copies the previous buffer content into screenBuffer. The copy after the
            // renderer has drawn then overwrites it with the new frame.
            super.paint(this.screenGraphics);
            this.sceneController.paintScene(super.getBufferGraphics());
            this.screenGraphics.drawImage(super.getBuffer(), 0, 0, 20);
            g.setColor(0);
            // Clears a 360×360 area in black so nothing outside the 240×320 frame shows old
            // pixels. The zero anchor on the next image is treated as TOP|LEFT.
            g.fillRect(0, 0, 360, 360);
            this.screenGraphics.setFont(smallFont);
            g.drawImage(this.screenBuffer, 0, 0, 0);
            g.setColor(255, 0, 0);
        }

        // draw bottom ok/back labels in small font
        g.setFont(smallFont);
        // Only these menu-style scenes show soft-key labels. Scene 2 shows only the ok label,
        // scene 34 only the back label, and the rest show both.
        if (BattleScreen.game.scene == 2 || BattleScreen.game.scene == 21
                || BattleScreen.game.scene == 20 || BattleScreen.game.scene == 13
                || BattleScreen.game.scene == 3 || BattleScreen.game.scene == 8
                || BattleScreen.game.scene == 7 || BattleScreen.game.scene == 22
                || BattleScreen.game.scene == 24 || BattleScreen.game.scene == 34
                || BattleScreen.game.scene == 9 || BattleScreen.game.scene == 23) {
            if (BattleScreen.game.scene == 2) {
                this.setSoftKeys("确定", "");
            } else if (BattleScreen.game.scene == 34) {
                this.setSoftKeys("", "返回");
            } else {
                this.setSoftKeys("确定", "返回");
            }

            if (!TCA.paused) {
                if (!this.okLabel.equals("")) {
                    // Each label is drawn four times in blue, one pixel up, down, left and right,
                    // then once in white on top, which gives an outlined caption. Anchor 36 is
                    // BOTTOM|LEFT, so the text rests on the bottom edge at height.
                    g.setColor(255);
                    g.drawString(this.okLabel, 5, this.height - 1, 36);
                    g.drawString(this.okLabel, 5, this.height + 1, 36);
                    g.drawString(this.okLabel, 4, this.height, 36);
                    g.drawString(this.okLabel, 6, this.height, 36);
                    g.setColor(-1);
                    g.drawString(this.okLabel, 5, this.height, 36);
                }
                if (!this.backLabel.equals("")) {
                    // Same outline for the back label, anchored BOTTOM|RIGHT five pixels from the
                    // right edge.
                    g.setColor(255);
                    g.drawString(this.backLabel, this.width - 5, this.height - 1, 40);
                    g.drawString(this.backLabel, this.width - 5, this.height + 1, 40);
                    g.drawString(this.backLabel, this.width - 4, this.height, 40);
                    g.drawString(this.backLabel, this.width - 6, this.height, 40);
                    g.setColor(-1);
                    g.drawString(this.backLabel, this.width - 5, this.height, 40);
                }
            }
        }

        // Requests a garbage collection after every frame.
        System.gc();
    }

    protected final void hideNotify() {
        this.midlet.pauseApp();
    }

    protected final void showNotify() {
        // When TCA.running is set, the flag is cleared and no resume happens. Only a later show
        // with the flag clear calls resumeGame.
        if (TCA.running) {
            TCA.running = false;
        } else {
            this.midlet.resumeGame();
        }
    }

    /**
     * Returns the key for the zone holding the last pointer position, or 0 when no zone does.
     * Zones are 50 wide and 100 tall, at x 0–50 and 310–360, in rows y 0–100, 100–200 and 200–300.
     * Bounds are inclusive and the tests run in order, so a touch at (0, 100) matches the top-left
     * zone and yields '1', not '7'.
     */
    private int getTouchKey() {
        char key = 0;
        if (this.isInTouchArea(0, 0, 50, 100)) {
            key = this.touchKeys[0];
        } else if (this.isInTouchArea(310, 0, 50, 100)) {
            key = this.touchKeys[1];
        } else if (this.isInTouchArea(0, 100, 50, 100)) {
            key = this.touchKeys[2];
        } else if (this.isInTouchArea(310, 100, 50, 100)) {
            key = this.touchKeys[3];
        } else if (this.isInTouchArea(0, 200, 50, 100)) {
            key = this.touchKeys[4];
        } else if (this.isInTouchArea(310, 200, 50, 100)) {
            key = this.touchKeys[5];
        }
        return key;
    }

    /**
     * A press sends only keyPressed, for the zone under the finger.
     */
    protected final void pointerPressed(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
        this.keyPressed(this.getTouchKey());
    }

    protected final void pointerReleased(int x, int y) {
        // The key comes from the release position, which can differ from the zone that was
        // pressed. It is sent as a press and a release, then the pointer is reset so later lookups
        // find no zone.
        int key = this.getTouchKey();
        this.keyPressed(key);
        this.keyReleased(key);
        this.pointerX = -1;
        this.pointerY = -1;
    }

    private void setSoftKeys(String ok, String back) {
        this.okLabel = ok;
        this.backLabel = back;
    }

    private boolean isInTouchArea(int x, int y, int w, int h) {
        // Bounds are inclusive.
        return this.pointerX >= x && this.pointerX <= x + w
                && this.pointerY >= y && this.pointerY <= y + h;
    }

    public final void keyPressed(int key) {
        this.inputHandler.onKey(key);
    }

    public final void keyReleased(int key) {
        this.inputHandler.onKeyRelease(key);
    }

    /**
     * Image slots are shared between scenes, so the old scene's images are released before
     * this.scene changes and the new scene's are loaded after. The first switch reads the scene
     * through the renderer's game reference before the assignment, and the second reads it after.
     * A scene with no case, such as 18 on unload or 6 on load, leaves the images as they are.
     */
    public final void setScene(byte newScene) {
        BattleRenderer sc = this.sceneController;

        // unload old scene images
        switch (sc.game.scene) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 14:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                // Clears all 20 shared UI slots.
                for (int i = 0; i < 20; i++) {
                    sc.uiImages[i] = null;
                }
                break;
            // Scene 13 releases its item and hero images instead of the UI slots.
            case 13:
                sc.clearItemImages();
                sc.clearHeroImages();
                break;
            case 15:
                sc.releaseShopImages();
                break;
            case 16:
                sc.releaseCraftingImages();
                break;
        }

        // set new scene
        this.scene = newScene;

        // load new scene images
        switch (sc.game.scene) {
            case 0:
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 3, "lo_", 0);
                break;
            case 1:
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 4, "title_", 0);
                break;
            case 2:
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 1, "title_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 1, 2, "box_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 2, 5, "menu_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 5, 6, "menu_", 5);
                break;
            case 3:
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 1, "box_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 1, 2, "menu_", 5);
                BattleRenderer.loadImageSequence(sc.uiImages, 2, 5, "heroCh_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 5, 6, "tap_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 6, 7, "info_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 7, 8, "info_", 2);
                BattleRenderer.loadImageSequence(sc.uiImages, 9, 11, "heroInfo_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 11, 12, "heroInfo_", 5);
                BattleRenderer.loadImageSequence(sc.uiImages, 12, 13, "Num_", 0);
                break;
            case 4:
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 1, "intro_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 1, 2, "info_", 3);
                // The third image is the ending_ image numbered heroClass + 1, for example 1 for
                // hero class 0.
                BattleRenderer.loadImageSequence(sc.uiImages, 2, 3, "ending_", sc.game.sceneManager.heroClass + 1);
                break;
            case 5:
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 3, "loading_", 0);
                break;
            case 7:
            case 9:
            case 10:
            case 11:
            case 21:
            case 24:
            case 33:
            case 34:
            case 35:
            case 36:
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 1, "box_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 1, 2, "menu_", 5);
                BattleRenderer.loadImageSequence(sc.uiImages, 2, 3, "slot_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 3, 4, "tap_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 4, 5, "info_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 5, 6, "tap_", 1);
                BattleRenderer.loadImageSequence(sc.uiImages, 6, 7, "iNum_", 0);
                break;
            case 8:
            case 22:
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 1, "box_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 1, 4, "option_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 4, 5, "tap_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 5, 6, "info_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 6, 7, "menu_", 5);
                break;
            case 13:
                // Entering scene 13 clears the UI slots itself, whatever the previous scene's
                // unload left behind.
                for (int i = 0; i < 20; i++) {
                    sc.uiImages[i] = null;
                }
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 1, "box_", 1);
                BattleRenderer.loadImageSequence(sc.uiImages, 1, 4, "statusMenu_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 4, 5, "tap_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 5, 8, "info_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 8, 9, "Num_", 0);
                try {
                    // Loads one image for each non-empty item among the first 28, named from its
                    // itemId. An itemId of 0 leaves that slot as it is. One missing file ends the
                    // loop, so later items get no image.
                    for (int i = 0; i < 28; i++) {
                        if (sc.game.sceneManager.items[i].itemId != 0) {
                            sc.itemImages[i] = Image.createImage("/image/item_"
                                    + sc.game.sceneManager.items[i].itemId + ".png");
                        }
                    }
                } catch (IOException ex) {
                }
                sc.loadTabImages();
                break;
            case 14:
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 1, "box_", 3);
                BattleRenderer.loadImageSequence(sc.uiImages, 1, 2, "npcCh_", sc.game.sceneManager.npcIndex);
                BattleRenderer.loadImageSequence(sc.uiImages, 2, 4, "store_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 4, 5, "tap_", 0);
                break;
            case 15:
                sc.loadShopImages(sc.game.sceneManager.items);
                break;
            case 16:
                sc.loadCraftingImages();
                break;
            case 17:
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 1, "box_", 3);
                BattleRenderer.loadImageSequence(sc.uiImages, 1, 2, "heroCh_", sc.game.sceneManager.heroClass);
                // Slot 2 gets the NPC portrait when npcIndex is below 15, except on maps 23, 29
                // and 37. npcIndex 15 or 16 shows hero portrait 1 or 2, and larger values show
                // hero portrait 0. For npcIndex below 15 on those three maps, slot 2 is not
                // loaded.
                if (sc.game.sceneManager.npcIndex < 15
                        && sc.game.sceneManager.mapId != 23
                        && sc.game.sceneManager.mapId != 29
                        && sc.game.sceneManager.mapId != 37) {
                    BattleRenderer.loadImageSequence(sc.uiImages, 2, 3, "npcCh_", sc.game.sceneManager.npcIndex);
                } else if (sc.game.sceneManager.npcIndex >= 15) {
                    int idx = 0;
                    if (sc.game.sceneManager.npcIndex == 15) idx = 1;
                    else if (sc.game.sceneManager.npcIndex == 16) idx = 2;
                    BattleRenderer.loadImageSequence(sc.uiImages, 2, 3, "heroCh_", idx);
                }
                break;
            case 18:
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 1, "heroInfo_", 5);
                BattleRenderer.loadImageSequence(sc.uiImages, 1, 2, "mapBar_", 0);
                break;
            case 19:
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 1, "box_", 1);
                BattleRenderer.loadImageSequence(sc.uiImages, 1, 2, "statusMenu_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 2, 3, "statusMenu_", 2);
                BattleRenderer.loadImageSequence(sc.uiImages, 3, 4, "trade_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 4, 5, "info_", 0);
                break;
            case 20:
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 1, "box_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 1, 2, "menu_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 2, 5, "menu_", 3);
                break;
            case 23:
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 1, "box_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 1, 2, "tap_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 2, 3, "info_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 3, 4, "menu_", 5);
                break;
            case 31:
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 1, "gameover_", 0);
                // As with the ending, the middle game-over image is numbered heroClass + 1.
                BattleRenderer.loadImageSequence(sc.uiImages, 1, 2, "gameover_", sc.game.sceneManager.heroClass + 1);
                BattleRenderer.loadImageSequence(sc.uiImages, 2, 3, "gameover_", 4);
                break;
            case 32:
                BattleRenderer.loadImageSequence(sc.uiImages, 0, 1, "ending_", 0);
                BattleRenderer.loadImageSequence(sc.uiImages, 1, 2, "ending_", sc.game.sceneManager.heroClass + 1);
                break;
            case 127:
                try {
                    // Each image is loaded only while its field is null, and no unload case here
                    // clears them, so they load once and stay.
                    if (sc.backgroundImage == null) {
                        sc.backgroundImage = Image.createImage("/last/0.png");
                    }
                    if (sc.cursorImage == null) {
                        sc.cursorImage = Image.createImage("/last/1.png");
                    }
                    if (sc.bannerImage == null) {
                        sc.bannerImage = Image.createImage("/last/2.png");
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                break;
        }

        // Called last, once the new scene's images are in place.
        this.sceneManager.refresh();
    }

    public final void exitGame() {
        // References are dropped before notifyDestroyed ends the midlet.
        this.sceneManager = null;
        this.inputHandler = null;
        this.sceneController = null;
        this.musicManager = null;
        this.midlet.notifyDestroyed();
    }

    public final void openWebsite() {
        try {
            // Asks the platform to open a fixed address. A ConnectionNotFoundException is only
            // printed.
            this.midlet.platformRequest("http://wap.portal.example/?from=game");
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
