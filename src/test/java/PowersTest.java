/*
 * Checks buying powers in the level-one shop, where canvas.highScore holds the coins, and that a
 * bought power is spent by the first shot. Setup reopens level one each time, so every test sets
 * its own coin count before tapping.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PowersTest {

    @Before
    public void start() throws Exception {
        Emulator.start();
        Emulator.openLevelOne();
    }

    @Test
    public void tooFewCoinsSpendNothing() throws Exception {
        Emulator.canvas.highScore = 99;
        // With 99 coins the purchase fails: the noCoins notice shows, a second tap keeps it, and
        // fire closes it without spending.
        Emulator.tap(-0.5F, 0.3F);
        assertTrue(Emulator.layout.noCoins);
        Emulator.tap(-0.5F, 0.3F);
        assertTrue(Emulator.layout.noCoins);
        Emulator.fire();
        assertFalse(Emulator.layout.noCoins);
        assertEquals(99, Emulator.canvas.highScore);
        assertEquals(-1, Emulator.layout.armedPower);
    }

    @Test
    public void aLockedPowerCannotBeBought() throws Exception {
        Emulator.canvas.highScore = 1000;
        Emulator.tap(0F, 0.3F);
        assertFalse(Emulator.layout.noCoins);
        assertEquals(1000, Emulator.canvas.highScore);
        assertEquals(-1, Emulator.layout.armedPower);
    }

    @Test
    public void aBoughtPowerIsTheFirstShotAndClearsItsSquare() throws Exception {
        Emulator.canvas.highScore = 150;
        Emulator.tap(-0.5F, 0.3F);
        // The balance drops from 150 to 50, so this power costs 100, and the new balance is saved
        // at once.
        assertEquals(50, Emulator.canvas.highScore);
        assertEquals(50, new RecordStorage().loadScore());
        Emulator.tap(0.75F, -0.85F);
        assertEquals(5, GameState.screenState);
        assertEquals(0, Emulator.layout.power);
        Emulator.board(1, new int[][]{{3, 0, 1}, {5, 1, 2}, {2, 0, 3}, {6, 0, 4}, {6, 1, 4}});
        Emulator.shootUp();
        // After the shot, two squares are cleared and two keep their types, 20 points are scored,
        // and power returns to -1.
        assertEquals(0, Emulator.canvas.tileGrid[3][0].type);
        assertEquals(0, Emulator.canvas.tileGrid[5][1].type);
        assertEquals(4, Emulator.canvas.tileGrid[6][0].type);
        assertEquals(3, Emulator.canvas.tileGrid[2][0].type);
        assertEquals(20, Emulator.layout.points);
        assertEquals(-1, Emulator.layout.power);
    }
}
