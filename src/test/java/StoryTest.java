/*
 * Plays the town story through its helpers. meet puts the hero at a townsperson's stand from
 * STANDS through FieldTest.place and presses FIRE, talkThrough reads a dialogue until scene 17
 * ends, and afterVisits marks the prologue visits done. Tests set chapter, counters, flags and
 * gold directly and call loadChapter or advanceChapter to reach a story state. Scenes seen here:
 * 13 menu, 14 townsperson menu, 15 shop, 16 crafting, 17 talk, 19 gate, 30 result, 32 ending, and
 * 33 save offer.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest {
    /**
     * Each row holds the three values passed to FieldTest.place for one townsperson, indexed by
     * who, with row 0 the elder.
     */
    private static final int[][] STANDS = new int[][]{{2, 3, 0}, {3, 5, 0}, {11, 5, 0}, {3, 8, 1}, {11, 8, 1}};

    /** Walks up to townsperson who (0 the elder) in the town and presses confirm. */
    static void meet(BattleScreen game, int who) {
        FieldTest.place(game, STANDS[who][0], STANDS[who][1], STANDS[who][2]);
        Phone.press(Phone.FIRE);
    }

    /** Reads every line of the dialogue to its end. */
    static void talkThrough() {
        // Each line gets 40 frames to show fully before FIRE, with at most 20 lines read.
        for (int i = 0; i < 20 && Phone.scene() == 17; i++) {
            Phone.frames(40);
            Phone.press(Phone.FIRE);
        }
    }

    /** A new game past the prologue's visits. */
    static BattleScreen afterVisits() throws Exception {
        BattleScreen game = NewGameTest.newGame(0);
        // achievements[1] is the mark the prologue test finds after the fourth visit.
        game.achievements[1] = 1;
        return game;
    }

    @Test
    public void aTextWithoutTheKeyReadsFromItsStart() {
        // With a key the text lacks, extractValue returns the first entry up to and including its
        // '/'.
        assertEquals("001: a/", MusicManager.extractValue("001: a/002: b/", "009"));
    }

    @Test
    public void townsfolkMenuLeadsToShopCraftingOrTalk() throws Exception {
        BattleScreen game = afterVisits();
        meet(game, 1);
        assertEquals(14, Phone.scene());
        assertNotNull(Phone.screen.sceneController.uiImages[1]);
        Phone.press(Phone.FIRE);
        assertEquals(15, Phone.scene());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, Phone.scene());
        Phone.frames(1);
        meet(game, 4);
        Phone.press(Phone.FIRE);
        assertEquals(16, Phone.scene());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, Phone.scene());
        meet(game, 2);
        Phone.keys(Phone.RIGHT, Phone.FIRE);
        assertEquals(17, Phone.scene());
        assertEquals(2, game.npcIndex);
        // setScene leaves the talk directly, so the next meet starts from the field.
        Phone.screen.setScene((byte) 6);
        meet(game, 2);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, Phone.scene());
    }

    @Test
    public void shopBuysStacksRefusesAndSells() throws Exception {
        BattleScreen game = afterVisits();
        meet(game, 2);
        Phone.keys(Phone.FIRE, Phone.FIRE);
        assertEquals(1, game.pages[0]);
        assertEquals(100, game.shopItems[0].itemId);
        Phone.press(Phone.FIRE);
        assertEquals(3, game.pages[0]);
        assertEquals(6, game.optionCount);
        // RIGHT buys two: gold goes 300 → 200 and the stack 3 → 5, which is 50 gold each.
        Phone.keys(Phone.RIGHT, Phone.FIRE);
        assertEquals(200, game.gold);
        assertEquals(5, game.items[1].stats[1]);
        assertEquals(1, game.pages[0]);
        game.gold = 0;
        Phone.keys(Phone.FIRE, Phone.FIRE);
        assertEquals(30, Phone.scene());
        // A buy with no gold is refused with result code 7, and after 13 frames the shop returns.
        assertEquals(67, 60 + game.resultCode);
        Phone.frames(13);
        assertEquals(15, Phone.scene());

        Phone.keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT, Phone.FIRE);
        assertEquals(2, game.pages[0]);
        // Selling two from the stack gives 0 → 50 gold, 25 each, and leaves 3.
        Phone.keys(Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(50, game.gold);
        assertEquals(3, game.items[1].stats[1]);
        // The equipped item in slot 0 can't be sold: code 6, and it stays.
        Phone.keys(Phone.LEFT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals("an equipped item is refused", 6, game.resultCode);
        assertEquals(30, Phone.scene());
        assertEquals(1, game.items[0].itemId);
    }

    @Test
    public void aFullBagRefusesTheBuy() throws Exception {
        BattleScreen game = afterVisits();
        // The 26 adds come on top of the two starting stacks, and the buy must then be refused
        // with code 1 and gold unchanged.
        for (int i = 0; i < 26; i++) {
            game.addItem(25, 1, 0);
        }
        meet(game, 1);
        Phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(30, Phone.scene());
        assertEquals(1, game.resultCode);
        assertEquals(300, game.gold);
    }

    @Test
    public void craftingNeedsItsMaterialsAndMakesTheScroll() throws Exception {
        BattleScreen game = afterVisits();
        game.luck = 0;
        meet(game, 4);
        Phone.keys(Phone.FIRE, Phone.FIRE);
        assertEquals(1, game.pages[0]);
        // With no materials there is no recipe option, and FIRE only shows a result.
        assertEquals(0, game.optionCount);
        Phone.press(Phone.FIRE);
        assertEquals(30, Phone.scene());
        Phone.frames(13);
        Phone.press(Phone.RIGHT_SOFT);
        game.addItem(137, 2, 0);
        game.addItem(135, 1, 0);
        // With two of item 137 and one of 135, the recipe appears, and crafting gives code 8, item
        // 111 in slot 2 and an empty slot 3.
        Phone.press(Phone.FIRE);
        assertEquals(1, game.optionCount);
        assertTrue(game.labels.length >= 5);
        Phone.press(Phone.FIRE);
        assertEquals(8, game.resultCode);
        assertEquals(111, game.items[2].itemId);
        assertEquals(0, game.items[3].itemId);
    }

    @Test
    public void prologueVisitsRewardAndNextChapter() throws Exception {
        BattleScreen game = NewGameTest.newGame(0);
        meet(game, 0);
        assertEquals(17, Phone.scene());
        assertEquals(2, game.lineCount);
        Phone.press(Phone.FIRE);
        // FIRE before a line has fully appeared sets textScroll to 3 and keeps the same line.
        assertEquals("a press before the line is shown scrolls", 3, game.textScroll);
        assertEquals(0, game.lineIndex);
        talkThrough();
        assertEquals(6, Phone.scene());
        for (int who = 1; who <= 4; who++) {
            meet(game, who);
            assertEquals(17, Phone.scene());
            talkThrough();
        }
        assertEquals("the last visit opens the townsperson's menu", 14, Phone.scene());
        assertEquals(1, game.achievements[1]);
        assertEquals(1, game.chapterSub);
        Phone.press(Phone.RIGHT_SOFT);
        meet(game, 0);
        assertTrue(game.hasGoldMark);
        talkThrough();
        assertEquals(30, Phone.scene());
        // The reward takes gold from 300 to 400 and chapterSub to 2.
        assertEquals(400, game.gold);
        assertEquals(2, game.chapterSub);
        Phone.frames(13);
        assertEquals("a finished chapter offers the save", 33, Phone.scene());
        // Skipping the save offer lets the elder's next talk move to chapter 1, which opens the
        // quest tab.
        Phone.screen.setScene((byte) 6);
        meet(game, 0);
        assertTrue(game.hasPercentMark);
        talkThrough();
        assertEquals(1, game.chapter);
        assertEquals(13, Phone.scene());
        assertEquals(4, game.pages[0]);
        assertTrue(game.labels[0].startsWith("第1章"));
    }

    @Test
    public void huntingGoalsMoveTheChapterAndOpenTheGate() throws Exception {
        BattleScreen game = afterVisits();
        game.chapter = 1;
        game.loadChapter();
        game.chapterCounters[0] = 3;
        // Three counted goals and advanceChapter set chapterSub to 1, after which townsperson 1
        // talks at once and sets unlockFlags[3].
        game.advanceChapter();
        assertEquals(1, game.chapterSub);
        meet(game, 1);
        assertEquals("the report goes straight to the talk", 17, Phone.scene());
        talkThrough();
        assertEquals(1, game.unlockFlags[3]);
        Phone.frames(13);
        Phone.screen.setScene((byte) 6);
        // The gate stands at (12, 3), and with flag 3 set two FIREs start heroAction 6.
        FieldTest.place(game, 12, 3, 0);
        Phone.keys(Phone.FIRE, Phone.FIRE);
        assertEquals(6, game.heroAction);
    }

    @Test
    public void sideQuestStartsFinishesAndRewards() throws Exception {
        BattleScreen game = afterVisits();
        game.chapter = 2;
        game.loadChapter();
        // advanceChapter in chapter 2 marks the side quest as open to townsperson 3, whose second
        // option starts it.
        game.advanceChapter();
        assertTrue(game.sideQuestCleared);
        meet(game, 3);
        Phone.keys(Phone.RIGHT, Phone.FIRE);
        assertEquals(1, game.sideQuestDialogue);
        talkThrough();
        assertEquals(1, game.sideQuest);
        assertEquals(0, game.sideQuestState);
        assertEquals(13, Phone.scene());
        assertTrue(game.altLabels[0].startsWith("支线"));
        // Three counted kills finish the quest, and the next talk pays 300 → 500 gold and sets
        // state 2.
        game.sideQuestCounters[0] = 3;
        Phone.screen.setScene((byte) 6);
        meet(game, 3);
        Phone.keys(Phone.RIGHT, Phone.FIRE);
        assertTrue(game.sideQuestFinished);
        talkThrough();
        assertEquals(2, game.sideQuestState);
        assertEquals(500, game.gold);
        Phone.frames(13);
        assertEquals(33, Phone.scene());
        assertEquals(1, game.progressStage);
        assertEquals(2, game.nextSideQuest);
    }

    @Test
    public void chaptersTwelveAndFifteenCostGold() throws Exception {
        BattleScreen game = afterVisits();
        game.chapter = 12;
        game.loadChapter();
        game.chapterSub = 2;
        meet(game, 0);
        talkThrough();
        // With 300 gold the chapter stays at 12 while chapterSub moves to 3, and with 600 gold it
        // moves to 13 and leaves 100, a cost of 500.
        assertEquals("too little gold holds the chapter back", 3, game.chapterSub);
        assertEquals(12, game.chapter);
        game.gold = 600;
        Phone.frames(13);
        meet(game, 0);
        talkThrough();
        assertEquals(13, game.chapter);
        assertEquals(100, game.gold);

        game = afterVisits();
        game.chapter = 15;
        game.loadChapter();
        game.gold = 1000;
        meet(game, 0);
        talkThrough();
        // Chapter 15 takes all 1000 gold and puts item 168 in slot 2.
        assertEquals(168, game.items[2].itemId);
        assertEquals(0, game.gold);
        meet(game, 0);
        assertTrue(game.hasGoldMark);
    }

    @Test
    public void gateOpensEachDestinationWithItsFlag() throws Exception {
        int[] flags = new int[]{3, 5, 7, 9, 25};
        int[] maps = new int[]{2, 23, 38, 29, 37};
        for (int gate = 0; gate < 5; gate++) {
            BattleScreen game = afterVisits();
            FieldTest.place(game, 12, 3, 0);
            Phone.press(Phone.FIRE);
            // The gate's first FIRE opens its list, and DOWN gate times picks row gate.
            for (int i = 0; i < gate; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            assertEquals(19, Phone.scene());
            // The flag is set only after scene 19 opens, so the second FIRE checks it, and up to
            // 40 frames wait for the map change.
            game.unlockFlags[flags[gate]] = 1;
            Phone.press(Phone.FIRE);
            for (int i = 0; i < 40 && game.mapId == 0; i++) {
                Phone.frames(1);
            }
            assertEquals(maps[gate], game.mapId);
        }
    }

    @Test
    public void theBossTalksBeforeItFights() throws Exception {
        BattleScreen game = afterVisits();
        // Flag 5 opens row 1, map 23, and 25 frames cover the travel.
        game.unlockFlags[5] = 1;
        FieldTest.place(game, 12, 3, 0);
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.frames(25);
        assertEquals(23, game.mapId);
        assertEquals(9, game.enemies[0].classId);
        FieldTest.place(game, 5, 3, 0);
        Phone.press(Phone.FIRE);
        assertEquals(17, Phone.scene());
        talkThrough();
        // The boss's class is 9 before the talk and 7 after it.
        assertEquals(7, game.enemies[0].classId);
    }

    @Test
    public void visitingEveryoneInTheLastChapterEndsTheGame() throws Exception {
        BattleScreen game = afterVisits();
        game.chapter = 21;
        game.loadChapter();
        for (int who = 0; who <= 4; who++) {
            meet(game, who);
            assertEquals(17, Phone.scene());
            talkThrough();
        }
        assertEquals(32, Phone.scene());
        // The ending scene returns to a new main menu manager within 62 frames.
        Phone.frames(62);
        assertEquals(2, Phone.scene());
        assertNotSame(game, Phone.game());
    }
}
