/**
 * Holds the Sprite frames of one set in one array.
 */
public final class SpriteSet {
    public Sprite[] frames;

    public SpriteSet() {
    }
}
