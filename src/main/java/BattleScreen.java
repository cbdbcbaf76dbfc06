import java.util.Random;

/**
 * Scene manager: the state of every scene and the rules of the game. GameScreen calls update()
 * once a frame; the renderer draws what it holds.
 */
public final class BattleScreen {
    /** The canvas; static so that the screen's paint can read the scene through it. */
    public static GameScreen game;
    /** Set by TCA.pauseApp: the field stands still. */
    public boolean active = false;
    /** Step of the screens' animations: 1 in fast mode, 2 otherwise. */
    public byte animState = 2;
    /** How scene 5 was entered: 0 new game, 1 a saved slot, 2 a warp. */
    public byte entryKind = 0;
    /** Counters of the current scene; on the new-hero and stat pages 0..4 are floors, 5 points. */
    public int[] counters = new int[6];
    /** Cursors of the current scene. */
    public byte[] cursors = new byte[3];
    /** Page and sub-page of the current scene. */
    public byte[] pages = new byte[2];
    public String mainText = null;
    public String gameText = null;
    public String[] labels = new String[0];
    public String[] altLabels = new String[0];
    /** 1 for the prompt's left soft key, 2 for the right; 0 while unanswered. */
    public byte promptAnswer = 0;

    // hero
    public byte heroClass = 0;
    public int strength;
    public int agility;
    public int vitality;
    public int spirit;
    public int luck;
    public int freePoints;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int gold;
    /** Base attack, base defense, attack, defense, energy, hp, mp, hit, attack rate, evasion. */
    public int[] heroStats = new int[10];
    int level = 1;
    int exp = 0;
    public Item[] items = new Item[28];
    public Item[] shopItems = new Item[21];
    /** Quick slots 0..2 (bag indices) and skill keys 3..5 (skill ids, 15 aim); -1 empty. */
    public int[] quickSlots = new int[6];
    /** Bag index of the equipped item of each tier 0..6, -1 for none. */
    private int[] equipped = new int[7];

    // field
    public int mapId = 0;
    /** 0 free, 2 input locked (map change or dying), 3 directions mirrored. */
    public int stage = 0;
    /** 0 idle, 1 walking, 2 melee, 3 aim, 4 skill, 5 dash/charge, 6 event lock. */
    public byte heroAction = 0;
    /** 0 up, 1 down, 2 left, 3 right. */
    public byte direction = 1;
    /** -1 none, 0 walking, 1 charging. */
    public byte lastAction = -1;
    public byte comboStep = 0;
    public boolean attackQueued = false;
    public long lastAttackTime = 0L;
    public boolean chargeStarted = false;
    public int aimTarget = -1;
    public byte pendingSkill = 0;
    public int castTimer = 0;
    public boolean isCasting = false;
    public boolean isStunned = false;
    public int cooldownReset = 0;
    /** Tile under the hero and tile it faces; a warp id here moves the hero. */
    public int[] heroTiles = new int[2];
    public int eventDelay = 0;
    public int eventTimer = 0;
    public PlayerStats[] enemies = new PlayerStats[8];
    byte[][] tiles = new byte[1][1];
    int heroX;
    int heroY;
    /** Frames left of the last melee swing and skill, for drawing, and to the next shot. */
    int swingTimer;
    int skillTimer;
    private int shotTimer;
    private int confuseTimer;
    private int stunTimer;
    private int dashTimer;
    private int deathTimer;
    private int pendingWarp = -1;
    private int[] spawns = new int[24];
    private int spawnCount = 0;
    private Random random = new Random();

    // townsfolk and story
    /** Townsperson met: 0 the elder, 1..4 the townsfolk. */
    public byte npcIndex = 0;
    /** Townsperson whose report is due, -1 for none. */
    public int reportDue = -1;
    /** Townsfolk visited (chapters 0 and 21). */
    public byte[] townsfolkVisited = new byte[5];
    public byte[] achievements = new byte[2];
    public byte[] unlockFlags = new byte[32];
    public byte chapter = 0;
    /** 0 goal open, 1 goal met, 2 rewarded, 3 held back. */
    public byte chapterSub = 0;
    public int[] chapterCounters = new int[3];
    public int sideQuest = 0;
    public int nextSideQuest = 0;
    /** 0 open, 1 goal met, 2 rewarded. */
    public int sideQuestState = 0;
    public int[] sideQuestCounters = new int[1];
    public boolean sideQuestCleared = false;
    public boolean sideQuestFinished = false;
    public boolean hasGoldMark = false;
    public boolean hasPercentMark = false;
    /** Non-zero while the dialogue is the side quest's. */
    public byte sideQuestDialogue = 0;
    public boolean keyLatch = false;
    public boolean confirmed = false;
    public int lineCount = 0;
    public int lineIndex = 0;
    public int blinkState = 0;
    public byte step = 0;
    public int textScroll = 0;
    private String[] lines = new String[0];
    String line = "";
    int reveal = 0;
    private int[] chapterRow;

    // menus, shop, crafting, results, saves
    public byte tabIndex;
    public byte cursorX;
    public byte pageIndex;
    public byte cursorY;
    public byte scrollX;
    public byte scrollY;
    public byte shopTab;
    public byte shopPage;
    public byte shopScrollX;
    public byte shopScrollY;
    public byte shopCursorX;
    public byte shopCursorY;
    public int optionCount = 0;
    public byte quantity = 1;
    public int ringType = 0;
    public int resultCode = 0;
    /** Result message shown in scene 30 and the scene it returns to. */
    String[] resultLines = new String[0];
    private int resultFrom;
    private int offerSave;
    public boolean slotUsed = false;
    public int progressStage = 0;
    /** Summary of the slot under the cursor, as MusicManager.loadStats reads it. */
    int[] slotSummary = new int[10];
    private int[] saveData = new int[300];
    private int[] editBackup = new int[2];
    private int shownScene = -1;

    /**
     * Every slot starts as an empty Item(0) and every enemy as a PlayerStats, so the arrays never
     * hold null. Quick slots and equipment start at -1, meaning none.
     */
    public BattleScreen(GameScreen game) {
        BattleScreen.game = game;
        for (int i = 0; i < 28; i++) {
            this.items[i] = new Item(0);
        }
        for (int i = 0; i < 21; i++) {
            this.shopItems[i] = new Item(0);
        }
        for (int i = 0; i < 8; i++) {
            this.enemies[i] = new PlayerStats();
        }
        for (int i = 0; i < 6; i++) {
            this.quickSlots[i] = -1;
        }
        for (int i = 0; i < 7; i++) {
            this.equipped[i] = -1;
        }
    }

    /**
     * Wrapped lines of entry index (written "NNN: text/") of a text resource.
     */
    public static String[] createLabels(String text, int index, int width) {
        // A text that is not loaded yet gives no lines.
        if (text == null) {
            return new String[0];
        }
        // Entries are looked up by a three-digit key: index 7 is "007".
        return BattleScreen.game.musicManager.wrapText(MusicManager.extractValue(text, BattleScreen.key(index)), width);
    }

    /**
     * Writes option.dat in the order GameScreen reads it back: music level, difficulty, and the
     * two sound flags with 0 meaning on.
     */
    public static void saveOptions() {
        // Four ints of 4 bytes each: the music level at 0, the difficulty at 4, then the two sound
        // flags at 8 and 12, written 0 for on.
        byte[] data = new byte[16];
        MusicManager.writeInt(MusicManager.musicLevel, data, 0);
        MusicManager.writeInt(BattleScreen.game.difficulty, data, 4);
        MusicManager.writeInt(BattleScreen.game.musicManager.soundEnabled ? 0 : 1, data, 8);
        MusicManager.writeInt(BattleScreen.game.soundOn ? 0 : 1, data, 12);
        MusicManager.writeRecord("option.dat", data);
    }

    /** Starts the logo. */
    public void initScene() {
        this.counters[0] = 0;
        game.setScene((byte) 0);
    }

    /** Loads the help page pages[0] and counts its lines. */
    public void loadHelpPage() {
        this.labels = createLabels(this.mainText, this.pages[0], 200);
        this.counters[0] = this.labels.length;
        this.cursors[0] = 0;
    }

    /**
     * Called after every scene change (and by the slot screens after each move): on entering a
     * scene it resets that scene's cursors and loads its texts. On the slot screens it reads the
     * summary of slot cursors[0] and answers 2 when that slot is empty.
     */
    public int refresh() {
        int scene = game.scene;
        // A scene counts as entered when it differs from the one seen at the last call. Only then
        // are counters[0] and mainText reset, so repeated calls on the slot screens keep their
        // page.
        boolean entered = scene != this.shownScene;
        this.shownScene = scene;
        if (entered) {
            this.counters[0] = 0;
            this.mainText = this.readText(scene);
        }
        switch (scene) {
            case 7:
            case 21:
            case 33:
                if (entered) {
                    this.pages[0] = 0;
                    this.cursors[0] = 0;
                    this.cursors[1] = 0;
                    this.labels = createLabels(this.mainText, 0, 200);
                }
                // Slot files are named after the cursor, ehslot_0.dat to ehslot_2.dat. The answer
                // is 1 for a used slot and 2 for an empty one, and every other scene answers 0.
                String name = "ehslot_" + this.cursors[0] + ".dat";
                this.slotUsed = RecordChecker.exists(name);
                if (this.slotUsed) {
                    this.slotSummary = game.musicManager.loadStats(name);
                    return 1;
                }
                return 2;
            case 2:
            case 8:
            case 20:
            case 22:
            case 23:
            case 34:
                if (entered) {
                    this.cursors[0] = 0;
                }
                break;
            case 3:
                // Scenes 3, 9, 24 and 13..17 reset their pages and cursors at every call, not only
                // on entering.
                this.pages[0] = 0;
                this.cursors[0] = 0;
                this.cursors[1] = 0;
                this.labels = createLabels(this.mainText, 1, 116);
                break;
            case 4:
                this.labels = createLabels(this.mainText, 0, 200);
                break;
            case 9:
            case 24:
                this.pages[0] = 0;
                this.loadHelpPage();
                break;
            case 13:
                this.pages[1] = 0;
                this.cursors[0] = 0;
                this.gameText = this.readText(3);
                this.labels = createLabels(this.mainText, 4, 132);
                this.altLabels = new String[0];
                this.resetBagCursor();
                break;
            case 14:
            case 19:
                this.cursors[0] = 0;
                break;
            case 15:
            case 16:
                this.pages[0] = 0;
                this.cursors[0] = 0;
                this.loadStock(scene == 15 ? this.npcIndex : 0);
                break;
            case 17:
                this.openDialogue();
                break;
        }
        return 0;
    }

    /**
     * Once a frame: carries out the scene's state. The renderer draws it afterwards.
     */
    public void update() {
        game.inputHandler.finished = false;
        switch (game.scene) {
            case 0:
            case 21:
            case 31:
                // Scene 31 counts only up to 16, where the renderer shows its prompt. Scenes 0 and
                // 21 keep counting.
                if (game.scene != 31 || this.counters[0] < 16) {
                    this.counters[0] += this.animState;
                }
                break;
            case 99:
                if (this.promptAnswer != 0) {
                    game.soundOn = this.promptAnswer == 1;
                    game.setScene((byte) 1);
                }
                break;
            case 5:
                this.counters[0] += this.animState;
                // Loading ends at 16, after 8 frames at step 2 or 16 at step 1.
                if (this.counters[0] >= 16) {
                    this.finishLoading();
                }
                break;
            case 6:
                this.updateField();
                break;
            case 17:
                this.keyLatch = false;
                // The dialogue reveals animState characters a frame. The line is confirmed once
                // reveal + textScroll covers it.
                this.reveal += this.animState;
                if (this.reveal + this.textScroll >= this.line.length()) {
                    this.confirmed = true;
                }
                break;
            case 30:
                this.counters[0]++;
                // The result shows for 13 frames after setResult set the counter to 0.
                if (this.counters[0] > 12) {
                    this.closeResult();
                }
                break;
            case 32:
                this.counters[0]++;
                if (this.counters[0] > 60) {
                    // After 61 frames all images are freed and a new scene manager replaces this
                    // one, so none of this game's state is kept. This object is no longer
                    // game.sceneManager afterwards.
                    game.sceneController.release();
                    game.sceneManager = new BattleScreen(game);
                    game.setScene((byte) 2);
                }
                break;
            case 33:
                // The saved message stays for 12 frames, then the field returns.
                if (this.pages[0] == 3 && ++this.counters[0] > 12) {
                    game.setScene((byte) 6);
                }
                break;
        }
    }

    // ---------------------------------------------------------------- new hero and loading

    /**
     * The hero chosen on the new-hero page becomes heroClass, with its class's base stats, the points
     * to spend and their floors.
     */
    public void chooseHero() {
        this.heroClass = this.cursors[0];
        // heroes.txt columns: 0..4 the five stats, 5 max hp, 6 max mp, 7 free points, 8 starting
        // gold, 9 starting item.
        int[] row = this.row("/text/heroes.txt", this.heroClass);
        this.strength = row[0];
        this.agility = row[1];
        this.vitality = row[2];
        this.spirit = row[3];
        this.luck = row[4];
        this.maxHp = row[5];
        this.maxMp = row[6];
        this.freePoints = row[7];
        this.beginStatEdit();
    }

    /** Scene 5: 0 starts a new game, 1 reads the chosen slot, 2 finishes a warp. */
    private void finishLoading() {
        if (this.entryKind == 0) {
            this.hp = this.maxHp;
            this.mp = this.maxMp;
            this.level = 1;
            this.exp = 0;
            int[] row = this.row("/text/heroes.txt", this.heroClass);
            this.gold = row[8];
            // The class's starting item goes in with state 1 (equipped), and three of item 100
            // with state 0. rebuildEquipSlots then finds the equipped one.
            this.addItem(row[9], 1, 1);
            this.addItem(100, 3, 0);
            this.rebuildEquipSlots();
            this.chapter = 0;
            // The chapter row must be loaded before the field runs, since hitEnemy and
            // advanceChapter read it.
            this.loadChapter();
            this.sideQuest = 0;
            this.loadMap(0, -1, -1);
        } else if (this.entryKind == 1) {
            this.readSave(game.musicManager.loadIntTable("ehslot_" + this.cursors[0] + ".dat"));
        } else {
            // Scene 5 is current here, so warp loads the map at once instead of coming back to
            // scene 5.
            this.warp(this.pendingWarp);
        }
        // readSave and warp don't derive heroStats, so this does it for every kind of entry before
        // the field runs.
        this.recalculateStats();
        game.sceneController.refreshSlots();
        game.setScene((byte) 6);
    }

    // ---------------------------------------------------------------- field

    private void updateField() {
        // While active is set, nothing on the field changes, not even its timers.
        if (this.active) {
            return;
        }
        this.readTiles();
        if (this.castTimer > 0) {
            this.castTimer--;
        }
        if (this.skillTimer > 0 && --this.skillTimer == 0) {
            this.isCasting = false;
        }
        if (this.swingTimer > 0) {
            this.swingTimer--;
        }
        if (this.shotTimer > 0) {
            this.shotTimer--;
        }
        if (this.confuseTimer > 0 && --this.confuseTimer == 0 && this.stage == 3) {
            this.stage = 0;
        }
        if (this.stunTimer > 0 && --this.stunTimer == 0) {
            this.isStunned = false;
        }
        if (this.eventTimer > 0) {
            this.eventTimer--;
        }
        // A dead hero is locked (stage 2), and the 9th frame with hp at 0 or below opens scene 31.
        // The timers above keep running during that time.
        if (this.hp <= 0) {
            this.stage = 2;
            if (++this.deathTimer > 8) {
                this.deathTimer = 0;
                this.counters[0] = 0;
                game.setScene((byte) 31);
            }
            return;
        }
        if (this.eventDelay > 0) {
            // eventDelay holds the warp for 3 frames. readTiles doesn't run meanwhile, so
            // heroTiles[0] still holds the warp id that started it.
            if (--this.eventDelay == 0) {
                this.heroAction = 0;
                this.stage = 0;
                this.warp(this.heroTiles[0]);
            }
            return;
        }
        // A warp tile (id 20 and up) under the hero locks input and starts the 3-frame delay.
        if (this.heroTiles[0] >= 20) {
            this.stage = 2;
            this.eventDelay = 3;
            return;
        }
        switch (this.heroAction) {
            case 0:
                // Idle: confirm attacks, unless the hero faces someone to talk to or the gate.
                int faced = this.heroTiles[1];
                this.lastAction = (byte) (faced == 5 || faced >= 10 && faced <= 14 ? 0 : -1);
                break;
            case 1:
                if (!this.isStunned) {
                    this.move(this.direction, 4);
                }
                break;
            case 2:
                this.meleeAttack();
                break;
            case 3:
                this.aim();
                break;
            case 4:
                this.castSkill(this.pendingSkill);
                break;
            case 5:
                this.dash();
                break;
        }
        this.updateEnemies();
    }

    /** Reads the tile under the hero and the one it faces, unless a warp is pending. */
    private void readTiles() {
        if (this.eventDelay > 0 || this.heroAction == 6) {
            return;
        }
        this.heroTiles[0] = this.tileAt(this.heroX, this.heroY);
        this.heroTiles[1] = this.tileAt(this.heroX + this.dx(this.direction) * 16, this.heroY + this.dy(this.direction) * 16);
        // A boss that still waits to talk counts as someone to talk to.
        PlayerStats boss = this.enemies[0];
        if (boss.isAlive && boss.classId == 9
                && Math.abs(boss.posX - this.heroX - this.dx(this.direction) * 16) < 12
                && Math.abs(boss.posY - this.heroY - this.dy(this.direction) * 16) < 12) {
            this.heroTiles[1] = 10;
        }
    }

    private int dx(int dir) {
        return dir == 2 ? -1 : dir == 3 ? 1 : 0;
    }

    private int dy(int dir) {
        return dir == 0 ? -1 : dir == 1 ? 1 : 0;
    }

    /** Tile id at a pixel; outside the map is wall. */
    private int tileAt(int x, int y) {
        // >> 4 divides by 16, the tile size in pixels. x and y are tested for being below 0 before
        // the indices are used, and outside the map counts as wall.
        int tx = x >> 4;
        int ty = y >> 4;
        if (x < 0 || y < 0 || ty >= this.tiles.length || tx >= this.tiles[0].length) {
            return 1;
        }
        return this.tiles[ty][tx] & 255;
    }

    private boolean solid(int x, int y) {
        int id = this.tileAt(x, y);
        // Floor (0) and warp ids (20 and up) can be walked on. Walls, the gate and the townsfolk
        // cannot.
        return id != 0 && id < 20;
    }

    /** Moves the hero, stopped by walls; returns whether it moved. */
    private boolean move(int dir, int speed) {
        int nx = this.heroX + this.dx(dir) * speed;
        int ny = this.heroY + this.dy(dir) * speed;
        // Tests the point 6 pixels beyond the new centre, the hero's radius. Moving right by 4
        // from x 40 checks x 50.
        if (this.solid(nx + this.dx(dir) * 6, ny + this.dy(dir) * 6)) {
            return false;
        }
        this.heroX = nx;
        this.heroY = ny;
        return true;
    }

    private int attackPower() {
        return this.heroStats[0] + this.heroStats[2];
    }

    private void meleeAttack() {
        int reachX = this.heroX + this.dx(this.direction) * 14;
        int reachY = this.heroY + this.dy(this.direction) * 14;
        // Each combo step adds half the power: power 20 at steps 0, 1 and 2 gives 20, 30 and 40.
        // Multiplying before dividing keeps the fraction.
        int damage = this.attackPower() * (10 + this.comboStep * 5) / 10;
        // Every living enemy within 18 pixels of the point 14 ahead is hit, so one swing can hit
        // several.
        for (int i = 0; i < 8; i++) {
            PlayerStats e = this.enemies[i];
            if (e.isAlive && Math.abs(e.posX - reachX) < 18 && Math.abs(e.posY - reachY) < 18) {
                this.hitEnemy(e, damage);
            }
        }
        this.swingTimer = 3;
        // One swing per action: the hero goes back to idle at once.
        this.heroAction = 0;
        this.attackQueued = true;
        this.lastAttackTime = System.currentTimeMillis();
    }

    private void dash() {
        // On the first frame of a dash every enemy's actionState is cleared. A hit sets it to 1,
        // so each enemy is hit at most once per dash.
        if (this.dashTimer == 0) {
            this.dashTimer = 6;
            for (int i = 0; i < 8; i++) {
                this.enemies[i].actionState = 0;
            }
        }
        // The dash moves 8 pixels a frame for 6 frames, up to 48 pixels. Only a charged dash
        // (chargeStarted) does damage, twice the attack power.
        this.move(this.direction, 8);
        if (this.chargeStarted) {
            for (int i = 0; i < 8; i++) {
                PlayerStats e = this.enemies[i];
                if (e.isAlive && e.actionState == 0 && Math.abs(e.posX - this.heroX) < 16 && Math.abs(e.posY - this.heroY) < 16) {
                    e.actionState = 1;
                    this.hitEnemy(e, this.attackPower() * 2);
                }
            }
        }
        if (--this.dashTimer == 0) {
            this.heroAction = 0;
            this.chargeStarted = false;
            this.lastAction = -1;
        }
    }

    /** Turns to the nearest living enemy and shoots it every third frame. */
    private void aim() {
        this.aimTarget = -1;
        // Distance is Manhattan. Dead enemies are measured too but never chosen.
        int best = 100000;
        for (int i = 0; i < 8; i++) {
            PlayerStats e = this.enemies[i];
            int d = Math.abs(e.posX - this.heroX) + Math.abs(e.posY - this.heroY);
            if (e.isAlive && d < best) {
                best = d;
                this.aimTarget = i;
            }
        }
        if (this.aimTarget < 0) {
            return;
        }
        PlayerStats e = this.enemies[this.aimTarget];
        int ex = e.posX - this.heroX;
        int ey = e.posY - this.heroY;
        // The hero turns along the larger distance, and a tie turns it up or down.
        if (Math.abs(ex) > Math.abs(ey)) {
            this.direction = (byte) (ex < 0 ? 2 : 3);
        } else {
            this.direction = (byte) (ey < 0 ? 0 : 1);
        }
        // shotTimer drops by 1 each field frame before this runs, so a shot goes off every third
        // frame. Each shot does half the power plus 1: power 9 gives 5.
        if (this.shotTimer == 0) {
            this.shotTimer = 3;
            this.hitEnemy(e, this.attackPower() / 2 + 1);
        }
    }

    private int skillCost(int skill) {
        // skill % 5 is the skill's rank within its class, so the costs are 4, 7, 10, 13 and 16.
        return 4 + (skill % 5) * 3;
    }

    public boolean canUseSkill(int skill) {
        if (this.mp < this.skillCost(skill)) {
            return false;
        }
        // && binds tighter than ||. Only class 1 waits for the cast timer and can't cast while
        // casting or stunned; other classes need only the mp.
        return this.heroClass != 1 || this.castTimer <= 0 && !this.isCasting && !this.isStunned;
    }

    /** Costs mp and hits every enemy within the skill's reach. */
    private void castSkill(int skill) {
        if (this.canUseSkill(skill)) {
            this.mp -= this.skillCost(skill);
            // Reach runs from 32 to 64 pixels and damage rises by 4 per rank. For example, rank 2
            // reaches 48.
            int reach = 32 + (skill % 5) * 8;
            int damage = this.attackPower() + this.heroStats[4] + (skill % 5) * 4;
            for (int i = 0; i < 8; i++) {
                PlayerStats e = this.enemies[i];
                if (e.isAlive && Math.abs(e.posX - this.heroX) < reach && Math.abs(e.posY - this.heroY) < reach) {
                    this.hitEnemy(e, damage);
                }
            }
            this.castTimer = 12;
            this.isCasting = true;
            this.skillTimer = 4;
        }
        // The action ends whether the skill went off or not, so a failed cast isn't retried every
        // frame.
        this.heroAction = 0;
    }

    private void hitEnemy(PlayerStats e, int power) {
        // Class 9, the boss that waits to talk, takes no damage.
        if (e.classId == 9) {
            return;
        }
        int damage = power - e.defense;
        // heroStats[8] is the luck, read as a percent chance of double damage. A hit always does
        // at least 1.
        if (this.random.nextInt(100) < this.heroStats[8]) {
            damage *= 2;
        }
        e.hp -= damage < 1 ? 1 : damage;
        e.animFrame = 3;
        if (e.hp > 0) {
            return;
        }
        e.isAlive = false;
        // Dead enemies come back after 150 frames. Class 7 gets 0 instead, and updateEnemies
        // respawns only a timer counting down to 0, so it stays dead.
        e.timer = e.classId == 7 ? 0 : 150;
        // enemies.txt columns: 0 hp, 1 attack, 2 defense, 3 exp, 4 gold, 5 dropped item, 6 move
        // type.
        int[] kind = this.row("/map/enemies.txt", e.classId);
        this.gold += kind[4];
        this.exp += e.exp;
        if (this.chapterRow[1] == e.classId) {
            this.chapterCounters[0]++;
        }
        if (this.sideQuest != 0 && this.row("/text/sidequests.txt", this.sideQuest)[1] == e.classId) {
            this.sideQuestCounters[0]++;
        }
        // There is a 40 percent chance of dropping the kind's item.
        if (this.random.nextInt(100) < 40) {
            this.addItem(kind[5], 1, 0);
        }
        // exp adds up and is never reset. The next level needs level * level * 20 + 20 in total:
        // 40 for level 2, 100 for level 3, 200 for level 4. One kill can give several levels.
        while (this.exp >= this.level * this.level * 20 + 20) {
            this.level++;
            this.freePoints += 3;
            this.maxHp += 10;
            this.maxMp += 5;
            this.hp = this.maxHp;
            this.mp = this.maxMp;
        }
        this.recalculateStats();
        this.advanceChapter();
    }

    private void updateEnemies() {
        for (int i = 0; i < 8; i++) {
            PlayerStats e = this.enemies[i];
            if (!e.isAlive) {
                if (e.timer > 0 && --e.timer == 0) {
                    this.spawn(i);
                }
                continue;
            }
            if (e.animFrame > 0) {
                e.animFrame--;
            }
            if (e.cooldown > 0) {
                e.cooldown--;
            }
            if (e.classId == 9) {
                continue;
            }
            int ex = this.heroX - e.posX;
            int ey = this.heroY - e.posY;
            if (Math.abs(ex) + Math.abs(ey) < 96) {
                // Within 96 pixels (Manhattan) an enemy closes in 2 pixels a frame along the
                // larger distance, with ties horizontal, and it stops 12 away. It won't step if
                // the point 8 pixels ahead is solid.
                int sx = Math.abs(ex) >= Math.abs(ey) ? (ex < 0 ? -2 : 2) : 0;
                int sy = sx == 0 ? (ey < 0 ? -2 : 2) : 0;
                if (Math.abs(ex) + Math.abs(ey) > 12 && !this.solid(e.posX + sx * 4, e.posY + sy * 4)) {
                    e.posX += sx;
                    e.posY += sy;
                }
            }
            if (Math.abs(ex) < 14 && Math.abs(ey) < 14 && e.cooldown == 0) {
                // The cooldown is set before the evasion roll, so an evaded blow still waits 12
                // frames.
                e.cooldown = 12;
                if (this.random.nextInt(100) < this.heroStats[9]) {
                    continue;
                }
                // Half the hero's base and worn defense is subtracted, and at least 1 always
                // lands.
                int damage = e.attack - (this.heroStats[1] + this.heroStats[3]) / 2;
                this.hp -= damage < 1 ? 1 : damage;
                // Move type 1 confuses the hero (stage 3, directions mirrored) for 30 frames
                // unless the hero is locked. Type 2 stuns for 10 frames.
                if (e.moveType == 1 && this.stage != 2) {
                    this.stage = 3;
                    this.confuseTimer = 30;
                } else if (e.moveType == 2) {
                    this.isStunned = true;
                    this.stunTimer = 10;
                }
            }
        }
    }

    /** Brings spawn i of the map to life with its kind's stats. */
    private void spawn(int i) {
        PlayerStats e = this.enemies[i];
        // spawns holds kind, tile x and tile y for each of up to 8 spawns. Enemies stand at the
        // centre of their tile.
        int[] kind = this.row("/map/enemies.txt", this.spawns[i * 3]);
        e.classId = (byte) this.spawns[i * 3];
        e.posX = this.spawns[i * 3 + 1] * 16 + 8;
        e.posY = this.spawns[i * 3 + 2] * 16 + 8;
        e.hp = kind[0];
        e.maxHp = kind[0];
        e.attack = kind[1];
        e.defense = kind[2];
        e.exp = kind[3];
        e.moveType = (byte) kind[6];
        e.cooldown = 0;
        e.isAlive = true;
    }

    /** A warp id leads to its map and place; the maps that need loading go through scene 5. */
    private void warp(int id) {
        // warps.txt columns: map, tile x, tile y.
        int[] target = this.row("/map/warps.txt", id);
        // From the field, a warp goes through the loading scene, except onto the three boss maps,
        // which load at once. When called from scene 5 the map is loaded here.
        if (game.scene == 6 && target[0] != 23 && target[0] != 29 && target[0] != 37) {
            this.pendingWarp = id;
            this.entryKind = 2;
            game.setScene((byte) 5);
            return;
        }
        this.loadMap(target[0], target[1], target[2]);
    }

    /**
     * Reads map id: a size line, the rows ('#' wall, '.' floor, 'T' the elder, '1'..'4' the
     * townsfolk, 'G' the gate, 'S' the start, other letters warps), then lines "w letter id" and
     * "e kind x y". x below 0 puts the hero on the start.
     */
    private void loadMap(int id, int x, int y) {
        String[] rows = this.split(game.musicManager.readText("/map/" + id + ".txt"), '\n');
        int[] size = this.numbers(rows[0]);
        // The size line is "width height", and tiles is indexed [row][column].
        this.tiles = new byte[size[1]][size[0]];
        this.mapId = id;
        this.spawnCount = 0;
        // Leaving a map drops all its enemies. The next map's 'e' lines bring new ones, at most 8,
        // the room that spawns has.
        for (int i = 0; i < 8; i++) {
            this.enemies[i] = new PlayerStats();
        }
        // Spawn lines are read before the rows, from the line after the last row on.
        for (int r = size[1] + 1; r < rows.length; r++) {
            String def = rows[r].trim();
            if (def.startsWith("e ") && this.spawnCount < 8) {
                int[] n = this.numbers(def.substring(2));
                this.spawns[this.spawnCount * 3] = n[0];
                this.spawns[this.spawnCount * 3 + 1] = n[1];
                this.spawns[this.spawnCount * 3 + 2] = n[2];
                this.spawn(this.spawnCount++);
            }
        }
        for (int ty = 0; ty < size[1]; ty++) {
            String row = rows[ty + 1];
            for (int tx = 0; tx < size[0]; tx++) {
                // A row shorter than the width is filled with wall.
                char c = tx < row.length() ? row.charAt(tx) : '#';
                int tile = 0;
                if (c == '#') {
                    tile = 1;
                } else if (c == 'T') {
                    tile = 10;
                } else if (c >= '1' && c <= '4') {
                    // Digits '1'..'4' become tiles 11..14.
                    tile = 10 + c - '0';
                } else if (c == 'G') {
                    tile = 5;
                } else if (c == 'S') {
                    // An S square is itself floor. It places the hero only when no place was
                    // given, and the first S wins.
                    if (x < 0) {
                        x = tx;
                        y = ty;
                    }
                } else if (c != '.') {
                    // A letter matches the line "w <letter> <id>". substring(4) skips "w", the
                    // letter and two spaces, so the letter must be one character. A later matching
                    // line overrides an earlier one, and a letter without a line is floor.
                    for (int r = size[1] + 1; r < rows.length; r++) {
                        if (rows[r].startsWith("w " + c)) {
                            tile = this.numbers(rows[r].substring(4))[0];
                        }
                    }
                }
                this.tiles[ty][tx] = (byte) tile;
            }
        }
        // The hero stands at the centre of its tile.
        this.heroX = x * 16 + 8;
        this.heroY = y * 16 + 8;
        this.stage = 0;
        this.heroAction = 0;
        this.lastAction = -1;
        this.heroTiles[0] = 0;
        this.heroTiles[1] = 0;
    }

    /** Bag index idx is used; in the dialogue, blinkState's line is shown instead. */
    public void useSlot(int idx) {
        if (game.scene == 17) {
            this.showLine(idx);
            return;
        }
        Item item = this.items[idx];
        if (item.itemId == 0) {
            return;
        }
        if (item.tier == 7) {
            int id = item.itemId;
            // Tier 7: 106 cures confusion and stun. Even ids restore hp, odd ids mp, and ids from
            // 107 both, by stats[0] and up to the maximum.
            if (id == 106) {
                this.stage = this.stage == 3 ? 0 : this.stage;
                this.confuseTimer = 0;
                this.isStunned = false;
            } else if (id >= 107 || id % 2 == 0) {
                this.hp = Math.min(this.maxHp, this.hp + item.stats[0]);
            }
            if (id >= 107 || id % 2 == 1 && id != 106) {
                this.mp = Math.min(this.maxMp, this.mp + item.stats[0]);
            }
        } else if (item.tier == 8) {
            // Scrolls raise a base stat for good.
            int id = item.itemId;
            this.strength += id == 111 ? 2 : 0;
            this.vitality += id == 112 ? 2 : 0;
            this.agility += id == 113 ? 2 : 0;
            this.spirit += id == 114 ? 2 : 0;
            this.luck += id == 115 ? 2 : 0;
            this.recalculateStats();
        } else {
            // Other tiers can't be used and aren't consumed.
            return;
        }
        this.takeItems(idx, 1);
    }

    // ---------------------------------------------------------------- stats and equipment

    /** Derives heroStats from the stats and the equipment. */
    public void recalculateStats() {
        int[] bonus = new int[7];
        // Equipment tiers: 0 adds attack, 1..4 defense, 5 and 6 hp and mp at 10 per point.
        for (int t = 0; t < 7; t++) {
            if (this.equipped[t] >= 0) {
                bonus[t] = this.items[this.equipped[t]].stats[0];
            }
        }
        // For example, strength 10 at level 3 gives a base attack of 23.
        this.heroStats[0] = this.strength * 2 + this.level;
        this.heroStats[1] = this.vitality + this.agility / 2;
        this.heroStats[2] = bonus[0];
        this.heroStats[3] = bonus[1] + bonus[2] + bonus[3] + bonus[4];
        this.heroStats[4] = this.spirit * 2;
        this.heroStats[5] = bonus[5] * 10;
        this.heroStats[6] = bonus[6] * 10;
        this.heroStats[7] = this.agility + this.luck / 2;
        this.heroStats[8] = this.luck;
        this.heroStats[9] = (this.agility + this.luck) / 4;
    }

    /** Records the floors and the points before editing, so that cancelStatEdit can restore them. */
    public void beginStatEdit() {
        this.counters[0] = this.strength;
        this.counters[1] = this.agility;
        this.counters[2] = this.vitality;
        this.counters[3] = this.spirit;
        this.counters[4] = this.luck;
        this.counters[5] = this.freePoints;
        this.editBackup[0] = this.maxHp;
        this.editBackup[1] = this.maxMp;
    }

    public void cancelStatEdit() {
        this.strength = this.counters[0];
        this.agility = this.counters[1];
        this.vitality = this.counters[2];
        this.spirit = this.counters[3];
        this.luck = this.counters[4];
        this.freePoints = this.counters[5];
        this.maxHp = this.editBackup[0];
        this.maxMp = this.editBackup[1];
        // The restored maximums may lie below hp or mp.
        this.clampStats();
    }

    /** Equipping idx adds its bonus: hp and mp charms raise the maximums. */
    public void addItemBonus(int idx) {
        Item item = this.items[idx];
        // Charm stats count 10 each: stats[0] of 3 raises max hp by 30. removeItemBonus undoes it
        // only while the item's stats are unchanged.
        this.maxHp += item.tier == 5 ? item.stats[0] * 10 : 0;
        this.maxMp += item.tier == 6 ? item.stats[0] * 10 : 0;
    }

    public void removeItemBonus(int idx) {
        Item item = this.items[idx];
        this.maxHp -= item.tier == 5 ? item.stats[0] * 10 : 0;
        // hp and mp are not lowered here; clampStats does that.
        this.maxMp -= item.tier == 6 ? item.stats[0] * 10 : 0;
    }

    public void clampStats() {
        this.hp = Math.min(this.hp, this.maxHp);
        this.mp = Math.min(this.mp, this.maxMp);
    }

    /** Finds the equipped item of every tier. */
    public void rebuildEquipSlots() {
        for (int t = 0; t < 7; t++) {
            this.equipped[t] = -1;
        }
        for (int i = 0; i < 28; i++) {
            // Tiers 7 and up are never equipped. If two items of one tier are equipped, the later
            // slot wins.
            if (this.items[i].state == 1 && this.items[i].tier < 7) {
                this.equipped[this.items[i].tier] = i;
            }
        }
    }

    // ---------------------------------------------------------------- bag

    /**
     * Puts count of item id into the bag: onto a stack of the same id for tiers 7 and up, else
     * into the first empty slot. Sets resultCode 1 when the bag is full.
     */
    public void addItem(int id, int count, int state) {
        Item probe = new Item(id);
        // Only tiers 7 and up stack; for other tiers this loop doesn't run.
        for (int i = 0; i < 28 && probe.tier >= 7; i++) {
            if (this.items[i].itemId == id) {
                this.items[i].stats[1] += count;
                return;
            }
        }
        for (int i = 0; i < 28; i++) {
            if (this.items[i].itemId == 0) {
                this.items[i] = probe;
                // An item that doesn't stack is added once, whatever count says.
                probe.stats[1] = probe.tier >= 7 ? count : 1;
                probe.state = (byte) state;
                return;
            }
        }
        // A full bag loses the item and leaves resultCode 1 for the caller.
        this.resultCode = 1;
    }

    private boolean bagHasRoom(int id) {
        for (int i = 0; i < 28; i++) {
            // Same rules as addItem: an empty slot, or a stack of the same id for tiers 7 and up.
            if (this.items[i].itemId == 0 || this.items[i].itemId == id && this.items[i].tier >= 7) {
                return true;
            }
        }
        return false;
    }

    /** Takes count from the stack at idx; an emptied slot is cleared. */
    private void takeItems(int idx, int count) {
        Item item = this.items[idx];
        item.stats[1] -= count;
        // A non-stacking item leaves its slot whatever count is.
        if (item.tier < 7 || item.stats[1] <= 0) {
            this.setSlot(idx, 0, 0, 0, 0, 0);
            this.slotChanged(idx);
        }
        game.sceneController.refreshSlots();
    }

    private int countItem(int id) {
        int n = 0;
        for (int i = 0; i < 28; i++) {
            if (this.items[i].itemId == id) {
                n += this.items[i].stats[1];
            }
        }
        return n;
    }

    /** Dropping item id: quest items are given back to no one; the counters forget it. */
    public void dropItem(int id) {
        if (id == 168) {
            this.chapterCounters[0] = 0;
        }
    }

    /** Sets slot idx to item id with a stack and state; id 0 empties it. */
    public void setSlot(int idx, int id, int count, int state, int unusedA, int unusedB) {
        // The last two arguments are ignored.
        this.items[idx] = new Item(id);
        this.items[idx].stats[1] = count;
        this.items[idx].state = (byte) state;
    }

    /** After slot idx changed: no quick slot points at an empty slot and equipment is rebuilt. */
    public void slotChanged(int idx) {
        for (int i = 0; i < 3; i++) {
            // Only quick slots 0..2 hold bag indices; 3..5 are skills.
            if (this.quickSlots[i] == idx && this.items[idx].itemId == 0) {
                this.quickSlots[i] = -1;
            }
        }
        this.rebuildEquipSlots();
        this.recalculateStats();
    }

    public void resetBagCursor() {
        this.tabIndex = 0;
        this.cursorX = 0;
        this.pageIndex = 0;
        this.cursorY = 0;
        this.scrollX = 0;
        this.scrollY = 0;
    }

    public void resetShopCursor() {
        this.shopTab = 0;
        this.shopPage = 0;
        this.shopScrollX = 0;
        this.shopScrollY = 0;
        this.shopCursorX = 0;
        this.shopCursorY = 0;
    }

    /** The item's name, text and value, wrapped into labels; in crafting, also what it needs. */
    public void loadItemText(int idx, Item[] from) {
        Item item = from[idx];
        // Builds an entry with key 000 so that createLabels with index 0 can read it back.
        // setLength drops the description's last character, and the '/' appended at the end closes
        // the entry.
        StringBuffer text = new StringBuffer("000: ");
        text.append(item.name).append('\n').append(item.description);
        text.setLength(text.length() - 1);
        text.append("\n").append(this.word(1)).append(item.stats[0]);
        if (from == this.shopItems && game.scene == 15) {
            text.append("\n").append(this.word(2)).append(item.price);
        }
        if (game.scene == 16) {
            // recipes.txt columns: 0 the product, then two pairs of material id and count.
            int[] recipe = this.row("/text/recipes.txt", idx);
            for (int i = 1; i < 5; i += 2) {
                text.append('\n').append(new Item(recipe[i]).name).append(" x").append(recipe[i + 1])
                        .append(" (").append(this.countItem(recipe[i])).append(')');
            }
        } else if (item.tier >= 7 && from == this.items) {
            text.append(" x").append(item.stats[1]);
        }
        this.labels = createLabels(text.append('/').toString(), 0, 200);
    }

    /** The action list that fits the bag item under the cursor. */
    public void openItemMenu() {
        // Bag index of the cursor, 4 per row: tabIndex 2 on row 3 is 14.
        Item item = this.items[this.tabIndex + (this.pageIndex << 2)];
        if (item.tier < 7) {
            this.optionCount = item.state == 1 ? 1 : 0;
        } else if (item.tier == 7) {
            this.optionCount = 3;
        } else if (item.tier < 10) {
            this.optionCount = 4;
        } else {
            this.optionCount = 2;
        }
        // The action the cursor starts on, indexed by optionCount. For example, 3 options start on
        // action 2.
        int[] first = new int[]{0, 1, 4, 2, 2};
        this.cursors[0] = (byte) first[this.optionCount];
    }

    /** Applies the tier 9 item ringType to the weapon (0) or armour (1) at idx. */
    public void useItem(int idx) {
        Item target = this.items[idx];
        // Ring type 0 fits a weapon (tier 0), and type 1 fits armour (tiers 1..4). The result is 4
        // when it doesn't fit or no ring is in the bag, and 5 when done.
        boolean fits = this.ringType == 0 ? target.tier == 0 : target.tier >= 1 && target.tier <= 4;
        this.resultCode = 4;
        for (int i = 0; i < 28 && fits; i++) {
            // One of item 120 + ringType is used up and adds 3 to the target's stats[0].
            if (this.items[i].itemId == 120 + this.ringType) {
                target.stats[0] += 3;
                this.takeItems(i, 1);
                this.recalculateStats();
                this.resultCode = 5;
                return;
            }
        }
    }

    // ---------------------------------------------------------------- shop and crafting

    /** Fills shopItems: the stock of townsperson who (0 = the crafting recipes' products). */
    private void loadStock(int who) {
        int[] stock = new int[5];
        // For who 0 the stock is the products of recipes 0..4. A missing shops.txt row reads as
        // zeros, which are all empty slots.
        for (int i = 0; i < 5 && who == 0; i++) {
            stock[i] = this.row("/text/recipes.txt", i)[0];
        }
        if (who != 0) {
            stock = this.row("/text/shops.txt", who);
        }
        for (int i = 0; i < 21; i++) {
            this.shopItems[i] = new Item(i < stock.length ? stock[i] : 0);
        }
        this.resetShopCursor();
    }

    /**
     * Shop: how many of the item the gold buys. Crafting: 1 when the recipe's materials are in
     * the bag, else 0.
     */
    public void updateStatusText(int idx) {
        if (game.scene == 16) {
            int[] recipe = this.row("/text/recipes.txt", idx);
            this.optionCount = this.countItem(recipe[1]) >= recipe[2] && this.countItem(recipe[3]) >= recipe[4] ? 1 : 0;
            return;
        }
        Item item = this.shopItems[idx];
        // A price of 0 allows 99. For example, 250 gold at price 30 allows 8, and equipment allows
        // at most 1.
        this.optionCount = item.price == 0 ? 99 : Math.min(99, this.gold / item.price);
        if (item.tier < 7) {
            this.optionCount = Math.min(1, this.optionCount);
        }
        this.quantity = 1;
    }

    public boolean buyItem() {
        // Shop index, 3 per row.
        Item item = this.shopItems[this.shopTab + this.shopPage * 3];
        int count = item.tier >= 7 ? this.quantity : 1;
        if (!this.bagHasRoom(item.itemId)) {
            this.resultCode = 1;
            return false;
        }
        this.addItem(item.itemId, count, 0);
        // Gold is taken after adding, at price times count; only room is checked here.
        this.gold -= item.price * count;
        return true;
    }

    public void sellItem() {
        int idx = this.tabIndex + (this.pageIndex << 2);
        Item item = this.items[idx];
        int count = item.tier >= 7 ? this.quantity : 1;
        // Half price, rounded down per piece: price 25 sells for 12 each.
        this.gold += item.price / 2 * count;
        this.takeItems(idx, count);
    }

    /** Crafts recipe cursors[0]: 8 made, 9 no room, 10 made two. */
    public void combineItems() {
        int[] recipe = this.row("/text/recipes.txt", this.cursors[0]);
        // Room is checked before any material is taken, so a full bag loses nothing.
        if (!this.bagHasRoom(recipe[0])) {
            this.resultCode = 9;
            return;
        }
        for (int m = 1; m < 5; m += 2) {
            int need = recipe[m + 1];
            // Materials come out of as many stacks as needed.
            for (int i = 0; i < 28 && need > 0; i++) {
                if (this.items[i].itemId == recipe[m]) {
                    int take = Math.min(need, this.items[i].stats[1]);
                    need -= take;
                    this.takeItems(i, take);
                }
            }
        }
        // There is a luck-percent chance of a double product, code 10.
        this.resultCode = this.random.nextInt(100) < this.luck ? 10 : 8;
        this.addItem(recipe[0], this.resultCode == 10 ? 2 : 1, 0);
        // Cleared, so the recipe has to be checked again by updateStatusText.
        this.optionCount = 0;
    }

    // ---------------------------------------------------------------- menu tabs

    /** Skills tab: cursor on aim and the first skill key. */
    public void resetSkillCursors() {
        this.cursors[0] = 0;
        this.cursors[1] = 0;
        this.altLabels = new String[0];
    }

    /** Detail of the chapter quest. */
    public void loadQuestDetail() {
        this.labels = createLabels(this.readText(-1), 500 + this.chapter, 200);
    }

    /** Detail of the side quest. */
    public void loadSideQuestDetail() {
        this.altLabels = createLabels(this.readText(-1), 600 + this.sideQuest, 200);
    }

    public void loadQuest(int chapter) {
        this.labels = chapter == 0 ? new String[0] : createLabels(this.readText(-1), 500 + chapter, 200);
    }

    public void loadSubQuest(int quest) {
        this.altLabels = quest == 0 ? new String[0] : createLabels(this.readText(-1), 600 + quest, 200);
    }

    // ---------------------------------------------------------------- story

    /** Reads the current chapter's row: giver, enemy kind, count, gold, item, gate flag, cost, side quest. */
    public void loadChapter() {
        this.chapterRow = this.row("/text/chapters.txt", this.chapter);
    }

    /**
     * Moves the story on after a talk or a kill: a met goal sets chapterSub 1, a rewarded chapter
     * opens its gate, and the side quests follow.
     */
    public void advanceChapter() {
        int[] row = this.chapterRow;
        // -2 in the enemy column is a goal met at once. Otherwise the kill count has to reach
        // row[2].
        if (this.chapterSub == 0 && (row[1] == -2 || row[2] > 0 && this.chapterCounters[0] >= row[2])) {
            this.chapterSub = 1;
        }
        // A held-back reward is released once the gold covers the chapter's cost.
        if (this.chapterSub == 3 && this.gold >= row[6]) {
            this.chapterSub = 2;
        }
        if (this.chapterSub == 2 && row[5] > 0) {
            this.unlockFlags[row[5]] = 1;
        }
        if (this.sideQuest != 0) {
            int[] side = this.row("/text/sidequests.txt", this.sideQuest);
            if (this.sideQuestState == 0 && this.sideQuestCounters[0] >= side[2]) {
                this.sideQuestState = 1;
            }
            // The != check stops the same next quest from being flagged again at every call.
            if (this.sideQuestState == 2 && side[5] > 0 && this.nextSideQuest != side[5]) {
                this.nextSideQuest = side[5];
                this.sideQuestCleared = true;
            }
        } else if (row[7] > 0 && this.nextSideQuest == 0) {
            this.nextSideQuest = row[7];
            this.sideQuestCleared = true;
        }
        // reportDue names the giver while a goal is met, except in chapter 21.
        this.reportDue = this.chapterSub == 1 && this.chapter != 21 ? row[0] : -1;
    }

    /** A goal that was rewarded leaves its counters behind. */
    public void resetChapterCounters() {
        if (this.chapterSub >= 2) {
            this.chapterCounters[0] = 0;
        }
        if (this.sideQuestState == 2) {
            this.sideQuestCounters[0] = 0;
        }
    }

    /** The chapter's reward: 12 for gold alone, 13 with an item. */
    public void finishChapter() {
        this.gold += this.chapterRow[3];
        this.resultCode = 12;
        if (this.chapterRow[4] > 0) {
            this.addItem(this.chapterRow[4], 1, 0);
            this.resultCode = 13;
        }
        this.chapterSub = 2;
        this.offerSave = 1;
    }

    public void finishSideQuest() {
        int[] side = this.row("/text/sidequests.txt", this.sideQuest);
        this.gold += side[3];
        this.resultCode = 12;
        if (side[4] > 0) {
            this.addItem(side[4], 1, 0);
            this.resultCode = 13;
        }
        this.sideQuestState = 2;
        this.offerSave = 2;
    }

    /** The new side quest's giver hands over what it needs, if anything. */
    public void startSideQuest() {
        int[] side = this.row("/text/sidequests.txt", this.sideQuest);
        if (side.length > 6 && side[6] > 0) {
            this.addItem(side[6], 1, 0);
        }
        this.loadSubQuest(this.sideQuest);
    }

    /** Costs the chapter's price in gold; false when it can't be paid. */
    public boolean canAffordChapter() {
        if (this.gold < this.chapterRow[6]) {
            return false;
        }
        this.gold -= this.chapterRow[6];
        return true;
    }

    /** Marks achievement index, counts it for the chapter and opens scene. */
    public void triggerEvent(int index, int scene) {
        this.achievements[index] = 1;
        this.chapterCounters[0] = 1;
        this.advanceChapter();
        game.setScene((byte) scene);
    }

    /**
     * Loads the lines of the townsperson met: the boss's on a boss map, the chapter's for its
     * giver, the side quest's for its giver, else the townsperson's own. A '$' in the entry
     * gives the reward at its end, a '%' starts the next chapter.
     */
    private void openDialogue() {
        String story = this.readText(-2);
        // advanceChapter runs first so that the key below sees the current state.
        this.advanceChapter();
        this.sideQuestDialogue = 0;
        this.hasGoldMark = false;
        this.hasPercentMark = false;
        this.sideQuestFinished = false;
        int key = 100 + this.npcIndex;
        if (this.mapId == 23 || this.mapId == 29 || this.mapId == 37) {
            key = 800 + this.mapId;
        } else if (this.chapter == 21 && this.chapterSub == 1) {
            key = 21 * 4 + 1;
        } else if (this.npcIndex == this.chapterRow[0]) {
            // Chapter keys are chapter * 4 + chapterSub, so chapter 3 with sub 1 reads entry
            // "013".
            key = this.chapter * 4 + this.chapterSub;
        } else if (this.sideQuestCleared && this.npcIndex == this.row("/text/sidequests.txt", this.nextSideQuest)[0]) {
            this.sideQuestDialogue = 1;
            // A side quest's opening lines sit at 300 + quest * 4, and its later ones at that + 1
            // + state. Quest 2 in state 1 reads 310.
            key = 300 + this.nextSideQuest * 4;
        } else if (this.sideQuest != 0 && this.sideQuestState < 2
                && this.npcIndex == this.row("/text/sidequests.txt", this.sideQuest)[0]) {
            this.sideQuestDialogue = 1;
            key = 300 + this.sideQuest * 4 + 1 + this.sideQuestState;
        }
        // A key with no entry falls back to the townsperson's own lines.
        if (story.indexOf(key(key) + ":") < 0) {
            key = 100 + this.npcIndex;
        }
        String text = MusicManager.extractValue(story, key(key));
        // The marks count only outside a side quest's lines. In a side quest's lines a '$'
        // finishes it.
        this.hasGoldMark = this.sideQuestDialogue == 0 && text.indexOf('$') >= 0;
        this.hasPercentMark = this.sideQuestDialogue == 0 && text.indexOf('%') >= 0;
        this.sideQuestFinished = this.sideQuestDialogue != 0 && text.indexOf('$') >= 0;
        // The entry's last character, its '/', is dropped, and the lines are split at '|'.
        this.lines = this.split(text.substring(0, text.length() - 1), '|');
        this.lineCount = this.lines.length;
        this.lineIndex = 0;
        this.blinkState = 0;
        this.step = 0;
        this.keyLatch = false;
        this.showLine(0);
    }

    /** Shows dialogue line n from its start. */
    private void showLine(int n) {
        StringBuffer text = new StringBuffer();
        String raw = this.lines[n];
        for (int i = 0; i < raw.length(); i++) {
            if (raw.charAt(i) != '$' && raw.charAt(i) != '%') {
                text.append(raw.charAt(i));
            }
        }
        // The marks are removed from the shown text and the line is trimmed.
        this.line = text.toString().trim();
        this.reveal = 0;
        this.textScroll = 0;
        this.confirmed = false;
    }

    // ---------------------------------------------------------------- results

    /** Shows the message of code in scene 30, then returns to the scene that showed it. */
    public void setResult(int code) {
        // A result opened during another result keeps the first scene to return to.
        if (game.scene != 30) {
            this.resultFrom = game.scene;
        }
        this.counters[0] = 0;
        // Messages are entries of text 30, keyed by the code.
        this.resultLines = createLabels(this.readText(30), code, 180);
    }

    private void closeResult() {
        if (this.resultFrom != 17) {
            // Goes back without setScene, so the scene returns as it was left. The bag's sub-page
            // 5 comes back as 1.
            game.scene = (byte) this.resultFrom;
            if (this.resultFrom == 13 && this.pages[1] == 5) {
                this.pages[1] = 1;
            }
            return;
        }
        if (this.offerSave != 0) {
            // An offer made by finishChapter gives progressStage 0, and one made by
            // finishSideQuest gives 1.
            this.progressStage = this.offerSave - 1;
            this.offerSave = 0;
            game.setScene((byte) 33);
            return;
        }
        game.setScene((byte) 6);
    }

    // ---------------------------------------------------------------- saves

    /** Packs the game into the 300 ints of a slot; 0..7, 45 and 46 are its summary. */
    public void prepareSave() {
        int[] d = new int[300];
        // Layout: 0..27 the values below, 30..35 quick slots, 36..40 townsfolk visited, 45 map, 46
        // exp, 50..81 unlock flags, 100..183 id, count and state of the 28 items, 200..227 their
        // stats[0].
        int[] head = new int[]{this.heroClass, this.level, this.hp, this.maxHp, this.mp, this.maxMp, this.gold, this.chapter,
            this.strength, this.agility, this.vitality, this.spirit, this.luck, this.freePoints, this.chapterSub,
            this.chapterCounters[0], this.chapterCounters[1], this.chapterCounters[2], this.sideQuest, this.sideQuestState,
            this.sideQuestCounters[0], this.nextSideQuest, this.sideQuestCleared ? 1 : 0, this.heroX, this.heroY,
            this.direction, this.achievements[0], this.achievements[1]};
        System.arraycopy(head, 0, d, 0, head.length);
        for (int i = 0; i < 6; i++) {
            d[30 + i] = this.quickSlots[i];
        }
        for (int i = 0; i < 5; i++) {
            d[36 + i] = this.townsfolkVisited[i];
        }
        d[45] = this.mapId;
        d[46] = this.exp;
        for (int i = 0; i < 32; i++) {
            d[50 + i] = this.unlockFlags[i];
        }
        for (int i = 0; i < 28; i++) {
            d[100 + i * 3] = this.items[i].itemId;
            d[101 + i * 3] = this.items[i].stats[1];
            d[102 + i * 3] = this.items[i].state;
            d[200 + i] = this.items[i].stats[0];
        }
        this.saveData = d;
    }

    /** Writes the packed game into slot name (scene 33), or reads it into the game (scene 21). */
    public void openSlot(String name) {
        if (game.scene == 33) {
            byte[] raw = new byte[1200];
            for (int i = 0; i < 300; i++) {
                // 4 bytes per int, so 300 ints fill 1200 bytes, with int i at byte i << 2.
                MusicManager.writeInt(this.saveData[i], raw, i << 2);
            }
            MusicManager.writeRecord(name, raw);
            this.counters[0] = 0;
        } else if (RecordChecker.exists(name)) {
            this.readSave(game.musicManager.loadIntTable(name));
            this.recalculateStats();
            game.sceneController.refreshSlots();
            this.counters[0] = 0;
        }
    }

    private void readSave(int[] d) {
        this.heroClass = (byte) d[0];
        this.level = d[1];
        this.hp = d[2];
        this.maxHp = d[3];
        this.mp = d[4];
        this.maxMp = d[5];
        this.gold = d[6];
        this.chapter = (byte) d[7];
        this.strength = d[8];
        this.agility = d[9];
        this.vitality = d[10];
        this.spirit = d[11];
        this.luck = d[12];
        this.freePoints = d[13];
        this.chapterSub = (byte) d[14];
        for (int i = 0; i < 3; i++) {
            this.chapterCounters[i] = d[15 + i];
        }
        this.sideQuest = d[18];
        this.sideQuestState = d[19];
        this.sideQuestCounters[0] = d[20];
        this.nextSideQuest = d[21];
        this.sideQuestCleared = d[22] == 1;
        this.achievements[0] = (byte) d[26];
        this.achievements[1] = (byte) d[27];
        for (int i = 0; i < 6; i++) {
            this.quickSlots[i] = d[30 + i];
        }
        for (int i = 0; i < 5; i++) {
            this.townsfolkVisited[i] = (byte) d[36 + i];
        }
        this.exp = d[46];
        for (int i = 0; i < 32; i++) {
            this.unlockFlags[i] = (byte) d[50 + i];
        }
        for (int i = 0; i < 28; i++) {
            this.setSlot(i, d[100 + i * 3], d[101 + i * 3], d[102 + i * 3], 0, 0);
            this.items[i].stats[0] = d[200 + i];
        }
        this.rebuildEquipSlots();
        // The chapter row is loaded before the field runs, since kills and talks read it.
        this.loadChapter();
        // loadMap takes tile coordinates and centres the hero there; the exact saved pixels are
        // set after it.
        this.loadMap(d[45], d[23] >> 4, d[24] >> 4);
        this.heroX = d[23];
        this.heroY = d[24];
        this.direction = (byte) d[25];
    }

    // ---------------------------------------------------------------- text helpers

    /** Text of a scene (screens that share one text read the same), -1 quests, -2 story. */
    private String readText(int scene) {
        String name = "" + scene;
        // Scenes that share a text: 22 reads 8, 24 reads 9, and 21 and 33 read 7.
        if (scene == 22) {
            name = "8";
        } else if (scene == 24) {
            name = "9";
        } else if (scene == 21 || scene == 33) {
            name = "7";
        } else if (scene == -1) {
            name = "quests";
        } else if (scene == -2) {
            name = "story";
        }
        return game.musicManager.readText("/text/" + name + ".txt");
    }

    /** A word of the shared words text. */
    private String word(int index) {
        String value = MusicManager.extractValue(game.musicManager.readText("/text/words.txt"), key(index));
        // Drops the last character, the '/' that ends each entry.
        return value.substring(0, value.length() - 1);
    }

    private static String key(int index) {
        // Three digits, zero-padded: 5 gives "005" and 42 gives "042". Only the last three digits
        // are kept, so 1000 gives "000".
        String digits = "00" + index;
        return digits.substring(digits.length() - 3);
    }

    /** Row index of a numbers table: the line that starts with index and a colon. */
    private int[] row(String path, int index) {
        String[] rows = this.split(game.musicManager.readText(path), '\n');
        for (int i = 0; i < rows.length; i++) {
            // The prefix includes the colon, so index 1 doesn't match a row "11:".
            if (rows[i].startsWith(index + ":")) {
                return this.numbers(rows[i].substring(rows[i].indexOf(':') + 1));
            }
        }
        // A missing row reads as 8 zeros.
        return new int[8];
    }

    /** The whole numbers of a line, in order. */
    private int[] numbers(String text) {
        String[] parts = this.split(text.trim(), ' ');
        int count = 0;
        for (int i = 0; i < parts.length; i++) {
            // Runs of spaces give empty parts, which are dropped while the rest move to the front.
            // A part that isn't a number throws NumberFormatException.
            if (parts[i].trim().length() > 0) {
                parts[count++] = parts[i].trim();
            }
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    private String[] split(String text, char separator) {
        // There is always one part more than separators: "a|b|" gives "a", "b" and "".
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            parts[i] = text.substring(start, end);
            start = end + 1;
        }
        return parts;
    }
}
