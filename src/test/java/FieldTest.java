/*
 * Exercises the field screen through the Phone harness. Each test starts a new game, and the
 * combat tests also walk to the meadow map. The tests then set BattleScreen fields directly, feed
 * keys and frames, and check scenes, positions and stats. Positions are pixels on 16-pixel tiles,
 * with the hero at a tile centre, tile*16+8.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FieldTest {
    /** A new game walked down through the town's exit onto the meadow. */
    static BattleScreen meadow() throws Exception {
        BattleScreen game = NewGameTest.newGame(0);
        Phone.screen.keyPressed(Phone.DOWN);
        // Holds DOWN for at most 80 frames, until the map id turns 1. It then releases the key and
        // runs one more frame so the hero stands still when the test begins.
        for (int i = 0; i < 80 && game.mapId != 1; i++) {
            Phone.frames(1);
        }
        Phone.screen.keyReleased(Phone.DOWN);
        Phone.frames(1);
        return game;
    }

    /** Puts the hero on tile (x, y) facing dir, the way walking there would. */
    static void place(BattleScreen game, int x, int y, int dir) {
        // Tile (3, 5) becomes pixel (56, 88). The frame afterwards lets the game react to the new
        // spot, which the heroTiles check after place relies on.
        game.heroX = x * 16 + 8;
        game.heroY = y * 16 + 8;
        game.direction = (byte) dir;
        Phone.frames(1);
    }

    /** Enemy i stands right in front of the hero. */
    static PlayerStats inFront(BattleScreen game, int i) {
        PlayerStats e = game.enemies[i];
        // Sets the enemy one tile (16 pixels) below the hero. Direction 1 faces increasing y, so
        // the hero looks at it.
        e.posX = game.heroX;
        e.posY = game.heroY + 16;
        game.direction = 1;
        return e;
    }

    @Test
    public void walkingStopsAtWallsAndConfusionMirrors() throws Exception {
        BattleScreen game = NewGameTest.newGame(0);
        int y = game.heroY;
        Phone.screen.keyPressed(Phone.UP);
        Phone.frames(40);
        Phone.screen.keyReleased(Phone.UP);
        assertEquals(0, game.heroAction);
        // A y of 24 is the centre of tile row 1, so walking up halts there and ends in heroAction
        // 0.
        assertEquals("stopped under the wall row", 24, game.heroY);
        assertTrue(game.heroY < y);
        // Stage 3 is the state an enemy hit leaves, as enemiesHitBackAndSomeConfuse checks. In it,
        // pressing LEFT moves heroX up instead of down.
        game.stage = 3;
        int x = game.heroX;
        Phone.screen.keyPressed(Phone.LEFT);
        Phone.frames(3);
        Phone.screen.keyReleased(Phone.LEFT);
        assertEquals(3, game.direction);
        assertTrue(game.heroX > x);
    }

    @Test
    public void confirmFacingTownsfolkOrTheGateOpensTheirScenes() throws Exception {
        BattleScreen game = NewGameTest.newGame(0);
        // Facing up from tile (3, 5), the frame run by place has put 11 in heroTiles[1], and FIRE
        // opens the townsperson's talk scene 17.
        place(game, 3, 5, 0);
        assertEquals(11, game.heroTiles[1]);
        Phone.press(Phone.FIRE);
        assertEquals("an unvisited townsperson talks first", 17, Phone.scene());
        assertEquals(1, game.npcIndex);

        game = NewGameTest.newGame(0);
        // With achievements[1] set and hp at 1, confirming toward the tile below (3, 8) opens
        // scene 14 for townsperson 3 and refills hp to maxHp.
        game.achievements[1] = 1;
        game.hp = 1;
        place(game, 3, 8, 1);
        Phone.press(Phone.FIRE);
        assertEquals(14, Phone.scene());
        assertEquals(3, game.npcIndex);
        assertEquals(game.maxHp, game.hp);

        game = NewGameTest.newGame(0);
        place(game, 2, 3, 0);
        Phone.press(Phone.FIRE);
        assertEquals(17, Phone.scene());
        assertEquals(0, game.npcIndex);

        game = NewGameTest.newGame(0);
        // Facing up from tile (12, 3) reaches the gate, whose scene is 19.
        place(game, 12, 3, 0);
        Phone.press(Phone.FIRE);
        assertEquals(19, Phone.scene());
    }

    @Test
    public void warpsChangeTheMapAndTheGateWarpLandsAfterItsDelay() throws Exception {
        BattleScreen game = meadow();
        assertEquals(1, game.mapId);
        // Meadow arrival is tile (7, 1), which is pixel (120, 24).
        assertEquals(7 * 16 + 8, game.heroX);
        assertEquals(1 * 16 + 8, game.heroY);
        assertTrue(game.enemies[0].isAlive);

        game = NewGameTest.newGame(0);
        place(game, 12, 3, 0);
        // FIRE, DOWN, FIRE picks a destination that is still locked and stays in scene 19. After
        // unlockFlags[3] is set, UP, FIRE starts the warp, giving scene 6 and heroAction 6.
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals("a closed destination does nothing", 19, Phone.scene());
        game.unlockFlags[3] = 1;
        Phone.keys(Phone.UP, Phone.FIRE);
        assertEquals(6, Phone.scene());
        assertEquals(6, game.heroAction);
        // After 18 frames the map is still 0. Up to 20 more frames wait out the delay, and one
        // last frame lands the hero on map 2 in action 0.
        Phone.frames(18);
        assertEquals(0, game.mapId);
        for (int i = 0; i < 20 && game.mapId == 0; i++) {
            Phone.frames(1);
        }
        Phone.frames(1);
        assertEquals(2, game.mapId);
        assertEquals(0, game.heroAction);
        assertEquals(6, Phone.scene());
    }

    @Test
    public void meleeCombosKillEnemiesForGoldExperienceAndLevels() throws Exception {
        BattleScreen game = meadow();
        PlayerStats e = inFront(game, 0);
        e.hp = 1000;
        game.heroStats[8] = 0;
        Phone.press(Phone.FIRE);
        // Damage is read as the drop from 1000 hp. The second press advances comboStep to 1 and
        // must do more damage than the first.
        int first = 1000 - e.hp;
        assertTrue(first > 0);
        assertTrue(game.attackQueued);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.comboStep);
        assertTrue("the second step hits harder", 1000 - first - e.hp > first);
        // Two more presses finish the combo, so comboStep wraps to 0.
        Phone.keys(Phone.FIRE, Phone.FIRE);
        assertEquals(0, game.comboStep);
        e.hp = 1;
        // With exp 39 and a 1-hp enemy, the killing blow gives the slime's 5 gold and enough
        // experience for level 2, adding 3 free points.
        game.exp = 39;
        int gold = game.gold;
        int points = game.freePoints;
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        assertFalse(e.isAlive);
        assertEquals("a meadow slime's gold", gold + 5, game.gold);
        assertEquals(2, game.level);
        assertEquals(points + 3, game.freePoints);
    }

    @Test
    public void enemiesHitBackAndSomeConfuse() throws Exception {
        BattleScreen game = meadow();
        PlayerStats e = inFront(game, 0);
        // Half a tile away with moveType 1, the enemy hits within two frames and sets stage 3.
        // Three frames later hp is unchanged.
        e.posY = game.heroY + 8;
        e.moveType = 1;
        game.heroStats[9] = 0;
        int hp = game.hp;
        Phone.frames(2);
        assertTrue(game.hp < hp);
        assertEquals(3, game.stage);
        hp = game.hp;
        Phone.frames(3);
        assertEquals("a cooldown between hits", hp, game.hp);
    }

    @Test
    public void aDoubleTapDashesAndConfirmMakesItACharge() throws Exception {
        BattleScreen game = meadow();
        // Places the hero at tile (7, 8) with the enemy 30 pixels to its left at the same height.
        game.heroX = 7 * 16 + 8;
        game.heroY = 8 * 16 + 8;
        PlayerStats e = game.enemies[0];
        e.posX = game.heroX - 30;
        e.posY = game.heroY;
        e.hp = 1000;
        Thread.sleep(200);
        // Two LEFT press-release pairs back to back count as a double tap and set heroAction 5,
        // the dash.
        for (int i = 0; i < 2; i++) {
            Phone.screen.keyPressed(Phone.LEFT);
            Phone.screen.keyReleased(Phone.LEFT);
        }
        assertEquals(5, game.heroAction);
        int x = game.heroX;
        // FIRE during the dash sets chargeStarted and lastAction 1. Six frames later the charge
        // has ended, the hero is more than 24 pixels further left, and the enemy has lost hp.
        Phone.press(Phone.FIRE);
        assertTrue(game.chargeStarted);
        assertEquals(1, game.lastAction);
        Phone.frames(6);
        assertEquals(0, game.heroAction);
        assertFalse(game.chargeStarted);
        assertTrue(game.heroX < x - 24);
        assertTrue("the charge hit what it met", e.hp < 1000);
    }

    @Test
    public void aimShootsTheNearestEnemyWhileHeld() throws Exception {
        BattleScreen game = meadow();
        // With 15 in quick slot 5, holding '#' (key 35) sets heroAction 3. Within four frames
        // enemy 2 becomes aimTarget, the hero turns to it and it loses hp. Releasing the key ends
        // the aim.
        game.quickSlots[5] = 15;
        PlayerStats e = inFront(game, 2);
        e.hp = 1000;
        game.direction = 0;
        Phone.screen.keyPressed(35);
        assertEquals(3, game.heroAction);
        Phone.frames(4);
        assertEquals(2, game.aimTarget);
        assertEquals("turned to it", 1, game.direction);
        assertTrue(e.hp < 1000);
        Phone.screen.keyReleased(35);
        assertEquals(0, game.heroAction);
    }

    @Test
    public void skillsCostManaAndAreRefusedWithout() throws Exception {
        BattleScreen game = meadow();
        // Slot 3 holds 2, and key 51 ('3') uses it: mp drops from 20 to 10 and the enemy is hurt.
        // At mp 9 the same key is refused, leaving action and mp as they were.
        game.quickSlots[3] = 2;
        PlayerStats e = inFront(game, 0);
        e.hp = 1000;
        game.mp = 20;
        Phone.press(51);
        assertEquals(10, game.mp);
        assertTrue(e.hp < 1000);
        assertEquals(0, game.heroAction);
        game.mp = 9;
        Phone.screen.keyPressed(51);
        assertEquals("refused with too little mp", 0, game.heroAction);
        assertEquals(9, game.mp);
    }

    @Test
    public void quickSlotPotionsHealAndEmptySlotsDoNothing() throws Exception {
        BattleScreen game = NewGameTest.newGame(0);
        // Slots 0 and 2 both point at item 1. Key 49 ('1') heals from 10 to 60 and leaves 2 in
        // stats[1]. Key 55 ('7') reads an empty slot and changes nothing. Two more presses use the
        // item up, zeroing its id and setting both slots to -1.
        game.quickSlots[0] = 1;
        game.quickSlots[2] = 1;
        game.hp = 10;
        Phone.press(49);
        assertEquals(60, game.hp);
        assertEquals(2, game.items[1].stats[1]);
        Phone.press(55);
        assertEquals(60, game.hp);
        Phone.keys(49, 49);
        assertEquals(0, game.items[1].itemId);
        assertEquals(-1, game.quickSlots[0]);
        assertEquals(-1, game.quickSlots[2]);
    }

    @Test
    public void mapViewAndGameOver() throws Exception {
        BattleScreen game = NewGameTest.newGame(0);
        // Key 48 ('0') opens map scene 18, and FIRE returns to field scene 6. At hp 0, ten frames
        // give game over scene 31, where an immediate FIRE is ignored. After ten more frames FIRE
        // goes to menu scene 2 with a new game object.
        Phone.press(48);
        assertEquals(18, Phone.scene());
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.scene());
        game.hp = 0;
        Phone.frames(10);
        assertEquals(31, Phone.scene());
        Phone.press(Phone.FIRE);
        assertEquals(31, Phone.scene());
        Phone.frames(10);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.scene());
        assertNotSame(game, Phone.game());
    }
}
