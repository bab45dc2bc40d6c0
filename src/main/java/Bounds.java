/**
 * Axis-aligned box, as position and size, used by collision tests.
 */
public interface Bounds {
    public int boundWidth();

    public int boundHeight();

    public int boundX();

    public int boundY();
}
