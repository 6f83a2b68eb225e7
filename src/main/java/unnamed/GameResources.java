/*
 * Singleton that holds the game's lookup tables and loads levels, images, texts and sounds from
 * application resources. getInstance builds the single object, and its constructor reads the text
 * table. loadGameImages must run before getImage or any level load: it fills mainImages from a
 * packed set and effectImages from named files, then installs the theme images for level 0.
 * getLevelMap and getLevelStrings load a level only when it differs from the cached one, and a
 * theme change replaces effectImages[6] and mainImages[1]. The image loaders share the static
 * loadTotal and loadProgress counters, and all sounds share the one currentSound slot.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GameResources {
    /**
     * Read only through getTileType and indexed by tile index; any index outside the array yields
     * 0 instead of an error.
     */
    private static int[] tileTypes = {0, 0, 0, 0, -2, -2, 0, 4, 5, 5, 5, -2, -2, -2, 7, 5, 0, 0, 0, 0, 0, -2, -2, 5, 0, 5, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, 2, 2, 2, -3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 0, -7, -7, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, -5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Read through getTileGroup, which checks only the upper limit of 1000, so a negative index or
     * one past the end throws.
     */
    private static int[] tileGroups = {0, 2, 2, 2, 5, 5, 2, 0, 2, 2, 2, 5, 5, 5, 0, 0, 13, 0, 0, 0, 0, 5, 7, 2, 2, 2, 0, 0, -1, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 0, 0, 0, 4, 4, 1, 0, 0, 0, 0, 0, 6, 2, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -15, 0};
    public static byte[] terrainCodes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0};
    /**
     * Loaded once into effectImages by loadGameImages, with null names leaving null slots; slot 6
     * is later filled by loadThemeImages. The array is dropped after that load, so it cannot be
     * read again.
     */
    public static String[] imageFileNames = {"kh_fireall_7.png", "kh_fireall_8.png", "kh_fireall_9.png", "kh_frost_3.png", null, null, null, "k_main_panel.png", "kh_frost_2.png", "kh_meat_3.png", "kh_meat_2.png", "kh_fireall_1.png", "kh_fireall_2.png", "kh_fireall_3.png", "kh_fireall_4_rip.png", "kh_fireall_5_rip.png", "kh_fireall_6_rip.png"};
    public static Image[] mainImages = null;
    public static Image[] effectImages = null;
    private static GameResources instance = null;
    private static Image[] menuImages = null;
    private static String[] menuImageNames = {"mlogo.png", "s_zastavka.png"};
    private String[] levelStrings;
    private byte[] levelMap;
    public int mapWidth;
    public int mapHeight;
    public int startCell;
    public int goalCell;
    /**
     * -1 matches no level, so the first getLevelMap or getLevelStrings call always loads.
     */
    private int currentLevel = -1;
    /**
     * Theme per level index, covering levels 0 to 25; loadThemeImages indexes it with both the new
     * and the previous level.
     */
    private byte[] levelThemes = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    private static String[] texts = null;
    private static int loadTotal;
    private static int loadProgress;
    private static Sound currentSound = null;
    public byte[] musicData = {2, 74, 58, 64, 4, 1, -1, 28, 106, -122, -30, -125, 108, 73, 70, 22, 98, -117, 49, 6, -40, -110, 76, 44, -59, 22, -94, 11, 49, 36, -104, 89, -118, 48, -60, 27, 98, 74, -80, -37, 20, 89, -119, 44, -62, 76, 54, -59, 21, 98, 73, 49, 6, -40, -110, -20, 81, 90, 22, -118, 75, 49, 68, -104, -109, 108, 81, 86, 18, 98, 77, -80, -69, 13, 80, -36, 80, 109, -119, 40, -62, -52, 81, 102, 32, -37, 18, 73, -123, -104, -94, -108, 43, 20, 22, 98, 73, 48, -77, 20, 97, -120, 54, -60, -107, 97, -74, 40, -37, 18, 89, -124, -104, 109, -118, 45, 20, -110, 98, 13, -79, 37, -40, -94, -84, 73, 102, 40, -109, 18, 109, -118, 48, -62, 76, 73, -74, 23, 98, -116, -48, -44, 82, 105, -118, 38, -60, -102, 98, -117, 49, 38, -104, 109, -122, -104, -93, 52, 49, 20, -111, 97, -122, 17, 98, -116, 49, 38, 24, -94, 44, 73, -122, 40, -51, 13, 69, 7, 24, -110, -52, 65, -58, 40, -77, 18, 89, -122, 24, 89, -118, 51, 68, -102, 97, 86, 18, 98, -117, 49, 38, -104, -94, -84, 73, -122, 21, -95, 104, -96, -77, 13, -79, 36, 88, -94, 44, 65, 102, 25, 98, 72, -80, -35, 14, 69, 4, 88, 101, -119, 34, -59, 19, 98, 11, 48, -29, 18, 89, -118, 44, -60, -111, 98, 12, -79, 37, -104, -78, 44, 65, -106, 22, 98, 73, 49, 71, 24, -110, 44, 50, -62, -52, 89, 54, 36, -53, 11, 48, -109, 20, 86, -123, -94, -110, -52, 54, -59, 17, 98, -56, -79, 37, -104, 101, -118, 34, -61, -116, 73, 22, 25, 98, -120, -79, 100, -40, -110, -52, 56, -64, 0};
    /**
     * Selected by the id given to playSound, which accepts 0 to 4.
     */
    public byte[][] soundEffects = {{2, 74, 58, 64, 4, 0, 19, 30, 82, -124, -88, 70, -120, 55, 67, 84, 51, 66, -12, 0}, {2, 74, 58, 64, 4, 0, 21, 28, 90, -123, 104, 78, -124, 104, -125, -108, 55, 67, 52, 49, 16, 0}, {2, 74, 58, 64, 4, 0, 17, 32, -126, 104, 52, -125, 40, 56, -124, -110, 32, 0}, {2, 74, 58, 64, 4, 0, 15, 32, -126, 104, 52, -126, 72, 50, -126, -28, 0}, {2, 74, 58, 64, 4, 0, 17, 30, -126, -76, 45, 66, -12, 49, 67, 52, 46, -64, 0}};

    /**
     * Tile types 14, 15, 24 and 68 give 3, type 6 gives 1, and every other value gives 0.
     */
    public static int getLayerType(int tiletype) {
        switch (tiletype) {
            case 14:
            case 15:
                return 3;
            case 68:
                return 3;
            case 24:
                return 3;
            case 6:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Only tile type 1 gives 3; every other value, including negatives, gives 1.
     */
    public static int getPassType(int tiletype) {
        if (tiletype == 1) {
            return 3;
        }
        return 1;
    }

    public static GameResources getInstance() {
        if (instance == null) {
            instance = new GameResources();
        }
        return instance;
    }

    /**
     * Ids are 1-based and frame is added as an offset. For example, id 5 with frame 2 reads
     * mainImages[6]. Ids from 1000 are rebased to 1, so id 1003 with frame 0 reads
     * effectImages[3]. A null slot is logged and returned as null; an index outside the array is
     * logged and also returns null. The logged number is the 1-based position id+frame.
     */
    public static Image getImage(int id, int frame) {
        Image[] images = mainImages;
        // ids from 1000 upward address the effect images
        if (id >= 1000) {
            id -= 999;
            images = effectImages;
        }
        try {
            if (images[id + frame - 1] == null) {
                System.out.println("Image N" + (id + frame) + " not loaded");
            }
            return images[id + frame - 1];
        } catch (Exception e) {
            System.out.println("Image N" + (id + frame) + " not loaded");
            return null;
        }
    }

    /**
     * Indices of 1000 or more, and negative or too-large indices caught by the exception, all give
     * 0.
     */
    public static int getTileType(int index) {
        if (index >= 1000) {
            return 0;
        }
        try {
            return tileTypes[index];
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getTileGroup(int index) {
        if (index >= 1000) {
            return 0;
        }
        return tileGroups[index];
    }

    /**
     * Cached by level number: a repeated call returns the same array without reading the resource
     * again.
     */
    public final byte[] getLevelMap(int level) {
        if (level != this.currentLevel) {
            loadLevel(level);
        }
        return this.levelMap;
    }

    public final String[] getLevelStrings(int level) {
        if (level != this.currentLevel) {
            loadLevel(level);
        }
        return this.levelStrings;
    }

    // Level file layout: width, height, map bytes, string count, strings, start cell, goal cell
    private void loadLevel(int level) {
        DataInputStream data = null;
        try {
            // Level 0 reads resource "/l1"; each level n uses n+1.
            String levelResourceName = "/l" + (level + 1);
            InputStream dataStream = getClass().getResourceAsStream(levelResourceName);
            data = new DataInputStream(dataStream);
            int columns = data.readInt();
            int rows = data.readInt();
            this.mapWidth = columns;
            this.mapHeight = rows;
            // One byte per cell, so a 20 by 15 map needs 300 bytes. readBytes stops early on a
            // short stream and leaves the rest as zero.
            byte[] dataArr = new byte[(columns * rows)];
            readBytes(data, dataArr, dataArr.length);
            this.levelMap = dataArr;
            int stringCount = data.readInt();
            String[] stringsArr = new String[stringCount];
            readStrings(data, stringsArr, stringCount);
            this.levelStrings = stringsArr;
            this.startCell = data.readInt();
            this.goalCell = data.readInt();
        } catch (Exception e) {
        } finally {
            try {
                data.close();
            } catch (Exception e) {
            }
        }
        // The theme images load before currentLevel is updated, so loadThemeImages still sees the
        // previous level and can compare themes.
        loadThemeImages(level);
        this.currentLevel = level;
    }

    private void loadThemeImages(int level) {
        byte theme = this.levelThemes[level];
        // Reloading is skipped only when the previous level is above 0 and shares the theme. Going
        // from level 3 to level 5, both theme 0, keeps the images. Going from level 0 to level 1
        // reloads them, because the test needs currentLevel > 0.
        if (this.currentLevel > 0 && theme == this.levelThemes[this.currentLevel]) {
            return;
        }
        // These lines are outside the try, so mainImages and effectImages must already exist. The
        // old images are released and collected before the new ones are created, so both sets are
        // never held in memory at once.
        effectImages[6] = null;
        mainImages[1] = null;
        System.gc();
        try {
            switch (theme) {
                case 0:
                    effectImages[6] = Image.createImage(getImagePath() + "kh_bg_boloto2.png");
                    mainImages[1] = Image.createImage(getImagePath() + "kh_zemlya.png");
                    return;
                case 1:
                    effectImages[6] = Image.createImage(getImagePath() + "kh_arktika.png");
                    mainImages[1] = Image.createImage(getImagePath() + "kh_arktikaland.png");
                    return;
                case 2:
                    effectImages[6] = Image.createImage(getImagePath() + "kh_bg_stoneland.png");
                    mainImages[1] = Image.createImage(getImagePath() + "kh_stoneland.png");
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies up to count bytes and stops silently at the first exception, such as the end of the
     * stream, leaving the remaining entries untouched.
     */
    private static void readBytes(DataInputStream stream, byte[] dest, int count) {
        int i = 0;
        int remaining = count;
        while (true) {
            try {
                if (remaining <= 0) {
                    return;
                }
                dest[i] = stream.readByte();
                i++;
                remaining--;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Reads count UTF strings in order; the first failure ends the loop and leaves the later
     * entries null.
     */
    private static void readStrings(DataInputStream stream, String[] dest, int count) {
        try {
            int i = 0;
            int j = count;
            while (j > 0) {
                dest[i] = stream.readUTF();
                i++;
                j--;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Always allocates 34 slots, so getText and getTexts can index the array even if the "/text"
     * resource is short or missing; unread entries stay null.
     */
    private void loadTexts() {
        texts = new String[34];
        try {
            InputStream s = getClass().getResourceAsStream("/text");
            DataInputStream is = new DataInputStream(s);
            int i = 0;
            while (i < 34) {
                texts[i] = is.readUTF();
                i++;
            }
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * Copies a window of the text table. For example, start 10 with len 3 returns texts 10, 11 and
     * 12. A window reaching past index 33 throws.
     */
    public static String[] getTexts(int start, int len) {
        String[] result = new String[len];
        int i = start;
        while (i < start + len) {
            result[i - start] = texts[i];
            i++;
        }
        return result;
    }

    public static String getText(int index) {
        return texts[index];
    }

    public static String getImagePath() {
        return "/img128LH/";
    }

    public static final int getLoadTotal() {
        return loadTotal;
    }

    public static final int getLoadProgress() {
        return loadProgress;
    }

    /**
     * All imgSize bytes are read, over as many read calls as the stream needs, and passed to
     * Image.createImage(byte[], int, int) as one encoded image.
     */
    private static Image readImage(DataInputStream s, int imgSize) {
        byte[] buf = new byte[imgSize];
        try {
            s.readFully(buf);
        } catch (Exception e) {
        }
        return Image.createImage(buf, 0, imgSize);
    }

    // Packed image set: count, then each image's byte size, then the image data
    private Image[] loadImageSet(String resourceName) {
        // The image count sets loadTotal, and loadProgress then advances once per entry whether or
        // not that entry is decoded.
        DataInputStream s = new DataInputStream(getClass().getResourceAsStream(resourceName));
        Image[] result = null;
        int imgCount = 0;
        try {
            imgCount = s.readInt();
            int[] sizes = new int[imgCount];
            loadTotal = imgCount;
            loadProgress = 0;
            int i2 = 0;
            while (i2 < imgCount) {
                sizes[i2] = s.readInt();
                i2++;
            }
            result = new Image[imgCount];
            int i3 = 0;
            while (i3 < imgCount) {
                // A size of 1 marks an entry with no image. The single byte is skipped, and the
                // slot stays null.
                if (sizes[i3] == 1) {
                    s.skip(sizes[i3]);
                } else {
                    result[i3] = readImage(s, sizes[i3]);
                }
                loadProgress++;
                // Each packed entry advances the progress ticker. loadImages passes false to its
                // showProgress flag from both of its callers, so only this loader ticks.
                ProgressTicker.tick();
                i3++;
            }
            s.close();
            return result;
        } catch (Exception e) {
            // On failure the count reached so far is printed, and the array is returned partly
            // filled, or null if the header could not be read.
            System.out.println("mc = " + loadProgress);
            return result;
        }
    }

    /**
     * Creates one slot per name. Null names and files that fail to load leave null slots but still
     * count toward loadProgress.
     */
    private static Image[] loadImages(String[] imageFilenames, boolean showProgress) {
        Image[] result = new Image[imageFilenames.length];
        loadTotal = imageFilenames.length;
        loadProgress = 0;
        int i = 0;
        while (i < imageFilenames.length) {
            try {
                if (imageFilenames[i] != null) {
                    result[i] = Image.createImage(getImagePath() + imageFilenames[i]);
                }
            } catch (Exception e) {
            }
            loadProgress++;
            if (showProgress) {
                ProgressTicker.tick();
            }
            i++;
        }
        return result;
    }

    /**
     * Each image set is built only if still null, so repeated calls keep the existing images.
     * loadThemeImages(0) then installs level 0's theme, because currentLevel is still -1 and the
     * skip test fails.
     */
    public final void loadGameImages() {
        if (mainImages == null) {
            mainImages = loadImageSet(getImagePath() + "res");
        }
        if (effectImages == null) {
            effectImages = loadImages(imageFileNames, false);
        }
        imageFileNames = null;
        loadThemeImages(0);
    }

    /**
     * Private so that only getInstance creates the object; the text table is read at that point.
     */
    private GameResources() {
        loadTexts();
    }

    /**
     * The name list is kept, so the images load again after releaseMenuImages; other calls reuse
     * the cached array while it exists.
     */
    public final void loadMenuImages() {
        if (menuImages == null) {
            menuImages = loadImages(menuImageNames, false);
        }
    }

    /**
     * Each entry is nulled before the array is dropped, so any other holder of the same array also
     * loses the images.
     */
    public final void releaseMenuImages() {
        if (menuImages != null) {
            clearImages(menuImages);
        }
        menuImages = null;
    }

    public static Image getMenuImage(int id) {
        return menuImages[id];
    }

    private static void clearImages(Image[] images) {
        int i = 0;
        while (i < images.length) {
            images[i] = null;
            i++;
        }
    }

    /**
     * Any sound already playing is stopped before the new one starts, so only one sound is ever
     * active. Type 1 is the Nokia Sound API's tone-sequence format, and play(1) plays the effect
     * once. An id outside 0 to 4 throws inside the try and is only printed.
     */
    public final void playSound(int id) {
        try {
            if (currentSound != null) {
                currentSound.stop();
                currentSound = null;
            }
            currentSound = new Sound(this.soundEffects[id], 1);
            if (currentSound != null) {
                currentSound.play(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it can be called without the instance; it clears the slot so that the next
     * playSound does not stop an already stopped sound.
     */
    public static void stopSound() {
        try {
            if (currentSound != null) {
                currentSound.stop();
                currentSound = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loop count 0 makes the Nokia Sound API repeat the tune without end. Unlike playSound, the
     * current sound is not stopped first: the music simply takes over the currentSound slot, so a
     * later stopSound or playSound ends it.
     */
    public final void playMusic() {
        try {
            currentSound = new Sound(this.musicData, 1);
            currentSound.play(0);
        } catch (Exception e) {
        }
    }
}
