/**
 * Mutable rectangle. ensureCapacity returns the array itself when it holds at least required
 * entries; otherwise it returns a new array of max(4, required) fresh Rects, so null and 2 give 4.
 */
public final class Rect extends SpriteBase {
    public int x;
    public int y;
    public int width;
    public int height;

    static {
        new Rect();
    }

    public final String toString() {
        return new StringBuffer("x,y:").append(x).append(",").append(y)
                .append(", WxH:").append(width).append(",").append(height)
                .toString();
    }

    public static Rect[] ensureCapacity(Rect[] rects, int required) {
        if (rects == null || rects.length < required) {
            rects = new Rect[Math.max(4, required)];
            for (int i = 0; i < rects.length; i++) {
                rects[i] = new Rect();
            }
            return rects;
        }
        return rects;
    }
}
