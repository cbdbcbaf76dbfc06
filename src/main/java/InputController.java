/**
 * Routes key presses and releases for the current scene of the shared GameScreen. Every
 * handler switches on the translated key code from KeyMap, so the same action is reachable through
 * a soft key, a direction key and a digit key.
 */
public final class InputController {

    /**
     * The screen whose scene number, sceneManager, sceneController, musicManager and offset the
     * handlers read and write. The constructor sets it once, and every change of game state made
     * by key handling goes through it.
     */
    private GameScreen self = null;
    /**
     * Set to true whenever a menu, the NPC menu, the shop, a gate or the quit prompt hands control
     * back. Within this class it is only ever set to true, never back to false. While it is true,
     * confirm on the main menu and -7 on the field do nothing.
     */
    public boolean finished = false;
    /**
     * Time in milliseconds at which a direction release last armed a double tap. onKeyRelease and
     * resetInput compare the current time against it using 180 ms windows.
     */
    private long lastKeyTime = 0L;
    /**
     * True between the first and second release of a double tap. onKeyRelease arms it and clears
     * it when the second tap succeeds. resetInput clears it when a press comes more than 180 ms
     * after arming.
     */
    private boolean repeatPending = false;
    /**
     * Raw key code of the release that armed the double tap. It is compared with the raw k, not
     * the translated code. Two keys that translate to the same direction therefore only pair up if
     * their raw codes are equal.
     */
    private int lastKey = 0;

    /**
     * Only stores the screen. The handlers then use self.sceneManager and self.sceneController
     * without null checks, so both must exist before the first key event is delivered.
     */
    public InputController(GameScreen graphics) {
        self = graphics;
    }

    /**
     * Forwards to KeyMap.translate. onKey uses this wrapper, and the other handlers call
     * KeyMap.translate directly with the same result. Translated codes come in pairs that act
     * alike: -4 with 54, -3 with 52, -2 with 56, -1 with 50, and -5 with 53. -6 joins -5 and 53 as
     * a confirm in many screens.
     */
    private static int mapKey(int keyCode) {
        return KeyMap.translate(keyCode);
    }

    /**
     * Press handler. It dispatches on the scene number and then on pages or cursors, which
     * act as sub-state and cursor. After the scene handler runs, it also clears TCA.paused on key
     * -7, whatever scene was active.
     */
    public final void onKey(int k) {
        // Scene numbers with no case here, such as 5, 11, 12, 25 to 30 and 32, ignore presses in
        // this switch. The TCA.paused check below still runs for them.
        switch (this.self.scene) {
            case 0:
                // Only after counters[0] passes 30 does a key leave this scene, so early presses are
                // ignored.
                if (this.self.sceneManager.counters[0] > 30) {
                    this.self.setScene((byte) 99);
                }
                break;

            case 1:
                // The first key of any kind on scene 1 stops the music. If musicPrompt is set, the
                // player is first asked about music in scene 111; otherwise the game goes straight
                // to the main menu, scene 2.
                this.stopMusic();
                if (RConfigHolder.musicPrompt) {
                    this.self.setScene((byte) 111);
                } else {
                    this.self.setScene((byte) 2);
                }
                break;

            case 2: {
                this.stopMusic();
                // The key is translated once and the result is reused for every comparison in this
                // scene.
                int mainMenuCase = mapKey(k);
                // -6, -5 and 53 are the confirm group used throughout. cursors[0] is the main
                // menu cursor, which cycles through 0..6 (see advanceIndex and retreatIndex with
                // max 7).
                if (mainMenuCase == -6 || mainMenuCase == -5 || mainMenuCase == 53) {
                    // While finished is true, confirm on the main menu is swallowed, but the
                    // cursor keys below still move and restart the music.
                    if (!this.finished) {
                        switch (this.self.sceneManager.cursors[0]) {
                            case 0:
                                this.self.setScene((byte) 3);
                                break;
                            case 1:
                                this.self.setScene((byte) 7);
                                // refresh runs once, right after scene 7 is set. The slot menu in
                                // that scene calls refresh again each time its slot cursor moves.
                                this.self.sceneManager.refresh();
                                break;
                            case 2:
                                // Cursor 2 opens the website and then exits. Scenes 125 and 127
                                // use the same pair of calls in the same order.
                                this.self.openWebsite();
                                this.self.exitGame();
                                break;
                            case 3:
                                this.self.setScene((byte) 8);
                                break;
                            case 4:
                                this.self.setScene((byte) 9);
                                break;
                            case 5:
                                this.self.setScene((byte) 34);
                                break;
                            case 6:
                                // Cursor 6 goes to scene 126. There, -7 moves on to scene 127 and
                                // -6 comes back to this menu.
                                this.self.setScene((byte) 126);
                                break;
                        }
                    }
                } else if (mainMenuCase != -2 && mainMenuCase != 56) {
                    // Any key outside the confirm group and outside -2 and 56 lands here, and only
                    // the pair -1 and 50 acts on it. It restarts the music and moves the cursor
                    // back with wrap; for example, 0 becomes 6 because the count is 7.
                    if (mainMenuCase == -1 || mainMenuCase == 50) {
                        this.restartMusic(false);
                        this.retreatIndex(0, 7);
                    }
                } else {
                    // This branch is reached only for -2 or 56, the two codes excluded by the test
                    // above. It restarts the music and advances the cursor; for example, 6 wraps
                    // to 0.
                    this.restartMusic(false);
                    this.advanceIndex(0, 7);
                }
                break;
            }

            case 3:
                // pages[0] is the sub-page here: 0 choose, 1 distribute points, 2 detail
                // text, 3 confirm.
                switch (this.self.sceneManager.pages[0]) {
                    case 0:
                        // Sub-page 0 chooses between three heroes, with cursors[0] in 0..2. The
                        // description shown is text block cursors[0] + 1, so hero 2 shows block 3.
                        switch (mapKey(k)) {
                            case -7:
                                this.self.setScene((byte) 2);
                                // Back to the main menu with its cursor on entry 0, which is the
                                // entry that opens this scene.
                                this.setIndex(0, 0);
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // The sub-page is switched to 1 before chooseHero is called. The
                                // text then loaded is block 9 with style 116, the same block used
                                // every time the points page is re-entered from sub-page 2 or 3.
                                this.setCode(0, (byte) 1);
                                this.self.sceneManager.chooseHero();
                                // Moving to the points page resets the row cursor cursors[1] to
                                // 0.
                                this.loadSlot(0, this.self.sceneManager.mainText, 9, 116);
                                this.setIndex(1, 0);
                                break;
                            case -4:
                            case 54:
                                this.advanceIndex(0, 3);
                                // The cursor wraps over the three heroes and the description is
                                // reloaded for the new position. For example, advancing from 2
                                // gives 0 and loads block 1.
                                this.loadSlot(0, this.self.sceneManager.mainText, this.self.sceneManager.cursors[0] + 1, 116);
                                break;
                            case -3:
                            case 52:
                                this.retreatIndex(0, 3);
                                this.loadSlot(0, this.self.sceneManager.mainText, this.self.sceneManager.cursors[0] + 1, 116);
                                break;
                        }
                        break;

                    case 1:
                        switch (mapKey(k)) {
                            case -7:
                                this.setCode(0, (byte) 0);
                                // Going back to the hero choice reloads the description for the
                                // hero still under cursors[0]. Points already distributed, and
                                // freePoints, are not touched here.
                                this.loadSlot(0, this.self.sceneManager.mainText, this.self.sceneManager.cursors[0] + 1, 116);
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // Confirm is accepted only when every free point has been spent.
                                // With points left, the key does nothing.
                                if (this.self.sceneManager.freePoints == 0) {
                                    this.setCode(0, (byte) 3);
                                    this.loadSlot(0, this.self.sceneManager.mainText, 4, 116);
                                    // The yes/no cursor starts on 0, the answer that starts the
                                    // game.
                                    this.setIndex(2, 0);
                                }
                                break;
                            case -4:
                            case 54:
                                // Right adds a point to the selected stat and left takes one back.
                                // adjustStat receives counters as the per-stat minimum table.
                                this.restoreStat(this.self.sceneManager.cursors[1]);
                                break;
                            case -3:
                            case 52:
                                this.adjustStat(this.self.sceneManager.cursors[1], this.self.sceneManager.counters);
                                break;
                            case -2:
                            case 56:
                                // cursors[1] picks one of five stat rows. Down wraps 4 to 0 and up
                                // wraps 0 to 4.
                                this.advanceIndex(1, 5);
                                break;
                            case -1:
                            case 50:
                                this.retreatIndex(1, 5);
                                break;
                            case 42:
                                this.setCode(0, (byte) 2);
                                // Key 42 opens the detail page for the current row, showing block
                                // cursors[1] + 10 with style 99; row 2 shows block 12. Any key on
                                // sub-page 2 then returns to the points page.
                                this.loadSlot(0, this.self.sceneManager.mainText, this.self.sceneManager.cursors[1] + 10, 99);
                                break;
                        }
                        break;

                    case 2:
                        // Sub-page 2 is a read-only detail view. Every key, whatever it translates
                        // to, goes back to the points page and reloads block 9.
                        this.setCode(0, (byte) 1);
                        this.loadSlot(0, this.self.sceneManager.mainText, 9, 116);
                        break;

                    case 3:
                        switch (mapKey(k)) {
                            case -7:
                                this.setCode(0, (byte) 1);
                                // Backing out of the confirm step returns to the points page and
                                // leaves all stats as they are.
                                this.loadSlot(0, this.self.sceneManager.mainText, 9, 116);
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // cursors[2] holds a yes/no choice in 0..1. Choosing 0 starts
                                // the game in scene 4; choosing 1 goes back to editing points.
                                if (this.self.sceneManager.cursors[2] == 0) {
                                    // The game starts in scene 4 with pages[0] still at 3. Scene 4
                                    // reacts only to key 35.
                                    this.self.setScene((byte) 4);
                                } else {
                                    this.setCode(0, (byte) 1);
                                    this.loadSlot(0, this.self.sceneManager.mainText, 9, 116);
                                }
                                break;
                            case -4:
                            case 54:
                                this.advanceIndex(2, 2);
                                break;
                            case -3:
                            case 52:
                                this.retreatIndex(2, 2);
                                break;
                        }
                        break;
                }
                break;

            case 4:
                // Only key 35 leaves this scene. entryKind = 0 marks a normal entry into scene 5, as
                // opposed to 1 from a loaded slot or 2 from an event.
                if (mapKey(k) == 35) {
                    this.stopMusic();
                    this.self.sceneManager.entryKind = 0;
                    this.self.setScene((byte) 5);
                }
                break;

            // Field scene. Input is dropped when hp is 0 or less, when stage is 2, or while
            // heroAction is 4 (skill) or 6 (event). While heroAction is 5 (charging), only -5 and 53
            // get through.
            case 6:
                if (this.self.sceneManager.hp > 0 && this.self.sceneManager.stage != 2
                        && this.self.sceneManager.heroAction != 4 && this.self.sceneManager.heroAction != 6
                        && (this.self.sceneManager.heroAction != 5 || mapKey(k) == -5 || mapKey(k) == 53)) {
                    // The guard above may already have called mapKey twice for this press; each
                    // call only forwards to KeyMap.translate.
                    switch (mapKey(k)) {
                        case -7:
                            // Opening the pause menu stops the music, resets the controller cursor
                            // and sets heroAction back to 0 before scene 20 is entered. It happens
                            // only while finished is false.
                            if (!this.finished) {
                                this.stopMusic();
                                this.self.sceneController.setCursor(0);
                                this.self.sceneManager.heroAction = 0;
                                this.self.setScene((byte) 20);
                            }
                            break;
                        case -6:
                            this.stopMusic();
                            this.self.sceneController.setCursor(0);
                            this.self.sceneManager.heroAction = 0;
                            // The in-game menu dispatches on pages[0] as its tab. Resetting it to
                            // 0 here makes the menu open on tab 0.
                            this.self.sceneManager.pages[0] = 0;
                            this.self.setScene((byte) 13);
                            break;
                        case -5:
                        case 53:
                            // An attack starts only from standing (heroAction 0) with lastAction
                            // -1, on a map other than 0 or 38, and with heroStats[0] non-zero. In
                            // this class, lastAction becomes -1 only through a double tap or a
                            // gate event, and resetInput sets it to 0 on every direction press. So
                            // after walking, confirm skips the attack and falls through to the
                            // tile checks below.
                            if (this.self.sceneManager.heroAction == 0 && this.self.sceneManager.lastAction == -1
                                    && this.self.sceneManager.mapId != 0 && this.self.sceneManager.mapId != 38
                                    && this.self.sceneManager.heroStats[0] != 0) {
                                this.self.sceneManager.heroAction = 2;
                                // a quick second press continues the combo
                                if (System.currentTimeMillis() - this.self.sceneManager.lastAttackTime < 250L
                                        && this.self.sceneManager.attackQueued) {
                                    this.self.sceneManager.attackQueued = false;
                                    // comboStep runs through 0, 1 and 2. A quick press at step 2
                                    // raises it to 3, which is wrapped straight back to 0.
                                    this.self.sceneManager.comboStep++;
                                    if (this.self.sceneManager.comboStep == 3) {
                                        this.self.sceneManager.comboStep = 0;
                                    }
                                    break;
                                }
                                // A press after more than 250 ms, or one made while attackQueued
                                // is false, restarts the combo at step 0 and clears the queue
                                // flag.
                                this.self.sceneManager.comboStep = 0;
                                this.self.sceneManager.attackQueued = false;
                                break;
                            }
                            // While charging, only -5 and 53 pass the guard. The first such press
                            // marks the charge as started and sets lastAction to 1. Later presses
                            // during the same charge skip this and go on to the tile checks.
                            if (this.self.sceneManager.heroAction == 5 && !this.self.sceneManager.chargeStarted) {
                                this.self.sceneManager.chargeStarted = true;
                                this.self.sceneManager.lastAction = 1;
                                break;
                            }
                            // heroTiles[0] and heroTiles[1] hold the tile ids on either side of the
                            // hero. The value 10 short-circuits to scene 17 with npcIndex 0.
                            if (this.self.sceneManager.heroTiles[0] != 10 && this.self.sceneManager.heroTiles[1] != 10) {
                                // Ids 11..14 map to bag number 1..4 by subtracting 10. For
                                // example, id 13 gives npcIndex 3.
                                if (this.self.sceneManager.heroTiles[0] >= 11 && this.self.sceneManager.heroTiles[0] <= 14
                                        || this.self.sceneManager.heroTiles[1] >= 11 && this.self.sceneManager.heroTiles[1] <= 14) {
                                    if (this.self.sceneManager.heroTiles[0] >= 11 && this.self.sceneManager.heroTiles[0] <= 14) {
                                        this.self.sceneManager.npcIndex = (byte) (this.self.sceneManager.heroTiles[0] - 10);
                                    } else {
                                        this.self.sceneManager.npcIndex = (byte) (this.self.sceneManager.heroTiles[1] - 10);
                                    }
                                    // NPCs 3 and 4 refill hp and mp to their maxima, before any of
                                    // the checks below decide between dialogue and the NPC menu.
                                    if (this.self.sceneManager.npcIndex == 3 || this.self.sceneManager.npcIndex == 4) {
                                        this.self.sceneManager.hp = this.self.sceneManager.maxHp;
                                        this.self.sceneManager.mp = this.self.sceneManager.maxMp;
                                    }
                                    this.self.sceneManager.heroAction = 0;
                                    this.self.sceneController.setCursor(0);
                                    // Each of these checks opens dialogue scene 17 instead of the
                                    // NPC menu, in this order: a report due to this NPC, the
                                    // chapter 21 step 1 visit round, the visit round while
                                    // achievements[1] is 0, and chapter 15 step 0 while
                                    // chapterCounters[0] is still 0. handleDialogue marks visits
                                    // and sets chapterCounters[0] to 1, which ends these detours.
                                    if (this.self.sceneManager.reportDue == this.self.sceneManager.npcIndex) {
                                        this.stopMusic();
                                        this.self.setScene((byte) 17);
                                        break;
                                    }
                                    if (this.self.sceneManager.chapter == 21 && this.self.sceneManager.chapterSub == 1
                                            && this.self.sceneManager.townsfolkVisited[this.self.sceneManager.npcIndex] == 0) {
                                        this.stopMusic();
                                        this.self.setScene((byte) 17);
                                        break;
                                    }
                                    if (this.self.sceneManager.achievements[1] == 0
                                            && this.self.sceneManager.townsfolkVisited[this.self.sceneManager.npcIndex] == 0) {
                                        this.stopMusic();
                                        this.self.setScene((byte) 17);
                                        break;
                                    }
                                    if (this.self.sceneManager.chapter == 15 && this.self.sceneManager.chapterSub == 0
                                            && this.self.sceneManager.chapterCounters[0] == 0) {
                                        this.stopMusic();
                                        this.self.setScene((byte) 17);
                                        break;
                                    }
                                    // Scene 14 is set before stopMusic here, unlike the other
                                    // branches. The order has no effect on state, because
                                    // stopMusic only stops the music.
                                    this.self.setScene((byte) 14);
                                    this.stopMusic();
                                    break;
                                }
                                // Tile 5 opens the gate scene 19. This does not happen in chapters
                                // 13 and 14, or in chapter 15 while chapterSub is at most 1. If
                                // neither tile is 5, the press does nothing more.
                                if (this.self.sceneManager.heroTiles[0] != 5 && this.self.sceneManager.heroTiles[1] != 5
                                        || (this.self.sceneManager.chapter == 13 || this.self.sceneManager.chapter == 14)
                                        || this.self.sceneManager.chapter == 15 && this.self.sceneManager.chapterSub <= 1) {
                                    break;
                                }
                                this.stopMusic();
                                this.self.sceneManager.heroAction = 0;
                                this.self.sceneController.setCursor(0);
                                this.self.setScene((byte) 19);
                                break;
                            }
                            // Fallback when either tile is 10: the dialog scene with npcIndex 0.
                            this.self.sceneManager.npcIndex = 0;
                            this.self.sceneManager.heroAction = 0;
                            this.self.sceneController.setCursor(0);
                            this.stopMusic();
                            this.self.setScene((byte) 17);
                            break;
                        case -4:
                        case 54:
                            // Stage 3 mirrors the controls: every direction key sets the opposite
                            // value, swapping 2 with 3 and 0 with 1. For example, the right key
                            // gives 2 instead of 3.
                            if (this.self.sceneManager.stage == 3) {
                                this.self.sceneManager.direction = 2;
                            } else {
                                this.self.sceneManager.direction = 3;
                            }
                            // resetInput marks the hero as walking and sets lastAction to 0. The
                            // release handled in onKeyRelease returns heroAction to 0.
                            this.resetInput();
                            break;
                        case -3:
                        case 52:
                            if (this.self.sceneManager.stage == 3) {
                                this.self.sceneManager.direction = 3;
                            } else {
                                this.self.sceneManager.direction = 2;
                            }
                            this.resetInput();
                            break;
                        case -2:
                        case 56:
                            if (this.self.sceneManager.stage == 3) {
                                this.self.sceneManager.direction = 0;
                            } else {
                                this.self.sceneManager.direction = 1;
                            }
                            this.resetInput();
                            break;
                        case -1:
                        case 50:
                            if (this.self.sceneManager.stage == 3) {
                                this.self.sceneManager.direction = 1;
                            } else {
                                this.self.sceneManager.direction = 0;
                            }
                            this.resetInput();
                            break;
                        // Keys 35, 51 and 57 are the three skill hotkeys, reading quickSlots[5],
                        // [3] and [4]. The value -1 means empty and 15 means aim mode, which sets
                        // heroAction 3 with no target.
                        case 35:
                            if (this.self.sceneManager.quickSlots[5] != -1) {
                                if (this.self.sceneManager.quickSlots[5] == 15) {
                                    // aimTarget is cleared to -1 so no earlier target carries
                                    // over. Releasing the same hotkey later, in onKeyRelease,
                                    // leaves aim mode.
                                    this.self.sceneManager.aimTarget = -1;
                                    this.self.sceneManager.heroAction = 3;
                                    break;
                                }
                                // A skill fires only on a map other than 0 or 38, and in mode 1
                                // only when not casting, stunned or on cooldown. heroAction 4 is
                                // set only when canUseSkill accepts the pending skill.
                                if (this.self.sceneManager.mapId != 0 && this.self.sceneManager.mapId != 38
                                        && this.self.sceneManager.heroStats[0] != 0
                                        && (this.self.sceneManager.heroClass != 1 || this.self.sceneManager.castTimer <= 0
                                                && !this.self.sceneManager.isCasting && !this.self.sceneManager.isStunned)) {
                                    // pendingSkill is written before canUseSkill is asked. When
                                    // the check fails, pendingSkill still holds the attempted
                                    // skill and heroAction stays as it was.
                                    this.self.sceneManager.pendingSkill = (byte) this.self.sceneManager.quickSlots[5];
                                    if (this.self.sceneManager.canUseSkill(this.self.sceneManager.pendingSkill)) {
                                        this.self.sceneManager.heroAction = 4;
                                    }
                                }
                            }
                            break;
                        // Keys 42, 49 and 55 are item quick slots, reading quickSlots[2], [0] and
                        // [1]. A negative value means empty. Using an item also leaves aim row 3.
                        case 42:
                            if (this.self.sceneManager.quickSlots[2] >= 0) {
                                this.self.sceneManager.useSlot(this.self.sceneManager.quickSlots[2]);
                                // Using an item while aiming drops back to standing. In any other
                                // action the action is kept as it is.
                                if (this.self.sceneManager.heroAction == 3) {
                                    this.self.sceneManager.heroAction = 0;
                                }
                            }
                            break;
                        // Opens scene 18 and pauses the battle. pages[0] is reset first so
                        // the new scene starts on its first page.
                        case 48:
                            this.stopMusic();
                            this.self.sceneManager.heroAction = 0;
                            this.self.sceneManager.pages[0] = 0;
                            this.self.setScene((byte) 18);
                            // stopHero runs after the switch to scene 18, by which time heroAction
                            // has already been cleared and pages[0] reset.
                            this.self.sceneController.stopHero();
                            break;
                        case 49:
                            // Same flow as key 42, with the item index taken from quickSlots[0].
                            if (this.self.sceneManager.quickSlots[0] >= 0) {
                                this.self.sceneManager.useSlot(this.self.sceneManager.quickSlots[0]);
                                if (this.self.sceneManager.heroAction == 3) {
                                    this.self.sceneManager.heroAction = 0;
                                }
                            }
                            break;
                        case 51:
                            // Same flow as key 35, with the skill taken from quickSlots[3]. The
                            // value 15 again means aim mode and -1 an empty slot.
                            if (this.self.sceneManager.quickSlots[3] != -1) {
                                if (this.self.sceneManager.quickSlots[3] == 15) {
                                    this.self.sceneManager.aimTarget = -1;
                                    this.self.sceneManager.heroAction = 3;
                                    break;
                                }
                                if (this.self.sceneManager.mapId != 0 && this.self.sceneManager.mapId != 38
                                        && this.self.sceneManager.heroStats[0] != 0
                                        && (this.self.sceneManager.heroClass != 1 || this.self.sceneManager.castTimer <= 0
                                                && !this.self.sceneManager.isCasting && !this.self.sceneManager.isStunned)) {
                                    this.self.sceneManager.pendingSkill = (byte) this.self.sceneManager.quickSlots[3];
                                    if (this.self.sceneManager.canUseSkill(this.self.sceneManager.pendingSkill)) {
                                        this.self.sceneManager.heroAction = 4;
                                    }
                                }
                            }
                            break;
                        case 55:
                            // Same flow as key 42, with the item index taken from quickSlots[1].
                            if (this.self.sceneManager.quickSlots[1] >= 0) {
                                this.self.sceneManager.useSlot(this.self.sceneManager.quickSlots[1]);
                                if (this.self.sceneManager.heroAction == 3) {
                                    this.self.sceneManager.heroAction = 0;
                                }
                            }
                            break;
                        case 57:
                            // Same flow as key 35, with the skill taken from quickSlots[4].
                            if (this.self.sceneManager.quickSlots[4] != -1) {
                                if (this.self.sceneManager.quickSlots[4] == 15) {
                                    this.self.sceneManager.aimTarget = -1;
                                    this.self.sceneManager.heroAction = 3;
                                    break;
                                }
                                if (this.self.sceneManager.mapId != 0 && this.self.sceneManager.mapId != 38
                                        && this.self.sceneManager.heroStats[0] != 0
                                        && (this.self.sceneManager.heroClass != 1 || this.self.sceneManager.castTimer <= 0
                                                && !this.self.sceneManager.isCasting && !this.self.sceneManager.isStunned)) {
                                    this.self.sceneManager.pendingSkill = (byte) this.self.sceneManager.quickSlots[4];
                                    if (this.self.sceneManager.canUseSkill(this.self.sceneManager.pendingSkill)) {
                                        this.self.sceneManager.heroAction = 4;
                                    }
                                }
                            }
                            break;
                    }
                }
                break;

            case 7:
                // Scene 7 is the load screen opened from the main menu. Page 0 picks a slot and
                // page 1 is the yes/no step, and both run in mode 1.
                switch (this.self.sceneManager.pages[0]) {
                    case 0:
                        this.handleSlotMenu(k, 1);
                        break;
                    case 1:
                        this.handleSubmenu(k, 1);
                        break;
                }
                break;

            case 8:
                // Mode 0 makes the options screen return to the main menu. Scene 22 calls the same
                // handler with mode 1, which returns to the pause menu.
                this.handleOptions(k, 0);
                break;

            case 9:
                // Mode 0 returns to the main menu. Scene 24 uses mode 1, which returns to the
                // pause menu.
                this.handleHelp(k, 0);
                break;

            case 10:
                if (mapKey(k) == -7) {
                    this.self.setScene((byte) 2);
                    // Row 4 of the main menu is the entry that opens scene 9, so the cursor comes
                    // back there.
                    this.self.sceneManager.cursors[0] = 4;
                }
                break;

            case 13:
                this.handleGameMenu(k);
                break;

            case 14:
                this.handleNpcMenu(k);
                break;

            case 15:
                this.handleShop(k);
                break;

            case 16:
                this.handleCrafting(k);
                break;

            case 17:
                this.handleDialogue(k);
                break;

            case 18:
                // Any key closes the map view that key 48 opened on the field.
                this.closeMapView();
                break;

            case 19:
                // cursors[0] is the gate row and unlockFlags is the table that handleGate tests
                // for that row.
                this.handleGate(k, this.self.sceneManager.cursors[0], this.self.sceneManager.unlockFlags);
                break;

            case 20:
                this.handlePauseMenu(k);
                break;

            case 21:
                this.handlePauseLoad(k);
                break;

            case 22:
                this.handleOptions(k, 1);
                break;

            case 23:
                // Scene 23 is the quit prompt reached from pause-menu row 4.
                this.handleQuitConfirm(k, 1);
                break;

            case 24:
                this.handleHelp(k, 1);
                break;

            case 31:
                // Scene 31 ignores keys until counters[0] reaches exactly 16.
                this.restartGame();
                break;

            case 33:
                this.handleSave(k);
                break;

            case 34:
                this.handleScreenAdjust(k);
                break;

            case 99:
                switch (mapKey(k)) {
                    case -7:
                        // Scene 99 is entered from scene 0. Here the answer is only recorded, 2
                        // for -7 and 1 for -6, and promptAnswer is left unchanged for any other
                        // key.
                        this.self.sceneManager.promptAnswer = 2;
                        break;
                    case -6:
                        this.self.sceneManager.promptAnswer = 1;
                }
                break;

            case 111:
                // Scene 111 is the music question, shown from scene 1 when musicPrompt is set.
                this.handleSoftKey(k);
                break;

            case 125:
                switch (mapKey(k)) {
                    case -7:
                        // In scene 125, -7 returns to the main menu and -6 opens the website
                        // before exiting. No handler in this class sets scene 125.
                        this.self.setScene((byte) 2);
                        break;
                    case -6:
                        this.self.openWebsite();
                        this.self.exitGame();
                        break;
                }
                break;

            case 126:
                switch (mapKey(k)) {
                    case -7:
                        // This is the first step of a two-step exit: -7 moves on to scene 127,
                        // while -6 goes back to the main menu.
                        this.self.setScene((byte) 127);
                        break;
                    case -6:
                        this.self.setScene((byte) 2);
                        break;
                }
                break;

            case 127:
                switch (mapKey(k)) {
                    case -7:
                        // In scene 127 both keys exit, and -6 opens the website first.
                        this.self.exitGame();
                        break;
                    case -6:
                        this.self.openWebsite();
                        this.self.exitGame();
                        break;
                }
                break;
        }

        // Nothing in this class sets TCA.paused; this is the only place here where it is cleared.
        if (TCA.paused) {
            switch (mapKey(k)) {
                case -7:
                    TCA.paused = false;
            }
        }
    }

    /**
     * Release handler. It ends walking and aiming, and detects a double tap on a direction, which
     * starts a dash or charge (heroAction 5).
     */
    public final void onKeyRelease(int k) {
        switch (this.self.scene) {
            case 6:
                // Releases matter only on the field, and not during a skill (4) or an event (6).
                // The switch compares translated codes, but the double-tap state below stores and
                // compares the raw k.
                if (this.self.sceneManager.heroAction != 4 && this.self.sceneManager.heroAction != 6) {
                    switch (KeyMap.translate(k)) {
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                        case 50:
                        case 52:
                        case 54:
                        case 56:
                            // While charging (5), releasing a direction changes nothing, so
                            // letting go does not end the charge.
                            if (this.self.sceneManager.heroAction != 5) {
                                // cooldownReset is cleared together with the return to heroAction
                                // 0.
                                this.self.sceneManager.heroAction = 0;
                                this.self.sceneManager.cooldownReset = 0;
                                // First step of a double tap: a release once 180 ms have passed
                                // since the last recorded time arms repeatPending for this key.
                                if (!this.repeatPending && System.currentTimeMillis() - this.lastKeyTime >= 180L) {
                                    this.lastKey = k;
                                    this.repeatPending = true;
                                    this.lastKeyTime = System.currentTimeMillis();
                                } else if (this.repeatPending && this.lastKey == k && System.currentTimeMillis() - this.lastKeyTime < 180L) {
                                    // Second tap: the same raw key is released within 180 ms of
                                    // arming. lastAction becomes -1 even on maps 0 and 38, where
                                    // heroAction 5 is withheld. Example: armed at 1000 ms, a
                                    // release at 1150 ms starts the charge; a release at 1200 ms
                                    // does nothing, and the tap stays armed until resetInput
                                    // clears it.
                                    this.self.sceneManager.lastAction = -1;
                                    if (this.self.sceneManager.mapId != 0 && this.self.sceneManager.mapId != 38) {
                                        this.self.sceneManager.heroAction = 5;
                                    }

                                    // After disarming, a further release can only arm a new pair,
                                    // and only once 180 ms have passed since the previous arming
                                    // time.
                                    this.repeatPending = false;
                                }
                            }
                            break;
                        case 35:
                        case 51:
                        case 57:
                            // Aim mode (heroAction 3) lasts only while a skill hotkey is held.
                            // Releasing any of the three skill hotkeys ends it, even one other
                            // than the key that started it.
                            if (this.self.sceneManager.heroAction == 3) {
                                this.self.sceneManager.heroAction = 0;
                                this.self.sceneManager.cooldownReset = 0;
                            }
                    }
                }
        }

    }

    /**
     * Answers the music question from scene 111. -7 sets the music level to 4, the top of the 0..4
     * range the options screen cycles through, and -6 sets it to 0. Both then go to the main menu,
     * and other keys are ignored.
     */
    private void handleSoftKey(int k) {
        switch (KeyMap.translate(k)) {
            case -7:
                MusicManager.musicLevel = 4;
                this.self.setScene((byte) 2);
                break;
            case -6:
                MusicManager.musicLevel = 0;
                this.self.setScene((byte) 2);
        }
    }

    /**
     * Called on every direction press on the field. It puts the hero into walking with lastAction
     * 0, which blocks the attack branch of the confirm key.
     */
    private void resetInput() {
        this.self.sceneManager.heroAction = 1;
        this.self.sceneManager.lastAction = 0;
        // A first tap older than 180 ms is dropped on the next press; for example, armed at 1000
        // ms and pressed again at 1250 ms. A press within 180 ms keeps it armed, so a quick press,
        // release, press, release of one key counts as a double tap.
        if (this.repeatPending && System.currentTimeMillis() - this.lastKeyTime > 180L) {
            this.repeatPending = false;
        }
    }

    /**
     * Shared by the main-menu help (mode 0, scene 9) and the pause-menu help (mode 1, scene 24).
     * pages[0] is the help page and cursors[0] is a line cursor bounded by counters[0].
     */
    private void handleHelp(int k, int mode) {
        switch (KeyMap.translate(k)) {
            case -7:
            case -6:
                if (mode == 0) {
                    // On leaving, the cursor is placed on the entry that opened help: row 4 on the
                    // main menu, or row 3 on the pause menu.
                    this.self.setScene((byte) 2);
                    this.self.sceneManager.cursors[0] = 4;
                } else {
                    this.self.setScene((byte) 20);
                    this.self.sceneManager.cursors[0] = 3;
                }
                break;
            case -4:
            case 54:
                // pages[0] wraps over 12 pages, 0..11. Example: 11 goes to 0, and 0 goes to
                // 11 on the way back.
                ++this.self.sceneManager.pages[0];
                if (this.self.sceneManager.pages[0] == 12) {
                    this.self.sceneManager.pages[0] = 0;
                }

                // loadHelpPage runs after the wrap, so it receives a page in 0..11 whenever the
                // page started in that range.
                this.self.sceneManager.loadHelpPage();
                break;
            case -3:
            case 52:
                --this.self.sceneManager.pages[0];
                if (this.self.sceneManager.pages[0] == -1) {
                    this.self.sceneManager.pages[0] = 11;
                }

                this.self.sceneManager.loadHelpPage();
                break;
            case -2:
            case 56:
                ++this.self.sceneManager.cursors[0];
                // cursors[0] is clamped to the range 0..counters[0]-1 and does not wrap. A step
                // past either end is undone.
                if (this.self.sceneManager.cursors[0] >= this.self.sceneManager.counters[0]) {
                    --this.self.sceneManager.cursors[0];
                }
                break;
            case -1:
            case 50:
                --this.self.sceneManager.cursors[0];
                if (this.self.sceneManager.cursors[0] < 0) {
                    ++this.self.sceneManager.cursors[0];
                }
        }

    }

    /**
     * Options screen. cursors[0] is the row, cycling 0..2 via max 3: 0 music level, 1
     * difficulty, 2 sound toggle. Music stops on entry.
     */
    private void handleOptions(int k, int mode) {
        this.stopMusic();
        switch (KeyMap.translate(k)) {
            case -7:
            case -6:
                if (mode == 0) {
                    this.self.setScene((byte) 2);
                    // On leaving, the cursor goes back to the entry that opened options: row 3 on
                    // the main menu, or row 2 on the pause menu.
                    this.self.sceneManager.cursors[0] = 3;
                } else {
                    this.self.setScene((byte) 20);
                    this.self.sceneManager.cursors[0] = 2;
                }

                // Options are saved on both ways out, after the scene switch, in either mode.
                BattleScreen.saveOptions();
                break;
            case -4:
            case 54:
                switch (this.self.sceneManager.cursors[0]) {
                    case 0:
                        // Row 0 cycles the music level forward through 0..4, so 4 becomes 0. It
                        // then applies the volume and restarts the music so the new level is
                        // heard.
                        ++MusicManager.musicLevel;
                        if (MusicManager.musicLevel == 5) {
                            MusicManager.musicLevel = 0;
                        }

                        this.self.musicManager.applyVolume();
                        this.restartMusic(false);
                        break;
                    case 1:
                        // Row 1 cycles difficulty forward through 0..2, so 2 becomes 0, and
                        // recomputes BaseCanvas.sleepMillis right away.
                        ++this.self.difficulty;
                        if (this.self.difficulty == 3) {
                            this.self.difficulty = 0;
                        }

                        // sleepMillis is 300 - difficulty * 120 + offset. Difficulties 0, 1 and 2
                        // give 300, 180 and 60 plus offset, so a higher difficulty means a shorter
                        // sleep.
                        BaseCanvas.sleepMillis = 300 - this.self.difficulty * 120 + this.self.offset;
                        break;
                    case 2:
                        // Row 2 toggles sound. Turning it on also plays track 0 at once, and the
                        // left key does exactly the same for this row.
                        if (this.self.soundOn) {
                            this.self.soundOn = false;
                        } else {
                            this.self.soundOn = true;
                            this.self.musicManager.playTrack(true, (byte) 0);
                        }
                }
                break;
            case -3:
            case 52:
                switch (this.self.sceneManager.cursors[0]) {
                    case 0:
                        // The left key mirrors the right key: music level 0 becomes 4 and
                        // difficulty 0 becomes 2, each followed by the same follow-up calls.
                        --MusicManager.musicLevel;
                        if (MusicManager.musicLevel == -1) {
                            MusicManager.musicLevel = 4;
                        }

                        this.self.musicManager.applyVolume();
                        this.restartMusic(false);
                        break;
                    case 1:
                        --this.self.difficulty;
                        if (this.self.difficulty == -1) {
                            this.self.difficulty = 2;
                        }

                        BaseCanvas.sleepMillis = 300 - this.self.difficulty * 120 + this.self.offset;
                        break;
                    case 2:
                        if (this.self.soundOn) {
                            this.self.soundOn = false;
                        } else {
                            this.self.soundOn = true;
                            this.self.musicManager.playTrack(true, (byte) 0);
                        }
                }
                break;
            case -2:
            case 56:
                // Up and down only move the row cursor over 0..2. Values change only on left and
                // right.
                this.advanceIndex(0, 3);
                // After a row move, plays a cue for the newly selected row. The branch for row 3
                // is unreachable while the row count is 3.
                if (this.self.sceneManager.cursors[0] == 2 && this.self.musicManager.soundEnabled) {
                    this.self.musicManager.onVolumeChanged(10);
                } else if (this.self.sceneManager.cursors[0] == 0 && MusicManager.musicLevel > 0) {
                    this.restartMusic(false);
                } else if (this.self.sceneManager.cursors[0] == 3 && MusicManager.musicLevel > 0 && this.self.soundOn) {
                    this.self.musicManager.playTrack(true, (byte) 0);
                }
                break;
            case -1:
            case 50:
                this.retreatIndex(0, 3);
                if (this.self.sceneManager.cursors[0] == 2 && this.self.musicManager.soundEnabled) {
                    this.self.musicManager.onVolumeChanged(10);
                } else if (this.self.sceneManager.cursors[0] == 0 && MusicManager.musicLevel > 0) {
                    this.restartMusic(false);
                } else if (this.self.sceneManager.cursors[0] == 3 && MusicManager.musicLevel > 0 && this.self.soundOn) {
                    this.self.musicManager.playTrack(true, (byte) 0);
                }
        }

    }

    /**
     * In-game menu. pages[0] picks the tab: 0 and 4 quests, 1 stats, 2 items, 3 skills.
     * pages[1] is the sub-page within the tab.
     */
    private void handleGameMenu(int k) {
        // Writes the current tab number to standard output on every key handled in scene 13.
        System.out.println(this.self.sceneManager.pages[0]);
        // From sub-page 0 of each tab, the tabs form a ring: right goes 0, 1, 2, 3, 4 and back to
        // 0, and left goes the other way. Each change is bracketed by beginAnimation and
        // endAnimation on the controller.
        switch (this.self.sceneManager.pages[0]) {
            case 0:
                switch (mapKey(k)) {
                    case -7:
                        // -7 returns to the field by assigning scene 6 directly rather than
                        // through setScene, after clearing the HUD and panel and zeroing offset;
                        // finished is set. The other tabs use the same exit.
                        this.self.sceneController.clearHud();
                        this.self.sceneController.clearPanel();
                        this.self.offset = 0;
                        this.self.scene = 6;
                        this.finished = true;
                        break;
                    case -4:
                    case 54:
                        this.self.sceneController.beginAnimation();
                        this.setCode(0, (byte) 1);
                        this.self.sceneController.endAnimation();
                        // Entering tab 1 loads text block 4 with style 132 and resets the sub-page
                        // to 0.
                        this.loadSlot(0, this.self.sceneManager.mainText, 4, 132);
                        this.setCode(1, (byte) 0);
                        break;
                    case -3:
                    case 52:
                        this.self.sceneController.beginAnimation();
                        this.setCode(0, (byte) 4);
                        this.self.sceneController.endAnimation();
                        // Entering tab 4 loads the main quest for the current chapter and the side
                        // quest before resetting the sub-page.
                        this.self.sceneManager.loadQuest(this.self.sceneManager.chapter);
                        this.self.sceneManager.loadSubQuest(this.self.sceneManager.sideQuest);
                        this.setCode(1, (byte) 0);
                        break;
                }
                break;

            case 1:
                switch (this.self.sceneManager.pages[1]) {
                    case 0:
                        switch (mapKey(k)) {
                            case -7:
                                this.self.sceneController.clearHud();
                                this.self.sceneController.clearPanel();
                                this.self.offset = 0;
                                this.self.scene = 6;
                                this.finished = true;
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // Stat editing opens only when there are free points. It starts on
                                // row 0 with block 9 from gameText, and beginStatEdit runs last.
                                if (this.self.sceneManager.freePoints > 0) {
                                    this.setCode(1, (byte) 1);
                                    this.setIndex(0, 0);
                                    this.loadSlot(0, this.self.sceneManager.gameText, 9, 132);
                                    this.self.sceneManager.beginStatEdit();
                                }
                                break;
                            case -4:
                            case 54:
                                this.self.sceneController.beginAnimation();
                                this.setCode(0, (byte) 2);
                                this.setCode(1, (byte) 0);
                                this.self.sceneController.endAnimation();
                                break;
                            case -3:
                            case 52:
                                this.self.sceneController.beginAnimation();
                                this.setCode(0, (byte) 0);
                                this.self.sceneController.endAnimation();
                                break;
                        }
                        break;
                    case 1: {
                        // The stat row is captured before the key is handled, so the detail text
                        // and cursors[1] refer to the row under the cursor.
                        byte stat = this.self.sceneManager.cursors[0];
                        switch (mapKey(k)) {
                            case -7:
                                this.setCode(1, (byte) 0);
                                this.loadSlot(0, this.self.sceneManager.mainText, 4, 132);
                                // Cancel calls cancelStatEdit and then recalculateStats. The
                                // accept path reached through sub-page 3 never calls
                                // cancelStatEdit.
                                this.self.sceneManager.cancelStatEdit();
                                this.self.sceneManager.recalculateStats();
                                break;
                            case -6:
                            case -5:
                            case 53:
                                this.setCode(1, (byte) 3);
                                this.loadSlot(0, this.self.sceneManager.mainText, 1, 132);
                                this.setIndex(2, 0);
                                this.self.sceneManager.recalculateStats();
                                break;
                            case -4:
                            case 54:
                                // Every single point added or removed is followed by
                                // recalculateStats, so derived values follow the edit step by
                                // step.
                                this.restoreStat(stat);
                                this.self.sceneManager.recalculateStats();
                                break;
                            case -3:
                            case 52:
                                this.adjustStat(stat, this.self.sceneManager.counters);
                                this.self.sceneManager.recalculateStats();
                                break;
                            case -2:
                            case 56:
                                // Five stat rows, 0..4, held in cursors[0] here. Character
                                // creation used cursors[1] for the same rows.
                                this.advanceIndex(0, 5);
                                break;
                            case -1:
                            case 50:
                                this.retreatIndex(0, 5);
                                break;
                            case 42:
                                this.setCode(1, (byte) 2);
                                this.self.sceneManager.cursors[1] = stat;
                                // Shows detail block stat + 10 with style 99; row 3 shows block
                                // 13. The row is stored in cursors[1] before the text loads.
                                this.loadSlot(0, this.self.sceneManager.gameText, stat + 10, 99);
                                break;
                        }
                        break;
                    }
                    case 2:
                        // Any key on the detail page returns to editing with block 9 and resets
                        // cursors[1] to 0. cursors[0] still holds the row.
                        this.setCode(1, (byte) 1);
                        this.loadSlot(0, this.self.sceneManager.gameText, 9, 132);
                        this.self.sceneManager.cursors[1] = 0;
                        break;
                    case 3:
                        switch (mapKey(k)) {
                            case -7:
                                this.setCode(1, (byte) 1);
                                this.loadSlot(0, this.self.sceneManager.gameText, 9, 132);
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // Choice 0 accepts and goes back to sub-page 0 with block 4.
                                // restoreStat and adjustStat already changed the stats point by
                                // point, so nothing else is committed here. Any other choice
                                // returns to editing.
                                if (this.self.sceneManager.cursors[2] == 0) {
                                    this.setCode(1, (byte) 0);
                                    this.loadSlot(0, this.self.sceneManager.mainText, 4, 132);
                                    break;
                                }
                                this.setCode(1, (byte) 1);
                                this.loadSlot(0, this.self.sceneManager.gameText, 9, 132);
                                break;
                            case -4:
                            case 54:
                                // Both horizontal keys call retreatIndex. Over two values this
                                // flips the choice either way, 0 to 1 and 1 to 0.
                                this.retreatIndex(2, 2);
                                break;
                            case -3:
                            case 52:
                                this.retreatIndex(2, 2);
                                break;
                        }
                        break;
                }
                break;

            case 2: {
                // The bag cursor fields are copied into locals because the move helpers change
                // their byte parameters and then write all six back through setPositions.
                byte tab = this.self.sceneManager.tabIndex;
                byte cursorX = this.self.sceneManager.cursorX;
                byte page = this.self.sceneManager.pageIndex;
                byte cursorY = this.self.sceneManager.cursorY;
                byte scrollX = this.self.sceneManager.scrollX;
                byte scrollY = this.self.sceneManager.scrollY;
                switch (this.self.sceneManager.pages[1]) {
                    case 0:
                        switch (mapKey(k)) {
                            case -7:
                                this.self.sceneController.clearHud();
                                this.self.sceneController.clearPanel();
                                this.self.offset = 0;
                                this.self.scene = 6;
                                this.finished = true;
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // Enters the bag grid on sub-page 1 after resetting the bag
                                // cursor.
                                this.self.sceneManager.resetBagCursor();
                                this.setCode(1, (byte) 1);
                                break;
                            case -4:
                            case 54:
                                this.self.sceneController.beginAnimation();
                                this.setCode(0, (byte) 3);
                                this.setCode(1, (byte) 0);
                                this.self.sceneController.endAnimation();
                                // Moving to tab 3 also resets the skill cursors, as does reaching
                                // tab 3 from tab 4.
                                this.self.sceneManager.resetSkillCursors();
                                break;
                            case -3:
                            case 52:
                                this.self.sceneController.beginAnimation();
                                this.setCode(0, (byte) 1);
                                this.loadSlot(0, this.self.sceneManager.mainText, 4, 132);
                                this.self.sceneController.endAnimation();
                                break;
                        }
                        break;
                    case 1:
                        switch (mapKey(k)) {
                            case -7:
                                this.setCode(1, (byte) 0);
                                break;
                            case -6:
                            case -5:
                            case 53: {
                                // slotIndex(0) turns the grid position into an index into items.
                                // An itemId of 0 marks an empty slot, on which confirm does
                                // nothing.
                                int idx = this.slotIndex(0);
                                if (this.self.sceneManager.items[idx].itemId != 0) {
                                    this.setCode(1, (byte) 2);
                                    this.self.sceneManager.loadItemText(idx, this.self.sceneManager.items);
                                    // Sub-page 2 is the option list for the item. Its entries are
                                    // the cursors[0] values 0..4 that placeItem dispatches on.
                                    this.self.sceneManager.openItemMenu();
                                }
                                break;
                            }
                            case -4:
                            case 54:
                                // The bag grid has four columns, so moveRight gets limit 4; the
                                // shop grid passes 3.
                                this.moveRight(0, tab, cursorX, page, cursorY, scrollX, scrollY, 4);
                                break;
                            case -3:
                            case 52:
                                this.moveLeft(0, tab, cursorX, page, cursorY, scrollX, scrollY);
                                break;
                            case -2:
                            case 56:
                                this.moveForward(0, tab, cursorX, page, cursorY, scrollX, scrollY);
                                break;
                            case -1:
                            case 50:
                                this.moveBack(0, tab, cursorX, page, cursorY, scrollX, scrollY);
                                break;
                        }
                        break;
                    case 2:
                        switch (mapKey(k)) {
                            case -7:
                                this.setCode(1, (byte) 1);
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // placeItem applies the highlighted option to the item under the
                                // bag cursor and chooses the next sub-page.
                                this.placeItem(this.self.sceneManager.items);
                                break;
                            case -4:
                            case 54: {
                                byte selected = this.self.sceneManager.cursors[0];
                                this.slotIndex(0);
                                // optionCount decides which options are reachable. With 0, right
                                // toggles between 0 and 4. With 3, right steps 2, 3, 4 and back to
                                // 2. With 4, right toggles between 2 and 4. Example: optionCount 3
                                // with the cursor on 3 moves to 4.
                                switch (this.self.sceneManager.optionCount) {
                                    case 0:
                                        if (selected == 0) {
                                            this.setIndex(0, 4);
                                        } else {
                                            this.setIndex(0, 0);
                                        }
                                        break;
                                    case 3:
                                        if (selected == 2) {
                                            this.setIndex(0, 3);
                                        } else if (selected == 3) {
                                            this.setIndex(0, 4);
                                        } else {
                                            this.setIndex(0, 2);
                                        }
                                        break;
                                    case 4:
                                        if (selected == 2) {
                                            this.setIndex(0, 4);
                                        } else {
                                            this.setIndex(0, 2);
                                        }
                                        break;
                                }
                                break;
                            }
                            case -3:
                            case 52: {
                                byte selected = this.self.sceneManager.cursors[0];
                                this.slotIndex(0);
                                switch (this.self.sceneManager.optionCount) {
                                    case 0:
                                        if (selected == 0) {
                                            this.setIndex(0, 4);
                                        } else {
                                            this.setIndex(0, 0);
                                        }
                                        break;
                                    case 3:
                                        // With optionCount 3, left runs the opposite cycle, 2, 4,
                                        // 3 and back to 2. The other layouts behave as for right.
                                        if (selected == 2) {
                                            this.setIndex(0, 4);
                                        } else if (selected == 4) {
                                            this.setIndex(0, 3);
                                        } else {
                                            this.setIndex(0, 2);
                                        }
                                        break;
                                    case 4:
                                        if (selected == 2) {
                                            this.setIndex(0, 4);
                                        } else {
                                            this.setIndex(0, 2);
                                        }
                                        break;
                                }
                                break;
                            }
                        }
                        break;
                    case 3:
                        switch (mapKey(k)) {
                            case -7: {
                                // Cancel returns to the option list and reloads the text for the
                                // item under the bag cursor.
                                this.setCode(1, (byte) 2);
                                int idx = this.slotIndex(0);
                                this.self.sceneManager.loadItemText(idx, this.self.sceneManager.items);
                                break;
                            }
                            case -6:
                            case -5:
                            case 53: {
                                int idx = this.slotIndex(0);
                                // Assigns the selected item to quick slot cursors[2], which is
                                // in 0..2, matching quickSlots indices 0..2.
                                this.self.sceneManager.quickSlots[this.self.sceneManager.cursors[2]] = idx;
                                // refreshSlots is called right after the assignment, and the page
                                // then goes back to the bag grid.
                                this.self.sceneController.refreshSlots();
                                this.setCode(1, (byte) 1);
                                break;
                            }
                            case -4:
                            case 54:
                                this.advanceIndex(2, 3);
                                break;
                            case -3:
                            case 52:
                                this.retreatIndex(2, 3);
                                break;
                        }
                        break;
                    case 4:
                        // Sub-page 4 is the drop prompt and sub-page 5 picks the item for a tier-9
                        // item. placeItem opens both.
                        this.handleDrop(k);
                        break;
                    case 5:
                        // handleUse receives the bag cursor locals copied above, in the same way
                        // as the grid moves on sub-page 1.
                        this.handleUse(k, tab, cursorX, page, cursorY, scrollX, scrollY);
                        break;
                }
                break;
            }

            case 3: {
                // heroClass picks the skill set. Skill ids for a class start at heroClass * 5, and
                // the skill pages pass it on as mode.
                byte mode = this.self.sceneManager.heroClass;
                // selection is the cursors array itself, not a copy, so reads after advanceIndex
                // or retreatIndex see the updated values.
                byte[] selection = this.self.sceneManager.cursors;
                switch (this.self.sceneManager.pages[1]) {
                    case 0:
                        this.handleMenuItem(k);
                        break;
                    case 1:
                        this.handleGridMove(k, mode, selection);
                        break;
                    case 2:
                        this.handleGridAction(k, mode, selection);
                        break;
                }
                break;
            }

            case 4:
                // Tab 4 is the quest view and keeps its own sub-pages in pages[1].
                this.handleMenuSelect(k);
                break;
        }
    }

    /**
     * Applies the option chosen on the option list to the bag item under the cursor. cursors[0] 0
     * equips, 1 unequips, 2 uses, 3 opens the quick-slot picker and 4 opens the drop prompt.
     */
    private void placeItem(Item[] equipment) {
        int idx = this.slotIndex(0);
        int i;
        switch (this.self.sceneManager.cursors[0]) {
            case 0:
                // only one item of each type can be equipped at a time
                for (i = 0; i < 28; ++i) {
                    // The scan covers all 28 bag slots, four columns by seven rows as slotIndex
                    // computes, and unequips every equipped item of the same tier. That includes
                    // the selected item when it is already equipped: its bonus is removed here and
                    // added back just below.
                    if (equipment[i].state == 1 && equipment[i].tier == equipment[idx].tier) {
                        this.self.sceneManager.removeItemBonus(i);
                        equipment[i].state = 0;
                    }
                }

                this.self.sceneManager.addItemBonus(idx);
                equipment[idx].state = 1;
                // After any equipment change the calls come in the order clampStats,
                // rebuildEquipSlots, recalculateStats. Unequipping uses the same order.
                this.self.sceneManager.clampStats();
                this.self.sceneManager.rebuildEquipSlots();
                this.self.sceneManager.recalculateStats();
                this.setCode(1, (byte) 1);
                break;
            case 1:
                equipment[idx].state = 0;
                this.self.sceneManager.removeItemBonus(idx);
                this.self.sceneManager.clampStats();
                this.self.sceneManager.rebuildEquipSlots();
                this.self.sceneManager.recalculateStats();
                this.setCode(1, (byte) 1);
                break;
            case 2:
                // A tier-9 item is not used at once. itemId 120 sets ringType 0 and 121 sets
                // ringType 1, while other tier-9 ids leave ringType unchanged. Sub-page 5 then
                // asks for an item, starting from a reset bag cursor.
                if (equipment[idx].tier == 9) {
                    switch (equipment[idx].itemId) {
                        case 120:
                            this.self.sceneManager.ringType = 0;
                            break;
                        case 121:
                            this.self.sceneManager.ringType = 1;
                    }

                    this.setCode(1, (byte) 5);
                    this.self.sceneManager.resetBagCursor();
                } else {
                    // Any other item is used through useSlot, stats are clamped, and the grid is
                    // shown again.
                    this.self.sceneManager.useSlot(idx);
                    this.self.sceneManager.clampStats();
                    this.setCode(1, (byte) 1);
                }
                break;
            case 3:
                // Quick-slot picker: block 2 with style 112 goes into altLabels, and the slot
                // choice cursors[2] starts at 0.
                this.setCode(1, (byte) 3);
                this.loadSlot(1, this.self.sceneManager.mainText, 2, 112);
                this.setIndex(2, 0);
                break;
            case 4:
                this.setCode(1, (byte) 4);
                // Drop prompt: block 3 goes into altLabels, with the choice cursor on 0.
                this.loadSlot(1, this.self.sceneManager.mainText, 3, 112);
                this.setIndex(2, 0);
        }

    }

    /**
     * Drop confirmation. cursors[2] of 0 means yes.
     */
    private void handleDrop(int k) {
        int idx;
        int i;
        switch (KeyMap.translate(k)) {
            case -7:
                idx = this.slotIndex(0);
                this.setCode(1, (byte) 2);
                this.self.sceneManager.loadItemText(idx, this.self.sceneManager.items);
                break;
            case -6:
            case -5:
            case 53:
                idx = this.slotIndex(0);
                // dropItem receives the itemId read from the slot before setSlot(idx, 0, 0, 0, 0,
                // 0) runs.
                if (this.self.sceneManager.cursors[2] == 0) {
                    this.self.sceneManager.dropItem(this.self.sceneManager.items[idx].itemId);
                    this.self.sceneManager.setSlot(idx, 0, 0, 0, 0, 0);

                    // Item quick slots 0..2 that pointed at this bag index are set to -1, which
                    // the field hotkeys skip because they test for values >= 0. Skill slots 3..5
                    // hold skill ids and are not checked.
                    for (i = 0; i < 3; ++i) {
                        if (this.self.sceneManager.quickSlots[i] == idx) {
                            this.self.sceneManager.quickSlots[i] = -1;
                        }
                    }

                    this.self.sceneManager.slotChanged(idx);
                    this.setCode(1, (byte) 1);
                } else {
                    // Answering no returns to the option list and reloads the item text.
                    this.setCode(1, (byte) 2);
                    this.self.sceneManager.loadItemText(idx, this.self.sceneManager.items);
                }
                break;
            case -4:
            case 54:
                this.advanceIndex(2, 2);
                break;
            case -3:
            case 52:
                this.retreatIndex(2, 2);
        }

    }

    /**
     * Picks the item for a tier-9 item. The grid moves as on sub-page 1, and confirm on a
     * non-empty slot applies the item. -7 goes back to the grid with the bag cursor reset.
     */
    private void handleUse(int k, byte tab, byte cursorX, byte page, byte cursorY, byte scrollX, byte scrollY) {
        switch (KeyMap.translate(k)) {
            case -7:
                this.self.sceneManager.resetBagCursor();
                this.setCode(1, (byte) 1);
                break;
            case -6:
            case -5:
            case 53:
                int idx = this.slotIndex(0);
                if (this.self.sceneManager.items[idx].itemId != 0) {
                    this.self.sceneManager.useItem(idx);
                    // The result screen id is resultCode + 60; resultCode 5 would give 65. scene
                    // is then set to 30 directly, after startTransition.
                    this.self.sceneManager.setResult(this.self.sceneManager.resultCode + 60);
                    this.self.sceneController.startTransition();
                    this.self.scene = 30;
                }
                break;
            case -4:
            case 54:
                this.moveRight(0, tab, cursorX, page, cursorY, scrollX, scrollY, 4);
                break;
            case -3:
            case 52:
                this.moveLeft(0, tab, cursorX, page, cursorY, scrollX, scrollY);
                break;
            case -2:
            case 56:
                this.moveForward(0, tab, cursorX, page, cursorY, scrollX, scrollY);
                break;
            case -1:
            case 50:
                this.moveBack(0, tab, cursorX, page, cursorY, scrollX, scrollY);
        }

    }

    /**
     * Sub-page 0 of tab 3. Confirm enters the skill list on row 0, and right and left move to tabs
     * 4 and 2.
     */
    private void handleMenuItem(int k) {
        switch (KeyMap.translate(k)) {
            case -7:
                this.self.sceneController.clearHud();
                this.self.sceneController.clearPanel();
                this.self.offset = 0;
                this.self.scene = 6;
                this.finished = true;
                break;
            case -6:
            case -5:
            case 53:
                this.setCode(1, (byte) 1);
                this.setIndex(0, 0);
                break;
            case -4:
            case 54:
                this.self.sceneController.beginAnimation();
                this.setCode(0, (byte) 4);
                this.self.sceneController.endAnimation();
                this.self.sceneManager.loadQuest(this.self.sceneManager.chapter);
                this.self.sceneManager.loadSubQuest(this.self.sceneManager.sideQuest);
                this.setCode(1, (byte) 0);
                break;
            case -3:
            case 52:
                this.self.sceneController.beginAnimation();
                this.setCode(0, (byte) 2);
                this.self.sceneController.endAnimation();
                break;
        }

    }

    /**
     * Skill list: cursors[0] runs over 0..5, where row 0 is aim mode and rows 1..5 are the class's
     * five skills. Confirm needs gold of at least cursors[0] * 8 (the shift by 3); row 3 needs 24
     * and row 0 needs none. It then opens sub-page 2 with cursors[1] on 0.
     */
    private void handleGridMove(int k, int mode, byte[] selection) {
        switch (KeyMap.translate(k)) {
            case -7:
                this.setCode(1, (byte) 0);
                break;
            case -6:
            case -5:
            case 53:
                if (this.self.sceneManager.gold >= this.self.sceneManager.cursors[0] << 3) {
                    this.setCode(1, (byte) 2);
                    this.loadSlot(1, this.self.sceneManager.mainText, 2, 112);
                    this.setIndex(1, 0);
                }
                break;
            case -2:
            case 56:
                this.advanceIndex(0, 6);
                if (selection[0] > 0) {
                    // Only rows 1..5 have a description, block heroClass * 5 + 20 + row - 1; class
                    // 1 on row 2 loads block 26. Moving onto row 0 keeps the previous text.
                    this.loadSlot(1, this.self.sceneManager.mainText, mode * 5 + 20 + selection[0] - 1, 98);
                }
                break;
            case -1:
            case 50:
                this.retreatIndex(0, 6);
                if (selection[0] > 0) {
                    this.loadSlot(1, this.self.sceneManager.mainText, mode * 5 + 20 + selection[0] - 1, 98);
                }
        }
    }

    /**
     * Chooses which of the three skill hotkeys (cursors[1], 0..2) receives the row picked on
     * sub-page 1. Cancel goes back to the list and reloads the row's text.
     */
    private void handleGridAction(int k, int mode, byte[] selection) {
        switch (KeyMap.translate(k)) {
            case -7:
                this.setCode(1, (byte) 1);
                if (selection[0] > 0) {
                    this.loadSlot(1, this.self.sceneManager.mainText, mode * 5 + 20 + selection[0] - 1, 98);
                }
                break;
            case -6:
            case -5:
            case 53:
                if (selection[0] > 0) {
                    // Skill hotkeys occupy quickSlots[3..5]. A non-zero cursor stores the skill
                    // id (cursor - 1 + mode * 5). Cursor 0 stores 15, which means aim mode.
                    this.self.sceneManager.quickSlots[selection[1] + 3] = selection[0] - 1 + mode * 5;
                    this.setCode(1, (byte) 1);
                    this.loadSlot(1, this.self.sceneManager.mainText, mode * 5 + 20 + selection[0] - 1, 98);
                } else {
                    this.setCode(1, (byte) 1);
                    this.self.sceneManager.quickSlots[selection[1] + 3] = 15;
                }
                break;
            case -4:
            case 54:
                // The hotkey choice wraps over three values. A row stored here is read by field
                // keys 51, 57 and 35 through quickSlots[3], [4] and [5].
                this.advanceIndex(1, 3);
                break;
            case -3:
            case 52:
                this.retreatIndex(1, 3);
        }

    }

    /**
     * Quest tab. Sub-page 0 is the tab itself, 1 chooses the main quest (cursor 0) or the side
     * quest (cursor 1), and 2 shows the chosen detail.
     */
    private void handleMenuSelect(int k) {
        switch (this.self.sceneManager.pages[1]) {
            case 0:
                switch (KeyMap.translate(k)) {
                    case -7:
                        this.self.sceneController.clearHud();
                        this.self.sceneController.clearPanel();
                        this.self.offset = 0;
                        this.self.scene = 6;
                        this.finished = true;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // A quest counts as active when it is non-zero and its state is neither 2
                        // nor 3; sideQuestState is checked for the side quest and chapterSub for
                        // the main quest. The side quest is checked first, so when both are active
                        // the cursor ends on 0. When neither is active, confirm does nothing.
                        if (this.self.sceneManager.sideQuest != 0 && this.self.sceneManager.sideQuestState != 2 && this.self.sceneManager.sideQuestState != 3) {
                            this.setCode(1, (byte) 1);
                            this.setIndex(0, 1);
                        }
                        if (this.self.sceneManager.chapter != 0 && this.self.sceneManager.chapterSub != 2 && this.self.sceneManager.chapterSub != 3) {
                            this.setCode(1, (byte) 1);
                            this.setIndex(0, 0);
                        }
                        break;
                    case -4:
                    case 54:
                        this.self.sceneController.beginAnimation();
                        this.setCode(0, (byte) 0);
                        this.self.sceneController.endAnimation();
                        break;
                    case -3:
                    case 52:
                        this.self.sceneController.beginAnimation();
                        this.setCode(0, (byte) 3);
                        this.self.sceneController.endAnimation();
                        this.self.sceneManager.resetSkillCursors();
                }
                break;
            case 1:
                switch (KeyMap.translate(k)) {
                    case -7:
                        this.setCode(1, (byte) 0);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        this.setCode(1, (byte) 2);
                        if (this.self.sceneManager.cursors[0] == 0) {
                            this.self.sceneManager.loadQuestDetail();
                        } else {
                            this.self.sceneManager.loadSideQuestDetail();
                        }
                        break;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        // Any vertical key moves to the other quest only if that quest is active;
                        // on cursor 0 with no active side quest, the cursor stays where it is.
                        if (this.self.sceneManager.cursors[0] == 0) {
                            if (this.self.sceneManager.sideQuest != 0 && this.self.sceneManager.sideQuestState != 2 && this.self.sceneManager.sideQuestState != 3) {
                                this.setIndex(0, 1);
                            }
                        } else if (this.self.sceneManager.chapter != 0 && this.self.sceneManager.chapterSub != 2 && this.self.sceneManager.chapterSub != 3) {
                            this.setIndex(0, 0);
                        }
                        break;
                }
                break;
            case 2:
                switch (KeyMap.translate(k)) {
                    case -6:
                    case -5:
                    case 53:
                        // Only confirm leaves the detail page, returning to the quest choice.
                        this.setCode(1, (byte) 1);
                }
        }

    }

    /**
     * NPC menu. Row 0 opens scene 16 for npcIndex 4 and scene 15 for any other NPC, and row 1
     * opens dialogue scene 17. -6 is not handled.
     */
    private void handleNpcMenu(int k) {
        switch (KeyMap.translate(k)) {
            case -7:
                // All 20 controller panels are set to null before returning to the field. The same
                // loop runs on the exits from the dialogue, the gate, the pause menu and the map
                // view.
                for (int i = 0; i < 20; ++i) {
                    this.self.sceneController.panels[i] = null;
                }

                this.self.sceneController.clearPanel();
                this.self.offset = 0;
                this.self.scene = 6;
                this.finished = true;
                break;
            case -5:
            case 53:
                if (this.self.sceneManager.cursors[0] == 0) {
                    if (this.self.sceneManager.npcIndex != 4) {
                        this.self.setScene((byte) 15);
                    } else {
                        this.self.setScene((byte) 16);
                    }
                } else {
                    this.self.setScene((byte) 17);
                }
                break;
            case -4:
            case 54:
                this.advanceIndex(0, 2);
                break;
            case -3:
            case 52:
                this.retreatIndex(0, 2);
        }

    }

    /**
     * Shop. pages[0]: 0 buy or sell, 1 buy grid, 2 sell grid, 3 buy confirm, 4 sell
     * detail, 5 sell quantity.
     */
    private void handleShop(int k) {
        switch (this.self.sceneManager.pages[0]) {
            case 0:
                // Only -5 and 53 confirm on the shop pages; -6 is not handled on any of them.
                switch (KeyMap.translate(k)) {
                    case -7:
                        this.self.sceneController.closeShop();
                        this.self.sceneController.clearPanel();
                        this.self.offset = 0;
                        this.self.scene = 6;
                        this.finished = true;
                        break;
                    case -5:
                    case 53:
                        // Row 0 opens the shop grid with the shop cursor reset, and row 1 opens
                        // the bag grid for selling with the bag cursor reset.
                        if (this.self.sceneManager.cursors[0] == 0) {
                            this.self.sceneManager.resetShopCursor();
                            this.setCode(0, (byte) 1);
                        } else {
                            this.self.sceneManager.resetBagCursor();
                            this.setCode(0, (byte) 2);
                        }
                        break;
                    case -4:
                    case 54:
                        this.advanceIndex(0, 2);
                        break;
                    case -3:
                    case 52:
                        this.retreatIndex(0, 2);
                }
                break;
            case 1: {
                // The shop grid keeps cursor fields separate from the bag's, and the move helpers
                // write them back through group 1.
                byte shopTab = this.self.sceneManager.shopTab;
                byte shopCursorX = this.self.sceneManager.shopCursorX;
                byte shopPage = this.self.sceneManager.shopPage;
                byte shopCursorY = this.self.sceneManager.shopCursorY;
                byte shopScrollX = this.self.sceneManager.shopScrollX;
                byte shopScrollY = this.self.sceneManager.shopScrollY;
                switch (KeyMap.translate(k)) {
                    case -7:
                        this.self.sceneManager.resetShopCursor();
                        this.setCode(0, (byte) 0);
                        break;
                    case -5:
                    case 53:
                        // slotIndex(1) is shopTab + shopPage * 3; column 1 on row 2 gives 7. An
                        // itemId of 0 marks an empty shop slot.
                        int idx = this.slotIndex(1);
                        if (this.self.sceneManager.shopItems[idx].itemId != 0) {
                            this.self.sceneManager.loadItemText(idx, this.self.sceneManager.shopItems);
                            // The buy confirm page loads block 13 with style 122 into altLabels
                            // and calls updateStatusText for the item.
                            this.loadSlot(1, this.self.sceneManager.mainText, 13, 122);
                            this.self.sceneManager.updateStatusText(idx);
                            this.setCode(0, (byte) 3);
                        }
                        break;
                    case -2:
                    case 56:
                        this.moveForward(1, shopTab, shopCursorX, shopPage, shopCursorY, shopScrollX, shopScrollY);
                        break;
                    case -1:
                    case 50:
                        this.moveBack(1, shopTab, shopCursorX, shopPage, shopCursorY, shopScrollX, shopScrollY);
                        break;
                    case -4:
                    case 54:
                        // The shop grid has three columns, so moveRight gets limit 3.
                        this.moveRight(1, shopTab, shopCursorX, shopPage, shopCursorY, shopScrollX, shopScrollY, 3);
                        break;
                    case -3:
                    case 52:
                        this.moveLeft(1, shopTab, shopCursorX, shopPage, shopCursorY, shopScrollX, shopScrollY);
                }
                break;
            }
            case 2: {
                byte tab = this.self.sceneManager.tabIndex;
                byte cursorX = this.self.sceneManager.cursorX;
                byte page = this.self.sceneManager.pageIndex;
                byte cursorY = this.self.sceneManager.cursorY;
                byte scrollX = this.self.sceneManager.scrollX;
                byte scrollY = this.self.sceneManager.scrollY;
                switch (KeyMap.translate(k)) {
                    case -7:
                        this.self.sceneManager.resetBagCursor();
                        this.setCode(0, (byte) 0);
                        break;
                    case -5:
                    case 53:
                        int idx = this.slotIndex(0);
                        if (this.self.sceneManager.items[idx].itemId != 0) {
                            this.self.sceneManager.loadItemText(idx, this.self.sceneManager.items);
                            this.setCode(0, (byte) 4);
                        }
                        break;
                    case -4:
                    case 54:
                        this.moveRight(0, tab, cursorX, page, cursorY, scrollX, scrollY, 4);
                        break;
                    case -3:
                    case 52:
                        this.moveLeft(0, tab, cursorX, page, cursorY, scrollX, scrollY);
                        break;
                    case -2:
                    case 56:
                        this.moveForward(0, tab, cursorX, page, cursorY, scrollX, scrollY);
                        break;
                    case -1:
                    case 50:
                        this.moveBack(0, tab, cursorX, page, cursorY, scrollX, scrollY);
                }
                break;
            }
            case 3: {
                // The shop index is computed once per key here and used by the quantity checks.
                int idx = this.slotIndex(1);
                switch (KeyMap.translate(k)) {
                    case -7:
                        this.setCode(0, (byte) 1);
                        break;
                    case -5:
                    case 53:
                        // With optionCount 0 buying is refused: resultCode is set to 7, giving
                        // screen 67. Otherwise buyItem decides: false shows screen resultCode +
                        // 60, and true returns to the shop grid.
                        if (this.self.sceneManager.optionCount == 0) {
                            this.self.sceneManager.resultCode = 7;
                            this.self.sceneManager.setResult(this.self.sceneManager.resultCode + 60);
                            this.self.sceneController.startTransition();
                            this.self.scene = 30;
                        } else if (!this.self.sceneManager.buyItem()) {
                            this.self.sceneManager.setResult(this.self.sceneManager.resultCode + 60);
                            this.self.sceneController.startTransition();
                            this.self.scene = 30;
                        } else {
                            this.setCode(0, (byte) 1);
                        }
                        break;
                    case -4:
                    case 54:
                        // Only items of tier 7 and above have a quantity, and only when
                        // optionCount is non-zero. Quantity wraps over 1..optionCount; with
                        // optionCount 5, right turns 5 into 1 and left turns 1 into 5.
                        if (this.self.sceneManager.shopItems[idx].tier < 7 || this.self.sceneManager.optionCount == 0) {
                            break;
                        }

                        ++this.self.sceneManager.quantity;
                        if (this.self.sceneManager.quantity != this.self.sceneManager.optionCount + 1) {
                            return;
                        }

                        this.self.sceneManager.quantity = 1;
                        break;
                    case -3:
                    case 52:
                        if (this.self.sceneManager.shopItems[idx].tier < 7 || this.self.sceneManager.optionCount == 0) {
                            break;
                        }

                        --this.self.sceneManager.quantity;
                        if (this.self.sceneManager.quantity != 0) {
                            return;
                        }

                        this.self.sceneManager.quantity = (byte) this.self.sceneManager.optionCount;
                        break;
                }
                break;
            }
            case 4:
                switch (KeyMap.translate(k)) {
                    case -7:
                        this.setCode(0, (byte) 2);
                        break;
                    case -5:
                    case 53:
                        // The sell quantity starts at 1 before the quantity page opens with block
                        // 14.
                        this.self.sceneManager.quantity = 1;
                        this.loadSlot(1, this.self.sceneManager.mainText, 14, 122);
                        this.setCode(0, (byte) 5);
                }
                break;
            case 5: {
                // idx is taken from the bag cursor because selling works on the player's items,
                // not on shopItems.
                int idx = this.slotIndex(0);
                switch (KeyMap.translate(k)) {
                    case -7:
                        this.setCode(0, (byte) 4);
                        break;
                    case -5:
                    case 53:
                        // An item with state 1, the state set when equipping, cannot be sold.
                        // resultCode 6 shows screen 66.
                        if (this.self.sceneManager.items[idx].state == 1) {
                            this.self.sceneManager.resultCode = 6;
                            this.self.sceneManager.setResult(this.self.sceneManager.resultCode + 60);
                            this.self.sceneController.startTransition();
                            this.self.scene = 30;
                        } else {
                            this.self.sceneManager.sellItem();
                            this.setCode(0, (byte) 2);
                        }
                        break;
                    case -4:
                    case 54:
                        // Below tier 7 the quantity stays at 1. For a stack whose stats[1] is 3,
                        // right goes from 3 to 1 and left from 1 to 3.
                        if (this.self.sceneManager.items[idx].tier < 7) {
                            break;
                        }

                        ++this.self.sceneManager.quantity;
                        // Sell quantity wraps over 1..stats[1], the stack count of the item.
                        if (this.self.sceneManager.quantity != this.self.sceneManager.items[idx].stats[1] + 1) {
                            break;
                        }

                        this.self.sceneManager.quantity = 1;
                        break;
                    case -3:
                    case 52:
                        if (this.self.sceneManager.items[idx].tier < 7) {
                            break;
                        }

                        --this.self.sceneManager.quantity;
                        if (this.self.sceneManager.quantity != 0) {
                            break;
                        }

                        this.self.sceneManager.quantity = (byte) this.self.sceneManager.items[idx].stats[1];
                        break;
                }
            }
        }

    }

    /**
     * Crafting scene 16, opened for NPC 4. Page 0 lists five entries on cursors[0] 0..4, which is
     * used directly as the shopItems index, and page 1 confirms. -7 on page 0 returns to the field
     * without setting finished.
     */
    private void handleCrafting(int k) {
        switch (this.self.sceneManager.pages[0]) {
            case 0:
                switch (KeyMap.translate(k)) {
                    case -7:
                        this.self.sceneController.closeCrafting();
                        this.self.offset = 0;
                        this.self.scene = 6;
                        break;
                    case -5:
                    case 53:
                        this.self.sceneManager.updateStatusText(this.self.sceneManager.cursors[0]);
                        this.self.sceneManager.loadItemText(this.self.sceneManager.cursors[0], this.self.sceneManager.shopItems);
                        this.self.sceneController.openStatusDetail();
                        // Confirm loads the status and item text for the entry, opens the detail
                        // panel, and sets pages[0] to 1 directly.
                        this.self.sceneManager.pages[0] = 1;
                        break;
                    case -2:
                    case 56:
                        this.advanceIndex(0, 5);
                        break;
                    case -1:
                    case 50:
                        this.retreatIndex(0, 5);
                }
                break;
            case 1:
                switch (KeyMap.translate(k)) {
                    case -7:
                        this.self.sceneManager.pages[0] = 0;
                        break;
                    case -5:
                    case 53:
                        // With optionCount 0, resultCode becomes 11 and screen 67 is set without
                        // combining. Otherwise combineItems sets resultCode, and 8, 9 and 10 map
                        // to screens 65, 68 and 69; any other code leaves the previous result in
                        // place. Both paths go to scene 30.
                        if (this.self.sceneManager.optionCount == 0) {
                            this.self.sceneManager.resultCode = 11;
                            this.self.sceneManager.setResult(67);
                        } else {
                            this.self.sceneManager.combineItems();
                            if (this.self.sceneManager.resultCode == 8) {
                                this.self.sceneManager.setResult(65);
                            } else if (this.self.sceneManager.resultCode == 9) {
                                this.self.sceneManager.setResult(68);
                            } else if (this.self.sceneManager.resultCode == 10) {
                                this.self.sceneManager.setResult(69);
                            }
                        }

                        this.self.sceneController.startTransition();
                        this.self.scene = 30;
                }
        }

    }

    /**
     * Dialogue scene 17; only -5 and 53 act. A press scrolls the current line by 3 while confirmed
     * is false, and moves to the next line once it is true. After the last line the outcome of the
     * talk is applied. Main-story talk runs when sideQuestDialogue is 0 and side-quest talk
     * otherwise.
     */
    private void handleDialogue(int k) {
        switch (KeyMap.translate(k)) {
            case -5:
            case 53:
                // A press counts only when keyLatch is clear. This method sets it and returns
                // while it stays set, so it must be cleared elsewhere before the next press
                // registers.
                if (this.self.sceneManager.keyLatch) {
                    return;
                }

                this.self.sceneManager.keyLatch = true;
                // The two branches share the line-advance and scroll steps and differ only in what
                // happens after the last line.
                if (this.self.sceneManager.sideQuestDialogue == 0) {
                    if (this.self.sceneManager.confirmed) {
                        ++this.self.sceneManager.lineIndex;
                        // lineIndex reaching lineCount ends the talk. With 3 lines, advancing from
                        // index 2 to 3 ends it.
                        if (this.self.sceneManager.lineIndex == this.self.sceneManager.lineCount) {
                            int i;
                            // hasGoldMark ends the talk with the chapter finished and a result
                            // screen: resultCode 12 shows 65 and 13 shows 70.
                            if (this.self.sceneManager.hasGoldMark) {
                                this.self.sceneManager.finishChapter();

                                for (i = 0; i < 20; ++i) {
                                    this.self.sceneController.panels[i] = null;
                                }

                                this.self.sceneManager.resetChapterCounters();
                                this.self.sceneManager.advanceChapter();
                                if (this.self.sceneManager.resultCode == 12) {
                                    this.self.sceneManager.setResult(65);
                                } else if (this.self.sceneManager.resultCode == 13) {
                                    this.self.sceneManager.setResult(70);
                                }

                                this.self.sceneController.startTransition();
                                this.self.scene = 30;
                                return;
                            }

                            // hasPercentMark moves to the next chapter and opens the quest tab. In
                            // chapter 12 this is refused when canAffordChapter is false:
                            // chapterSub becomes 3 and screen 65 is shown instead.
                            if (this.self.sceneManager.hasPercentMark) {
                                if (this.self.sceneManager.chapter == 12 && !this.self.sceneManager.canAffordChapter()) {
                                    this.self.sceneManager.chapterSub = 3;
                                    this.self.sceneManager.setResult(65);
                                    this.self.sceneController.startTransition();
                                    this.self.scene = 30;
                                    return;
                                }

                                // Moving up a chapter clears all three chapterCounters and
                                // chapterSub to 0 and drops the mark.
                                this.self.sceneManager.chapter += 1;

                                for (i = 0; i < 3; ++i) {
                                    this.self.sceneManager.chapterCounters[i] = 0;
                                }

                                this.self.sceneManager.chapterSub = 0;
                                this.self.sceneManager.hasPercentMark = false;
                                // loadChapter runs after the counters and chapterSub are reset,
                                // with chapter already raised by one.
                                this.self.sceneManager.loadChapter();

                                for (i = 0; i < 20; ++i) {
                                    this.self.sceneController.panels[i] = null;
                                }

                                this.self.sceneManager.resetChapterCounters();
                                this.self.sceneManager.advanceChapter();
                                // pages[0] is set to 4 both before and after setScene(13),
                                // so the quest page stays selected whatever setScene resets.
                                this.self.sceneManager.pages[0] = 4;
                                this.self.setScene((byte) 13);
                                this.self.sceneManager.pages[0] = 4;
                                this.self.sceneManager.loadQuest(this.self.sceneManager.chapter);
                                this.self.sceneManager.loadSubQuest(this.self.sceneManager.sideQuest);
                                this.stopMusic();
                                return;
                            }

                            for (i = 0; i < 20; ++i) {
                                this.self.sceneController.panels[i] = null;
                            }

                            this.self.sceneManager.resetChapterCounters();
                            this.self.sceneManager.advanceChapter();
                            // Only maps 23, 29 and 37 pass this test. On them, enemy 0 of class 9
                            // becomes class 7 after the talk.
                            if (this.self.sceneManager.mapId != 0 && this.self.sceneManager.mapId != 38 && this.self.sceneManager.mapId != 31
                                    && this.self.sceneManager.enemies[0].classId == 9
                                    && (this.self.sceneManager.mapId == 23 || this.self.sceneManager.mapId == 37 || this.self.sceneManager.mapId == 29)) {
                                this.self.sceneManager.enemies[0].classId = 7;
                            }

                            // On map 0 at chapter 15, step 0, item 168 is added once if the
                            // chapter is affordable. chapterCounters[0] becomes 1, which ends the
                            // field's chapter 15 detour into dialogue, and eventTimer is set to
                            // 10. If it is not affordable, screen 65 is shown.
                            if (this.self.sceneManager.mapId == 0 && this.self.sceneManager.chapter == 15 && this.self.sceneManager.chapterSub == 0) {
                                if (!this.self.sceneManager.canAffordChapter()) {
                                    this.self.sceneManager.setResult(65);
                                    this.self.sceneController.startTransition();
                                    this.self.scene = 30;
                                    return;
                                }

                                this.self.sceneManager.addItem(168, 1, 0);
                                this.self.sceneManager.chapterCounters[0] = 1;
                                this.self.sceneManager.eventTimer = 10;
                            }

                            // Chapter 21, step 1: this NPC is marked visited. The loop walks
                            // townsfolkVisited from 0 while entries are set and reaches i = 4 only
                            // when entries 0..4 are all set. It then stops the music, releases the
                            // controller and moves to scene 32.
                            if (this.self.sceneManager.chapter == 21 && this.self.sceneManager.chapterSub == 1) {
                                this.self.sceneManager.townsfolkVisited[this.self.sceneManager.npcIndex] = 1;
                                for (i = 0; this.self.sceneManager.townsfolkVisited[i] != 0; ++i) {
                                    if (i == 4) {
                                        this.stopMusic();
                                        this.self.sceneController.release();
                                        this.self.setScene((byte) 32);
                                        return;
                                    }
                                }
                            } else if (this.self.sceneManager.chapter == 0 && this.self.sceneManager.chapterSub == 0) {
                                // Chapter 0, step 0: the same visit round, over entries 1..4 only.
                                // When all four are set and achievements[1] is still 0, all five
                                // marks are cleared and triggerEvent(1, 14) runs instead of the
                                // return to the field.
                                this.self.sceneManager.townsfolkVisited[this.self.sceneManager.npcIndex] = 1;
                                for (i = 1; i < 5 && this.self.sceneManager.townsfolkVisited[i] != 0; ++i) {
                                    if (i == 4 && this.self.sceneManager.achievements[1] == 0) {
                                        for (int i3 = 0; i3 < 5; ++i3) {
                                            this.self.sceneManager.townsfolkVisited[i3] = 0;
                                        }

                                        this.self.sceneManager.triggerEvent(1, 14);
                                        return;
                                    }
                                }
                            }

                            // Ordinary end of a talk: back to the field without setting finished.
                            this.self.sceneController.clearPanel();
                            this.self.offset = 0;
                            this.self.scene = 6;
                            return;
                        }

                        // Moving to the next line: confirmed is cleared so the next press scrolls,
                        // blinkState counts up, step toggles between 0 and 1, scrolling restarts
                        // at 0, and useSlot receives the new blinkState.
                        this.self.sceneManager.confirmed = false;
                        ++this.self.sceneManager.blinkState;
                        if (this.self.sceneManager.step == 0) {
                            this.self.sceneManager.step = 1;
                        } else {
                            this.self.sceneManager.step = 0;
                        }

                        this.self.sceneManager.textScroll = 0;
                        this.self.sceneManager.useSlot(this.self.sceneManager.blinkState);
                    } else {
                        // Until confirmed is set, each press scrolls the text by 3.
                        this.self.sceneManager.textScroll += 3;
                    }
                } else if (this.self.sceneManager.confirmed) {
                    ++this.self.sceneManager.lineIndex;
                    if (this.self.sceneManager.lineIndex == this.self.sceneManager.lineCount) {
                        int i;
                        // Side-quest talk: sideQuestFinished closes the side quest with the same
                        // mapping as the chapter end, 12 to 65 and 13 to 70, and clears the panel
                        // before the transition.
                        if (this.self.sceneManager.sideQuestFinished) {
                            this.self.sceneManager.finishSideQuest();

                            for (i = 0; i < 20; ++i) {
                                this.self.sceneController.panels[i] = null;
                            }

                            this.self.sceneManager.resetChapterCounters();
                            this.self.sceneManager.advanceChapter();
                            if (this.self.sceneManager.resultCode == 12) {
                                this.self.sceneManager.setResult(65);
                            } else if (this.self.sceneManager.resultCode == 13) {
                                this.self.sceneManager.setResult(70);
                            }

                            this.self.sceneController.clearPanel();
                            this.self.sceneController.startTransition();
                            this.self.scene = 30;
                            return;
                        }

                        // sideQuestCleared starts nextSideQuest and resets its counter and state.
                        // sideQuestDialogue goes back to 0 so the next talk is main-story, and the
                        // quest tab opens as for a new chapter.
                        if (this.self.sceneManager.sideQuestCleared) {
                            this.self.sceneManager.sideQuest = this.self.sceneManager.nextSideQuest;
                            this.self.sceneManager.sideQuestCounters[0] = 0;
                            this.self.sceneManager.startSideQuest();
                            this.self.sceneManager.sideQuestState = 0;
                            this.self.sceneManager.sideQuestCleared = false;

                            for (i = 0; i < 20; ++i) {
                                this.self.sceneController.panels[i] = null;
                            }

                            this.self.sceneManager.resetChapterCounters();
                            this.self.sceneManager.sideQuestDialogue = 0;
                            this.self.sceneManager.advanceChapter();
                            this.self.sceneManager.pages[0] = 4;
                            this.self.setScene((byte) 13);
                            this.self.sceneManager.pages[0] = 4;
                            this.self.sceneManager.loadQuest(this.self.sceneManager.chapter);
                            this.self.sceneManager.loadSubQuest(this.self.sceneManager.sideQuest);
                            return;
                        }

                        for (i = 0; i < 20; ++i) {
                            this.self.sceneController.panels[i] = null;
                        }

                        this.self.sceneManager.resetChapterCounters();
                        this.self.sceneManager.advanceChapter();
                        this.self.sceneController.clearPanel();
                        this.self.offset = 0;
                        this.self.scene = 6;
                        return;
                    }

                    this.self.sceneManager.confirmed = false;
                    ++this.self.sceneManager.blinkState;
                    if (this.self.sceneManager.step == 0) {
                        this.self.sceneManager.step = 1;
                    } else {
                        this.self.sceneManager.step = 0;
                    }

                    this.self.sceneManager.textScroll = 0;
                    this.self.sceneManager.useSlot(this.self.sceneManager.blinkState);
                } else {
                    this.self.sceneManager.textScroll += 3;
                }
                break;
        }

    }

    /**
     * Pause menu in scene 20. cursors[0]: 0 resume, 1 load (blocked on maps 23, 29 and 37), 2
     * options, 3 browse, 4 quit.
     */
    private void handlePauseMenu(int k) {
        // -7 resumes in the same way as row 0: all 20 panels are dropped and the screen returns to
        // the field without setting finished.
        switch (KeyMap.translate(k)) {
            case -7:
                for (int i = 0; i < 20; ++i) {
                    this.self.sceneController.panels[i] = null;
                }

                this.self.sceneController.clearPanel();
                this.self.offset = 0;
                this.self.scene = 6;
                break;
            case -6:
            case -5:
            case 53:
                switch (this.self.sceneManager.cursors[0]) {
                    case 0:
                        for (int i = 0; i < 20; ++i) {
                            this.self.sceneController.panels[i] = null;
                        }

                        this.self.sceneController.clearPanel();
                        this.self.offset = 0;
                        this.self.scene = 6;
                        break;
                    case 1:
                        // Loading is refused on maps 23, 29 and 37, and confirm then does nothing.
                        if (this.self.sceneManager.mapId != 23 && this.self.sceneManager.mapId != 29 && this.self.sceneManager.mapId != 37) {
                            this.self.setScene((byte) 21);
                            this.self.sceneManager.refresh();
                        }
                        break;
                    case 2:
                        this.self.setScene((byte) 22);
                        break;
                    case 3:
                        this.self.setScene((byte) 24);
                        break;
                    case 4:
                        this.self.setScene((byte) 23);
                        break;
                }
                break;
            case -2:
            case 56:
                // Each cursor move restarts the music, as on the main menu.
                this.restartMusic(false);
                this.advanceIndex(0, 5);
                break;
            case -1:
            case 50:
                this.restartMusic(false);
                this.retreatIndex(0, 5);
        }

    }

    /**
     * Writes the same event id into both hero tiles and returns true, so callers can assign the
     * result as a started flag.
     */
    private boolean setPending(byte flag) {
        this.self.sceneManager.heroTiles[0] = flag;
        this.self.sceneManager.heroTiles[1] = flag;
        return true;
    }

    /**
     * Any key on scene 18 ends up here. Unlike the other exits to the field, it neither clears the
     * controller panel nor sets finished.
     */
    private void closeMapView() {
        this.self.offset = 0;
        this.self.scene = 6;

        for (int i = 0; i < 20; ++i) {
            this.self.sceneController.panels[i] = null;
        }

    }

    /**
     * Gate scene 19: gate is cursors[0] in 0..4 and flags is the unlock table. Each gate checks
     * one flag index (3, 5, 7, 9 or 25), which must be exactly 1. The event id for that gate is
     * then written into both hero tiles.
     */
    private void handleGate(int k, int gate, byte[] flags) {
        switch (KeyMap.translate(k)) {
            case -7:
                for (int i = 0; i < 20; ++i) {
                    this.self.sceneController.panels[i] = null;
                }

                this.self.sceneController.clearPanel();
                this.self.offset = 0;
                this.self.scene = 6;
                this.finished = true;
                break;
            case -5:
            case 53: {
                boolean started = false;
                if (gate == 0 && flags[3] == 1) {
                    started = this.setPending((byte) 56);
                } else if (gate == 1 && flags[5] == 1) {
                    started = this.setPending((byte) 60);
                } else if (gate == 2 && flags[7] == 1) {
                    started = this.setPending((byte) 64);
                } else if (gate == 3 && flags[9] == 1) {
                    started = this.setPending((byte) 111);
                } else if (gate == 4 && flags[25] == 1) {
                    started = this.setPending((byte) 102);
                }
                if (started) {
                    // Only a started event leaves the scene: eventDelay becomes 20, the panels are
                    // dropped, startEvent runs, and the field takes over.
                    this.self.sceneManager.eventDelay = 20;
                    for (int i = 0; i < 20; ++i) {
                        this.self.sceneController.panels[i] = null;
                    }

                    this.self.sceneController.startEvent();
                    this.self.offset = 0;
                    this.self.scene = 6;
                    // Row 6 locks field input until the event ends, and entryKind = 2 marks an event
                    // entry.
                    this.self.sceneManager.heroAction = 6;
                    this.self.sceneManager.lastAction = -1;
                    this.self.sceneManager.entryKind = 2;
                }
                break;
            }
            case -2:
            case 56:
                this.advanceIndex(0, 5);
                break;
            case -1:
            case 50:
                this.retreatIndex(0, 5);
        }

    }

    /**
     * Load from the pause menu: pages 0 and 1 run in mode 0, and page 2 follows the openSlot made
     * by handleSubmenu.
     */
    private void handlePauseLoad(int k) {
        switch (this.self.sceneManager.pages[0]) {
            case 0:
                this.handleSlotMenu(k, 0);
                break;
            case 1:
                this.handleSubmenu(k, 0);
                break;
            case 2:
                switch (KeyMap.translate(k)) {
                    case -5:
                    case 53:
                        // Page 2 accepts confirm only once counters[0] exceeds 3, and then returns
                        // to pause-menu row 1.
                        if (this.self.sceneManager.counters[0] > 3) {
                            this.self.setScene((byte) 20);
                            this.self.sceneManager.cursors[0] = 1;
                        }
                }
                break;
        }

    }

    /**
     * Quit prompt, scene 23. cursors[0] 0 rebuilds the game state and returns to the main menu,
     * and 1 goes back to pause-menu row 4.
     */
    private void handleQuitConfirm(int k, int mode) {
        switch (KeyMap.translate(k)) {
            case -7:
                this.self.setScene((byte) 20);
                this.self.sceneManager.cursors[0] = 4;
                break;
            case -6:
            case -5:
            case 53:
                if (this.self.sceneManager.cursors[0] == 0) {
                    this.self.sceneController.release();
                    // The controller is released and self.sceneManager set to null before
                    // System.gc and before the new BattleScreen is built. The old instance is then
                    // no longer referenced from self while collection is requested.
                    this.self.sceneManager = null;
                    System.gc();
                    this.self.sceneManager = new BattleScreen(this.self);
                    this.self.setScene((byte) 2);
                    this.finished = true;
                } else {
                    this.self.setScene((byte) 20);
                    this.self.sceneManager.cursors[0] = 4;
                }
                break;
            case -4:
            case 54:
                this.advanceIndex(0, 2);
                break;
            case -3:
            case 52:
                this.retreatIndex(0, 2);
        }

    }

    /**
     * Scene 31 restarts only when counters[0] is exactly 16. The rebuild is the same as in the
     * quit prompt, with the music stopped first.
     */
    private void restartGame() {
        // Restarts only once counters[0] reaches 16.
        if (this.self.sceneManager.counters[0] == 16) {
            this.stopMusic();
            this.self.sceneController.release();
            this.self.sceneManager = null;
            System.gc();
            this.self.sceneManager = new BattleScreen(this.self);
            this.self.setScene((byte) 2);
        }

    }

    /**
     * Save scene 33: page 0 is an intro, and pages 1 and 2 are the slot menu and the yes/no step,
     * both in mode 2.
     */
    private void handleSave(int k) {
        switch (this.self.sceneManager.pages[0]) {
            case 0:
                switch (KeyMap.translate(k)) {
                    case -5:
                    case 53:
                        this.self.sceneManager.refresh();
                        // progressStage rises on each confirm on the intro page. handleSubmenu
                        // then shows block 11 for 1 and block 13 for 2.
                        this.self.sceneManager.progressStage++;
                        this.setCode(0, (byte) 1);
                }
                break;
            case 1:
                this.handleSlotMenu(k, 2);
                break;
            case 2:
                this.handleSubmenu(k, 2);
                break;
        }
    }

    /**
     * -7 returns to the main menu on row 5, the row that opens this scene.
     */
    private void handleScreenAdjust(int k) {
        switch (KeyMap.translate(k)) {
            case -7:
                this.self.setScene((byte) 2);
                this.self.sceneManager.cursors[0] = 5;
                break;
            case -2:
            case 56:
                // screenShift is kept in -12..0. Down lowers it and up raises it.
                if (BattleRenderer.screenShift >= -11) {
                    --BattleRenderer.screenShift;
                }
                break;
            case -1:
            case 50:
                // Example: -12 moves up to -11. At 0 the up key does nothing, and at -12 the down
                // key does nothing.
                if (BattleRenderer.screenShift < 0) {
                    ++BattleRenderer.screenShift;
                }
        }

    }

    /**
     * Stops the music first, then calls playMusic(false), so every call starts from stopped music.
     */
    private void restartMusic(boolean flag) {
        this.stopMusic();
        this.self.musicManager.playMusic(false);
    }

    /**
     * Every stop in this class goes through this method to the music manager.
     */
    private void stopMusic() {
        this.self.musicManager.stopMusic();
    }

    /**
     * Wrapping increment of cursors[b] over 0..max-1. The value must start in range.
     */
    private void advanceIndex(int b, int max) {
        // With max 7, 6 goes to 7 and wraps to 0. cursors holds bytes, so max must fit in a byte.
        ++this.self.sceneManager.cursors[b];
        if (this.self.sceneManager.cursors[b] == max) {
            this.self.sceneManager.cursors[b] = 0;
        }

    }

    private void retreatIndex(int b, int max) {
        // With max 3, 0 goes to -1 and wraps to 2.
        --this.self.sceneManager.cursors[b];
        if (this.self.sceneManager.cursors[b] == -1) {
            this.self.sceneManager.cursors[b] = (byte) (max - 1);
        }

    }

    /**
     * Writes cursors[b] directly, with no range check, so the caller must pass a value inside the
     * range that screen expects.
     */
    private void setIndex(int b, int value) {
        this.self.sceneManager.cursors[b] = (byte) value;
    }

    /**
     * pages[b] holds page codes. In the game menu, pages[0] is the tab and pages[1] the sub-page
     * inside it.
     */
    private void setCode(int b, byte c) {
        this.self.sceneManager.pages[b] = c;
    }

    /**
     * b 0 fills labels and any other b fills altLabels. Both come from BattleScreen.createLabels
     * with the given text, block number and style.
     */
    private void loadSlot(int b, String text, int level, int style) {
        if (b == 0) {
            this.self.sceneManager.labels = BattleScreen.createLabels(text, level, style);
        } else {
            this.self.sceneManager.altLabels = BattleScreen.createLabels(text, level, style);
        }

    }

    /**
     * Moves one point from a stat back to freePoints; limits is counters. counters[5] is the most
     * free points allowed, and counters[0..4] are the floors for the five stats. Example: with
     * counters[5] 5 and freePoints 5 nothing happens; otherwise strength 4 with floor 3 becomes 3
     * and freePoints rises by 1.
     */
    private void adjustStat(byte stat, int[] limits) {
        if (this.self.sceneManager.freePoints >= limits[5]) {
            return;
        }

        if (stat == 0 && this.self.sceneManager.strength > limits[0]) {
            ++this.self.sceneManager.freePoints;
            --this.self.sceneManager.strength;
            return;
        }

        if (stat == 1 && this.self.sceneManager.agility > limits[1]) {
            ++this.self.sceneManager.freePoints;
            --this.self.sceneManager.agility;
            return;
        }

        if (stat == 2 && this.self.sceneManager.vitality > limits[2]) {
            ++this.self.sceneManager.freePoints;
            --this.self.sceneManager.vitality;
            // Vitality also lowers maxHp, by 5 for class 0 and by 4 for the others. restoreStat
            // adds the same amounts, so taking a point out and putting it back leaves maxHp
            // unchanged.
            if (this.self.sceneManager.heroClass == 0) {
                this.self.sceneManager.maxHp -= 5;
            } else if (this.self.sceneManager.heroClass == 1) {
                this.self.sceneManager.maxHp -= 4;
            } else {
                this.self.sceneManager.maxHp -= 4;
            }

            return;
        }

        if (stat == 3 && this.self.sceneManager.spirit > limits[3]) {
            ++this.self.sceneManager.freePoints;
            --this.self.sceneManager.spirit;
            // Spirit lowers maxMp by 3 for class 0, 4 for class 1 and 5 for any other class,
            // mirroring restoreStat.
            if (this.self.sceneManager.heroClass == 0) {
                this.self.sceneManager.maxMp -= 3;
            } else if (this.self.sceneManager.heroClass == 1) {
                this.self.sceneManager.maxMp -= 4;
            } else {
                this.self.sceneManager.maxMp -= 5;
            }

            return;
        }

        if (stat == 4 && this.self.sceneManager.luck > limits[4]) {
            ++this.self.sceneManager.freePoints;
            --this.self.sceneManager.luck;
        }

    }

    /**
     * Spends one free point on the stat and does nothing when none are left. No upper bound on a
     * stat is checked here.
     */
    private void restoreStat(byte stat) {
        if (this.self.sceneManager.freePoints <= 0) {
            return;
        }

        if (stat == 0) {
            --this.self.sceneManager.freePoints;
            ++this.self.sceneManager.strength;
            return;
        }

        if (stat == 1) {
            --this.self.sceneManager.freePoints;
            ++this.self.sceneManager.agility;
            return;
        }

        if (stat == 2) {
            --this.self.sceneManager.freePoints;
            ++this.self.sceneManager.vitality;
            if (this.self.sceneManager.heroClass == 0) {
                this.self.sceneManager.maxHp += 5;
            } else if (this.self.sceneManager.heroClass == 1) {
                this.self.sceneManager.maxHp += 4;
            } else {
                this.self.sceneManager.maxHp += 4;
            }

            return;
        }

        if (stat == 3) {
            --this.self.sceneManager.freePoints;
            ++this.self.sceneManager.spirit;
            if (this.self.sceneManager.heroClass == 0) {
                this.self.sceneManager.maxMp += 3;
            } else if (this.self.sceneManager.heroClass == 1) {
                this.self.sceneManager.maxMp += 4;
            } else {
                this.self.sceneManager.maxMp += 5;
            }

            return;
        }

        if (stat == 4) {
            --this.self.sceneManager.freePoints;
            ++this.self.sceneManager.luck;
        }

    }

    /**
     * Slot picker shared by pause-menu load (mode 0), main-menu load (mode 1) and save (mode 2).
     * cursors[0] picks one of three slots, and refresh runs on every move.
     */
    private void handleSlotMenu(int k, int mode) {
        switch (KeyMap.translate(k)) {
            case -7:
                // -7 leaves only in modes 0 and 1. In save mode 2 it does nothing, so the slot
                // menu of the save scene has no way back.
                if (mode == 0) {
                    this.self.setScene((byte) 20);
                    this.setIndex(0, 1);
                } else if (mode == 1) {
                    this.self.setScene((byte) 2);
                    this.setIndex(0, 1);
                }
                break;
            case -6:
            case -5:
            case 53:
                if (mode != 0 && mode != 2) {
                    if (mode == 1) {
                        // Main-menu load: a refresh result of 2 stops here, and an empty slot
                        // (slotUsed false) does nothing. A used slot opens the yes/no step with
                        // the cursor on yes.
                        if (this.self.sceneManager.refresh() == 2) {
                            return;
                        }
                        if (this.self.sceneManager.slotUsed) {
                            this.setIndex(1, 0);
                            this.setCode(0, (byte) 1);
                            this.loadSlot(0, this.self.sceneManager.mainText, 2, 96);
                        }
                    }
                    break;
                }
                // Pause load and save open the yes/no step with cursors[1] on 1. The text is block
                // 3 for a used slot and block 4 for an empty one.
                this.setIndex(1, 1);
                if (mode == 0) {
                    this.setCode(0, (byte) 1);
                } else {
                    this.setCode(0, (byte) 2);
                }
                if (this.self.sceneManager.slotUsed) {
                    this.loadSlot(0, this.self.sceneManager.mainText, 3, 96);
                } else {
                    this.loadSlot(0, this.self.sceneManager.mainText, 4, 96);
                }
                break;
            case -4:
            case 54:
                this.advanceIndex(0, 3);
                this.self.sceneManager.refresh();
                break;
            case -3:
            case 52:
                this.retreatIndex(0, 3);
                this.self.sceneManager.refresh();
        }
    }

    /**
     * Yes/no step after the slot menu, where cursors[1] 0 means yes. Mode 0 loads from the pause
     * menu, mode 1 from the main menu, and mode 2 saves.
     */
    private void handleSubmenu(int k, int mode) {
        switch (KeyMap.translate(k)) {
            case -7:
                // Cancel goes back one page: to page 0 in the load modes, and to page 1 in save
                // mode, where page 0 is the intro. refresh then runs for the slot cursor.
                if (mode == 0 || mode == 1) {
                    this.setCode(0, (byte) 0);
                } else {
                    this.setCode(0, (byte) 1);
                }
                this.self.sceneManager.refresh();
                break;
            case -6:
            case -5:
            case 53:
                if (mode == 0) {
                    if (this.self.sceneManager.cursors[1] == 0) {
                        // The file name is built from the slot cursor, so slot 2 opens
                        // ehslot_2.dat. The page then moves to 2, which waits for confirm in
                        // handlePauseLoad.
                        this.self.sceneManager.openSlot("ehslot_" + this.self.sceneManager.cursors[0] + ".dat");
                        this.setCode(0, (byte) 2);
                        this.loadSlot(0, this.self.sceneManager.mainText, 5, 96);
                        return;
                    }
                    this.setCode(0, (byte) 0);
                    this.self.sceneManager.refresh();
                    return;
                }
                // Loading from the main menu enters scene 5 with entryKind = 1.
                if (mode == 1) {
                    if (this.self.sceneManager.cursors[1] == 0) {
                        this.self.sceneManager.entryKind = 1;
                        this.self.setScene((byte) 5);
                        return;
                    }
                    this.setCode(0, (byte) 0);
                    this.self.sceneManager.refresh();
                    return;
                }
                if (this.self.sceneManager.cursors[1] == 0) {
                    // Saving calls prepareSave before openSlot. progressStage 1 shows block 11 and
                    // 2 shows block 13; any other value keeps the labels already loaded.
                    this.self.sceneManager.prepareSave();
                    this.self.sceneManager.openSlot("ehslot_" + this.self.sceneManager.cursors[0] + ".dat");
                    this.setCode(0, (byte) 3);
                    if (this.self.sceneManager.progressStage == 1) {
                        this.loadSlot(0, this.self.sceneManager.mainText, 11, 96);
                    } else if (this.self.sceneManager.progressStage == 2) {
                        this.loadSlot(0, this.self.sceneManager.mainText, 13, 96);
                    }
                    break;
                }
                this.setCode(0, (byte) 1);
                this.self.sceneManager.refresh();
                break;
            case -4:
            case 54:
                this.advanceIndex(1, 2);
                break;
            case -3:
            case 52:
                this.retreatIndex(1, 2);
        }

    }

    /**
     * Flag 0 gives the bag index tabIndex + pageIndex * 4, so column 2 on row 3 is 14. Any other
     * flag gives the shop index with three columns.
     */
    private int slotIndex(int flag) {
        return flag == 0
                ? this.self.sceneManager.tabIndex + (this.self.sceneManager.pageIndex << 2)
                : this.self.sceneManager.shopTab + this.self.sceneManager.shopPage * 3;
    }

    /**
     * Writes the six cursor values back to the bag fields for group 0, or to the shop fields for
     * any other group.
     */
    private void setPositions(int group, byte tab, byte cursorX, byte page, byte cursorY, byte scrollX, byte scrollY) {
        if (group == 0) {
            this.self.sceneManager.tabIndex = tab;
            this.self.sceneManager.pageIndex = page;
            this.self.sceneManager.cursorX = cursorX;
            this.self.sceneManager.cursorY = cursorY;
            this.self.sceneManager.scrollX = scrollX;
            this.self.sceneManager.scrollY = scrollY;
        } else {
            this.self.sceneManager.shopTab = tab;
            this.self.sceneManager.shopPage = page;
            this.self.sceneManager.shopCursorX = cursorX;
            this.self.sceneManager.shopCursorY = cursorY;
            this.self.sceneManager.shopScrollX = scrollX;
            this.self.sceneManager.shopScrollY = scrollY;
        }

    }

    /**
     * Row up. cursorY is the visible row 0..3 and page the absolute row 0..6; they move together.
     * At absolute row 0 both steps are undone. At visible row 0 with rows above, cursorY stays 0
     * and the view scrolls: scrollX rises by 18 and scrollY drops by 1.
     */
    private void moveBack(int group, byte tab, byte cursorX, byte page, byte cursorY, byte scrollX, byte scrollY) {
        --cursorY;
        --page;
        if (cursorY == -1 && page == -1) {
            ++cursorY;
            ++page;
        } else if (cursorY == -1) {
            ++cursorY;
            scrollX += 18;
            --scrollY;
        }

        this.setPositions(group, tab, cursorX, page, cursorY, scrollX, scrollY);
    }

    /**
     * Row down, the mirror of moveBack, with absolute row 6 as the last. Example: cursorY 3 on
     * page 4 makes page 5, keeps cursorY at 3, lowers scrollX by 18 and raises scrollY by 1.
     */
    private void moveForward(int group, byte tab, byte cursorX, byte page, byte cursorY, byte scrollX, byte scrollY) {
        ++cursorY;
        ++page;
        if (cursorY == 4 && page == 7) {
            --cursorY;
            --page;
        } else if (cursorY == 4) {
            --cursorY;
            scrollX -= 18;
            ++scrollY;
        }

        this.setPositions(group, tab, cursorX, page, cursorY, scrollX, scrollY);
    }

    /**
     * Column left: cursorX and tab move together, and the step is undone only when both reach -1.
     */
    private void moveLeft(int group, byte tab, byte cursorX, byte page, byte cursorY, byte scrollX, byte scrollY) {
        --cursorX;
        --tab;
        if (cursorX == -1 && tab == -1) {
            ++cursorX;
            ++tab;
        }

        this.setPositions(group, tab, cursorX, page, cursorY, scrollX, scrollY);
    }

    /**
     * Column right, up to limit - 1. The step is undone only when both values reach limit
     * together; with limit 4, column 3 stays at 3.
     */
    private void moveRight(int group, byte tab, byte cursorX, byte page, byte cursorY, byte scrollX, byte scrollY, int limit) {
        ++cursorX;
        ++tab;
        if (cursorX == limit && tab == limit) {
            --cursorX;
            --tab;
        }

        this.setPositions(group, tab, cursorX, page, cursorY, scrollX, scrollY);
    }
}
