/**
 * Holds a mutable float pair and an int mode; the constructor sets only the pair.
 */
public final class Vector2 {

    float x;
    float y;
    int mode;

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
