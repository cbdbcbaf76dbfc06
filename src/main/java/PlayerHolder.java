import javax.microedition.media.Player;

/**
 * Holds a media player.
 */
public final class PlayerHolder {
    /**
     * Null until a player is attached.
     */
    public Player player = null;
}
