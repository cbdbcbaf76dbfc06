/**
 * Data store of the game screen. Nothing reads from it yet.
 */
public final class Renderer {
}
