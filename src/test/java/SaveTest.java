/*
 * Tests saving and loading along with the pause menu. saveInto gets a game to the elder's save
 * offer, writes a slot and returns to the field, and the load tests then compare restored fields
 * with the saved game. Slots live in the in-memory record store chosen by Phone.boot, so they
 * persist only within one run. The pause menu is scene 20: row 0 resumes, rows 1 to 3 open 21, 22
 * and 24, and row 4 asks to quit in 23.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {
    /** Finishes the prologue with the elder, which offers the save, and saves into slot. */
    static BattleScreen saveInto(int slot) throws Exception {
        BattleScreen game = StoryTest.afterVisits();
        // One counted goal plus advanceChapter moves the chapter on, so that after talking to the
        // elder and 13 frames the save offer appears.
        game.chapterCounters[0] = 1;
        game.advanceChapter();
        // Quick slots are set so the load can show they were saved.
        game.quickSlots[0] = 1;
        game.quickSlots[3] = 15;
        StoryTest.meet(game, 0);
        StoryTest.talkThrough();
        Phone.frames(13);
        assertEquals(33, Phone.scene());
        Phone.press(Phone.FIRE);
        assertEquals(1, game.pages[0]);
        for (int i = 0; i < slot; i++) {
            Phone.press(Phone.RIGHT);
        }
        // FIRE picks the slot and LEFT then FIRE confirms, which leads to page 3 with the saved
        // message.
        Phone.keys(Phone.FIRE, Phone.LEFT, Phone.FIRE);
        assertEquals(3, game.pages[0]);
        assertTrue(game.labels[0].startsWith("进度已保存"));
        Phone.frames(13);
        assertEquals(6, Phone.scene());
        return game;
    }

    @Test
    public void pauseMenuResumesAndOpensOptionsHelpAndLoad() throws Exception {
        BattleScreen game = NewGameTest.newGame(0);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(20, Phone.scene());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, Phone.scene());
        Phone.keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(22, Phone.scene());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(20, Phone.scene());
        assertEquals(2, game.cursors[0]);
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(24, Phone.scene());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, game.cursors[0]);
        // Map 23 blocks loading from the pause menu, and StoryTest's boss stands on that map.
        game.mapId = 23;
        Phone.keys(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals("no loading on a boss map", 20, Phone.scene());
        game.mapId = 0;
        Phone.press(Phone.FIRE);
        assertEquals(21, Phone.scene());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(20, Phone.scene());
        Phone.keys(Phone.UP, Phone.FIRE);
        assertEquals(6, Phone.scene());
    }

    @Test
    public void aSavedGameLoadsFromTheMainMenuAsItWas() throws Exception {
        BattleScreen saved = saveInto(1);
        assertTrue(RecordChecker.exists("ehslot_1.dat"));
        // loadStats reads a slot summary, and index 6 is expected to equal the saved gold.
        int[] summary = Phone.screen.musicManager.loadStats("ehslot_1.dat");
        assertEquals(saved.gold, summary[6]);
        assertEquals(0, summary[8]);

        BattleScreen game = Phone.mainMenu();
        // Entry 1 of the main menu opens the load screen.
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(7, Phone.scene());
        Phone.press(Phone.FIRE);
        // FIRE on the empty slot 0 is refused, and RIGHT plus FIRE picks slot 1 and shows its
        // summary.
        assertEquals("an empty slot can't be chosen", 0, game.pages[0]);
        Phone.keys(Phone.RIGHT, Phone.FIRE);
        assertEquals(1, game.pages[0]);
        assertEquals(saved.gold, game.slotSummary[6]);
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.scene());
        assertEquals(1, game.entryKind);
        // The load enters with entryKind 1 and reaches the field within 10 frames.
        Phone.frames(10);
        assertEquals(6, Phone.scene());
        assertEquals(saved.gold, game.gold);
        assertEquals(saved.chapterSub, game.chapterSub);
        assertEquals(saved.heroX, game.heroX);
        assertEquals(saved.heroY, game.heroY);
        assertEquals(saved.maxHp, game.maxHp);
        assertEquals(1, game.items[0].state);
        assertEquals(3, game.items[1].stats[1]);
        assertEquals(1, game.quickSlots[0]);
        assertEquals(15, game.quickSlots[3]);
        assertEquals(1, game.achievements[1]);
        assertEquals(saved.heroStats[2], game.heroStats[2]);
    }

    @Test
    public void loadingFromThePauseMenuRestoresTheSlot() throws Exception {
        BattleScreen game = saveInto(2);
        int gold = game.gold;
        // Gold and hp are changed after saving, so the restore is visible.
        game.gold = 5;
        game.hp = 1;
        Phone.keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(21, Phone.scene());
        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        assertEquals(2, game.pages[0]);
        assertEquals(gold, game.gold);
        Phone.press(Phone.FIRE);
        // FIRE right after loading is ignored until 3 frames have passed.
        assertEquals("confirm waits for the page", 21, Phone.scene());
        Phone.frames(3);
        Phone.press(Phone.FIRE);
        assertEquals(20, Phone.scene());
        assertEquals(1, game.cursors[0]);
        Phone.keys(Phone.UP, Phone.FIRE);
        assertEquals(6, Phone.scene());
        // The slot was saved at full health, so hp comes back as maxHp.
        assertEquals(game.maxHp, game.hp);
    }

    @Test
    public void quitAsksThenDropsTheGame() throws Exception {
        BattleScreen game = NewGameTest.newGame(0);
        // UP from row 0 wraps to row 4, which opens the quit prompt.
        Phone.keys(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        assertEquals(23, Phone.scene());
        // RIGHT picks the second answer, which returns to the pause menu with row 4 selected.
        Phone.keys(Phone.RIGHT, Phone.FIRE);
        assertEquals(20, Phone.scene());
        assertEquals(4, game.cursors[0]);
        Phone.keys(Phone.FIRE, Phone.FIRE);
        assertEquals(2, Phone.scene());
        assertNotSame(game, Phone.game());
        Phone.press(Phone.FIRE);
        // The confirm key must work on the first press in the new menu.
        assertEquals("the menu answers at once", 3, Phone.scene());
    }
}
