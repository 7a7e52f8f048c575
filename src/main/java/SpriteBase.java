/**
 * Declares no fields or methods, so it carries no state itself.
 */
public class SpriteBase {
}
