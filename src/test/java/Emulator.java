import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, once per test JVM, and drives it through the
 * emulator's own event queue.
 */
final class Emulator {

    static GameCanvas canvas;
    static ScreenLayout layout;

    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "320", "240", "CandyClash"})).start();
        long end = System.currentTimeMillis() + 30000;
        while (!(CandyClash.instance != null && Display.getDisplay(CandyClash.instance).getCurrent() instanceof GameCanvas)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        canvas = (GameCanvas) Display.getDisplay(CandyClash.instance).getCurrent();
        Field view = GameCanvas.class.getDeclaredField("gameView");
        view.setAccessible(true);
        layout = (ScreenLayout) view.get(canvas);
        waitFor(1);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(CandyClash.instance).getDisplayAccess();
    }

    /** Waits until every event posted so far has been handled. */
    static void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(CandyClash.instance).callSerially(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    static void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sync();
    }

    static void action(int gameAction) throws InterruptedException {
        key(canvas.getKeyCode(gameAction));
    }

    static void fire() throws InterruptedException {
        action(Canvas.FIRE);
    }

    /** Presses and releases the pointer on the pixel that a -1..1 position maps to. */
    static void tap(float x, float y) throws InterruptedException {
        display().pointerPressed((int) ScreenLayout.toScreenX(x), (int) ScreenLayout.toScreenY(y));
        display().pointerReleased((int) ScreenLayout.toScreenX(x), (int) ScreenLayout.toScreenY(y));
        sync();
    }

    /** With only the first level open, chooses it in level select: the powers screen shows. */
    static void openLevelOne() throws InterruptedException {
        canvas.currentLevel = 1;
        GameState.screenState = 9;
        canvas.selectedButton = 1;
        fire();
        assertEquals(4, GameState.screenState);
    }

    /** Pauses the game, empties the board but for the given {column, row, kind} birds, and gives the nest kind. */
    static void board(int kind, int[][] birds) throws InterruptedException {
        key(-7);
        assertEquals(13, GameState.screenState);
        for (int i = 0; i < 16 * 11; i++) {
            canvas.tileGrid[i / 11][i % 11].type = 0;
        }
        for (int i = 0; i < birds.length; i++) {
            canvas.tileGrid[birds[i][0]][birds[i][1]].type = birds[i][2];
        }
        layout.kind = kind;
        layout.points = 0;
    }

    /** Continues the game, shoots straight up and waits until the shot has landed. */
    static void shootUp() throws InterruptedException {
        key(-7);
        layout.setAim(0, 1);
        fire();
        long end = System.currentTimeMillis() + 10000;
        while (layout.flying && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    static void waitFor(int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (GameState.screenState != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(state, GameState.screenState);
    }
}
