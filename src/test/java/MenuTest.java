/*
 * Drives the game's main menu with key actions and screen taps, checking the shared static
 * GameState and canvas after each step. Setup moves every test from screen 1 to menu screen 3 with
 * button 2 selected. The sound test also reads the saved record store, and the about test waits
 * for an emulator message.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MenuTest {

    @Before
    public void start() throws Exception {
        Emulator.start();
        // Forcing state 1 before the first fire gives each test the same starting menu, whatever
        // an earlier test left in the static state.
        GameState.screenState = 1;
        Emulator.fire();
        assertEquals(3, GameState.screenState);
        assertEquals(2, Emulator.canvas.selectedButton);
    }

    @Test
    public void keysReachHelpAndAboutAndComeBack() throws Exception {
        Emulator.action(Canvas.DOWN);
        Emulator.fire();
        assertEquals(7, GameState.screenState);
        Emulator.fire();
        assertEquals(3, GameState.screenState);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.DOWN);
        Emulator.fire();
        assertEquals(14, GameState.screenState);
        // Here a key press, not fire, takes screen 14 back to the menu.
        Emulator.key(-7);
        assertEquals(3, GameState.screenState);
    }

    @Test
    public void tapsReachHelpAndAboutAndComeBack() throws Exception {
        Emulator.tap(0.3F, 0.01F);
        assertEquals(7, GameState.screenState);
        Emulator.tap(-0.75F, -0.85F);
        assertEquals(3, GameState.screenState);
        Emulator.tap(-0.3F, -0.45F);
        assertEquals(14, GameState.screenState);
        Emulator.tap(-0.75F, -0.85F);
        assertEquals(3, GameState.screenState);
    }

    @Test
    public void soundChoiceIsSavedByFireAndByTap() throws Exception {
        assertTrue(GameState.soundOn);
        Emulator.action(Canvas.UP);
        Emulator.fire();
        assertFalse(GameState.soundOn);
        // The saved value is the inverse of the flag: sound off stores 1 and sound on stores 0.
        assertEquals(1, new RecordStorage().loadSound());
        Emulator.tap(-0.72F, -0.8F);
        assertTrue(GameState.soundOn);
        assertEquals(0, new RecordStorage().loadSound());
        Emulator.action(Canvas.UP);
        Emulator.fire();
        assertFalse(GameState.soundOn);
    }

    @Test
    public void aboutAsksForMoreGames() throws Exception {
        final String[] seen = new String[1];
        Message.addListener((level, title, text, throwable) -> seen[0] = text);
        Emulator.tap(-0.3F, -0.45F);
        Emulator.fire();
        // The message can arrive late, so the loop polls for up to five seconds; if it times out,
        // seen[0] stays null and the check below fails the test.
        long end = System.currentTimeMillis() + 5000;
        while (seen[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(seen[0], seen[0].contains("http://store.ovi.com/publisher/examplegames"));
    }
}
