/*
 * Connects the phone's MIDlet lifecycle to the game. startApp builds the view and starts the game
 * thread once, pauseApp passes the pause on to GameView, and destroyApp clears GameLoop.active.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It makes the GameView and runs GameLoop.runGame on a thread of its
 * own; when runGame returns the MIDlet ends.
 */
public final class HarryBuster extends MIDlet implements Runnable {

    /**
     * These statics give other code the running MIDlet and its view; both are set together, only
     * on the first startApp.
     */
    public static MIDlet midlet;
    public static GameView gameView;

    // startApp is called again after pauseApp, so the game is only made once.
    public final void startApp() {
        if (gameView == null) {
            midlet = this;
            gameView = new GameView(this);
            new Thread(this).start();
        }
    }

    public final void run() {
        GameLoop.runGame();
        notifyDestroyed();
    }

    public final void pauseApp() {
        gameView.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        GameLoop.active = false;
    }
}
