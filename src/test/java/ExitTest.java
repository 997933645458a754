/*
 * Checks that tapping where the menu draws its exit button ends the MIDlet, so it stops being the
 * emulator's current one.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emulator.start();
        assertSame(CandyClash.instance, MIDletBridge.getCurrentMIDlet());
        GameState.screenState = 3;
        Emulator.tap(0.72F, -0.8F);
        Thread.sleep(500);
        assertNotSame(CandyClash.instance, MIDletBridge.getCurrentMIDlet());
    }
}
