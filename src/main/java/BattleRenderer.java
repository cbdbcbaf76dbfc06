/*
 * Draws the scene manager's current scene on a 240×320 canvas each paint. drawScene picks a
 * drawing method by game.scene, and those methods read the BattleScreen fields as they stand.
 * Images come from the load methods into uiImages, panels and itemImages, and are dropped again by
 * the release and clear methods. Item icons sit in a cache keyed by item id and are loaded on
 * first use. Short animations are frame counters: the start and open methods set them, and the
 * matching draw method counts them down once per paint, so they only advance while that scene is
 * being painted.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renderer: holds the scenes' images and draws the current scene of the scene manager each frame,
 * moved by the screen adjustment.
 */
public final class BattleRenderer {
    /**
     * The canvas. Every draw reads game.scene and game.sceneManager through it, plus heroNames,
     * statLabels, difficulty and soundOn.
     */
    public GameScreen game;
    /** Art of the current scene, loaded by GameScreen.setScene. */
    public Image[] uiImages = new Image[20];
    /** Item icons of the bag in the game menu. */
    public Image[] itemImages = new Image[28];
    /** Panels of the menus over the field: 0 the hero's portrait. */
    public Image[] panels = new Image[20];
    /**
     * These three are drawn only by drawPrompt for scene 127, at y 0, 100 and 200; release() drops
     * them.
     */
    public Image backgroundImage;
    public Image cursorImage;
    public Image bannerImage;
    /** Vertical shift of the picture, -12..0 (screen adjust). */
    public static int screenShift = 0;
    /**
     * Maps an Integer item id to its Image, filled by icon(). Failed loads are never stored, so a
     * missing file is retried on every call.
     */
    private Hashtable icons = new Hashtable();
    /**
     * Images for quick slots 0..2, rebuilt by refreshSlots. They hold their own references, so
     * clearing the icon cache does not blank the HUD until the next refresh.
     */
    private Image[] slotIcons = new Image[3];
    /**
     * Index 0..2 of the quick slot drawHud frames in yellow.
     */
    private int cursor = 0;
    /**
     * The tab that was showing when beginAnimation ran. drawGameMenu compares it with the current
     * tab to choose the slide direction.
     */
    private int tabFrom = 0;
    /**
     * The frame countdowns below are each decremented only inside the draw method that uses them:
     * tabFrames in drawGameMenu, detailFrames in drawShop, eventFrames in drawScene,
     * transitionFrames in drawResult.
     */
    private int tabFrames = 0;
    private int detailFrames = 0;
    private int eventFrames = 0;
    private int transitionFrames = 0;
    /**
     * Its height sets the line step in drawLines and the frame height in row and drawYesNo.
     */
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public BattleRenderer(GameScreen game) {
        this.game = game;
    }

    /** Loads /image/prefix(start..).png into images[from..to-1]; a missing one stays null. */
    public static void loadImageSequence(Image[] images, int from, int to, String prefix, int start) {
        // Maps array index i to file number start + (i - from). For example, from 1, to 2, prefix
        // "npcCh_" and start 4 loads /image/npcCh_4.png into images[1]. An IOException leaves
        // null, which drawImage skips.
        for (int i = from; i < to; i++) {
            try {
                images[i] = Image.createImage("/image/" + prefix + (start + i - from) + ".png");
            } catch (IOException ex) {
                images[i] = null;
            }
        }
    }

    /** Draws the scene onto the canvas buffer, shifted by screenShift. */
    public void paintScene(Graphics g) {
        g.setFont(this.font);
        // The whole scene is drawn shifted up by up to 12 px; the translation is undone straight
        // after, so later painting is unaffected.
        g.translate(0, screenShift);
        this.drawScene(g, this.game.sceneManager);
        g.translate(0, -screenShift);
        g.setColor(0);
        // Blackens the strip the raised picture no longer covers. With a shift of -12 this fills y
        // 308..319, 12 px high; with a shift of 0 the height is 0 and nothing is filled.
        g.fillRect(0, 320 + screenShift, 240, -screenShift);
    }

    public void clearItemImages() {
        for (int i = 0; i < 28; i++) {
            this.itemImages[i] = null;
        }
    }

    public void clearHeroImages() {
        this.panels[0] = null;
    }

    /** Game menu: the hero's portrait for the overview. */
    public void loadTabImages() {
        // Loads through a one-element array so that the file heroCh_<heroClass> lands in
        // panels[0]. If the file is missing, panels[0] becomes null and the overview tab shows no
        // portrait.
        Image[] hero = new Image[1];
        loadImageSequence(hero, 0, 1, "heroCh_", this.game.sceneManager.heroClass);
        this.panels[0] = hero[0];
    }

    /** Shop: its frame and the icons of the bag it buys from. */
    public void loadShopImages(Item[] items) {
        // uiImages[0] is the frame box_1 and uiImages[1] the portrait of townsperson npcIndex, as
        // drawShop expects.
        loadImageSequence(this.uiImages, 0, 1, "box_", 1);
        loadImageSequence(this.uiImages, 1, 2, "npcCh_", this.game.sceneManager.npcIndex);
        // Primes the icon cache for every stock entry so drawing finds them loaded; entries with
        // id 0 are skipped inside icon().
        for (int i = 0; i < items.length; i++) {
            this.icon(items[i].itemId);
        }
    }

    /** Crafting: its frame and the crafter's portrait. */
    public void loadCraftingImages() {
        loadImageSequence(this.uiImages, 0, 1, "box_", 1);
        // Crafting always shows portrait number 4, whoever npcIndex is.
        loadImageSequence(this.uiImages, 1, 2, "npcCh_", 4);
    }

    public void releaseShopImages() {
        // Clears the whole cache, including icons the bag and quick slots use; they are reloaded
        // on their next icon() call.
        this.icons.clear();
        this.uiImages[0] = null;
        this.uiImages[1] = null;
    }

    public void releaseCraftingImages() {
        this.releaseShopImages();
    }

    public void closeShop() {
        this.releaseShopImages();
    }

    public void closeCrafting() {
        this.releaseCraftingImages();
    }

    /** Back to the field from the game menu: its icons go and the quick slots are redrawn. */
    public void clearHud() {
        this.clearItemImages();
        // Called after itemImages is cleared so the quick slot icons come from the icon cache
        // again.
        this.refreshSlots();
    }

    public void clearPanel() {
        for (int i = 0; i < 20; i++) {
            this.panels[i] = null;
        }
    }

    public void beginAnimation() {
        // Must run before the scene manager changes pages[0]; if the recorded tab equals the new
        // one, the slide comes from the left.
        this.tabFrom = this.game.sceneManager.pages[0];
    }

    /** Slides the new tab in from the side of the old one. */
    public void endAnimation() {
        // Four paints of sliding: drawGameMenu offsets the page by 160, 120, 80 and 40 px, then
        // draws it in place.
        this.tabFrames = 4;
    }

    public void openStatusDetail() {
        // The crafting detail panel is drawn 200, 150, 100 and 50 px to the right on the next four
        // paints, then at rest.
        this.detailFrames = 4;
    }

    /** Map view: the hero stops what it was doing. */
    public void stopHero() {
        BattleScreen s = this.game.sceneManager;
        s.chargeStarted = false;
        // -1 is the "none" value of lastAction.
        s.lastAction = -1;
        s.attackQueued = false;
    }

    /** Icons of the items in the quick slots. */
    public void refreshSlots() {
        BattleScreen s = this.game.sceneManager;
        for (int i = 0; i < 3; i++) {
            // A slot index of -1 gives no icon. An emptied bag slot has item id 0, for which
            // icon() returns null.
            this.slotIcons[i] = s.quickSlots[i] < 0 ? null : this.icon(s.items[s.quickSlots[i]].itemId);
        }
    }

    /** Frees every image. */
    public void release() {
        for (int i = 0; i < 20; i++) {
            this.uiImages[i] = null;
            this.panels[i] = null;
        }
        this.clearItemImages();
        this.icons.clear();
        // A fresh array rather than nulling in place, so the HUD has no icons until refreshSlots
        // runs.
        this.slotIcons = new Image[3];
        this.backgroundImage = null;
        this.cursorImage = null;
        this.bannerImage = null;
    }

    /** The quick slot highlighted on the HUD. */
    public void setCursor(int slot) {
        this.cursor = slot;
    }

    /** The gate's light while its warp is pending. */
    public void startEvent() {
        // drawScene decrements this before drawing, so the ring starts 228 px wide (19×12) and
        // shrinks by 12 px each paint to zero.
        this.eventFrames = 20;
    }

    /** The result panel opens over the picture. */
    public void startTransition() {
        // drawResult grows its panel over paints with grow 40, 30, 20 and 10, and shows the text
        // only once grow reaches 0.
        this.transitionFrames = 4;
    }

    private Image icon(int id) {
        // Id 0 marks an empty slot and never reaches the cache or the file system.
        if (id == 0) {
            return null;
        }
        // Hashtable keys must be objects, so the id is wrapped.
        Integer key = new Integer(id);
        Image image = (Image) this.icons.get(key);
        if (image == null) {
            try {
                image = Image.createImage("/image/item_" + id + ".png");
                this.icons.put(key, image);
            } catch (IOException ex) {
            }
        }
        return image;
    }

    // ---------------------------------------------------------------- drawing

    private void drawScene(Graphics g, BattleScreen s) {
        int scene = this.game.scene;
        // Scene 30 is not cleared, so its result panel is painted over whatever the buffer last
        // held. The field (6) and map view (18) get a green ground; every other scene gets dark
        // blue.
        if (scene != 30) {
            this.clear(g, scene == 6 || scene == 18 ? 0x203018 : 0x101838);
        }
        // Scenes not listed here show only the cleared background, plus any event ring.
        switch (scene) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 31:
            case 32:
                this.drawPictures(g, s, scene);
                break;
            case 99:
            case 111:
            case 126:
            case 127:
                this.drawPrompt(g, s, scene);
                break;
            case 2:
            case 20:
                this.drawImage(g, this.uiImages[0], 0, 0);
                // Scene 2 lists seven entries and scene 20 five, starting at entry 0 of the scene
                // text, 24 px apart from y 90.
                this.drawList(g, s, 0, scene == 2 ? 7 : 5, s.cursors[0], 90);
                break;
            case 3:
                this.drawNewHero(g, s);
                break;
            case 6:
                this.drawField(g, s);
                break;
            case 7:
            case 21:
            case 33:
                this.drawSlots(g, s, scene);
                break;
            case 8:
            case 22:
                this.drawOptions(g, s);
                break;
            case 9:
            case 24:
                // Entry 20 is the title, followed by page pages[0]+1 of 12.
                this.text(g, this.say(s, 20) + " " + (s.pages[0] + 1) + "/12", 120, 20, 17, 0xffff80);
                // Shows up to 18 help lines starting at the scrolled line cursors[0].
                this.drawLines(g, s.labels, s.cursors[0], 20, 44, 18);
                break;
            case 13:
                this.drawGameMenu(g, s);
                break;
            case 14:
                this.drawImage(g, this.uiImages[1], 120 - 40, 30);
                this.text(g, this.say(s, 10 + s.npcIndex), 120, 130, 17, 0xffffff);
                this.drawList(g, s, 0, 2, s.cursors[0], 170);
                break;
            case 15:
            case 16:
                this.drawShop(g, s, scene);
                break;
            case 17:
                this.drawDialogue(g, s);
                break;
            case 18:
                this.drawMapView(g, s);
                break;
            case 19:
                // Unlock flag checked for each of the five gates, in list order.
                int[] gateFlags = new int[]{3, 5, 7, 9, 25};
                for (int i = 0; i < 5; i++) {
                    boolean open = s.unlockFlags[gateFlags[i]] == 1;
                    // Open gates are white with word entry 5 and closed ones grey with entry 6;
                    // rows are 26 px apart from y 80.
                    this.row(g, this.say(s, i) + "  " + this.say(s, open ? 5 : 6), 80 + i * 26, i == s.cursors[0], open ? 0xffffff : 0x808080);
                }
                break;
            case 23:
                this.drawLines(g, BattleScreen.createLabels(s.mainText, 0, 200), 0, 20, 100, 8);
                this.drawYesNo(g, s, s.cursors[0], 180);
                break;
            case 30:
                this.drawResult(g, s);
                break;
            case 34:
                // A yellow frame and both diagonals mark the screen's edges, with the current
                // screenShift value printed below.
                g.setColor(0xffff00);
                g.drawRect(0, 0, 239, 319);
                g.drawLine(0, 0, 239, 319);
                g.drawLine(239, 0, 0, 319);
                this.drawLines(g, BattleScreen.createLabels(s.mainText, 0, 200), 0, 20, 140, 4);
                this.text(g, "" + screenShift, 120, 200, 17, 0xffffff);
                break;
        }
        // Drawn after any scene so the ring sits on top. It is centred on (120,160) and shrinks as
        // the counter falls.
        if (this.eventFrames > 0) {
            this.eventFrames--;
            g.setColor(0x80c0ff);
            g.drawArc(120 - this.eventFrames * 6, 160 - this.eventFrames * 6, this.eventFrames * 12, this.eventFrames * 12, 0, 360);
        }
    }

    private void clear(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    private void drawImage(Graphics g, Image image, int x, int y) {
        if (image != null) {
            // Anchor 20 is Graphics.TOP|LEFT. A null image is skipped, leaving a gap instead of an
            // exception.
            g.drawImage(image, x, y, 20);
        }
    }

    private void text(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        // Anchors used across the file: 17 is TOP|HCENTER, 20 TOP|LEFT, 24 TOP|RIGHT, 36
        // BOTTOM|LEFT, 40 BOTTOM|RIGHT.
        g.drawString(text, x, y, anchor);
    }

    /** Entry index of the scene's text as one line. */
    private String say(BattleScreen s, int index) {
        try {
            // A 400 px width keeps most entries on one line, and only that first line is returned;
            // an entry that wraps to nothing gives "".
            String[] lines = BattleScreen.createLabels(s.mainText, index, 400);
            return lines.length == 0 ? "" : lines[0];
        } catch (StringIndexOutOfBoundsException ex) {
            // The canvas thread can draw while a scene change has not loaded the new text yet.
            return "";
        }
    }

    private int drawLines(Graphics g, String[] lines, int first, int x, int y, int count) {
        for (int i = first; i < lines.length && i < first + count; i++) {
            this.text(g, lines[i], x, y, 20, 0xffffff);
            y += this.font.getHeight() + 2;
        }
        return y;
    }

    /** One entry of a list; the selected one is framed. */
    private void row(Graphics g, String text, int y, boolean selected, int color) {
        if (selected) {
            g.setColor(0x4060c0);
            // The highlight spans x 30..210 and is 4 px taller than a line, so a centred string at
            // 120 sits inside it.
            g.fillRect(30, y - 2, 180, this.font.getHeight() + 4);
            g.setColor(0xffff00);
            g.drawRect(30, y - 2, 180, this.font.getHeight() + 4);
        }
        this.text(g, text, 120, y, 17, color);
    }

    private void drawList(Graphics g, BattleScreen s, int first, int count, int selected, int top) {
        for (int i = 0; i < count; i++) {
            // selected is compared with the position i in the list, not with the entry number
            // first + i.
            this.row(g, this.say(s, first + i), top + i * 24, i == selected, 0xffffff);
        }
    }

    private void drawYesNo(Graphics g, BattleScreen s, int selected, int y) {
        String[] words = new String[]{"是", "否"};
        for (int i = 0; i < 2; i++) {
            if (i == selected) {
                g.setColor(0xffff00);
                // The box is 40 px wide around each word: "是" centred at x 80 and "否" at x 160.
                g.drawRect(60 + i * 80, y - 2, 40, this.font.getHeight() + 4);
            }
            this.text(g, words[i], 80 + i * 80, y, 17, 0xffffff);
        }
    }

    private void softKeys(Graphics g, String left, String right) {
        // Bottom-anchored at y 316, one label against each side.
        this.text(g, left, 4, 316, 36, 0xffffff);
        this.text(g, right, 236, 316, 40, 0xffffff);
    }

    /** Logo, title, intro, loading, game over and ending: the scene's pictures and its text. */
    private void drawPictures(Graphics g, BattleScreen s, int scene) {
        // The picture advances once every 4 counts of counters[0]. Scenes 0 and 5 cycle uiImages
        // 0..2; for example, counter 13 gives frame 3, which is image 0.
        int frame = s.counters[0] / 4;
        if (scene == 0 || scene == 5) {
            this.drawImage(g, this.uiImages[frame % 3], 0, 0);
        } else {
            for (int i = 0; i < 4; i++) {
                // Other picture scenes stack four images, the third placed at y 120.
                this.drawImage(g, this.uiImages[i], 0, i == 2 ? 120 : 0);
            }
        }
        String[] lines = BattleScreen.createLabels(s.mainText, 0, 200);
        // Scene 4 shows labels prepared by refresh, from y 30; the rest show entry 0 of the scene
        // text from y 130.
        if (scene == 4) {
            lines = s.labels;
        }
        this.drawLines(g, lines, 0, 20, scene == 4 ? 30 : 130, 12);
        // && binds tighter than ||, so scenes 1 and 4 always show entry 1, while scene 31 shows it
        // only once counters[0] reaches 16, where update stops counting.
        if (scene == 1 || scene == 4 || scene == 31 && s.counters[0] >= 16) {
            this.text(g, this.say(s, 1), 120, 290, 17, 0xffff80);
        }
        if (scene == 5) {
            g.setColor(0xffffff);
            g.drawRect(40, 200, 160, 8);
            // 10 px per count, capped at the 160 px frame. update finishes loading at 16, which is
            // exactly a full bar.
            g.fillRect(40, 200, Math.min(160, s.counters[0] * 10), 8);
        }
    }

    private void drawPrompt(Graphics g, BattleScreen s, int scene) {
        if (scene == 127) {
            this.drawImage(g, this.backgroundImage, 0, 0);
            this.drawImage(g, this.cursorImage, 0, 100);
            this.drawImage(g, this.bannerImage, 0, 200);
        }
        this.drawLines(g, BattleScreen.createLabels(s.mainText, 0, 200), 0, 20, 130, 6);
        this.softKeys(g, this.say(s, 1), this.say(s, 2));
    }

    private void drawNewHero(Graphics g, BattleScreen s) {
        this.drawImage(g, this.uiImages[0], 0, 0);
        // pages[0] is the new-hero step. Step 0 chooses the class, whose portrait is uiImages[2 +
        // cursors[0]]. Step 1 edits stats with cursors[1], step 2 shows text, and step 3 confirms
        // with yes/no.
        switch (s.pages[0]) {
            case 0:
                this.drawImage(g, this.uiImages[2 + s.cursors[0]], 80, 20);
                this.text(g, "< " + this.game.heroNames[s.cursors[0]] + " >", 120, 130, 17, 0xffff00);
                this.drawLines(g, s.labels, 0, 20, 160, 8);
                break;
            case 1:
                this.text(g, this.game.heroNames[s.heroClass], 120, 12, 17, 0xffff00);
                this.drawStats(g, s, s.cursors[1], 40);
                this.drawLines(g, s.labels, 0, 20, 200, 5);
                break;
            case 2:
                this.drawLines(g, s.labels, 0, 20, 60, 10);
                break;
            case 3:
                this.drawLines(g, s.labels, 0, 20, 100, 4);
                this.drawYesNo(g, s, s.cursors[2], 180);
                break;
        }
    }

    /** The five stats with the editing row, the points left and max hp/mp. */
    private void drawStats(Graphics g, BattleScreen s, int selected, int top) {
        int[] values = new int[]{s.strength, s.agility, s.vitality, s.spirit, s.luck};
        // The game menu (scene 13) reads stat names from gameText, which refresh loads for it;
        // other scenes use the scene text. The names are entries 15..19.
        String text = this.game.scene == 13 ? s.gameText : s.mainText;
        for (int i = 0; i < 5; i++) {
            String name = BattleScreen.createLabels(text, 15 + i, 400)[0];
            this.row(g, name + "  " + values[i], top + i * 22, i == selected, 0xffffff);
        }
        // One row below the fifth stat (top + 88 + font), showing free points and the maximums.
        this.text(g, "+" + s.freePoints + "   HP " + s.maxHp + "   MP " + s.maxMp, 120, top + 114, 17, 0x80ff80);
    }

    private void drawField(Graphics g, BattleScreen s) {
        int top = 24;
        // Tiles are 16 px, drawn below the 24 px HUD bar; the map width is taken from row 0.
        for (int ty = 0; ty < s.tiles.length; ty++) {
            for (int tx = 0; tx < s.tiles[0].length; tx++) {
                // & 255 reads the signed byte as 0..255.
                int id = s.tiles[ty][tx] & 255;
                // 0 is floor, 1 wall, 5 the gate, 20 and up warps; anything else (the townsfolk
                // tiles 10..14) is orange.
                int color = id == 0 ? 0x406030 : id == 1 ? 0x605040 : id == 5 ? 0x8080ff : id >= 20 ? 0x2040a0 : 0xc08040;
                g.setColor(color);
                g.fillRect(tx * 16, top + ty * 16, 16, 16);
                if (id >= 10 && id <= 14) {
                    // Tile 10 is labelled "T" and tiles 11..14 "1".."4".
                    this.text(g, id == 10 ? "T" : "" + (id - 10), tx * 16 + 8, top + ty * 16 + 2, 17, 0xffffff);
                }
            }
        }
        for (int i = 0; i < s.enemies.length; i++) {
            PlayerStats e = s.enemies[i];
            if (e.isAlive) {
                // Kinds 7 and up are drawn larger and purple. Any enemy flashes white while
                // animFrame, set to 3 by a hit, is above 0.
                int size = e.classId >= 7 ? 14 : 10;
                g.setColor(e.animFrame > 0 ? 0xffffff : e.classId >= 7 ? 0xc000c0 : 0xd02020);
                g.fillRect(e.posX - size / 2, top + e.posY - size / 2, size, size);
                g.setColor(0x00ff00);
                // The hp bar is 12 px at full; for example, hp 5 of 20 gives 3 px. Math.max guards
                // a zero maxHp.
                g.fillRect(e.posX - 6, top + e.posY - size / 2 - 3, 12 * e.hp / Math.max(1, e.maxHp), 2);
            }
        }
        // Pink while stage is 3, when directions are mirrored.
        g.setColor(s.stage == 3 ? 0xff80ff : 0xffff40);
        g.fillArc(s.heroX - 6, top + s.heroY - 6, 12, 12, 0, 360);
        // Same mapping as the scene manager's dx/dy: 0 up, 1 down, 2 left, 3 right. The black tick
        // shows the facing.
        int fx = s.direction == 2 ? -1 : s.direction == 3 ? 1 : 0;
        int fy = s.direction == 0 ? -1 : s.direction == 1 ? 1 : 0;
        g.setColor(0);
        g.drawLine(s.heroX, top + s.heroY, s.heroX + fx * 6, top + s.heroY + fy * 6);
        g.setColor(0xffffff);
        if (s.swingTimer > 0) {
            // The swing ring is drawn 14 px ahead of the hero, where meleeAttack measures its
            // reach.
            g.drawArc(s.heroX + fx * 14 - 10, top + s.heroY + fy * 14 - 10, 20, 20, 0, 360);
        }
        if (s.skillTimer > 0) {
            g.drawArc(s.heroX - 40, top + s.heroY - 40, 80, 80, 0, 360);
        }
        // Only in aim mode with a target does a line join the hero to that enemy.
        if (s.heroAction == 3 && s.aimTarget >= 0) {
            PlayerStats t = s.enemies[s.aimTarget];
            g.drawLine(s.heroX, top + s.heroY, t.posX, top + t.posY);
        }
        // Drawn last so the black bars cover the map rows beneath them.
        this.drawHud(g, s);
    }

    private void drawHud(Graphics g, BattleScreen s) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 24);
        g.fillRect(0, 296, 240, 24);
        g.setColor(0xc02020);
        // A 60 px bar; for example, hp 30 of 120 gives 15 px. Math.max(0, hp) stops a dying hero's
        // negative hp from giving a negative width.
        g.fillRect(4, 4, 60 * Math.max(0, s.hp) / Math.max(1, s.maxHp), 6);
        g.setColor(0x2040e0);
        g.fillRect(4, 13, 60 * Math.max(0, s.mp) / Math.max(1, s.maxMp), 6);
        this.text(g, s.hp + "/" + s.maxHp, 68, 0, 20, 0xffffff);
        this.text(g, "Lv" + s.level + "  G" + s.gold, 236, 0, 24, 0xffff80);
        String[] keys = new String[]{"1", "7", "*"};
        for (int i = 0; i < 3; i++) {
            g.setColor(i == this.cursor ? 0xffff00 : 0x808080);
            g.drawRect(4 + i * 30, 298, 20, 20);
            this.drawImage(g, this.slotIcons[i], 5 + i * 30, 299);
            int idx = s.quickSlots[i];
            // The label is the slot's key, plus the stack size stats[1] when a bag slot is set.
            String count = idx < 0 ? keys[i] : keys[i] + ":" + s.items[idx].stats[1];
            this.text(g, count, 26 + i * 30, 318, 36, 0xffffff);
        }
        String[] skillKeys = new String[]{"3", "9", "#"};
        for (int i = 0; i < 3; i++) {
            int skill = s.quickSlots[3 + i];
            // Skill keys show the skill id, "A" for 15 (aim) and "-" for an empty key.
            this.text(g, skillKeys[i] + ":" + (skill < 0 ? "-" : skill == 15 ? "A" : "" + skill), 120 + i * 40, 300, 20, 0xc0c0ff);
        }
    }

    private void drawMapView(Graphics g, BattleScreen s) {
        this.drawImage(g, this.uiImages[1], 0, 0);
        // The map is scaled to 8 px per tile and centred on (120,160); for example, a 20-tile-wide
        // map starts at x 40.
        int scale = 8;
        int left = 120 - s.tiles[0].length * scale / 2;
        int top = 160 - s.tiles.length * scale / 2;
        for (int ty = 0; ty < s.tiles.length; ty++) {
            for (int tx = 0; tx < s.tiles[0].length; tx++) {
                int id = s.tiles[ty][tx] & 255;
                g.setColor(id == 0 ? 0x406030 : id == 1 ? 0x605040 : id >= 20 ? 0x2040a0 : 0xc08040);
                g.fillRect(left + tx * scale, top + ty * scale, scale, scale);
            }
        }
        g.setColor(0xffff40);
        // The hero's pixel position is halved (scale/16) into minimap pixels.
        g.fillRect(left + s.heroX * scale / 16 - 3, top + s.heroY * scale / 16 - 3, 6, 6);
        this.text(g, this.say(s, 0) + " " + s.mapId, 120, 20, 17, 0xffffff);
    }

    private void drawSlots(Graphics g, BattleScreen s, int scene) {
        int page = s.pages[0];
        // The save screen (33) has an intro page 0, so its pick and ask pages sit one later than
        // on the slot screens 7 and 21.
        boolean picking = scene == 33 ? page == 1 : page == 0;
        boolean asking = scene == 33 ? page == 2 : page == 1;
        // The intro page and any page after the question show text only.
        if (scene == 33 && page == 0 || page >= 2 && !asking) {
            this.drawLines(g, s.labels, 0, 20, 120, 6);
            return;
        }
        for (int i = 0; i < 3; i++) {
            this.row(g, this.say(s, 6) + " " + (i + 1), 40 + i * 24, i == s.cursors[0], 0xffffff);
        }
        // The summary comes from refresh, which reads the slot under cursors[0] each time the
        // cursor moves.
        if (!s.slotUsed) {
            this.text(g, this.say(s, 1), 120, 130, 17, 0xc0c0c0);
        } else {
            int[] d = s.slotSummary;
            // d[0] indexes heroNames, d[1] is the level, d[2..5] hp and mp, d[6] gold, and d[7]
            // and d[8] follow word entries 7 and 8.
            this.text(g, this.game.heroNames[d[0]] + "  Lv" + d[1] + "  G" + d[6], 120, 130, 17, 0xffffff);
            this.text(g, "HP " + d[2] + "/" + d[3] + "  MP " + d[4] + "/" + d[5], 120, 148, 17, 0xffffff);
            this.text(g, this.say(s, 7) + " " + d[7] + "  " + this.say(s, 8) + " " + d[8], 120, 166, 17, 0xffffff);
        }
        if (asking) {
            this.drawLines(g, s.labels, 0, 20, 200, 3);
            this.drawYesNo(g, s, s.cursors[1], 260);
        } else if (picking) {
            this.text(g, "< >", 120, 200, 17, 0xffff80);
        }
    }

    private void drawOptions(Graphics g, BattleScreen s) {
        String[] values = new String[]{
            "" + MusicManager.musicLevel,
            this.say(s, 5 + this.game.difficulty),
            this.say(s, this.game.soundOn ? 3 : 4)
        };
        for (int i = 0; i < 3; i++) {
            this.row(g, this.say(s, i) + "  < " + values[i] + " >", 100 + i * 30, i == s.cursors[0], 0xffffff);
        }
    }

    private void drawGameMenu(Graphics g, BattleScreen s) {
        int tab = s.pages[0];
        int shift = 0;
        if (this.tabFrames > 0) {
            // A move to a tab on the right starts the page to the right and slides it left; the
            // offset falls 40 px per paint.
            shift = (tab > this.tabFrom ? 1 : -1) * this.tabFrames * 40;
            this.tabFrames--;
        }
        // The tab bar is drawn before the translate, so it stays still while the page slides.
        for (int i = 0; i < 5; i++) {
            g.setColor(i == tab ? 0x4060c0 : 0x202040);
            g.fillRect(i * 48, 0, 47, 18);
            this.text(g, this.say(s, 40 + i), i * 48 + 24, 2, 17, 0xffffff);
        }
        g.translate(shift, 0);
        int page = s.pages[1];
        switch (tab) {
            case 0:
                this.drawImage(g, this.panels[0], 80, 24);
                this.text(g, this.game.heroNames[s.heroClass] + "  Lv" + s.level + "  EXP " + s.exp, 120, 130, 17, 0xffff00);
                this.text(g, "HP " + s.hp + "/" + s.maxHp + "  MP " + s.mp + "/" + s.maxMp, 120, 150, 17, 0xffffff);
                this.text(g, "G " + s.gold, 120, 170, 17, 0xffff80);
                break;
            case 1:
                if (page == 2) {
                    this.drawLines(g, s.labels, 0, 20, 40, 10);
                    break;
                }
                // Outside page 1, -1 is passed so no stat row is highlighted.
                this.drawStats(g, s, page == 1 ? s.cursors[0] : -1, 24);
                for (int i = 0; i < 10; i++) {
                    // Ten derived stats in two columns 115 px apart and 16 px rows; for example,
                    // stat 3 goes at (125,182).
                    this.text(g, this.game.statLabels[i] + s.heroStats[i], 10 + (i % 2) * 115, 166 + (i / 2) * 16, 20, 0xc0c0c0);
                }
                if (page == 3) {
                    this.drawYesNo(g, s, s.cursors[2], 250);
                }
                this.drawLines(g, s.labels, 0, 20, 270, 2);
                break;
            case 2:
                // The hero's bag has 4 columns; the cursor appears once a sub-page past 0 is open.
                this.drawBag(g, s, s.items, 4, s.tabIndex, s.pageIndex, s.scrollY, page > 0);
                this.drawItemPage(g, s, page);
                break;
            case 3:
                for (int i = 0; i < 6; i++) {
                    // Row 0 is entry 60, aim. Each class owns five skill entries after it; for
                    // example, class 2, row 3 gives 60 + 10 + 3 = 73.
                    this.row(g, this.say(s, 60 + (i == 0 ? 0 : s.heroClass * 5 + i)), 30 + i * 22, page > 0 && i == s.cursors[0], 0xffffff);
                }
                for (int i = 0; i < 3; i++) {
                    int skill = s.quickSlots[3 + i];
                    // Matches the rows above: skill 15 reads entry 60, and skill k reads 60 + k +
                    // 1.
                    String held = skill < 0 ? "-" : this.say(s, 60 + (skill == 15 ? 0 : skill + 1));
                    this.text(g, new String[]{"3", "9", "#"}[i] + ": " + held, 10, 170 + i * 18, 20, page == 2 && i == s.cursors[1] ? 0xffff00 : 0xc0c0ff);
                }
                this.drawLines(g, s.altLabels, 0, 20, 230, 4);
                break;
            case 4:
                this.row(g, s.labels.length > 0 ? s.labels[0] : "-", 40, page == 1 && s.cursors[0] == 0, 0xffffff);
                this.row(g, s.altLabels.length > 0 ? s.altLabels[0] : "-", 70, page == 1 && s.cursors[0] == 1, 0xffffff);
                if (page == 2) {
                    this.drawLines(g, s.cursors[0] == 0 ? s.labels : s.altLabels, 1, 20, 110, 8);
                    int count = s.cursors[0] == 0 ? s.chapterCounters[0] : s.sideQuestCounters[0];
                    this.text(g, "" + count, 120, 260, 17, 0x80ff80);
                }
                break;
        }
        g.translate(-shift, 0);
    }

    /** The bag's action list, quick slot and drop pages and the item's text. */
    private void drawItemPage(Graphics g, BattleScreen s, int page) {
        // Pages 0, 1 and 5 have no overlay.
        if (page < 2 || page == 5) {
            return;
        }
        g.setColor(0x000020);
        g.fillRect(10, 170, 220, 120);
        this.drawLines(g, s.labels, 0, 16, 174, 4);
        if (page == 2) {
            for (int i = 0; i < 5; i++) {
                g.setColor(i == s.cursors[0] ? 0xffff00 : 0x808080);
                // The five actions are entries 50..54, 44 px apart; drawString is called directly
                // so the highlight colour set above stays.
                g.drawString(this.say(s, 50 + i), 16 + i * 44, 250, 20);
            }
        } else {
            this.drawLines(g, s.altLabels, 0, 16, 236, 2);
            if (page == 3) {
                // Page 3 shows the key of the quick slot being chosen; the other pages ask yes or
                // no.
                this.text(g, new String[]{"1", "7", "*"}[s.cursors[2]], 120, 270, 17, 0xffff00);
            } else {
                this.drawYesNo(g, s, s.cursors[2], 270);
            }
        }
    }

    /** A grid of items, columns wide, 4 rows shown from row scroll. */
    private void drawBag(Graphics g, BattleScreen s, Item[] items, int columns, int cx, int cy, int scroll, boolean showCursor) {
        int size = 40;
        // Cells are 40 px, centred: 4 columns start at x 40 and 3 at x 60.
        int left = 120 - columns * size / 2;
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < columns; c++) {
                // Index in the item array; for example, 4 columns, scroll 1, r 0, c 2 gives 6.
                int idx = c + (r + scroll) * columns;
                int x = left + c * size;
                int y = 26 + r * size;
                g.setColor(0x303050);
                g.fillRect(x, y, size - 2, size - 2);
                if (idx < items.length && items[idx].itemId != 0) {
                    Item item = items[idx];
                    // itemImages is used only for the hero's own bag and when that entry is
                    // loaded; everything else comes from the icon cache.
                    this.drawImage(g, items == s.items && this.itemImages[idx] != null ? this.itemImages[idx] : this.icon(item.itemId), x + 2, y + 2);
                    this.text(g, item.name.length() > 3 ? item.name.substring(0, 3) : item.name, x + 1, y + 2, 20, 0xffffff);
                    // "E" marks an equipped item (state 1); otherwise stackables in the hero's own
                    // bag show their count.
                    String note = item.state == 1 ? "E" : item.tier >= 7 && items == s.items ? "x" + item.stats[1] : "";
                    this.text(g, note, x + size - 4, y + size - 4, 40, 0xffff80);
                }
                // cy is an absolute row, so the cursor is drawn only while its row is inside the
                // four shown.
                if (showCursor && c == cx && r + scroll == cy) {
                    g.setColor(0xffff00);
                    g.drawRect(x - 1, y - 1, size, size);
                }
            }
        }
    }

    private void drawShop(Graphics g, BattleScreen s, int scene) {
        this.drawImage(g, this.uiImages[0], 0, 0);
        int page = s.pages[0];
        this.text(g, "G " + s.gold, 236, 4, 24, 0xffff80);
        if (scene == 16) {
            // Reads then decrements, giving offsets 200, 150, 100 and 50 over four paints.
            int shift = this.detailFrames > 0 ? this.detailFrames-- * 50 : 0;
            for (int i = 0; i < 5; i++) {
                this.row(g, s.shopItems[i].name, 30 + i * 22, i == s.cursors[0], 0xffffff);
                this.drawImage(g, this.icon(s.shopItems[i].itemId), 36, 30 + i * 22);
            }
            if (page == 1) {
                g.setColor(0x000020);
                g.fillRect(10 + shift, 150, 220, 150);
                this.drawLines(g, s.labels, 0, 16 + shift, 156, 8);
            }
            return;
        }
        // Page 0 is the greeting, with two buttons from word entries 0 and 1.
        if (page == 0) {
            this.drawImage(g, this.uiImages[1], 80, 24);
            for (int i = 0; i < 2; i++) {
                g.setColor(i == s.cursors[0] ? 0xffff00 : 0x808080);
                g.drawRect(40 + i * 90, 150, 70, 20);
                this.text(g, this.say(s, i), 75 + i * 90, 152, 17, 0xffffff);
            }
            return;
        }
        // Pages 1 and 3 show the stock in 3 columns; the other pages show the hero's bag. The
        // cursor is drawn only on the browsing pages 1 and 2.
        boolean buying = page == 1 || page == 3;
        if (buying) {
            this.drawBag(g, s, s.shopItems, 3, s.shopTab, s.shopPage, s.shopScrollY, page == 1);
        } else {
            this.drawBag(g, s, s.items, 4, s.tabIndex, s.pageIndex, s.scrollY, page == 2);
        }
        if (page >= 3) {
            g.setColor(0x000020);
            g.fillRect(10, 190, 220, 110);
            this.drawLines(g, s.labels, 0, 16, 194, 4);
            this.drawLines(g, s.altLabels, 0, 16, 258, 1);
            // Page 4 hides the quantity chooser.
            if (page != 4) {
                this.text(g, "< " + s.quantity + " >", 120, 278, 17, 0xffff00);
            }
        }
    }

    private void drawDialogue(Graphics g, BattleScreen s) {
        this.drawImage(g, this.uiImages[1], 0, 60);
        this.drawImage(g, this.uiImages[2], 140, 60);
        g.setColor(0x000020);
        g.fillRect(8, 200, 224, 112);
        g.setColor(0xffffff);
        g.drawRect(8, 200, 224, 112);
        // Maps 23, 29 and 37 are the ones openDialogue gives their own entries; there the
        // speaker's name is hidden.
        String speaker = s.mapId == 23 || s.mapId == 29 || s.mapId == 37 ? "???" : this.say(s, 10 + s.npcIndex);
        this.text(g, speaker, 16, 204, 20, 0xffff80);
        // update adds animState to reveal each frame, so with a step of 2, ten characters show
        // after five frames; Math.min keeps the substring inside the line.
        int shown = Math.min(s.line.length(), s.reveal + s.textScroll);
        String[] lines = this.game.musicManager.wrapText(s.line.substring(0, shown) + "/", 200);
        this.drawLines(g, lines, 0, 16, 222, 5);
        // The line counter appears only once the whole line is revealed.
        if (s.confirmed) {
            this.text(g, (s.lineIndex + 1) + "/" + s.lineCount, 224, 308, 40, 0x808080);
        }
    }

    private void drawResult(Graphics g, BattleScreen s) {
        // Reads then decrements. At grow 40 the panel is 120×40 at (60,140), and at 0 it is the
        // full 200×80 at (20,120).
        int grow = this.transitionFrames > 0 ? this.transitionFrames-- * 10 : 0;
        g.setColor(0x000040);
        g.fillRect(20 + grow, 120 + grow / 2, 200 - grow * 2, 80 - grow);
        g.setColor(0xffffff);
        g.drawRect(20 + grow, 120 + grow / 2, 200 - grow * 2, 80 - grow);
        // The message lines are drawn only once the panel has finished growing.
        if (grow == 0) {
            this.drawLines(g, s.resultLines, 0, 30, 140, 3);
        }
    }
}
