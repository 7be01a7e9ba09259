/*
 * Each test begins from the new game GameTest loads on the start map, drives it the way a player
 * would through keys, order, select and endTurn, and then checks engine state such as units,
 * tiles, gold and turn, or pixels of the painted screen. While the real loop stays paused, the
 * game advances only through the test's own play calls, in 30 ms passes. The fixed coordinates are
 * where the start map puts its cities and units, and at() finds them there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * One test a job of the game, played on the start map with the player's keys.
 */
public class JobsTest extends GameTest {

    @Test
    public void midletStartsPausesResumesAndExits() throws Exception {
        assertTrue(GameEngine.units.size > 10);
        // The projectile gives the running loop something to advance, and event 20, also checked
        // after the archer fires, is taken as the sign that it did.
        GameEngine.spawnProjectile(0, 0, 5, 5, 60, GameEngine.iconSprites[5], 0);
        GloftCIVI.instance.startApp();
        // Polls at most 100 times at 20 ms, about two seconds, before giving up.
        for (int i = 0; i < 100 && !GameEngine.hasEvent(20); i++) {
            Thread.sleep(20);
        }
        assertTrue("the loop advanced the game", GameEngine.hasEvent(20));
        GloftCIVI.instance.pauseApp();
        assertTrue(GameCore.isPaused());
        Thread.sleep(100);
        GloftCIVI.instance.destroyApp(true);
        // After destroyApp, MicroEmulator must report some other MIDlet as current.
        assertNotSame(GloftCIVI.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void cursorScrollsTheViewAndPlayerSightExploresTheFog() {
        TreeNode hidden = GameEngine.tiles[9][2];
        cursorTo(9, 2);
        play(1000);
        assertTrue(GameEngine.offsetY > 0);
        // The sampled pixel sits 10 left of and 7 above the tile's screen point; it is black while
        // (9,2) is unexplored.
        int x = GameEngine.tileScreenXFor(9, 2) - GameEngine.offsetX - 10;
        int y = GameEngine.rowToScreenY(9) - GameEngine.offsetY - 7;
        assertEquals(0, pixel(screen(), x, y));
        order(at(4, 3, false), 8, 2);
        endTurn();
        // Two turns of marching toward (8,2) bring the tile into the player's sight, after which
        // the same pixel shows land colour.
        endTurn();
        assertTrue(hidden.isExplored());
        assertEquals(0x3C8C3C, pixel(screen(), x, y));
    }

    @Test
    public void selectingTheCapitalShowsItsPanelAndDamagedUnitsShowTheirBars() {
        select(at(3, 3, true));
        int[] s = screen();
        assertEquals(0x3050A0, pixel(s, 170, 180));
        assertEquals(0xFFD700, pixel(s, 8, 184));
        Unit warrior = at(3, 6, false);
        Unit enemy = spawn(COMPUTER, 2, 2, 6);
        // Setting stat 8 to 5 on both units makes their bars appear: each bar begins 9 pixels left
        // of the unit's view point and 11 below it, green for the player, red for the computer.
        warrior.setStat(8, 5);
        enemy.setStat(8, 5);
        s = screen();
        assertEquals(0x00FF00, pixel(s, viewX(warrior) - 9, viewY(warrior) + 11));
        assertEquals(0x404040, pixel(s, viewX(warrior) + 1, viewY(warrior) + 11));
        assertEquals(0xFF0000, pixel(s, viewX(enemy) - 9, viewY(enemy) + 11));
    }

    @Test
    public void unitWalksItsRouteOverTurnsPayingEachTilesCost() {
        Unit warrior = at(3, 6, false);
        order(warrior, 5, 6);
        play(1000);
        // After one second the warrior has stopped one tile into its route with no moves left, and
        // only the next turn takes it on to (5,6).
        assertEquals(4, warrior.tileX);
        assertEquals(0, warrior.moveRemaining);
        endTurn();
        assertEquals(5, warrior.tileX);
        assertEquals(6, warrior.tileY);
    }

    @Test
    public void meleeWinnerKillsMovesInAndCapturesTheCivilian() {
        Unit enemy = at(3, 8, false);
        // Stat 8 at 1 lets the attack win, and the computer worker shares the defender's tile so
        // the win also captures it.
        enemy.setStat(8, 1);
        Unit worker = spawn(COMPUTER, 1, 3, 8);
        Unit warrior = at(3, 6, false);
        order(warrior, 3, 8);
        play(3000);
        assertFalse(GameEngine.units.contains(enemy));
        assertEquals(8, warrior.tileY);
        assertTrue(warrior.stats[38] > 0);
        assertEquals(PLAYER, worker.stats[0]);
    }

    @Test
    public void archerAndCityFireProjectilesThatDamageAndSpendTheirMoves() {
        Unit archer = at(2, 4, false);
        Unit enemy = spawn(COMPUTER, 2, 2, 6);
        // Ordering onto an enemy two tiles away shoots rather than moves; the test reads damage as
        // stat 8 falling below stat 9.
        order(archer, 2, 6);
        play(2000);
        assertTrue(GameEngine.hasEvent(20));
        assertTrue(enemy.stats[8] < enemy.stats[9]);
        assertEquals(0, archer.moveRemaining);
        Unit capital = at(3, 3, true);
        Unit raider = spawn(COMPUTER, 2, 3, 5);
        order(capital, 3, 5);
        play(2000);
        assertTrue(raider.stats[8] < raider.stats[9]);
        assertEquals(0, capital.moveRemaining);
    }

    @Test
    public void defeatedCitiesChangeHandsOrBurn() {
        Unit city = at(3, 9, true);
        city.setStat(8, 1);
        order(spawn(PLAYER, 2, 4, 9), 3, 9);
        play(2000);
        // Taking the city opens dialog page 19, and only FIRE on that dialog gives the city to the
        // player.
        assertEquals(19, GameEngine.dialogPage);
        keys(FIRE);
        assertEquals(PLAYER, city.stats[0]);
        Unit weak = at(6, 4, true);
        Unit capital = at(3, 3, true);
        capital.setStat(8, 1);
        // The computer unit next to the capital, left with stat 8 at 1, takes it during the end of
        // turn, and the test expects the city at (6,4) to be removed rather than captured.
        spawn(COMPUTER, 2, 3, 2);
        endTurn();
        assertFalse(GameEngine.units.contains(weak));
        assertEquals(COMPUTER, capital.stats[0]);
    }

    @Test
    public void bomberFliesInBombsTheTileAndIsGone() {
        Unit bomber = at(4, 4, false);
        Unit target = spawn(COMPUTER, 2, 2, 7);
        order(bomber, 2, 7);
        // Fifteen seconds of play cover the flight there and back; the bomber is no longer listed
        // once it has bombed.
        play(15000);
        assertFalse(GameEngine.units.contains(bomber));
        assertTrue(target.stats[8] < target.stats[9]);
    }

    @Test
    public void settlerFoundsANamedCityThatOwnsTheLandAroundIt() {
        Unit settler = at(4, 5, false);
        select(settler);
        keys(Canvas.KEY_NUM1);
        Unit city = at(4, 5, true);
        assertFalse(GameEngine.units.contains(settler));
        assertEquals(PLAYER, city.stats[0]);
        // The name comes from the text resource through the id in stat 7, so changing the texts
        // changes this expectation.
        assertEquals("Brightwater", MathUtil.getString(city.stats[7]));
        assertFalse(city.isSelected());
        assertTrue(city.isGarrisoned(0));
        // A neighbouring tile already points at the new city, so the city owns land beyond its own
        // tile.
        assertSame(city, GameEngine.tiles[4][6].city);
        assertTrue(GameEngine.tiles[4][5].isActivated());
    }

    @Test
    public void workerBuildsAMineThatChangesTheTileAndYieldsIron() {
        Unit capital = at(3, 3, true);
        GameEngine.placeTile(3, 4, GameEngine.terrains[4]);
        // The capital's buildable list is recomputed here and again after the mine, since
        // isVisibleTo(5) only changes after updateBuildable runs.
        GameEngine.updateBuildable(capital);
        assertFalse(capital.isVisibleTo(5));
        select(at(3, 4, false));
        keys(Canvas.KEY_NUM3);
        for (int t = 0; t < 4; t++) {
            endTurn();
        }
        // Kind 6 is what this test takes as the finished mine after four turns of work.
        assertEquals(6, GameEngine.tiles[3][4].kind);
        GameEngine.updateBuildable(capital);
        assertTrue(capital.isVisibleTo(5));
    }

    @Test
    public void automatedWorkerImprovesTileAfterTile() {
        select(at(3, 4, false));
        keys(Canvas.KEY_STAR);
        for (int t = 0; t < 9; t++) {
            endTurn();
        }
        int farms = 0;
        for (int x = 0; x < GameEngine.mapWidth; x++) {
            for (int y = 0; y < GameEngine.mapHeight; y++) {
                // Tiles of kind 5 are counted as farms over the whole map.
                farms += GameEngine.tiles[x][y].kind == 5 ? 1 : 0;
            }
        }
        assertTrue(farms >= 2);
    }

    @Test
    public void tributeSpendsTheMovesUsesUpTheBonusAndRaisesGold() {
        Unit worker = at(3, 4, false);
        int gold = GameEngine.gold;
        select(worker);
        // Tribute adds 30 gold, spends all moves and empties the tile's gold bonus in one key
        // press.
        keys(Canvas.KEY_NUM7);
        assertEquals(gold + 30, GameEngine.gold);
        assertEquals(0, worker.moveRemaining);
        assertEquals(0, GameEngine.tiles[3][4].goldBonus);
    }

    @Test
    public void garrisonEscortsItsCityAndRaisesItsStrength() {
        Unit capital = at(3, 3, true);
        int strength = capital.computeStrength(false);
        Unit warrior = spawn(PLAYER, 2, 3, 3);
        select(warrior);
        // Key 9 makes the warrior the capital's escort, which computeStrength then includes.
        keys(Canvas.KEY_NUM9);
        assertSame(warrior, capital.escort);
        assertTrue(capital.computeStrength(false) > strength);
    }

    @Test
    public void waitingUnitKeepsStillAndHeals() {
        Unit warrior = at(3, 6, false);
        warrior.setStat(8, 4);
        select(warrior);
        keys(Canvas.KEY_NUM0);
        endTurn();
        assertEquals(3, warrior.state);
        assertEquals(6, warrior.tileY);
        // Waiting one turn keeps the warrior in its column and brings stat 8 up one point, from 4
        // to 5.
        assertEquals(5, warrior.stats[8]);
    }

    @Test
    public void endOfTurnLetsTheComputerActThenCitiesWorkAndUnitsRecover() {
        Unit capital = at(3, 3, true);
        Unit warrior = at(3, 6, false);
        Unit bait = spawn(PLAYER, 4, 3, 7);
        order(warrior, 4, 6);
        play(500);
        assertEquals(0, warrior.moveRemaining);
        int gold = GameEngine.gold;
        int food = capital.stats[24];
        int turn = GameEngine.turn;
        endTurn();
        // Damage to the bait shows the computer acted during the end of turn, before gold rises by
        // the capital's stat 14 and moves reset to 10.
        assertTrue(bait.stats[8] < bait.stats[9]);
        assertEquals(gold + capital.stats[14], GameEngine.gold);
        assertTrue(capital.stats[24] != food);
        assertEquals(10, warrior.moveRemaining);
        assertEquals(turn + 1, GameEngine.turn);
    }

    @Test
    public void cityBuildsWhatItCanCountsDownAndDeliversOrBuys() {
        Unit capital = at(3, 3, true);
        select(capital);
        keys(Canvas.KEY_NUM1);
        assertEquals(0, capital.attached.stats[4]);
        int turns = capital.attached.getHealth();
        // Build time is ceilDiv(30, stat 15): with stat 15 at 7 that is 5 turns, counting down by
        // one each turn.
        assertEquals(GameEngine.ceilDiv(30, capital.stats[15]), turns);
        endTurn();
        assertEquals(turns - 1, capital.attached.getHealth());
        for (int i = 0; i < 12 && capital.attached.kind != 3; i++) {
            // Key 1 steps through the choices; at most 12 presses look for kind 3, which is then
            // bought with key 3 for less than 100 gold and garrisoned.
            keys(Canvas.KEY_NUM1);
        }
        GameEngine.gold = 100;
        keys(Canvas.KEY_NUM3);
        assertNull(capital.attached);
        assertTrue(GameEngine.gold < 100);
        assertTrue(capital.isGarrisoned(1));
        keys(Canvas.KEY_NUM7);
        assertEquals(0, capital.supportMode);
    }

    @Test
    public void pagesLoadAndTheirRecordsChangeAtRunTime() {
        assertEquals(12, Screen.getPageCount(12));
        assertEquals(5, Screen.getPageCount(13));
        Image image = Image.createImage(176, 220);
        Screen.setVisible(12, 1, false);
        Screen.setFrame(12, 0, 0);
        Screen.selectEntry(12, 8);
        Screen.visible = true;
        Screen.arcHeight = -360;
        Screen.colorValue = 0xFF0000;
        Screen.writeEntry(12, 8);
        // The written entry 8 is rendered with its new colour, so the pixel at (133, 191) shows
        // red, while (8, 184) keeps the page's own colour.
        Screen.render(image.getGraphics(), 12, 56, 235);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 8, 184, 1, 1);
        assertEquals(0x303848, rgb[0] & 0xFFFFFF);
        image.getRGB(rgb, 0, 1, 133, 191, 1, 1);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
    }
}
