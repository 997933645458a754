import java.util.Random;

/**
 * State shared by every class: the screen shown, whether sound is on, and one random generator.
 */
public final class GameState {

    static int screenState;
    static boolean soundOn = true;
    static Random random = new Random();
}
