/*
 * Loads and holds the game's resources behind one lazily created instance: a packed image archive,
 * a named image list, per-level maps with their strings, theme backgrounds, a fixed text table and
 * MIDI players. Creating the instance loads sounds and texts, so getInstance must run before
 * getText, getTextRange or playSound are used. loadAssets must run before drawing or loading
 * levels, because getImage and loadBackground index the two image arrays it fills. Level data is
 * cached by level index, and a level change swaps the two theme images only when the theme
 * differs. Frame offsets come from two static tables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AssetCache {
    /**
     * Horizontal drawing offset per absolute frame (type plus frame), read through getOffsetX;
     * frames from 1000 up never reach it.
     */
    private static int[] offsetXTable = {0, 0, 0, 0, -2, -2, 0, 4, 5, 5, 5, -2, -2, -2, 7, 5, 0, 0, 0, 0, 0, -2, -2, 5, 0, 5, -3,
            -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, 2, 2, 2, -3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 13, 0, -7, -7, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, -5, -5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Vertical counterpart of offsetXTable, read through getOffsetY.
     */
    private static int[] offsetYTable = {0, 2, 2, 2, 5, 5, 2, 0, 2, 2, 2, 5, 5, 5, 0, 0, 13, 0, 0, 0, 0, 5, 7, 2, 2, 2, 0, 0, -1,
            0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 0,
            0, 0, 4, 4, 1, 0, 0, 0, 0, 0, 6, 2, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -15, 0};
    public static byte[] board = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0,
            0, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0};
    /**
     * Loaded in order into tileImages by loadAssets and then dropped. A null entry leaves its slot
     * empty, and slot 6 is filled later by loadBackground for each theme.
     */
    public static String[] imageNames = {"kh_fireall_7.png", "kh_fireall_8.png", "kh_fireall_9.png", "kh_frost_3.png", null,
            null, null, "k_main_panel.png", "kh_frost_2.png", "kh_meat_3.png", "kh_meat_2.png", "kh_fireall_1.png",
            "kh_fireall_2.png", "kh_fireall_3.png", "kh_fireall_4_rip.png", "kh_fireall_5_rip.png",
            "kh_fireall_6_rip.png"};
    /**
     * Filled from the packed archive and indexed at type plus frame minus one; slot 1 is replaced
     * for each theme.
     */
    public static Image[] images;
    public static Image[] tileImages;
    private static AssetCache instance;
    private static Image[] logoImages;
    private static String[] logoNames;
    private String[] localizedStrings;
    private byte[] levelMap;
    public int levelWidth;
    public int levelHeight;
    public int startCell;
    public int goalCell;
    /**
     * Index of the level whose data is held. The constructor sets -1, meaning none yet, so the
     * first request for any level always loads.
     */
    private int loadedLevel;
    private byte[] levelThemes;
    private static String[] texts;
    /**
     * totalCount and loadedCount are reset at the start of each bulk image load, and loadedCount
     * advances once per entry, including skipped or failed ones.
     */
    private static int totalCount;
    private static int loadedCount;
    private static Player musicPlayer;
    private static Player[] sfxPlayers;

    static {
        images = null;
        tileImages = null;
        instance = null;
        logoImages = null;
        logoNames = new String[]{"mlogo.png", "s_zastavka.png"};
        texts = null;
        musicPlayer = null;
        // Five slots, one per MIDI path in loadSounds and in the same order; playSound indexes
        // them directly.
        sfxPlayers = new Player[5];
    }

    /**
     * Maps a type code to its rank: 14, 15, 24 and 68 give 3, 6 gives 1, and any other
     * code gives 0.
     */
    public static int rankOf(int type) {
        switch (type) {
        case 6:
            return 1;
        case 14:
        case 15:
            return 3;
        case 24:
            return 3;
        case 68:
            return 3;
        default:
            return 0;
        }
    }

    /**
     * Returns 3 for an input of 1 and 1 for every other value, including 0 and negatives.
     */
    public static int rankOfCell(int tile) {
        return tile == 1 ? 3 : 1;
    }

    public static AssetCache getInstance() {
        if (instance == null) {
            instance = new AssetCache();
        }

        return instance;
    }

    /**
     * Types from 1000 up address tileImages after subtracting 999, and both arrays are then
     * indexed at type plus frame minus one. Example: type 1000 and frame 2 give tileImages[2];
     * type 5 and frame 0 give images[4]. An empty slot returns null with a console note. An index
     * outside the array, or an array not yet loaded, is caught and also returns null.
     */
    public static Image getImage(int type, int frame) {
        Image[] source = images;
        if (type >= 1000) {
            type -= 999;
            source = tileImages;
        }

        try {
            if (source[type + frame - 1] == null) {
                System.out.println("Image N" + (type + frame) + " not loaded");
            }

            return source[type + frame - 1];
        } catch (Exception e) {
            System.out.println("Image N" + (type + frame) + " not loaded");
            return null;
        }
    }

    /**
     * Frames from 1000 up have no table entry and get 0; any index outside offsetXTable is caught
     * and also yields 0.
     */
    public static int getOffsetX(int frame) {
        if (frame >= 1000) {
            return 0;
        } else {
            try {
                return offsetXTable[frame];
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Uses the same 1000 cutoff as getOffsetX; smaller frames are read straight from offsetYTable.
     */
    public static int getOffsetY(int frame) {
        return frame >= 1000 ? 0 : offsetYTable[frame];
    }

    /**
     * Reloads only when a different level is requested, so repeated calls for the current level
     * return the same array.
     */
    public final byte[] getLevelMap(int level) {
        if (level != this.loadedLevel) {
            this.loadLevel(level);
        }

        return this.levelMap;
    }

    /**
     * Shares the cache with getLevelMap: whichever is called first for a new level loads the map
     * and the strings together.
     */
    public final String[] getLevelStrings(int level) {
        if (level != this.loadedLevel) {
            this.loadLevel(level);
        }

        return this.localizedStrings;
    }

    /**
     * Reads resource /l plus level+1, so level 0 reads /l1. The layout is width and height as
     * ints, width times height map bytes, a string count, that many UTF strings, then the start and
     * goal cells. A read failure stops parsing silently and keeps whatever fields were already set.
     */
    private void loadLevel(int level) {
        DataInputStream stream = null;
        try {
            InputStream resource = this.getClass().getResourceAsStream("/l" + (level + 1));
            stream = new DataInputStream(resource);
            int width = stream.readInt();
            int height = stream.readInt();
            this.levelWidth = width;
            this.levelHeight = height;
            int count = this.levelWidth * this.levelHeight;
            this.levelMap = new byte[count];
            readBytes(stream, this.levelMap, count);
            count = stream.readInt();
            this.localizedStrings = new String[count];
            readStrings(stream, this.localizedStrings, count);
            this.startCell = stream.readInt();
            this.goalCell = stream.readInt();
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }

        // Runs before loadedLevel is updated so that loadBackground compares the new theme with
        // the previous level's theme. loadedLevel is set even if parsing failed, so a later
        // request for this level does not retry.
        this.loadBackground(level);
        this.loadedLevel = level;
    }

    /**
     * Swaps tileImages[6] and images[1] for the level's theme. The early return applies only when
     * the previous level index is above 0, so after level 0, or before any level, the images are
     * always reloaded.
     */
    private void loadBackground(int level) {
        byte theme = this.levelThemes[level];
        if (this.loadedLevel > 0 && theme == this.levelThemes[this.loadedLevel]) {
            return;
        }

        // Clearing the old references first lets System.gc reclaim them before the new images are
        // created.
        tileImages[6] = null;
        images[1] = null;
        System.gc();

        try {
            // A theme outside 0 to 2 leaves both slots null; a load failure keeps whatever slots
            // were already loaded.
            switch (theme) {
            case 0:
                tileImages[6] = Image.createImage(getImageDir() + "kh_bg_boloto2.png");
                images[1] = Image.createImage(getImageDir() + "kh_zemlya.png");
                break;
            case 1:
                tileImages[6] = Image.createImage(getImageDir() + "kh_arktika.png");
                images[1] = Image.createImage(getImageDir() + "kh_arktikaland.png");
                break;
            case 2:
                tileImages[6] = Image.createImage(getImageDir() + "kh_bg_stoneland.png");
                images[1] = Image.createImage(getImageDir() + "kh_stoneland.png");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads up to count bytes into target from index 0. At end of stream it stops quietly and
     * leaves the rest of target zero.
     */
    private static void readBytes(DataInputStream stream, byte[] target, int count) {
        int index = 0;

        try {
            for (; count > 0; --count) {
                target[index] = stream.readByte();
                ++index;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works like readBytes but for UTF strings; entries that are not read stay null.
     */
    private static void readStrings(DataInputStream stream, String[] target, int count) {
        int index = 0;

        try {
            for (; count > 0; --count) {
                target[index] = stream.readUTF();
                ++index;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Expects exactly 34 UTF strings in /text; if the stream ends or fails early, the remaining
     * entries stay null.
     */
    private void loadTexts() {
        texts = new String[34];

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/text"));

            for (int index = 0; index < 34; ++index) {
                texts[index] = stream.readUTF();
            }

            stream.close();
        } catch (Exception e) {
        }

    }

    /**
     * Copies count consecutive texts starting at start; for start 3 and count 2 it returns
     * texts[3] and texts[4].
     */
    public static String[] getTextRange(int start, int count) {
        String[] range = new String[count];

        for (int index = start; index < start + count; ++index) {
            range[index - start] = texts[index];
        }

        return range;
    }

    public static String getText(int index) {
        return texts[index];
    }

    public static String getImageDir() {
        return "/img128x128/";
    }

    public static final int getTotalCount() {
        return totalCount;
    }

    public static final int getLoadedCount() {
        return loadedCount;
    }

    /**
     * Reads all length bytes, over as many read calls as the stream needs, and decodes them as an
     * image; a read failure is ignored and the buffer is decoded as it stands.
     */
    private static Image readImage(DataInputStream stream, int length) {
        byte[] data = new byte[length];

        try {
            stream.readFully(data);
        } catch (Exception e) {
        }

        return Image.createImage(data, 0, length);
    }

    // Reads a packed image archive: a count, the byte size of each entry, then the image data.
    private Image[] loadImageSet(String path) {
        // The header sets totalCount before any image is decoded, so progress is measured against
        // the full entry count.
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
        Image[] result = null;

        try {
            int count = stream.readInt();
            int[] sizes = new int[count];
            totalCount = count;
            loadedCount = 0;

            for (int index = 0; index < count; ++index) {
                sizes[index] = stream.readInt();
            }

            result = new Image[count];

            for (int index = 0; index < count; ++index) {
                // An entry of size 1 is a placeholder: its single byte is skipped and its slot
                // stays null.
                if (sizes[index] == 1) {
                    stream.skip(sizes[index]);
                } else {
                    result[index] = readImage(stream, sizes[index]);
                }

                // Counted even for skipped entries, with GameThread.repaintNow called after each
                // one.
                ++loadedCount;
                GameThread.repaintNow();
            }

            stream.close();
        } catch (Exception e) {
            // On failure it prints the count reached and returns the array as filled so far, or
            // null if the header itself could not be read.
            System.out.println("mc = " + loadedCount);
        }

        return result;
    }

    /**
     * Loads each named file from the image directory. Null names and load failures leave null
     * slots but still advance loadedCount, and repaint decides whether GameThread.repaintNow is
     * called per entry.
     */
    private static Image[] loadImageList(String[] names, boolean repaint) {
        Image[] result = new Image[names.length];
        totalCount = names.length;
        loadedCount = 0;

        for (int index = 0; index < names.length; ++index) {
            try {
                if (names[index] != null) {
                    result[index] = Image.createImage(getImageDir() + names[index]);
                }
            } catch (Exception e) {
            }

            ++loadedCount;
            if (repaint) {
                GameThread.repaintNow();
            }
        }

        return result;
    }

    /**
     * Each array is loaded only once. loadBackground(0) must come after both, since it writes into
     * tileImages and images; with loadedLevel still -1 it always loads the first level's theme.
     */
    public final void loadAssets() {
        if (images == null) {
            images = this.loadImageSet(getImageDir() + "res");
        }

        if (tileImages == null) {
            tileImages = loadImageList(imageNames, false);
        }

        // imageNames is dropped once used, so later calls rely on tileImages already being set.
        imageNames = null;
        this.loadBackground(0);
    }

    /**
     * loadedLevel starts at -1 so that no level counts as cached; levelThemes holds one theme
     * index per level for loadBackground's switch.
     */
    private AssetCache() {
        this.loadedLevel = -1;
        this.levelThemes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        // Sounds and texts are loaded here, once, when getInstance first creates the instance.
        this.loadSounds();
        this.loadTexts();
    }

    /**
     * Loads the logo images once; getLogo indexes them in logoNames order.
     */
    public final void loadLogo() {
        if (logoImages == null) {
            logoImages = loadImageList(logoNames, false);
        }

        logoNames = null;
    }

    /**
     * Empties the array's slots before dropping it, so getLogo must not be called afterward.
     */
    public final void releaseLogo() {
        if (logoImages != null) {
            clearImages(logoImages);
        }

        logoImages = null;
    }

    public static Image getLogo(int index) {
        return logoImages[index];
    }

    private static void clearImages(Image[] target) {
        for (int index = 0; index < target.length; ++index) {
            target[index] = null;
        }

    }

    /**
     * Creates and realizes one MIDI player per path; a failure stops the loop and leaves the later
     * slots null.
     */
    private void loadSounds() {
        try {
            String[] paths = new String[]{"/musicMID/shot.mid", "/musicMID/explode.mid", "/musicMID/level.mid",
                    "/musicMID/defeated.mid", "/musicMID/tvar.mid"};

            for (int index = 0; index < paths.length; ++index) {
                InputStream resource = this.getClass().getResourceAsStream(paths[index]);
                sfxPlayers[index] = Manager.createPlayer(resource, "audio/midi");
                sfxPlayers[index].realize();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Stops all five players first, ignoring each stop failure, so only one effect plays at a
     * time. The sound value indexes sfxPlayers in loadSounds order, and a missing player or bad
     * index is printed instead of thrown.
     */
    public static void playSound(int sound) {
        try {
            for (int index = 0; index < sfxPlayers.length; ++index) {
                try {
                    sfxPlayers[index].stop();
                } catch (Exception e) {
                }
            }

            sfxPlayers[sound].start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops and releases the player fully, then clears the field so a second call does nothing.
     */
    public static void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Creates a new player for the looping track with a loop count of 1000; any failure leaves the
     * track silent.
     */
    public final void playMusic() {
        try {
            InputStream resource = this.getClass().getResourceAsStream("/musicMID/music.mid");
            musicPlayer = Manager.createPlayer(resource, "audio/midi");
            musicPlayer.realize();
            musicPlayer.setLoopCount(1000);
            musicPlayer.start();
        } catch (Exception e) {
        }
    }
}
