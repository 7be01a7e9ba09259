import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts GloftCIVI once in headless MicroEmulator; each test then plays a new game on the start
 * map with the loop paused, passing keys to the canvas and running the loop's passes itself.
 */
public abstract class GameTest {
    static int UP;
    static int DOWN;
    static int LEFT;
    static int RIGHT;
    static int FIRE;
    static final int PLAYER = 0;
    static final int COMPUTER = 1;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (GloftCIVI.game == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftCIVI"});
            for (int i = 0; i < 400 && GameCore.isPaused(); i++) {
                Thread.sleep(50);
            }
        }
        GameCore.pause();
        Thread.sleep(200);
        UP = GloftCIVI.game.getKeyCode(Canvas.UP);
        DOWN = GloftCIVI.game.getKeyCode(Canvas.DOWN);
        LEFT = GloftCIVI.game.getKeyCode(Canvas.LEFT);
        RIGHT = GloftCIVI.game.getKeyCode(Canvas.RIGHT);
        FIRE = GloftCIVI.game.getKeyCode(Canvas.FIRE);
    }

    @Before
    public void newGame() {
        synchronized (GloftCIVI.game) {
            GameEngine.load();
        }
    }

    /** Runs the loop's passes for ms of play, as the loop does. */
    static void play(int ms) {
        for (int t = 0; t < ms; t += 30) {
            synchronized (GloftCIVI.game) {
                GameEngine.update(30);
            }
        }
    }

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            GloftCIVI.game.keyPressed(codes[i]);
            play(30);
        }
    }

    /** Moves the cursor there with the arrow keys. */
    static void cursorTo(int row, int col) {
        while (GameEngine.cursorRow != row) {
            keys(GameEngine.cursorRow < row ? DOWN : UP);
        }
        while (GameEngine.cursorCol != col) {
            keys(GameEngine.cursorCol < col ? RIGHT : LEFT);
        }
    }

    /** Selects the unit with FIRE, then orders it to the tile with FIRE. */
    static void order(Unit u, int row, int col) {
        cursorTo(u.tileX, u.tileY);
        while (GameEngine.selectedUnit != u) {
            keys(FIRE);
        }
        cursorTo(row, col);
        keys(FIRE);
    }

    static void select(Unit u) {
        cursorTo(u.tileX, u.tileY);
        while (GameEngine.selectedUnit != u) {
            keys(FIRE);
        }
    }

    static void endTurn() {
        keys(Canvas.KEY_POUND);
        play(5000);
    }

    static Unit at(int row, int col, boolean city) {
        for (int i = 0; i < GameEngine.units.size; i++) {
            Unit u = (Unit) GameEngine.units.items[i];
            if (u.tileX == row && u.tileY == col && u.isCity() == city) {
                return u;
            }
        }
        return null;
    }

    static Unit spawn(int owner, int type, int row, int col) {
        Unit u = GameEngine.findTemplate(1, 4, type, true);
        GameEngine.spawnUnit(u, owner, row, col);
        return u;
    }

    /** The screen as the canvas paints it, one RGB value a pixel. */
    static int[] screen() {
        Image image = Image.createImage(176, 220);
        GloftCIVI.game.paint(image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[y * 176 + x] & 0xFFFFFF;
    }

    /** The unit's view position on the screen. */
    static int viewX(Unit u) {
        return u.screenX - GameEngine.offsetX;
    }

    static int viewY(Unit u) {
        return u.screenY - GameEngine.offsetY;
    }
}
