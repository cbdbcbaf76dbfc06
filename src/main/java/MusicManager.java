/*
 * Controls background music through a worker thread, and also provides text, resource and
 * record-store helpers. playMusic and playTrack set the mode and the static playing flag under a
 * lock and wake the worker. The worker waits while playing is false and clears the flag after one
 * pass unless looping was requested. applyVolume turns musicLevel into a volume value stored
 * through PlayerUtil. The remaining helpers read resources as text or bytes, wrap and draw text in
 * the small system font, and store ints big-endian in record data.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MusicManager implements Runnable {
    private Thread thread = new Thread(this);
    public PlayerHolder player = null;
    /**
     * Up to 15 indexed players. loadPlayerAt and playTrack take a byte index into this array.
     */
    public PlayerHolder[] players = new PlayerHolder[15];
    /**
     * Guards the handoff of the playing flag between callers and the worker thread.
     */
    private Object lock = new Object();
    /**
     * Set by the first applyVolume call and never cleared in this class.
     */
    private boolean paused;
    public static boolean playing = false;
    private boolean looping = false;
    private int trackIndex = 0;
    private int mode = 0;                        // 0=single player, 1=indexed player
    private int volume = 0;
    public static int musicLevel = 3;           // 1=low, 2=med, 3=high, 4=max, 0=mute
    public boolean soundEnabled = true;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int fontHeight = font.getHeight();

    public MusicManager() {
        try {
            // The base volume is 100, and the worker thread starts at construction.
            this.volume = 100;
        } catch (Exception ex) {
        }
        this.thread.start();
    }

    public final void loadPlayer(String path) {
        this.player = null;
        this.player = PlayerUtil.createHolder(path);
    }

    public final void run() {
        while (true) {
            try {
                synchronized (this.lock) {
                    // Waiting inside a loop means a wake-up while playing is still false just
                    // waits again.
                    while (!playing) {
                        this.lock.wait();
                    }
                }

                if (this.mode == 0 && playing && this.player != null) {
                } else if (this.mode == 1 && playing && this.players[this.trackIndex] != null) {
                }

                // Without looping, the flag is cleared after one pass and the worker waits again.
                // With looping, the flag stays true and the loop repeats without waiting.
                if (!this.looping) {
                    playing = false;
                }
            } catch (Exception ex) {
            }
        }
    }

    public final void loadPlayerAt(String path, byte index) {
        this.players[index] = null;
        this.players[index] = PlayerUtil.createHolder(path);
    }

    public final void playMusic(boolean loop) {
        // Ignored when music is muted (level 0) or already playing, so a second request changes
        // neither mode nor looping.
        if (musicLevel == 0 || playing) return;
        this.looping = loop;
        this.mode = 0;
        synchronized (this.lock) {
            // Set before the notify and under the lock, so the woken worker sees it.
            playing = true;
            this.lock.notify();
        }
    }

    public final void playTrack(boolean loop, byte index) {
        // Same guards as playMusic. The index selects which players entry the worker uses.
        if (musicLevel == 0 || playing) return;
        this.looping = loop;
        this.trackIndex = index;
        this.mode = 1;
        synchronized (this.lock) {
            // Set before the notify and under the lock, so the woken worker sees it.
            playing = true;
            this.lock.notify();
        }
    }

    public final void stopMusic() {
        // Only clears the shared flag. Printing the state fails silently when no player is loaded.
        playing = false;
        try {
            System.out.println(this.player.player.getState());
        } catch (Exception ex) {
        }
    }

    public final void applyVolume() {
        // With base volume 100, levels 1 to 4 give 16, 25, 50 and 100 by integer division. Level 0
        // or any other value gives 0.
        int vol = 0;
        if (musicLevel == 1) vol = this.volume / 6;
        else if (musicLevel == 2) vol = this.volume / 4;
        else if (musicLevel == 3) vol = this.volume / 2;
        else if (musicLevel == 4) vol = this.volume;

        try {
            PlayerUtil.setVolume(vol);
        } catch (Exception ex) {
        }

        if (this.player != null) {
            PlayerUtil.getVolume();
        }

        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] != null) {
                PlayerUtil.getVolume();
            }
        }

        // Runs only while paused is false, so only the first call after construction forces
        // musicLevel. It becomes 4 when Config.musicAllowed is set and 0 otherwise.
        if (Config.musicAllowed) {
            if (!this.paused) {
                musicLevel = 4;
                this.paused = true;
            }
        } else if (!this.paused) {
            musicLevel = 0;
            this.paused = true;
        }
    }

    public final void onVolumeChanged(int newVolume) {
        if (!this.soundEnabled) return;

    }

    public final String readText(String path) {
        String text = null;
        try {
            // Reads the whole resource in one read of available() bytes, then decodes it as UTF-8
            // and trims it. Any exception, such as a missing resource, returns null.
            InputStream stream = this.getClass().getResourceAsStream(path);
            int len = stream.available();
            byte[] data = new byte[len];
            stream.read(data);
            stream.close();
            text = new String(data, 0, len, "UTF-8").trim();
        } catch (Exception ex) {
        }
        return text;
    }

    public final byte[] readBytes(String path) {
        byte[] data = null;
        try {
            // Same single read as readText, returning the raw bytes or null on any exception.
            InputStream stream = this.getClass().getResourceAsStream(path);
            int len = stream.available();
            data = new byte[len];
            stream.read(data);
            stream.close();
        } catch (Exception ex) {
        }
        return data;
    }

    /**
     * Finds the first three-character substring equal to key, so only a three-character key can
     * match. The value starts five characters after the match and runs up to and including the
     * next '/'. For "ab=: hello/" with key "ab=", start is 5 and end is 10, so the result is
     * "hello/". With no match, start stays 0.
     */
    public static String extractValue(String text, String key) {
        int start = 0;
        int end = 0;
        for (int i = 0; i + 3 <= text.length(); i++) {
            String sub = text.substring(i, i + 3);
            if (sub.equals(key)) {
                start = i + 5;
                break;
            }
        }
        for (int i = start; i < text.length(); i++) {
            if (text.charAt(i) == '/') {
                end = i;
                break;
            }
        }
        return text.substring(start, end + 1);
    }

    /**
     * Splits s into at most 127 lines that fit maxWidth in the small font, emitting lines only at
     * breaks and at the first '/'. A '\n' forces a break, and otherwise a line closes when the
     * next character would pass maxWidth. A closed line starting with a space drops it and takes
     * one more character. After a break, a '\n' is skipped and a '\r' skips two characters.
     */
    public final String[] wrapText(String s, int maxWidth) {
        int lineWidth = 0;
        int lineStart = 0;
        int lineEnd = 0;
        String[] lines = new String[127];
        int count = 0;

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            lineWidth += this.font.charWidth(ch);
            if (ch == '/') {
                lines[count] = s.substring(lineStart, i).trim();
                count++;
                break;
            }
            if (ch == '\n') {
                lines[count] = s.substring(lineStart, i).trim();
                count++;
                lineWidth = 0;
                lineStart = i + 1;
            } else if (lineWidth + this.font.charWidth(s.charAt(i + 1)) > maxWidth) {
                if (s.substring(lineStart, i + 1).charAt(0) == ' ') {
                    lines[count] = s.substring(lineStart + 1, i + 2).trim();
                    count++;
                    lineWidth = 0;
                    lineStart = i + 2;
                    i++;
                    // The line took the last character, so nothing follows it.
                    if (lineStart == s.length()) break;
                    if (s.charAt(lineStart) == '\n') {
                        i++;
                        lineStart++;
                    } else if (s.charAt(lineStart) == '\r') {
                        i += 2;
                        lineStart += 2;
                    }
                } else {
                    lines[count] = s.substring(lineStart, i + 1).trim();
                    count++;
                    lineWidth = 0;
                    lineStart = i + 1;
                    if (s.charAt(lineStart) == '\n') {
                        i++;
                        lineStart++;
                    } else if (s.charAt(lineStart) == '\r') {
                        i += 2;
                        lineStart += 2;
                    }
                }
            }
        }

        // Copies only the filled entries, so the caller gets an array of exact length.
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = lines[i];
        }
        return result;
    }

    /**
     * Draws count lines anchored top-left, stepping y by the font height plus spacing. Returns the
     * y below the last line so drawing can continue there.
     */
    public final int drawLines(Graphics g, int color, String[] lines, int x, int y, int count, int spacing) {
        g.setColor(color);
        for (int i = 0; i < count; i++) {
            g.drawString(lines[i], x, y, 20);
            y += this.fontHeight + spacing;
        }
        return y;
    }

    // ---- Record store (save/load) ----

    public static void writeRecord(String name, byte[] data) {
        // Writes only when open reports success. readRecord opens with false instead and returns
        // null when opening fails.
        RecordFile store = new RecordFile();
        if (store.open(name, true)) {
            store.write(data);
            store.close();
        }
    }

    private static byte[] readRecord(String name) {
        RecordFile store = new RecordFile();
        byte[] data = null;
        if (store.open(name, false)) {
            data = new byte[store.size()];
            store.read(data);
            store.close();
        }
        return data;
    }

    /**
     * Stores value big-endian in four bytes, so 258 becomes 0, 0, 1, 2.
     */
    public static void writeInt(int value, byte[] buf, int offset) {
        buf[offset] = (byte) (value >> 24);
        buf[offset + 1] = (byte) (value >> 16);
        buf[offset + 2] = (byte) (value >> 8);
        buf[offset + 3] = (byte) value;
    }

    /**
     * Masking with 255 undoes the sign extension of each byte. So 0, 0, 1, 2 reads back as (1 <<
     * 8) + 2 = 258, and negative values round-trip too.
     */
    public static int readInt(byte[] buf, int offset) {
        return ((buf[offset] & 255) << 24)
                + ((buf[offset + 1] & 255) << 16)
                + ((buf[offset + 2] & 255) << 8)
                + (buf[offset + 3] & 255);
    }

    public final int[] loadIntTable(String name) {
        // Expects 300 ints, so the record must hold at least 1200 bytes; entry i sits at byte i *
        // 4.
        int[] table = new int[300];
        byte[] raw = readRecord(name);
        for (int i = 0; i < 300; i++) {
            table[i] = readInt(raw, i << 2);
        }
        return table;
    }

    public final int[] loadStats(String name) {
        int[] stats = new int[10];
        byte[] raw = readRecord(name);
        // Reads the first eight ints from bytes 0 to 31, then two more from the fixed offsets 180
        // and 184, skipping the bytes between.
        for (int i = 0; i < 8; i++) {
            stats[i] = readInt(raw, i << 2);
        }
        stats[8] = readInt(raw, 180);
        stats[9] = readInt(raw, 184);
        return stats;
    }

    public final int[] loadOptions() {
        // Four ints in the order the GameScreen constructor reads them: music level, difficulty,
        // then two on/off flags.
        int[] opts = new int[4];
        byte[] raw = readRecord("option.dat");
        for (int i = 0; i < 4; i++) {
            opts[i] = readInt(raw, i << 2);
        }
        return opts;
    }
}
