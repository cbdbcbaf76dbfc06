/*
 * Tests the way into a game: hero choice, the stat pages, the intro and the starting state. choose
 * and newGame are the entry helpers that MenuTest, SaveTest and StoryTest build on, and newGame
 * runs every page the player would. Scene 3 is hero choice, pages[0] 1 to 3 are the stat and
 * confirm pages, scene 4 is the intro, and scene 6 is the field.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class NewGameTest {
    /** From the main menu to the spend-points page with hero choice. */
    static BattleScreen choose(int hero) throws Exception {
        Phone.mainMenu();
        // FIRE on menu entry 0 opens hero choice, and each RIGHT moves to the next hero.
        Phone.press(Phone.FIRE);
        for (int i = 0; i < hero; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        return Phone.game();
    }

    /** A new game of hero, played into the field through every page. */
    static BattleScreen newGame(int hero) throws Exception {
        BattleScreen game = choose(hero);
        // RIGHT on the first row spends a point into strength, so this loop uses up every free
        // point.
        while (game.freePoints > 0) {
            Phone.press(Phone.RIGHT);
        }
        // Two FIREs confirm the stat page and its prompt, and 35 is the MIDP # key, the only key
        // that leaves the intro.
        Phone.keys(Phone.FIRE, Phone.FIRE, 35);
        // At most 20 frames are allowed for loading to reach the field.
        for (int i = 0; i < 20 && Phone.scene() != 6; i++) {
            Phone.frames(1);
        }
        return Phone.game();
    }

    @Test
    public void choosingAHeroGivesItsClassStatsAndText() throws Exception {
        BattleScreen game = Phone.mainMenu();
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.scene());
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.cursors[0]);
        assertTrue(game.labels[0].startsWith("塞伊纳"));
        Phone.press(Phone.LEFT);
        // Two LEFT presses from hero 1 go 1, 0, 2, so there are three heroes.
        Phone.press(Phone.LEFT);
        assertEquals(2, game.cursors[0]);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.pages[0]);
        assertEquals(2, game.heroClass);
        int[] archer = new int[]{game.strength, game.agility, game.maxHp, game.maxMp};
        assertEquals(5, game.freePoints);
        assertEquals(game.freePoints, game.counters[5]);
        assertEquals(game.agility, game.counters[1]);
        // Going back and picking hero 1 must replace the archer's numbers, not keep them.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.heroClass);
        assertFalse(archer[0] == game.strength && archer[1] == game.agility && archer[2] == game.maxHp && archer[3] == game.maxMp);
    }

    @Test
    public void backOnTheHeroPageReturnsToTheMenu() throws Exception {
        Phone.mainMenu();
        // Back from hero choice lands on the main menu with the cursor on entry 0.
        Phone.keys(Phone.FIRE, Phone.RIGHT, Phone.RIGHT_SOFT);
        assertEquals(2, Phone.scene());
        assertEquals(0, Phone.game().cursors[0]);
    }

    @Test
    public void pointsAreSpentAndTakenBackAboveTheirFloors() throws Exception {
        BattleScreen game = choose(0);
        int strength = game.strength;
        // The class value is the floor: LEFT there is refused, and a spent point can be taken back
        // down to it.
        Phone.press(Phone.LEFT);
        assertEquals("never under the floor", strength, game.strength);
        Phone.press(Phone.RIGHT);
        assertEquals(strength + 1, game.strength);
        assertEquals(4, game.freePoints);
        Phone.press(Phone.LEFT);
        assertEquals(strength, game.strength);
        assertEquals(5, game.freePoints);
        Phone.keys(Phone.DOWN, Phone.DOWN);
        int hp = game.maxHp;
        // Row 2 is max HP, where one point adds 5.
        Phone.press(Phone.RIGHT);
        assertEquals(hp + 5, game.maxHp);
        // 42, the star key, opens the description page, and UP returns to the stat page.
        Phone.press(42);
        assertEquals(2, game.pages[0]);
        assertTrue(game.labels[0].startsWith("体力"));
        Phone.press(Phone.UP);
        assertEquals(1, game.pages[0]);
        Phone.press(Phone.FIRE);
        assertEquals("refused while points are left", 1, game.pages[0]);
        while (game.freePoints > 0) {
            Phone.press(Phone.RIGHT);
        }
        // RIGHT on page 3 picks the second answer, which goes back to page 1, while FIRE FIRE
        // accepts and enters the intro.
        Phone.keys(Phone.FIRE, Phone.RIGHT);
        assertEquals(3, game.pages[0]);
        Phone.press(Phone.FIRE);
        assertEquals("no goes back", 1, game.pages[0]);
        Phone.keys(Phone.FIRE, Phone.FIRE);
        assertEquals(4, Phone.scene());
    }

    @Test
    public void introGoesOnOnlyWithHashIncludingTheTouchCorner() throws Exception {
        BattleScreen game = choose(1);
        while (game.freePoints > 0) {
            Phone.press(Phone.RIGHT);
        }
        Phone.keys(Phone.FIRE, Phone.FIRE);
        assertEquals(4, Phone.scene());
        assertTrue(game.labels.length > 1);
        Phone.keys(Phone.FIRE, Phone.RIGHT_SOFT, 42);
        assertEquals(4, Phone.scene());
        // pointerPressed is not public, so reflection calls it at (330, 250) to act as the touch
        // corner.
        Method touch = GameScreen.class.getDeclaredMethod("pointerPressed", int.class, int.class);
        touch.setAccessible(true);
        touch.invoke(Phone.screen, 330, 250);
        assertEquals(5, Phone.scene());
        // entryKind 0 marks a new game, and SaveTest expects 1 after loading a slot.
        assertEquals(0, game.entryKind);
    }

    @Test
    public void loadingStartsANewGameInTheTown() throws Exception {
        BattleScreen game = newGame(0);
        assertEquals(6, Phone.scene());
        assertEquals(game.maxHp, game.hp);
        assertEquals(game.maxMp, game.mp);
        assertEquals(300, game.gold);
        assertEquals(0, game.chapter);
        assertEquals(0, game.sideQuest);
        assertEquals(0, game.mapId);
        // The expected x is written as 7 * 16 + 8, which is 120.
        assertEquals(7 * 16 + 8, game.heroX);
        // The bag has 28 slots: slot 0 holds item 1 equipped, slot 1 holds a stack of three of
        // item 100, and slot 2 is empty, while all six quick slots start at -1.
        assertEquals(28, game.items.length);
        assertEquals(1, game.items[0].itemId);
        assertEquals(1, game.items[0].state);
        assertEquals(100, game.items[1].itemId);
        assertEquals(3, game.items[1].stats[1]);
        assertEquals(0, game.items[2].itemId);
        for (int i = 0; i < 6; i++) {
            assertEquals(-1, game.quickSlots[i]);
        }
        assertTrue(game.heroStats[0] > 0);
    }
}
