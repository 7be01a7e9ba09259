import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and its loop: the MIDlet starts, pauses and ends the game through the static
 * lifecycle calls. Each pass of the loop advances the game by the elapsed milliseconds, repaints
 * and sleeps TimingConstants.FRAME_DELAY.
 */
public abstract class GameCore extends Canvas implements Runnable {
    static MIDlet midlet;
    static Display display;
    static GameCore canvas;
    private static Thread loop;

    GameCore(Object midlet, Object display) {
        GameCore.midlet = (MIDlet) midlet;
        GameCore.display = (Display) display;
        canvas = this;
    }

    /**
     * Loads every resource once and builds the game on the start map.
     */
    public static void init() {
        GameEngine.load();
    }

    public static void resume() {
        display.setCurrent(canvas);
        if (loop == null) {
            loop = new Thread(canvas);
            loop.start();
        }
    }

    public static void pause() {
        loop = null;
    }

    public static void shutdown() {
        pause();
        midlet.notifyDestroyed();
    }

    static boolean isPaused() {
        return loop == null;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            synchronized (this) {
                GameEngine.update((int) (now - last));
            }
            last = now;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(TimingConstants.FRAME_DELAY);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
