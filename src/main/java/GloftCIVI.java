/*
 * Creates the game engine on first start, then forwards each MIDlet resume, pause and destroy to
 * the game core.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftCIVI extends MIDlet {
    public static GloftCIVI instance;
    public static GameEngine game;


    public GloftCIVI() {
        instance = this;
    }

    @Override
    public void startApp() {
        // startApp also runs after a pause, so this check keeps one engine.
        if(game == null) {
            game = new GameEngine(this, Display.getDisplay(this));
            ((GameCore) game).init();
        }
        ((GameCore) game).resume();
    }

    @Override
    public void pauseApp() {
        GameCore.pause();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        if(game != null) {
            GameCore.shutdown();
        }
    }
}
