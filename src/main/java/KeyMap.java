/**
 * Turns a device key code into the codes every handler switches on: -1 up, -2 down, -3 left, -4
 * right, -5 fire, -6 left soft, -7 right soft, 48-57 digits, 42 '*' and 35 '#'.
 */
public final class KeyMap {
    /**
     * Device codes per family, in the order up, down, left, right, fire, left soft, right soft.
     * Family 0 is the MIDP default that MicroEmulator and most phones send.
     */
    private static final int[][] CODES = new int[][]{
        {-1, -2, -3, -4, -5, -6, -7}
    };
    private static final int[] GAME_CODES = new int[]{-1, -2, -3, -4, -5, -6, -7};
    private static int family = 0;

    public static void init(int device) {
        KeyMap.family = device;
    }

    /**
     * Digits, '*' and '#' keep their codes. A code no family knows is passed on as it is.
     */
    public static int translate(int keyCode) {
        // Only family 0 exists, so init with any other value makes every translate throw
        // ArrayIndexOutOfBoundsException.
        int[] codes = KeyMap.CODES[KeyMap.family];
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == keyCode) {
                // Position i in a family row maps to position i here.
                return KeyMap.GAME_CODES[i];
            }
        }
        return keyCode;
    }
}
