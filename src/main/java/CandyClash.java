/*
 * Starts the game as a MIDlet: startApp builds one GameCanvas, shows it and runs its repaint loop
 * on a separate thread, pauseApp stops the shared background music, and moreGames hands a store
 * page to the platform. Screen state and the sound flag live in GameState and the canvas, not
 * here.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CandyClash extends MIDlet {

    private GameCanvas gameCanvas;
    public boolean gamestart;
    public static MIDlet instance;

    public void startApp() {
        try {
            // The gamestart flag keeps a resume after pauseApp from building a second canvas and
            // starting a second repaint thread.
            if (!gamestart) {
                gameCanvas = new GameCanvas(this);
                Display.getDisplay(this).setCurrent(gameCanvas);

                new Thread(gameCanvas).start();

                gamestart = true;
            }
        } catch (Exception e) {
        }
    }

    protected void pauseApp() {
        try {
            switch (GameState.screenState) {
                case 3:
                    GameState.screenState = 3;
                    break;

                case 5:
                    GameState.screenState = 5;
                    break;

                case 7:
                    GameState.screenState = 7;
                    break;

                case 9:
                    GameState.screenState = 9;
                    break;

                case 10:
                    GameState.screenState = 10;
                    break;

                case 11:
                    GameState.screenState = 11;
                    break;

                case 13:
                    GameState.screenState = 13;
                    break;

                case 14:
                    GameState.screenState = 14;
                    break;
            }
            // Stopping sits in its own try because music is null when the player could not be
            // created, and a failure there must not escape pauseApp.
            try {
                GameCanvas.music.stop();

            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    public void moreGames() {
        try {
            // platformRequest returns true when the request can only be served after the MIDlet
            // exits, so the game then ends itself.
            if (platformRequest("http://store.ovi.com/publisher/examplegames")) {
                notifyDestroyed();
            }
        } catch (Exception e) {
        }
    }

    protected void destroyApp(boolean unconditional) {
    }
}
