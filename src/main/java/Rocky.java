/*
 * Starts the game once and holds its shared state in static fields that the screens and the fight
 * read and change. Settings and story progress live in two record stores of one record each; that
 * record is overwritten on every save and read back in the same field order. Images load from
 * resources, either as they are or with their palette replaced from a separate palette file. Only
 * one music Player exists at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: the game's shared state, the saved settings and progress, images, music and the
 * start.
 */
public final class Rocky extends MIDlet
{
    public static Rocky midlet;
    public static RockyCanvas canvas;
    public static StringTable strings;
    public static MenuScreen screen;
    public static FightScene fight;
    public static DialogScreen dialog;

    // settings
    public static boolean musicOn = true;
    /**
     * Set only in loadSaved, from the stored music flag.
     */
    public static boolean musicSaved = true;
    public static boolean musicStarted;
    public static boolean vibrationOn = true;
    public static String playerName;

    // story progress and the best versus run
    public static int stage;
    public static int maxStage;
    public static byte punchLevel;
    public static byte blockLevel;
    public static byte kickLevel;
    public static byte maxPunchLevel;
    public static byte maxBlockLevel;
    public static byte maxKickLevel;
    public static int knockouts;
    public static int fightTime;

    // the versus run
    public static byte versusPunchLevel;
    public static byte versusBlockLevel;
    public static byte versusKickLevel;
    public static int versusCharacter;
    public static int versusHp;
    public static int versusWins;
    public static int versusTime;
    public static int lastVersusOpponent = -1;

    // the fight
    public static int opponentLevel;
    public static int fightResult;
    public static int loadStep;
    public static int dialogIndex;

    // the score server
    public static int flags;
    public static int nextCommand;
    public static String url;
    public static String scoreText;

    private static final Random rnd = new Random();
    /**
     * playMusic closes this player before making the next.
     */
    private static Player player;

    protected void startApp()
    {
        // The host may call startApp again after a pause; the game is built only on the first
        // call.
        if (midlet == this) {
            return;
        }
        midlet = this;
        // Saved values are loaded before the strings, canvas and first menu are built, so those
        // see them.
        loadSaved();
        strings = new StringTable("/strings.txt");
        canvas = new RockyCanvas();
        screen = new MenuScreen(0);
        // shown and timed only now: the host makes the Display on first asking, unguarded, and
        // from here on the screens are only touched on its event thread
        Display.getDisplay(this).setCurrent(canvas);
        // The canvas's run loop is the timer thread that queues Scheduler runs.
        new Thread(canvas).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        stopMusic();
    }

    /** Reads the saved settings and progress back. */
    static void loadSaved()
    {
        // A failure keeps the current values; an error while reading settings also skips progress.
        try {
            DataInputStream in = read("settings");
            if (in != null) {
                musicOn = musicSaved = in.readBoolean();
                playerName = in.readUTF();
                if (playerName.length() == 0) {
                    playerName = null;
                }
            }
            in = read("progress");
            if (in != null) {
                // The field order must match saveProgress exactly.
                stage = in.readInt();
                maxStage = in.readInt();
                punchLevel = in.readByte();
                blockLevel = in.readByte();
                kickLevel = in.readByte();
                knockouts = in.readInt();
                fightTime = in.readInt();
            }
        } catch (Exception e) {
        }
    }

    public static void saveSettings()
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(musicOn);
            // A null name is stored as an empty string, which loadSaved turns back into null.
            out.writeUTF(playerName == null ? "" : playerName);
            write("settings", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    public static void saveProgress()
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(stage);
            out.writeInt(maxStage);
            out.writeByte(punchLevel);
            out.writeByte(blockLevel);
            out.writeByte(kickLevel);
            out.writeInt(knockouts);
            out.writeInt(fightTime);
            write("progress", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    private static void write(String name, byte[] data) throws Exception
    {
        // Creating on open makes the store on first use; record 1 is added the first time and
        // overwritten afterwards.
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    private static DataInputStream read(String name) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        // A store without a record gives null, and the caller leaves those fields as they are.
        byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
        store.closeRecordStore();
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    /** A random number from lo to hi, both included. */
    public static int random(int lo, int hi)
    {
        // Example: random(2, 5) is 2 + nextInt(4), so 2, 3, 4 or 5; hi below lo makes nextInt
        // throw.
        return lo + rnd.nextInt(hi - lo + 1);
    }

    public static Image loadImage(String name)
    {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    /** Loads a paletted PNG with the colours of its PLTE chunk taken from the 768-byte .act palette. */
    public static Image loadPalettedImage(String png, String act)
    {
        // A failed read or a malformed chunk list falls back to loadImage; with no PLTE chunk the
        // bytes are decoded unchanged.
        try {
            byte[] data = readAll("/" + png);
            byte[] palette = readAll("/" + act);
            // Chunks follow the 8-byte PNG signature. Each is a 4-byte big-endian length, a 4-byte
            // type, the data and a 4-byte CRC, hence the step of length + 12.
            int at = 8;
            while (at < data.length) {
                int length = (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8 | (data[at + 3] & 0xFF);
                if (data[at + 4] == 'P' && data[at + 5] == 'L' && data[at + 6] == 'T' && data[at + 7] == 'E') {
                    // Overwrites the chunk data in place with at most as many palette bytes as the
                    // chunk holds, so the file length never changes; a 48-byte PLTE takes the
                    // first 48 palette bytes.
                    System.arraycopy(palette, 0, data, at + 8, Math.min(length, palette.length));
                    // The PNG CRC covers the type and the data, hence the start at the type and
                    // length + 4; it is written big-endian right after the data.
                    int crc = crc(data, at + 4, length + 4);
                    for (int i = 0; i < 4; i++) {
                        data[at + 8 + length + i] = (byte) (crc >>> (24 - 8 * i));
                    }
                    break;
                }
                at += length + 12;
            }
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return loadImage(png);
        }
    }

    /**
     * CRC-32 as PNG uses it: reflected polynomial, all-ones start, final inversion. -(crc & 1) is
     * all ones only when the low bit is set, so the polynomial is applied only then.
     */
    private static int crc(byte[] data, int start, int length)
    {
        int crc = 0xFFFFFFFF;
        for (int i = start; i < start + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        return ~crc;
    }

    private static byte[] readAll(String path) throws Exception
    {
        InputStream in = Rocky.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            out.write(c);
        }
        in.close();
        return out.toByteArray();
    }

    /** Plays a music track (/music0.wav for track 0), loops times (-1 for ever). */
    public static void playMusic(int track, int loops)
    {
        stopMusic();
        try {
            // Track 2 plays /music2.wav; any error, including an unsupported format, leaves no
            // player.
            player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/music" + track + ".wav"), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    /**
     * Close errors are ignored, and player is cleared in every case.
     */
    public static void stopMusic()
    {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Throwable e) {
        }
        player = null;
    }

    /**
     * Turning music on does nothing here; only turning it off stops the current track.
     */
    public static void applyMusicSetting(boolean on)
    {
        if (!on) {
            stopMusic();
        }
    }

    public static void vibrate(int strength, int times)
    {
        // Duration in ms is strength * times * 50; for example strength 2 twice gives 200 ms.
        Display.getDisplay(midlet).vibrate(strength * times * 50);
    }
}
