/*
 * Plays level one in the emulator on hand-set boards to check popping, dropping, winning, losing,
 * pausing, wall bounces and locked levels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import org.junit.Before;
import org.junit.Test;

public class GameTest {

    /**
     * Each test begins in play: level one chosen, then FIRE on the preselected start button.
     */
    @Before
    public void start() throws Exception {
        Emulator.start();
        Emulator.openLevelOne();
        Emulator.fire();
        assertEquals(5, GameState.screenState);
    }

    @Test
    public void theLastPopWinsAndOpensTheNextLevel() throws Exception {
        int score = Emulator.canvas.highScore;
        // Kind 1 birds in columns 3 and 5; the shot fired straight up lands between them in column
        // 4, popping three for 30 points and emptying the board.
        Emulator.board(1, new int[][]{{3, 0, 1}, {5, 0, 1}});
        Emulator.shootUp();
        Emulator.waitFor(10);
        assertEquals(30, Emulator.layout.points);
        RecordStorage storage = new RecordStorage();
        assertEquals(2, storage.loadLevel());
        assertEquals(score + 30, storage.loadScore());
        storage.levelStore = null;
        assertEquals(2, storage.loadLevel());
        // FIRE picks Next, which raises levelNumber to 2 and opens the powers screen.
        Emulator.fire();
        assertEquals(4, GameState.screenState);
        assertEquals(2, Emulator.canvas.levelNumber);
    }

    @Test
    public void aBirdRestingInRowSixLoses() throws Exception {
        // Column 4 rows 0 to 5 alternate kinds 1 and 2, so a kind 1 shot lands in row 6 under a
        // kind 2 bird, pops nothing and loses.
        int[][] column = new int[6][];
        for (int row = 0; row < 6; row++) {
            column[row] = new int[]{4, row, 1 + row % 2};
        }
        Emulator.board(1, column);
        Emulator.shootUp();
        Emulator.waitFor(11);
        assertEquals(1, Emulator.canvas.tileGrid[4][6].type);
        // Replay, the preselected button, returns to the powers screen.
        Emulator.fire();
        assertEquals(4, GameState.screenState);
    }

    @Test
    public void pauseContinuesOrLeaves() throws Exception {
        Emulator.key(-7);
        assertEquals(13, GameState.screenState);
        // FIRE on Continue resumes play with the music started.
        Emulator.fire();
        assertEquals(5, GameState.screenState);
        assertEquals(Player.STARTED, GameCanvas.music.getState());
        Emulator.key(-7);
        // DOWN moves from Continue to Menu.
        Emulator.action(Canvas.DOWN);
        Emulator.fire();
        assertEquals(3, GameState.screenState);
    }

    @Test
    public void aPairStaysAndAGroupOfThreePops() throws Exception {
        // One kind 1 neighbour makes a pair, so nothing pops and no points are scored.
        Emulator.board(1, new int[][]{{3, 0, 1}, {0, 0, 2}});
        Emulator.shootUp();
        assertEquals(1, Emulator.canvas.tileGrid[4][0].type);
        assertEquals(0, Emulator.layout.points);
        // The board is reset, so the shot again lands in column 4, now between two kind 1 birds.
        Emulator.board(1, new int[][]{{3, 0, 1}, {5, 0, 1}, {0, 0, 2}});
        Emulator.shootUp();
        assertEquals(0, Emulator.canvas.tileGrid[3][0].type);
        assertEquals(30, Emulator.layout.points);
    }

    @Test
    public void aBirdCutOffFromTheTopFalls() throws Exception {
        // The shot pops columns 4 to 6 of row 0 for 30 points; the kind 2 bird in row 1 loses its
        // link to row 0 and falls for 20, making 50. The kind 3 bird in column 0 stays.
        Emulator.board(1, new int[][]{{5, 0, 1}, {6, 0, 1}, {6, 1, 2}, {0, 0, 3}});
        Emulator.shootUp();
        assertEquals(0, Emulator.canvas.tileGrid[6][1].type);
        assertEquals(3, Emulator.canvas.tileGrid[0][0].type);
        assertEquals(50, Emulator.layout.points);
    }

    @Test
    public void theShotBouncesOffTheSideWalls() throws Exception {
        Emulator.board(1, new int[][]{{0, 0, 2}});
        float right = Emulator.canvas.offsetX + (Emulator.canvas.columnCount - 1) * Emulator.layout.widthRatio;
        // Starting 0.01 inside the right wall and moving 0.05 right, the shot goes 0.04 past the
        // wall and is mirrored back to 0.04 inside.
        Emulator.layout.shotX = right - 0.01F;
        Emulator.layout.shotY = -0.5F;
        Emulator.layout.shotVX = 0.05F;
        Emulator.layout.fly();
        assertTrue(Emulator.layout.shotVX < 0);
        assertEquals(right - 0.04F, Emulator.layout.shotX, 0.001F);
    }

    @Test
    public void aLockedLevelDoesNotOpen() throws Exception {
        GameState.screenState = 9;
        Emulator.canvas.selectedButton = 1;
        // RIGHT selects level 2, which is locked, so FIRE leaves level select unchanged.
        Emulator.action(Canvas.RIGHT);
        Emulator.fire();
        assertEquals(9, GameState.screenState);
        // Tapping level 1's box chooses it directly.
        Emulator.tap(-0.6F, 0.45F);
        assertEquals(4, GameState.screenState);
        assertEquals(1, Emulator.canvas.levelNumber);
    }
}
