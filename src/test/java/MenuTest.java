/*
 * Tests the in-game menu that left soft opens over a new field game: spending stat points, back on
 * a tab root, the bag, an enhancement scroll, skills on the skill keys, and quests. menu(tab)
 * enters the game through NewGameTest.newGame(0) and steps right to a tab, and pages[0] then holds
 * the tab and pages[1] the page inside it. Tests set fields such as freePoints, hp, gold or
 * chapter directly to reach a case, then check the effect through the same fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    /** A new game with the game menu open on tab. */
    static BattleScreen menu(int tab) throws Exception {
        BattleScreen game = NewGameTest.newGame(0);
        Phone.press(Phone.LEFT_SOFT);
        // Each RIGHT moves to the next tab, so tab presses reach that index.
        for (int i = 0; i < tab; i++) {
            Phone.press(Phone.RIGHT);
        }
        return game;
    }

    @Test
    public void statPointsAreSpentKeptOrRolledBack() throws Exception {
        BattleScreen game = menu(1);
        assertEquals(13, Phone.scene());
        assertEquals(1, game.pages[0]);
        // With no free points, FIRE does not open the spend page.
        Phone.press(Phone.FIRE);
        assertEquals("nothing to spend", 0, game.pages[1]);
        game.freePoints = 2;
        int strength = game.strength;
        int attack = game.heroStats[0];
        Phone.press(Phone.FIRE);
        assertEquals(1, game.pages[1]);
        // counters mirror the values being edited: counters[0] holds strength and counters[5]
        // holds free points.
        assertEquals(strength, game.counters[0]);
        assertEquals(2, game.counters[5]);
        // LEFT at the committed strength is refused, and one RIGHT adds a point and raises
        // heroStats[0] by 2.
        Phone.press(Phone.LEFT);
        assertEquals(strength, game.strength);
        Phone.press(Phone.RIGHT);
        assertEquals(strength + 1, game.strength);
        assertEquals(attack + 2, game.heroStats[0]);
        // 42 is the MIDP key code of the star key, which opens page 2; FIRE returns to page 1.
        Phone.press(42);
        assertEquals(2, game.pages[1]);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.pages[1]);
        Phone.keys(Phone.FIRE, Phone.FIRE);
        assertEquals(0, game.pages[1]);
        assertEquals(strength + 1, game.strength);
        assertEquals(1, game.freePoints);

        // The second round spends a point and then backs out with right soft, so strength, free
        // points and attack return to their committed values.
        Phone.keys(Phone.FIRE, Phone.RIGHT, Phone.RIGHT_SOFT);
        assertEquals(strength + 1, game.strength);
        assertEquals(1, game.freePoints);
        assertEquals(attack + 2, game.heroStats[0]);
    }

    @Test
    public void backOnATabRootReturnsToTheFieldAndIsSwallowed() throws Exception {
        menu(2);
        // Only keyPressed is sent: the field shows at once and the handler is finished, so the
        // release can't act on the field and a later right soft opens scene 20.
        Phone.screen.keyPressed(Phone.RIGHT_SOFT);
        assertEquals(6, Phone.scene());
        assertTrue(Phone.screen.inputHandler.finished);
        Phone.frames(1);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(20, Phone.scene());
    }

    @Test
    public void bagEquipsUsesAssignsAndDrops() throws Exception {
        BattleScreen game = menu(2);
        game.addItem(2, 1, 0);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.pages[1]);
        // Eight DOWN presses stop the cursor at 6 with the view scrolled by 3, and eight UP
        // presses take both back to 0.
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(6, game.pageIndex);
        assertEquals(3, game.scrollY);
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(0, game.pageIndex);
        assertEquals(0, game.scrollY);

        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals("the long sword's text", game.items[2].name, game.labels[0]);
        assertEquals(0, game.optionCount);
        // Equipping the item in slot 2 takes the starting weapon in slot 0 off and sets
        // heroStats[2] to 19, and unequipping drops it to 0.
        Phone.press(Phone.FIRE);
        assertEquals(1, game.items[2].state);
        assertEquals(0, game.items[0].state);
        assertEquals(19, game.heroStats[2]);
        Phone.keys(Phone.FIRE);
        assertEquals(1, game.optionCount);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.items[2].state);
        assertEquals(0, game.heroStats[2]);

        // hp is lowered so the use shows: slot 1 holds the starting stack of three, and using one
        // gives 10 → 60 and leaves 2.
        game.hp = 10;
        Phone.keys(Phone.LEFT, Phone.FIRE);
        assertEquals(3, game.optionCount);
        assertEquals(2, game.cursors[0]);
        Phone.press(Phone.FIRE);
        assertEquals(60, game.hp);
        assertEquals(2, game.items[1].stats[1]);

        // This option row assigns the item in slot 1 to quickSlots[1], and the next option row
        // asks on page 4 before dropping.
        Phone.keys(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(1, game.quickSlots[1]);
        Phone.keys(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(4, game.pages[1]);
        Phone.press(Phone.FIRE);
        // Dropping empties the slot and clears the quick slot that pointed at it.
        assertEquals(0, game.items[1].itemId);
        assertEquals(-1, game.quickSlots[1]);
        assertEquals(1, game.pages[1]);
    }

    @Test
    public void anEnhancementScrollTargetsAWeaponAndShowsItsResult() throws Exception {
        BattleScreen game = menu(2);
        game.addItem(120, 1, 0);
        Phone.keys(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(4, game.optionCount);
        // The scroll opens page 5 for picking a weapon; LEFT then FIRE targets slot 0, sets its
        // stats[0] to 10 and uses up the scroll in slot 2.
        Phone.press(Phone.FIRE);
        assertEquals(5, game.pages[1]);
        assertEquals(0, game.ringType);
        Phone.keys(Phone.LEFT, Phone.FIRE);
        assertEquals(30, Phone.scene());
        assertEquals(5, game.resultCode);
        assertTrue(game.resultLines.length > 0);
        assertEquals(10, game.items[0].stats[0]);
        assertEquals(0, game.items[2].itemId);
        // The result screen returns to the bag list by itself after 13 frames.
        Phone.frames(13);
        assertEquals("the message returns by itself", 13, Phone.scene());
        assertEquals(1, game.pages[1]);
    }

    @Test
    public void skillsGoOnTheSkillKeysForGold() throws Exception {
        BattleScreen game = NewGameTest.newGame(0);
        // A stale label is planted to show that opening the skills tab clears altLabels.
        game.altLabels = new String[]{"卖多少?"};
        Phone.keys(Phone.LEFT_SOFT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(3, game.pages[0]);
        assertEquals("no other screen's text", 0, game.altLabels.length);
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.DOWN);
        assertEquals(2, game.cursors[0]);
        assertTrue(game.altLabels[0].startsWith("旋风斩"));
        // Confirming a skill and then a key target fills quickSlots[4] with 1, and the second
        // round puts 15 on quickSlots[3].
        Phone.keys(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(1, game.quickSlots[4]);
        Phone.keys(Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
        assertEquals(15, game.quickSlots[3]);
        game.gold = 0;
        // With no gold, the assignment is refused and the page stays at 1.
        Phone.keys(Phone.UP, Phone.FIRE);
        assertEquals("refused with too little gold", 1, game.pages[1]);
    }

    @Test
    public void questsShowTheActiveChapterAndSideQuest() throws Exception {
        BattleScreen game = NewGameTest.newGame(0);
        game.chapter = 1;
        game.loadChapter();
        game.sideQuest = 1;
        // LEFT from tab 0 wraps to tab 4, the quests, so the menu has five tabs.
        Phone.keys(Phone.LEFT_SOFT, Phone.LEFT);
        assertEquals(4, game.pages[0]);
        assertTrue(game.labels[0].startsWith("第1章"));
        assertTrue(game.altLabels[0].startsWith("支线"));
        Phone.press(Phone.FIRE);
        assertEquals(1, game.pages[1]);
        assertEquals(0, game.cursors[0]);
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(2, game.pages[1]);
        assertEquals(1, game.cursors[0]);
        Phone.press(Phone.FIRE);
        // Once sideQuestState is 2, UP then DOWN keeps the cursor on row 0 because row 1 can't be
        // chosen.
        game.sideQuestState = 2;
        Phone.keys(Phone.UP, Phone.DOWN);
        assertEquals("a finished quest can't be chosen", 0, game.cursors[0]);
    }
}
