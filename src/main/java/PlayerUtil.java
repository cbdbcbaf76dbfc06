/**
 * Static helpers for player holders and the shared volume value.
 */
public final class PlayerUtil {
    private static int volume = 0;

    public static PlayerHolder createHolder(String path) {
        PlayerHolder holder = new PlayerHolder();
        // Each new holder resets the shared volume to 0, so applyVolume must run after players
        // load.
        volume = 0;
        return holder;
    }

    public static void setVolume(int vol) {
        volume = vol;
    }

    public static int getVolume() {
        return volume;
    }
}
