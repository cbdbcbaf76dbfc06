/**
 * Release settings.
 */
public final class RConfigHolder {
    /** When set, the music prompt (scene 111) comes between the title and the main menu. */
    public static boolean musicPrompt = true;
}
