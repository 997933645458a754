/**
 * One board cell: type 0 is empty, 1 to 8 a bird kind; delay offsets its flapping.
 */
public final class Tile {

    int type;
    int delay;

    public Tile(int type) {
        this.type = type;
    }
}
