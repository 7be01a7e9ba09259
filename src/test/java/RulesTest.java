/*
 * Exercises game rules on static state shared through GameEngine and Screen. The list and record
 * tests call those classes directly. The rest place or look up units with the fixture from
 * GameTest, change stats with setStat, drive the game with order and play or with endTurn, then
 * assert on stats, tiles and screen positions. A test that changes a shared record puts it back
 * before returning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The rules and branches the jobs rest on.
 */
public class RulesTest extends GameTest {

    @Test
    public void listGrowsShiftsAndRejectsIndexesPastItsSize() {
        // The list is built with size arguments smaller than the four items added, so the adds
        // must grow it.
        ObjectList list = new ObjectList(2, 1);
        list.add("b");
        list.add(null);
        list.add("c");
        // Inserting at index 0 shifts the rest right, giving a, b, null, c, so null is found at
        // index 2.
        list.addFirst("a", 0);
        assertEquals(4, list.size());
        assertEquals(2, list.indexOf(null, 0));
        // Removing index 1 drops b and leaves a, null, c, which is why c is at index 2 and
        // removing b returns false.
        list.removeAt(1);
        assertEquals("a", list.get(0));
        assertEquals("c", list.get(2));
        assertFalse(list.remove("b"));
        // The size is now 3, so setting index 3 is past the end and must throw instead of
        // appending.
        try {
            list.set("x", 3);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        ObjectList copy = new ObjectList();
        ObjectList.copyAll(list, copy);
        assertTrue(copy.contains("c"));
    }

    @Test
    public void recordsReadSignedOffsetsAndWriteBackOnlyWhatChanged() {
        // Record 0 of entry 12 stores a negative X offset, which must be read back signed.
        Screen.selectEntry(12, 0);
        assertEquals(-54, Screen.offsetX);
        assertEquals(13, Screen.spriteIndex);
        Screen.selectEntry(13, 4);
        int width = Screen.width;
        int color = Screen.colorValue;
        // Writing only the visible flag must leave the width, colour and offset read just before
        // unchanged.
        Screen.setVisible(13, 4, false);
        Screen.selectEntry(13, 4);
        assertFalse(Screen.visible);
        assertEquals(width, Screen.width);
        assertEquals(color, Screen.colorValue);
        assertEquals(-10, Screen.offsetX);
        // Record 1 of the same entry keeps its own width, so the write touched only record 4.
        Screen.selectEntry(13, 1);
        assertEquals(20, Screen.width);
        // Restores the flag so later tests see the shared record as it was.
        Screen.setVisible(13, 4, true);
    }

    @Test
    public void damageRisesWithStrengthAndFallsWithTerrainDefence() {
        Unit warrior = spawn(PLAYER, 2, 5, 5);
        Unit onGrass = spawn(COMPUTER, 2, 5, 6);
        Unit onHills = spawn(COMPUTER, 2, 4, 8);
        // The second target stands on a tile with 50 percent defence, so the same attacker must
        // deal it less damage than the target on the other tile.
        assertEquals(50, GameEngine.tiles[4][8].defencePercent);
        assertTrue(GameEngine.computeCombatDamage(warrior, onGrass) > GameEngine.computeCombatDamage(warrior, onHills));
        Unit archer = at(2, 4, false);
        assertEquals(4, archer.computeStrength(true));
        assertEquals(2, archer.computeStrength(false));
        int weak = GameEngine.computeCombatDamage(warrior, onGrass);
        // Raising stat 38 to 50 must raise the damage against the same target.
        warrior.setStat(38, 50);
        assertTrue(GameEngine.computeCombatDamage(warrior, onGrass) > weak);
    }

    @Test
    public void rangedFireLeavesACityOneHealthAndANewLevelHeals() {
        Unit city = at(3, 9, true);
        city.setStat(8, 2);
        Unit catapult = spawn(PLAYER, 5, 3, 7);
        catapult.setStat(8, 3);
        catapult.setStat(38, 4);
        order(catapult, 3, 9);
        play(3000);
        // Stat 8 of the city stops at 1 and its owner stays COMPUTER, so the fire does not take
        // it.
        assertEquals(1, city.stats[8]);
        assertEquals(COMPUTER, city.stats[0]);
        assertEquals(catapult.stats[9], catapult.stats[8]);
    }

    @Test
    public void citiesGrowStarveAndSpreadTheirBorders() {
        Unit capital = at(3, 3, true);
        int size = capital.stats[1];
        int tiles = capital.stats[27];
        // Stat 24 starts one below stat 25 with stat 20 at 100, so one turn crosses that threshold
        // and size and stat 27 each rise by one.
        capital.setStat(24, capital.stats[25] - 1);
        capital.setStat(20, 100);
        endTurn();
        assertEquals(size + 1, capital.stats[1]);
        assertEquals(tiles + 1, capital.stats[27]);
        capital.setStat(1, 20);
        // With stat 24 at 0, a size 20 city shrinks by one and losses[0] counts it.
        capital.setStat(24, 0);
        endTurn();
        assertEquals(19, capital.stats[1]);
        assertEquals(1, GameEngine.losses[0]);
        capital.setStat(1, 1);
        // At size 1 with stat 24 at -20, the city drops to 0 and stat 25 resets to growthFood[0].
        capital.setStat(24, -20);
        endTurn();
        assertEquals(0, capital.stats[1]);
        assertEquals(GameEngine.growthFood[0], capital.stats[25]);
    }

    @Test
    public void movesPayTerrainExceptInOwnCitiesAndStopAtEnemies() {
        Unit horseman = spawn(PLAYER, 4, 4, 8);
        order(horseman, 4, 9);
        play(500);
        assertEquals(9, horseman.tileY);
        assertEquals(0, horseman.moveRemaining);
        Unit warrior = spawn(PLAYER, 2, 2, 3);
        // Entering the capital at 3,3 leaves 10 moves, while the next step to 3,4 uses all of
        // them.
        order(warrior, 3, 3);
        play(500);
        assertEquals(3, warrior.tileX);
        assertEquals(10, warrior.moveRemaining);
        order(warrior, 3, 4);
        play(500);
        assertEquals(4, warrior.tileY);
        assertEquals(0, warrior.moveRemaining);
        // The enemy at 5,6 blocks the route, so the rider stops at 5,5 with its route cleared and
        // the enemy's stat 8 still equal to its stat 9.
        Unit enemy = spawn(COMPUTER, 2, 5, 6);
        Unit rider = spawn(PLAYER, 4, 5, 4);
        order(rider, 5, 7);
        play(1000);
        assertEquals(5, rider.tileY);
        assertEquals(0, rider.route.size);
        assertEquals(enemy.stats[9], enemy.stats[8]);
    }

    @Test
    public void unitHitInThePassOfItsStepIsDrawnOnItsNewTile() {
        GameEngine.removeUnit(at(3, 8, false), false);
        Unit horseman = spawn(PLAYER, 4, 3, 3);
        order(horseman, 3, 9);
        play(1000);
        endTurn();
        endTurn();
        assertEquals(8, horseman.tileY);
        // After two turns the unit must be drawn at the screen position of tile 3,8.
        assertEquals(GameEngine.tileScreenXFor(3, 8), horseman.screenX);
        assertEquals(GameEngine.rowToScreenY(3), horseman.screenY);
    }

    @Test
    public void attackerSharingItsTileStepsToAFreeTileInstead() {
        Unit warrior = at(3, 6, false);
        // A second player unit on 3,6 shares the warrior's tile, so the warrior must end one tile
        // from 3,6.
        spawn(PLAYER, 3, 3, 6);
        Unit enemy = spawn(COMPUTER, 2, 3, 7);
        order(warrior, 3, 7);
        play(1000);
        assertEquals(1, GameEngine.distance(3, 6, warrior.tileX, warrior.tileY));
        assertEquals(enemy.stats[9], enemy.stats[8]);
    }

    @Test
    public void finishedProductionEntersTheMapAndTheCityIsIdleAgain() {
        Unit capital = at(3, 3, true);
        select(capital);
        keys(Canvas.KEY_NUM1);
        // Setting the attached health to 1 lets the production finish at the end of this turn.
        capital.attached.health = 1;
        endTurn();
        assertNull(capital.attached);
        assertEquals(-2, capital.supportMode);
        Unit settler = at(3, 3, false);
        assertEquals(0, settler.stats[4]);
        assertEquals(PLAYER, settler.stats[0]);
        assertSame(settler, GameEngine.tiles[3][3].children.get(1));
    }

    @Test
    public void unitsHealMostInTheirCitiesThenOnTheirLand() {
        Unit inCity = spawn(PLAYER, 2, 3, 3);
        Unit onLand = spawn(PLAYER, 2, 2, 3);
        Unit abroad = at(3, 6, false);
        // All three units start at 1 and end at 4, 3 and 2, depending on where each one stands.
        inCity.setStat(8, 1);
        onLand.setStat(8, 1);
        abroad.setStat(8, 1);
        endTurn();
        assertEquals(4, inCity.stats[8]);
        assertEquals(3, onLand.stats[8]);
        assertEquals(2, abroad.stats[8]);
    }
}
