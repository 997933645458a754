/**
 * Mutable float pair; gemGrid cells keep a popped kind and frames left.
 */
public final class Point2 {

    float x;
    float y;

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
