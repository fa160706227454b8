/*
 * Runs a small MIDP game from one canvas. A background thread asks for one repaint at a time and
 * waits. Each paint runs one step of the current state into an off-screen buffer and then copies
 * that buffer to the screen. The states go from the title images through a language and sound
 * choice into the menus, then to level loading and the play loop, where the player sets each of up
 * to eight sprites to the pose shown before. Every drawing helper shares one static Graphics and
 * the fontSet glyph sheet, so the font must be loaded before any text or frame is drawn. Key
 * events only set latched flags, which the per-frame code reads and clears, and settings persist
 * in a record store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start its own frame-pacing thread. Nearly all game
 * state is static and is changed inside paint, one step per frame.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Indexed by titleIndex: the colour filled behind each title image, and the resource name that
     * initLoading loads as /name.png.
     */
    public static final int[]    titleBackColors  = {0, 0xFFFFFF, 0};
    public static final String[] titleImageNames  = {"logo2", "logo", "title"};

    /**
     * Playback order of the sprites during the demonstration for girlIndex 2. It is filled as a
     * random permutation of 0..spriteCount-1, and unused slots hold -1.
     */
    public static final int[] spriteOrder = {-1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * The pose each sprite must be set to, drawn at random for each attempt in phase 0. A sprite's
     * current pose is its sequence & 7.
     */
    public static final int[] targetPoses = {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Number of first paints that only clear the screen and read its size, so that screenWidth and
     * screenHeight are known before initLoading builds the buffer.
     */
    public int initFrames = 10;

    /**
     * Time of the last processed frame. paint skips the game step until 25 ms have passed since
     * this time.
     */
    public static long lastFrameTime;
    /**
     * Sum of the stretches during which phase was not 1. Each stretch is added when phase 1 is
     * next reached, and startTime and timerStarted mark the open stretch.
     */
    public static long totalTime;
    public static long startTime;
    public boolean timerStarted = false;

    /**
     * Top-level state run by updateState: -1 exit, 0 init, 1 title, 2 menu, 3 level load, 4 game,
     * 6 loading step before the menu. States 5 and 7 do nothing there, and setState holds 7 until
     * -1 is set.
     */
    public static int state;
    public boolean hidden;
    public boolean paintPending = false;
    /**
     * Sub-state of runGame: 0 setup, 7 intro text, 5 demonstration, 8 instruction text, 1 play, 6
     * failed round, 4 solved, 9 reveal, 2 pause.
     */
    public static int phase;
    public static int frameCounter;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * 1 when music should play, otherwise 0. Stored as the first byte of the settings record.
     */
    public static int soundOn;
    public static int lastKeyCode;
    public static int animTick;
    /**
     * Settings value in 1..5, shown in the settings menu and stored as the third byte of the
     * settings record.
     */
    public static int speed;

    public static SpriteSheet fontSet;
    public static SpriteSheet menuSet;
    public static SpriteSheet iconSet;

    public static int score;
    public static int selectedLevel;
    public static int girlIndex;
    /**
     * Number of entries in the level list, kept in 1..9 and persisted by the settings record.
     */
    public static int unlockedLevels;
    public static int loadedGirl;
    /**
     * Frame counter within the current game phase, reset at each phase change.
     */
    public static int animStep = 0;
    public static int letterPos;
    public static int currentLetter;
    /**
     * The three name letters, packed one per byte with the lowest byte first, as drawRecord reads
     * them.
     */
    public static int nameLetters;
    /**
     * Frame counter for the blinking letter in name entry. It is reset after each confirmed letter
     * so that the new letter starts visible.
     */
    public static int cursorBlink;
    /**
     * Slot after which a new record is inserted. runSplash sets it to -1, which puts the new entry
     * in slot 0.
     */
    public static int insertPos;
    /**
     * Counts up to 30, only during phase 9. Its bit 2 drives the blinking portrait part in
     * drawGirl.
     */
    public static int blinkCounter;
    /**
     * Sprites in the current level: 6, 7 or 8, following selectedLevel % 3.
     */
    public static int spriteCount;
    /**
     * Index of the sprite the player is setting in phase 1. When it reaches spriteCount, the round
     * is judged.
     */
    public static int activeSprite;
    public static int moveRight;
    public static int moveLeft;
    /**
     * Start, in Layout.spriteOffsets, of the current level's x,y pairs. Each level uses
     * 2*spriteCount values.
     */
    public static int layoutOffset;

    /**
     * Glyph order of the font: the character at index j is drawn with fontSet image j + 15, so '0'
     * at index 13 maps to image 28, as drawNumber expects.
     */
    public static String charset = "!¡\"'():.?¿,*-0123456789ÄÖÜÀÉÈÊÛABCDEFGHIJKLMNOPQRSTUVWXYZÌÒÙÁÍАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯÓÚÃÇÕĄĆĘŁŃŚŻŹĞİŞÑ©";

    /**
     * Pairs of display label and file code. The code selects the /code.lng file that StringTable
     * loads.
     */
    public static String[] languages = {"ENGLISH", "en", "РУССКИЙ", "ru"};
    public static int selectedItem;
    public static int selectedValue;
    /**
     * Sub-screen inside the menu state. 0 means resources must be built on the next frame.
     */
    public static int screen;
    /**
     * First visible line of a text view longer than nine lines.
     */
    public static int scrollPos;
    /**
     * Space reserved above and below when menus are centred vertically. Set from the background
     * position each menu frame, and zeroed when a level starts.
     */
    public static int topMargin;
    public static int bottomMargin;
    /**
     * x of the current "[" block, or 0 when lines are centred one by one.
     */
    public static int lineX;

    public static String[] menuItems;
    public static int[] menuValues;
    /**
     * Six record pairs, each a score followed by its packed letters. The records screen shows the
     * first five.
     */
    public static int[] scores;

    public static Image backImage;
    public static Animation menuWidget;

    public static Animation[] sprites;
    public static Sound audio;
    /**
     * Lines produced by wrapText, read by scrollText and by the in-game text phases.
     */
    public static String[] wrappedText;
    public static int introMode;

    /**
     * Icons drawn on the last frame. A change restarts that icon's slide-in in drawSideImages.
     */
    public int lastLeftIcon;
    public int lastRightIcon;
    public int rightSlide;
    public int leftSlide;
    /**
     * One-shot requests checked when the menu state rebuilds at screen 0. showLanguageMenu and
     * finalScene are cleared there once used.
     */
    public boolean showLanguageMenu;
    public boolean startNameEntry;
    public boolean finalScene;

    /**
     * Graphics of the off-screen buffer, shared by every drawing helper and by Animation.
     */
    public static Graphics graphics;

    public static Random random;

    /**
     * Latched input flags, set by keyPressed and cleared by clearKeys. A flag stays set until a
     * frame handler consumes it.
     */
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    /**
     * Set by any key release. New presses are ignored until the next processed frame clears it.
     */
    public boolean keyWasReleased = false;
    public static boolean selectPressed;
    public static boolean backPressed;
    public static boolean okPressed;
    public boolean allMatched;

    /**
     * Which title image is showing. Reaching 3 ends the title sequence.
     */
    public static int titleIndex;
    public static Image clockImage;
    public static Image[] titleImages;
    /**
     * Portrait images of the loaded group: four quarters, then overlay parts from index 4.
     */
    public static Image[] girlImages;

    /**
     * Each menu array lists StringTable indices, and the same numbers serve as the action codes
     * tested as selectedValue. The constructor may overwrite the sound entries with 22 when audio
     * is inactive.
     */
    public static final int[] mainMenuValues = {2, 34, 3, 4, 5, 6};
    public static final int[] soundMenuValues = {26, 21, 12, 13};
    public static final int[] pauseMenuValues = {14, 21, 15, 7, 21, 16};
    public static final int[] exitMenuValues = {11, 21, 12, 13};
    public static final int[] settingsMenuValues = {3, 21, 7, 43, 21, 25};
    /**
     * Off-screen image that each frame is drawn into before paint copies it to the screen.
     */
    public Image buffer;

    /**
     * Random.nextInt can be negative and % keeps the sign, so a negative remainder is shifted up.
     * With bound 6, -7 % 6 = -1 becomes 5, giving a result in 0..bound-1.
     */
    private static int randomBelow(int bound) {
        int value;
        if ((value = random.nextInt() % bound) < 0) {
            value += bound;
        }
        return value;
    }

    /**
     * Reads a /name.bin bundle: a count byte, then that many int sizes, then each encoded image
     * back to back, each decoded with Image.createImage. On IOException it returns whatever array
     * exists so far, which may be null or hold null entries.
     */
    private Image[] loadImages(String name) {
        Image[] images = null;
        try {
            DataInputStream sis = new DataInputStream(
                    getClass().getResourceAsStream("/" + name + ".bin"));

            byte len;
            int[] sizes = new int[len = sis.readByte()];
            images = new Image[len];

            for (int k = 0; k < len; k++) {
                sizes[k] = sis.readInt();
            }

            // All sizes are read first because the images follow the whole size table.
            for (int k = 0; k < len; k++) {
                byte[] data = new byte[sizes[k]];
                readFully(sis, data, 0);
                images[k] = Image.createImage(data, 0, data.length);
            }
            sis.close();
        } catch (IOException e) {
        }
        return images;
    }

    /**
     * Sums glyph widths. Characters at or below a space count as 6 pixels, and characters not
     * found in charset add nothing.
     */
    private static int textWidth(String s) {
        int t = 0;

        for (int k = 0; k < s.length(); k++) {
            char ch;
            if ((ch = s.charAt(k)) > ' ') {
                int j = 0;
                for (; j < charset.length(); j++) {
                    if (charset.charAt(j) == ch) {
                        break;
                    }
                }

                if (j != charset.length()) {
                    t += fontSet.images[j + 15].getWidth();
                }
            } else {
                t += 6;
            }
        }
        return t;
    }

    /**
     * Widest line of the block in pixels, or 0 for an empty array.
     */
    private static int maxTextWidth(String[] lines) {
        int max = 0;
        for (int k = 0; k < lines.length; k++) {
            if (textWidth(lines[k]) > max) {
                max = textWidth(lines[k]);
            }
        }
        return max;
    }

    /**
     * Switches the visible menu. Labels are rebuilt and scrolling is reset only when a different
     * array is passed, so returning with the same array keeps the old selection. After a rebuild,
     * selectedItem moves to the entry whose value equals selectValue, and it stays as it was if
     * none matches.
     */
    private static void setMenu(int newScreen, int[] values, int selectValue) {
        screen = newScreen;
        if (menuValues != values) {
            scrollPos = 0;
            menuItems = new String[values.length];
            for (int k = 0; k < menuItems.length; k++) {
                menuItems[k] = StringTable.strings[values[k]];
            }
            menuValues = values;
            for (int k = 0; k < menuValues.length; k++) {
                if (menuValues[k] == selectValue) {
                    selectedItem = k;
                }
            }
        }
    }

    /**
     * Position of key in items, or items.length when key is absent.
     */
    private static int indexOf(int[] items, int key) {
        int k = 0;
        for (; k < items.length; k++) {
            if (items[k] == key) {
                break;
            }
        }
        return k;
    }

    /**
     * One frame of a menu: draws and steers the list, then draws the corner icons.
     */
    private void handleMenu(boolean skipHeader, int leftIcon, int rightIcon) {
        navigateMenu(-1, -1, skipHeader);
        drawSideImages(leftIcon, rightIcon);
    }

    private void navigateMenu(int x, int y, boolean skipHeader) {
        // selectedValue is read before the cursor moves, so it matches the item shown as selected,
        // and the OK handlers use it in the same frame.
        selectedValue = menuValues[selectedItem];
        int firstItem;
        // With skipHeader the first two entries act as a heading and can't be reached by moving.
        if (skipHeader) {
            firstItem = 2;
        } else {
            firstItem = 0;
        }

        drawMenuItems(menuItems, x, y, -1, -1, true);
        // "#" and "$" entries cannot be selected
        if (upPressed) {
            // Moves up and wraps to the last entry, repeating past separator entries. At least one
            // selectable entry from firstItem on is needed for the loop to end.
            do {
                --selectedItem;
                if (selectedItem < firstItem) {
                    selectedItem = menuItems.length - 1;
                }
            } while (menuItems[selectedItem].equals("#") || menuItems[selectedItem].equals("$"));
            clearKeys();
        }

        // Moving down wraps from the last entry back to firstItem, not to 0.
        if (downPressed) {
            do {
                ++selectedItem;
                if (selectedItem > menuItems.length - 1) {
                    selectedItem = firstItem;
                }
            } while (menuItems[selectedItem].equals("#") || menuItems[selectedItem].equals("$"));
            clearKeys();
        }
    }

    /**
     * One frame of a read-only text view. Nine lines show at a time, and up or down moves the
     * window by one line.
     */
    private void scrollText(String[] lines) {
        drawMenuItems(lines, -1, -1, -1, -1, false);
        drawSideImages(11, -1);

        if (upPressed) {
            --scrollPos;
            if (scrollPos < 0) {
                scrollPos = 0;
            }
            clearKeys();
        }

        if (downPressed) {
            ++scrollPos;
            // Caps the window so that the last nine lines fill it. With 12 lines, the largest
            // scrollPos is 3.
            if (scrollPos > lines.length - 9) {
                scrollPos = lines.length - 9;
            }
            clearKeys();
        }
    }

    private void drawMenuItems(String[] lines, int x, int y, int width, int height, boolean selectable) {
        int w = fontSet.images[13].getWidth();

        int first, visible, last;
        if ((visible = lines.length) > 9) {
            visible = 9;
            if (selectable) {
                first = selectedItem / 9 * 9;
            } else {
                first = scrollPos;
            }
            last = first + 9;
        } else {
            first = 0;
            last = visible;
        }

        if (first < 0) {
            first = 0;
        }
        if (last > lines.length) {
            last = lines.length;
        }
        int i;
        // "$" entries take no line
        for (i = 0; i < lines.length; i++) {
            if (lines[i].equals("$")) {
                --visible;
            }
        }

        // Width fits the widest line plus 8. Menus add room for the two selection markers and
        // their gaps.
        if (width == -1) {
            width = maxTextWidth(lines) + 8;
            if (selectable) {
                width += w * 2 + 8;
            }
        }

        if (height == -1) {
            // 14 pixels per line plus 12 for padding, so 5 lines give 82.
            height = visible * 14 + 12;
        }
        if (x == -1) {
            // drawFrame adds an 8-pixel border on each side, which is why 16 is subtracted when
            // centring.
            x = (screenWidth - width - 16) / 2;
        }

        if (y == -1) {
            // Centred in the space left between topMargin and bottomMargin.
            y = (screenHeight - height - 16 - topMargin - bottomMargin)
                    / 2 + topMargin;
        }

        // Long lists get a frame 12 pixels taller and scroll arrows. A menu always shows both
        // arrows. A text view shows the up arrow once scrolled and the down arrow while more lines
        // follow.
        if (lines.length > 9) {
            drawFrame(x, y - 6, width, height + 12, 0);
            if (selectable || scrollPos != 0) {
                graphics.drawImage(fontSet.images[9], (screenWidth - 9) / 2,
                        y - 6 + 8 + 4, Graphics.TOP | Graphics.LEFT);
            }

            if (selectable || scrollPos != lines.length - 9) {
                graphics.drawImage(fontSet.images[10], (screenWidth - 9) / 2,
                        y + height + 8 - 4,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            drawFrame(x, y, width, height, 0);
        }

        x += 8;
        // Text starts 16 pixels below the frame's top, inside the border and padding.
        y = y + 8 + 8;
        lineX = 0;
        for (i = first; i < last; i++) {
            if (!lines[i].equals("$")) {
                if (!lines[i].equals("#")) {
                    int textW, textX;
                    // textX and textW only place the selection markers. The line itself is centred
                    // again by drawString.
                    textX = x + ((width - (textW = textWidth(lines[i]) - 1)) / 2);
                    if (selectable && i == selectedItem) {
                        // The markers on either side of the selected line move out by 1 pixel in
                        // alternate runs of four animTick frames.
                        graphics.drawImage(
                                fontSet.images[13],
                                textX - 3 - w - (animTick >> 2 & 1),
                                y + 1,
                                Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(
                                fontSet.images[14],
                                textX + textW + 3 + (animTick >> 2 & 1),
                                y + 1, Graphics.TOP | Graphics.LEFT);
                    }

                    // "[" starts a centred block, "]" ends it
                    String s;
                    if ((s = lines[i]).startsWith("[")) {
                        s = s.substring(1);
                        // lineX is kept for the following lines, so every line of the block starts
                        // at the x that centres its first line.
                        lineX = ((screenWidth - textWidth(s)) / 2);
                    }

                    if (s.startsWith("]")) {
                        s = "";
                        lineX = 0;
                    }

                    // Outside a block, mode 1 centres each line on the screen.
                    if (lineX != 0) {
                        drawString(lineX, y, s, 0);
                    } else {
                        drawString(0, y, s, 1);
                    }
                }
                // "#" entries still advance one row, leaving a blank line.
                y += 14;
            }
        }
    }

    /**
     * Tiles an 8-pixel border around a white w by h rectangle whose inner area starts at x+8, y+8.
     * Mode bit 1 centres horizontally and bit 2 centres vertically, ignoring the x or y passed in.
     */
    private static void drawFrame(int x, int y, int w, int h, int mode) {
        graphics.setColor(0xFFFFFF);
        if ((mode & 1) == 1) {
            x = (screenWidth - w - 16) / 2;
        }

        if ((mode & 2) == 2) {
            y = (screenHeight - h - 16) / 2;
        }

        Image[] img = fontSet.images;
        graphics.fillRect(x + 8, y + 8, w, h);

        int k;
        // w and h grow by 8 so the tiles reach the far border. With w = 84, the top and bottom
        // tiles run from x+8 to x+80, and the closing tile sits at x+84.
        for (k = 1, w += 8, h += 8; k < w / 8; ++k) {
            graphics.drawImage(img[3], x + k * 8, y,
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(img[4], x + k * 8, y + h,
                    Graphics.TOP | Graphics.LEFT);
        }

        // The closing tiles are placed explicitly because the stepped loop stops short when the
        // size is not a multiple of 8.
        graphics.drawImage(img[3], x + w - 8, y, Graphics.TOP
                | Graphics.LEFT);
        graphics.drawImage(img[4], x + w - 8, y + h, Graphics.TOP
                | Graphics.LEFT);
        for (k = 1; k < h / 8; ++k) {
            graphics.drawImage(img[1], x, y + k * 8,
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(img[5], x + w, y + k * 8,
                    Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(img[1], x, y + h - 8, Graphics.TOP
                | Graphics.LEFT);
        graphics.drawImage(img[5], x + w, y + h - 8, Graphics.TOP
                | Graphics.LEFT);
        // Corners are drawn last so they cover the ends of the edge runs.
        graphics.drawImage(img[0], x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(img[2], x, y + h, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(img[7], x + w, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(img[6], x + w, y + h, Graphics.TOP
                | Graphics.LEFT);
    }

    /**
     * Draws s glyph by glyph and returns its width. Mode bit 1 centres x, bit 2 centres y on a
     * 14-pixel line, and bit 4 right-aligns with x as the margin from the right edge. Mode exactly
     * 3 also draws a centred frame t+6 wide and shifts the text down 1 pixel.
     */
    private int drawString(int x, int y, String s, int mode) {
        int t = textWidth(s);
        if ((mode & 1) == 1) {
            x = (screenWidth - t) / 2;
        }

        if ((mode & 2) == 2) {
            y = (screenHeight - 14) / 2 + 2;
        }

        if ((mode & 4) == 4) {
            x = screenWidth - t - x;
        }

        if (mode == 3) {
            drawFrame(0, 0, t + 6, 16, 3);
            ++y;
        }

        for (int k = 0; k < s.length(); k++) {
            x += drawChar(x, y, s.charAt(k));
        }

        return t;
    }

    /**
     * Finds ch in charset and draws glyph i+15, lowered by a per-glyph offset read from
     * fontSet.frameData at 383 minus three per glyph index. Returns the advance width, which is 6
     * for spaces and control characters.
     */
    private static int drawChar(int x, int y, int ch) {
        if (ch > ' ') {
            int i = 0;
            for (int l = charset.length(); i < l; i++) {
                if (charset.charAt(i) == ch) {
                    break;
                }
            }

            if (i != charset.length()) {
                graphics.drawImage(
                        fontSet.images[i + 15],
                        x,
                        y + fontSet.frameData[383
                                - ((i + 15) * 3)],
                        Graphics.TOP | Graphics.LEFT);
            }
            return fontSet.images[i + 15].getWidth();
        }
        return 6;
    }

    /**
     * Corner icons from the font sheet, with -1 meaning none. A new icon starts 15 pixels off
     * screen and slides in 1 pixel per frame. An unchanged icon keeps its slide, so this must be
     * called every frame to finish the motion.
     */
    private void drawSideImages(int leftIcon, int rightIcon) {
        if (lastLeftIcon != leftIcon) {
            lastLeftIcon = leftIcon;
            leftSlide = 15;
        }

        if (lastRightIcon != rightIcon) {
            lastRightIcon = rightIcon;
            rightSlide = 15;
        }

        if (leftIcon != -1) {
            if (leftSlide != 0) {
                --leftSlide;
            }

            graphics.drawImage(fontSet.images[leftIcon], 1 - leftSlide, screenHeight
                    - fontSet.images[leftIcon].getHeight() - 1, Graphics.TOP
                    | Graphics.LEFT);
        }

        if (rightIcon != -1) {
            if (rightSlide != 0) {
                --rightSlide;
            }

            graphics.drawImage(fontSet.images[rightIcon], screenWidth
                    - fontSet.images[rightIcon].getWidth() - 1 + rightSlide,
                    screenHeight - fontSet.images[rightIcon].getHeight() - 1,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws value with exactly `digits` digits, zero-padded and 6 pixels apart. For 1234 with 6
     * digits the divisor starts at 100000, and the images drawn are 28, 28, 29, 30, 31, 32. value
     * must fit in that many digits.
     */
    private static void drawNumber(int x, int y, int value, int digits) {
        int divisor = 1;
        for (int k = 0; k < digits - 1; k++) {
            divisor *= 10;
        }

        for (int k = 0; k < digits; k++) {
            int digit = value / divisor;
            value -= digit * divisor;
            divisor /= 10;
            graphics.drawImage(fontSet.images[digit + 28], x, y, Graphics.TOP
                    | Graphics.LEFT);
            x += 6;
        }
    }

    // draws a six-digit number followed by three letters; the letter at the cursor blinks
    private void drawRecord(int number, int letters, int y, int cursor) {
        // The six digits take 36 pixels and the letters start 42 pixels in, so the 60-pixel record
        // is centred. Letters before the cursor are drawn steadily, the letter at the cursor shows
        // on 4 frames out of 8, and later letters are hidden. Cursor 3 shows all three steadily.
        int px;
        drawNumber(px = (screenWidth - 60) / 2, y, number, 6);
        px += 42;
        if (cursor != 0 || (cursorBlink & 7) <= 3) {
            drawChar(px, y, letters & 0xFF);
        }

        px += 6;
        if (cursor > 1 || cursor == 1 && (cursorBlink & 7) <= 3) {
            drawChar(px, y, letters >> 8 & 0xFF);
        }

        px += 6;
        if (cursor < 2) {
            return;
        }

        if (cursor != 2 || (cursorBlink & 7) <= 3) {
            drawChar(px, y, letters >> 16 & 0xFF);
        }
    }

    /**
     * Greedy word wrap of text into wrappedText, with a buffer of 200 lines. breakPos tracks the
     * last space at which the line still fit. When a space finds the line too wide, the text up to
     * breakPos becomes a line. A single word wider than maxWidth stays whole, and two newlines in
     * a row give an empty line.
     */
    private static void wrapText(String text, int maxWidth) {
        String[] lines = new String[200];
        int count = 0;
        int start = 0;
        int breakPos = 0;
        int i = 0;

        for (int l = text.length(); i < l; ++i) {
            if (text.charAt(i) == ' ') {
                if (textWidth(text.substring(start, i)) <= maxWidth) {
                    breakPos = i;
                } else {
                    if (start == breakPos) {
                        breakPos = i;
                    }
                    lines[count++] = text.substring(start, breakPos);
                    start = breakPos + 1;
                    breakPos = i;
                }
            } else if (text.charAt(i) == '\n') {
                if (textWidth(text.substring(start, i)) <= maxWidth) {
                    lines[count++] = text.substring(start, i);
                    start = (breakPos = i + 1);
                } else {
                    // A too-wide line ending at a newline is split once, at the last space where
                    // it fit.
                    lines[count++] = text.substring(start, breakPos);
                    lines[count++] = text.substring(breakPos + 1, i);
                    start = (breakPos = i + 1);
                }
            }
        }

        // Adds the text left after the loop, splitting it once at breakPos if it is too wide.
        if (text.charAt(i - 1) != '\n' && text.charAt(i - 1) != ' ') {
            if (textWidth(text.substring(start, i)) <= maxWidth) {
                lines[count++] = text.substring(start, i);
            } else {
                lines[count++] = text.substring(start, breakPos);
                lines[count++] = text.substring(breakPos + 1, i);
            }
        }

        wrappedText = new String[count];
        for (i = 0; i < count; ++i) {
            wrappedText[i] = lines[i];
        }

        // Every new text view starts at its first line.
        scrollPos = 0;
        System.gc();
    }

    /**
     * Reads until data is full from off onward or the stream reports its end. An IOException ends
     * the read silently.
     */
    public static void readFully(DataInputStream stream, byte[] data, int off) {
        try {
            int read;
            do {
                read = stream.read(data, off, data.length - off);
                off += read;
            } while (read != -1 && off < data.length);
        } catch (IOException ex) {
        }
    }

    /**
     * Once state 7 is set, it can be left only for -1.
     */
    private static void setState(int newState) {
        if (state != 7 || newState == -1) {
            state = newState;
        }
    }

    /**
     * Frame pump: marks a paint as pending, requests a repaint and waits until paint clears the
     * flag and notifies, so at most one step is queued. When state becomes -1, or an exception
     * escapes, the MIDlet is destroyed.
     */
    public final void run() {
        setState(0);
        try {
            while (state != -1) {
                synchronized (this) {
                    paintPending = true;
                    repaint();
                    while (paintPending) {
                        wait();
                    }
                }
            }
        } catch (Exception e) {
        }
        Main.midlet.destroyApp(true);
    }

    /**
     * Runs the step for the current state. A step may change state, and the change takes effect on
     * the next frame.
     */
    private void updateState() {
        switch (state) {
            case -1 :
                break;
            case 0 :
                initLoading();
                break;
            case 1 :
                showTitle();
                break;
            case 2 :
                runMenu();
                break;
            case 3 :
                loadLevel();
                break;
            case 4 :
                runGame();
                break;
            case 5 :
                break;
            case 6 :
                runSplash();
                break;
            default :
                break;
        }
    }

    /**
     * Loads the English strings, picks the audio player and starts the pump thread. loadSettings
     * runs before the thread starts, so stored settings apply from the first frame.
     */
    public GameCanvas() {
        try {
            StringTable.load("/en.lng");
        } catch (Exception e) {
        }

        audio = new Sound();
        try {
            // MusicTrack is used only when the javax.microedition.media.Manager class can be
            // loaded. Otherwise the plain Sound object stays.
            Class.forName("javax.microedition.media.Manager");
            audio = new MusicTrack();
        } catch (Exception ex) {
        }

        // Without working audio, the sound entries in the main and pause menus are replaced by
        // entry 22.
        if (!audio.isActive()) {
            mainMenuValues[indexOf(mainMenuValues, 3)] = 22;
            pauseMenuValues[indexOf(pauseMenuValues, 7)] = 22;
        }

        setFullScreenMode(true);
        Display.getDisplay(Main.midlet).setCurrent(this);
        random = new Random();
        scores = new int[12];
        animTick = 0;
        loadSettings();
        new Thread(this).start();
    }

    private void initLoading() {
        // The first step after the canvas size is known. It builds the buffer and the shared
        // Graphics, which Animation also uses, then loads the title and clock images; a failure
        // leaves them null.
        buffer = Image.createImage(screenWidth, screenHeight);
        graphics = buffer.getGraphics();
        Animation.graphics = graphics;
        try {
            titleImages = new Image[3];
            int k;
            for (k = 0; k < 3; ++k) {
                titleImages[k] = Image.createImage("/" + titleImageNames[k]
                        + ".png");
            }
            clockImage = Image.createImage("/clock.png");
            System.gc();
        } catch (Exception ex) {
        }

        // The title sequence starts at index 1, so the images shown are "logo" and then "title".
        titleIndex = 1;
        loadedGirl = -1;
        sprites = new Animation[8];
        frameCounter = 0;

        setState(1);
    }

    /**
     * Shows each title image for 81 frames on its background colour. Select jumps to the last
     * image with the counter at 80, so the increment below passes 80 at once. After the last
     * image, the title images are freed and the language menu is requested for the menu state.
     */
    private void showTitle() {
        int x = (screenWidth - titleImages[titleIndex].getWidth()) / 2;
        int y = (screenHeight - titleImages[titleIndex].getHeight()) / 2;
        graphics.setColor(titleBackColors[titleIndex]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(titleImages[titleIndex], x, y, Graphics.TOP | Graphics.LEFT);

        if (selectPressed) {
            frameCounter = 80;
            titleIndex = 2;
        }

        ++frameCounter;
        if (frameCounter > 80) {
            clearKeys();
            ++titleIndex;
            if (titleIndex == 3) {
                for (int k = 0; k < 3; k++) {
                    titleImages[k] = null;
                }
                frameCounter = 0;
                showLanguageMenu = true;
                setState(6);
            }
            // Also resets the counter for the next title image.
            frameCounter = 0;
        }
    }

    /**
     * Menu state. Screen 0 builds resources and picks the first screen. Each later frame draws the
     * background and runs the handler for the current screen, which moves on through screen or
     * setMenu.
     */
    private void runMenu() {
        if (screen == 0) {
            menuSet = new SpriteSheet("menu", null, 0, true, false);
            menuWidget = new Animation(menuSet, 98, 182, 0, true);
            try {
                backImage = Image.createImage("/back.png");
            } catch (Exception ex) {
            }

            setMenu(1, mainMenuValues, 2);
            introMode = 0;
            // The language list shows labels only. Its menuValues is a fresh array of zeros, so
            // the next setMenu call rebuilds the list.
            if (showLanguageMenu) {
                scrollPos = selectedItem = 0;
                menuItems = new String[languages.length >> 1];
                menuValues = new int[languages.length >> 1];
                for (int k = 0; k < languages.length; k += 2) {
                    menuItems[k >> 1] = languages[k];
                }
                screen = 15;
                showLanguageMenu = false;
            } else {
                letterPos = 0;
                currentLetter = 'A';
                if (startNameEntry) {
                    screen = 10;
                }
                // After the last level, the final text (screen 11) comes first, and name entry
                // (screen 10) follows when the text is dismissed.
                if (finalScene) {
                    wrapText(StringTable.strings[39], screenWidth - 28);
                    screen = 11;
                    finalScene = false;
                }
            }
            System.gc();
            return;
        }
        // Music doesn't start on the language screen or the sound-choice screen.
        if (screen != 7 && screen != 15) {
            audio.start();
        }
        int px, py;
        graphics.drawImage(backImage, px = (screenWidth - backImage.getWidth()) / 2,
                py = (screenHeight - backImage.getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);

        // Menus are centred between a point 60 pixels below the background's top and the
        // background's row 182, where the widget sits at x 98.
        topMargin = 60 + py;
        bottomMargin = screenHeight - py - 182;
        menuWidget.setPosition(98 + px, 182 + py);
        menuWidget.update();
        if (screen == 15) {
            handleMenu(false, 11, -1);
            if (okPressed) {
                clearKeys();
                try {
                    // Labels sit at even indices and file codes at odd ones, so item 1 loads
                    // /ru.lng.
                    StringTable.load("/" + languages[1 + (selectedItem << 1)]
                            + ".lng");
                } catch (Exception ex) {
                }

                // The sound question is asked only when audio works.
                if (audio.isActive()) {
                    setMenu(7, soundMenuValues, 12);
                } else {
                    setMenu(1, mainMenuValues, 2);
                }
            }
        }

        if (screen == 7) {
            handleMenu(true, 11, -1);
            if (okPressed) {
                // Choosing entry 12 turns sound on. Any other choice turns it off.
                if (selectedValue == 12) {
                    soundOn = 1;
                } else {
                    soundOn = 0;
                }
                clearKeys();
                setMenu(1, mainMenuValues, 2);
            }
        } else {
            if (screen == 11) {
                scrollText(wrappedText);
                if (okPressed) {
                    clearKeys();
                    screen = 1;
                    setMenu(1, mainMenuValues, 2);
                    if (startNameEntry) {
                        screen = 10;
                    }
                }
            } else {
                if (screen == 1) {
                    handleMenu(false, 11, -1);
                    if (okPressed) {
                        if (selectedValue == 2) {
                            screen = 8;
                            scrollPos = selectedItem = 0;
                            // One entry per unlocked level, labelled by group and step: k = 4
                            // gives 2-2.
                            menuItems = new String[unlockedLevels];
                            menuValues = new int[unlockedLevels];
                            for (int k = 0; k < menuItems.length; k++) {
                                menuItems[k] = StringTable.strings[18]
                                        + (k / 3 + 1) + "-" + ((k % 3) + 1);
                            }
                        } else {
                            if (selectedValue == 34) {
                                screen = 9;
                            } else if (selectedValue == 5) {
                                wrapText(StringTable.strings[0],
                                        screenWidth - 28);
                                screen = 4;
                            } else if (selectedValue == 4) {
                                wrapText(StringTable.strings[1],
                                        screenWidth - 28);
                                screen = 3;
                            } else if (selectedValue == 3) {
                                setMenu(2, settingsMenuValues, 7);
                            } else if (selectedValue == 6) {
                                setMenu(5, exitMenuValues, 13);
                            }
                        }
                        clearKeys();
                    }
                } else {
                    if (screen == 8) {
                        // With one level unlocked, the list is skipped and level 1 starts as if it
                        // had been chosen.
                        if (unlockedLevels <= 1) {
                            unlockedLevels = 1;
                            okPressed = true;
                        } else {
                            handleMenu(false, 11, 12);
                        }
                        if (okPressed) {
                            clearKeys();
                            audio.stop();
                            selectedLevel = selectedItem;
                            score = 0;
                            layoutOffset = 0;
                            // skip the layout slots used by the earlier levels
                            for (int k = 0; k < selectedLevel; k++) {
                                // Levels cycle through 6, 7 and 8 sprites, so for level 4 the
                                // offset is 12+14+16+12 = 54.
                                spriteCount = 6 + k % 3;
                                layoutOffset += spriteCount * 2;
                            }

                            // Menu graphics are dropped before the level loads its own images.
                            menuSet = null;
                            menuItems = null;
                            backImage = null;
                            menuWidget = null;
                            bottomMargin = topMargin = 0;
                            loadedGirl = -1;
                            introMode = 1;
                            setState(3);
                            return;
                        }
                        if (backPressed) {
                            setMenu(1, mainMenuValues, 2);
                            clearKeys();
                        }
                    } else {
                        if (screen == 9) {
                            // Centres the 98-pixel block between the margins. The frame starts 16
                            // pixels above the title line.
                            int y2 = (screenHeight - topMargin - bottomMargin - 98)
                                    / 2 + topMargin;

                            drawFrame(-1, y2 - 16, 84, 112, 1);
                            drawString(0, y2, StringTable.strings[34], 1);
                            drawSideImages(11, -1);
                            y2 += 28;
                            // Five records from scores slots 0..4. Cursor 3 draws every letter
                            // steadily.
                            for (int k = 0; k < 5; k++) {
                                drawRecord(scores[k * 2], scores[k * 2 + 1], y2
                                        + k * 14, 3);
                            }

                            if (okPressed) {
                                clearKeys();
                                screen = 1;
                            }
                        } else {
                            if (screen == 10) {
                                int y2 = (screenHeight - topMargin
                                        - bottomMargin - 56)
                                        / 2 + topMargin;

                                drawFrame(-1, y2 - 16, 84, 70, 1);
                                drawString(0, y2, StringTable.strings[35], 1);
                                y2 += 14;
                                drawString(0, y2, StringTable.strings[36], 1);
                                y2 += 28;
                                // Bytes 0..2 of nameLetters hold the three letters. Only the byte
                                // at letterPos is cleared and replaced with the current letter. The
                                // XOR with 0xFFFFFF turns the byte mask into a keep-the-others
                                // mask.
                                nameLetters &= 255 << (letterPos << 3) ^ 0xFFFFFF;
                                nameLetters |= currentLetter << (letterPos << 3);
                                // letterPos also serves as the cursor, so confirmed letters stay
                                // steady and the current one blinks.
                                drawRecord(score, nameLetters, y2, letterPos);
                                drawSideImages(11, -1);
                                ++cursorBlink;
                                if (leftPressed) {
                                    clearKeys();
                                    --currentLetter;
                                    // Letters cycle through A..Z in both directions. The next
                                    // position starts from the letter chosen last.
                                    if (currentLetter < 'A') {
                                        currentLetter = 'Z';
                                    }
                                } else {
                                    if (rightPressed) {
                                        clearKeys();
                                        ++currentLetter;
                                        if (currentLetter > 'Z') {
                                            currentLetter = 'A';
                                        }
                                    } else {
                                        if (okPressed) {
                                            clearKeys();
                                            // letterPos runs 0..2 for the three letters, and 3
                                            // shows all of them steadily. The OK after that stores
                                            // the entry and returns to the main menu.
                                            ++letterPos;
                                            cursorBlink = 0;
                                            // The entry list holds up to six pairs in scores, as
                                            // number then letters. Entries from slot 4 down to
                                            // insertPos+1 move one slot down, and the new entry
                                            // goes into slot insertPos+1.
                                            if (letterPos > 3) {
                                                int slot;
                                                screen = 1;
                                                startNameEntry = false;
                                                // With insertPos -1, the loop moves slots 4..0 to
                                                // 5..1 and ends at slot -1, so the increment puts
                                                // the new entry in slot 0.
                                                for (slot = 4; slot > insertPos; slot--) {
                                                    scores[(slot + 1) * 2] = scores[slot * 2];
                                                    scores[(slot + 1) * 2 + 1] = scores[slot * 2 + 1];
                                                }
                                                scores[++slot * 2] = score;
                                                scores[slot * 2 + 1] = nameLetters;
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (screen == 4) {
                                    scrollText(wrappedText);
                                    if (okPressed) {
                                        clearKeys();
                                        setMenu(1, mainMenuValues, 5);
                                    }
                                } else {
                                    if (screen == 3) {
                                        scrollText(wrappedText);
                                        if (okPressed) {
                                            clearKeys();
                                            setMenu(1, mainMenuValues, 4);
                                        }
                                    } else {
                                        if (screen == 2) {
                                            // Labels are rebuilt every frame so the on/off suffix
                                            // and the speed number follow changes immediately.
                                            if (soundOn == 1) {
                                                menuItems[indexOf(
                                                        settingsMenuValues, 7)] = StringTable.strings[7]
                                                        + StringTable.strings[9];
                                            } else {
                                                menuItems[indexOf(
                                                        settingsMenuValues, 7)] = StringTable.strings[7]
                                                        + StringTable.strings[8];
                                            }

                                            menuItems[indexOf(
                                                    settingsMenuValues, 43)] = StringTable.strings[43]
                                                    + speed;
                                            handleMenu(true, 11, 12);
                                            if (okPressed) {
                                                if (selectedValue == 25) {
                                                    setMenu(1, mainMenuValues, 3);
                                                } else {
                                                    if (selectedValue == 7) {
                                                        soundOn ^= 1;
                                                        if (soundOn == 0) {
                                                            audio.stop();
                                                        }
                                                    } else {
                                                        if (selectedValue == 43) {
                                                            // speed cycles through 1..5: 5 becomes 1 and 3
                                                            // becomes 4. Audio is stopped and started again
                                                            // after each change.
                                                            speed = speed % 5 + 1;
                                                            audio.stop();
                                                            audio.start();
                                                        }
                                                    }
                                                }
                                                clearKeys();
                                            } else {
                                                if (backPressed) {
                                                    setMenu(1, mainMenuValues, 3);
                                                    clearKeys();
                                                }
                                            }
                                        } else {
                                            if (screen == 5) {
                                                handleMenu(true, 11, 12);
                                                if (okPressed) {
                                                    // Entry 12 confirms leaving: audio stops, and state
                                                    // -1 ends the pump loop.
                                                    if (selectedValue == 12) {
                                                        audio.stop();
                                                        setState(-1);
                                                    } else {
                                                        if (selectedValue == 13) {
                                                            setMenu(1, mainMenuValues, 6);
                                                        }
                                                    }
                                                    clearKeys();
                                                } else {
                                                    if (backPressed) {
                                                        setMenu(1, mainMenuValues, 6);
                                                        clearKeys();
                                                    }
                                                }
                                            }
                                        } } } } } } } } }
    }

    /**
     * The portrait is four quarter images in a 2×2 grid, centred on screen. Overlay parts come
     * from images 4 and up, placed using partOffsets with six values per portrait. Fewer parts show
     * on later levels in a group, and one part blinks off every 4 frames.
     */
    private static void drawGirl() {
        int dx = girlImages[1].getWidth();
        int dy = girlImages[1].getHeight();
        int x = (screenWidth - (dx << 1)) / 2;
        int y = (screenHeight - (dy << 1)) / 2;

        graphics.drawImage(girlImages[0], x, y,
                Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(girlImages[1], x + dx, y, Graphics.TOP
                | Graphics.LEFT);
        graphics.drawImage(girlImages[2], x, y + dy, Graphics.TOP
                | Graphics.LEFT);
        graphics.drawImage(girlImages[3], x + dx, y + dy, Graphics.TOP
                | Graphics.LEFT);
        // Level 0 of a group draws three parts and blinks to two; level 2 draws one and blinks to
        // none. blinkCounter counts only in phase 9 and stops at 30, where bit 2 is set, so after
        // the blinking one part stays off.
        int parts = 3 - (selectedLevel % 3) - (blinkCounter >> 2 & 1);
        for (int k = 0; k < parts; k++) {
            graphics.drawImage(girlImages[4 + k], x
                    + Layout.partOffsets[k * 2 + (girlIndex * 6)], y
                    + Layout.partOffsets[k * 2 + 1 + (girlIndex * 6)],
                    Graphics.TOP | Graphics.LEFT);
        }
        if (blinkCounter < 30 && phase == 9) {
            ++blinkCounter;
        }
    }

    /**
     * Gives each of the spriteCount slots a fresh Animation on the icon sheet and enters the game
     * at phase 0.
     */
    private void initSprites() {
        for (int k = 0; k < spriteCount; k++) {
            sprites[k] = new Animation(iconSet, 0, 0, 0, false);
        }

        phase = 0;
        setState(4);
    }

    private void loadLevel() {
        // Level k belongs to group k/3 and uses 6 + k%3 sprites. Group images load only when the
        // group changes, and frameCounter must be 0 on entry so that the loading screen shows
        // first.
        girlIndex = selectedLevel / 3;
        spriteCount = 6 + selectedLevel % 3;

        if (girlIndex != loadedGirl) {
            // first pass only shows the loading screen, the next one loads
            if (frameCounter == 0) {
                // Clears the side icons, so icons slide in again after loading.
                drawSideImages(-1, -1);
                drawLoadingScreen();
                releaseLevel();
                ++frameCounter;
                return;
            }
            System.gc();
            girlImages = loadImages("girl" + (girlIndex + 1));
            iconSet = new SpriteSheet("icons", "data.pal", girlIndex, true, false);
            sprites = new Animation[8];
            loadedGirl = girlIndex;
        }

        initSprites();
    }

    /**
     * Linear probe from index, wrapping at spriteCount, to the first value not yet in spriteOrder.
     * It is called with i entries already taken out of spriteCount, so a free value exists. With
     * spriteCount 6, 5 taken and 0 free, index 5 yields 0.
     */
    private static int nextFreeIndex(int index) {
        while (true) {
            int i = 0;
            for (; i < spriteCount; i++) {
                if (spriteOrder[i] == index) {
                    break;
                }
            }

            if (i == spriteCount) {
                return index;
            }
            ++index;
            if (index >= spriteCount) {
                index = 0;
            }
        }
    }

    /**
     * Play loop, one phase per frame, as listed for phase. The portrait is drawn first on every
     * frame, so each phase draws on top of it.
     */
    private void runGame() {
        if (phase != 1) {
            if (!timerStarted) {
                startTime = System.currentTimeMillis();
                timerStarted = true;
            }
        } else {
            if (timerStarted) {
                totalTime += System.currentTimeMillis() - startTime;
                timerStarted = false;
            }
        }
        if (phase == 0) {
            // Portrait origin, computed as in drawGirl, so the sprites line up with the portrait.
            int originX = (screenWidth - (girlImages[1].getWidth() << 1)) / 2;
            int y = (screenHeight - (girlImages[1].getHeight() << 1)) / 2;
            // Each sprite gets a random target pose, 0..spriteCount-1. Sequence 8+pose shows it,
            // and the sprite is placed from spriteOffsets at the level's offset relative to the
            // portrait origin.
            for (int i = 0; i < spriteCount; i++) {
                targetPoses[i] = randomBelow(spriteCount);
                sprites[i].setSequence(8 + targetPoses[i], false);
                sprites[i].setPosition(Layout.spriteOffsets[i * 2
                        + layoutOffset]
                        + originX, Layout.spriteOffsets[i * 2 + 1
                                + layoutOffset]
                                + y);
            }
            animStep = 0;
            phase = 7;
            // Intro text, made of the level label and a rule text, shown for 51 frames in phase 7.
            wrapText(StringTable.strings[18] + (girlIndex + 1) + "-"
                    + (selectedLevel % 3 + 1) + "\n\n"
                    + StringTable.strings[45], screenWidth - 28);
            // Only girlIndex 2 plays its demonstration in a random order.
            if (girlIndex == 2) {
                for (int i = 0; i < 8; i++) {
                    spriteOrder[i] = -1;
                }
                for (int i = 0; i < spriteCount; i++) {
                    spriteOrder[i] = nextFreeIndex(randomBelow(spriteCount));
                }
            }
        }

        // Called every frame, including in pause, so music resumes after a stop.
        audio.start();
        drawGirl();
        if (phase == 7) {
            drawMenuItems(wrappedText, -1, -1, -1, -1, false);
            if (animStep > 50) {
                phase = 5;
                animStep = 0;
            } else {
                ++animStep;
            }
        } else {
            if (phase == 5) {
                // For girlIndex 0, sprites start 5 frames apart and then run together. For 1, one
                // sprite plays in each 31-frame slot, and for 2 the slots follow spriteOrder. With
                // 6 sprites, animStep reaches at most 180, and 180/31 = 5 keeps the index in
                // range.
                if (girlIndex == 0) {
                    for (int i = 0; i < spriteCount; i++) {
                        if (animStep > i * 5) {
                            sprites[i].update();
                        }
                    }
                } else {
                    if (girlIndex == 1) {
                        sprites[animStep / 31].update();
                    } else {
                        if (girlIndex == 2) {
                            sprites[spriteOrder[animStep / 31]].update();
                        }
                    }
                }
                // After spriteCount*30 frames, every sprite returns to sequence 8 (pose 0) and the
                // narrower instruction text shows for 51 frames.
                if (animStep > spriteCount * 30) {
                    for (int i = 0; i < spriteCount; i++) {
                        sprites[i].setSequence(8, false);
                        sprites[i].restartSequence();
                    }
                    activeSprite = 0;
                    animStep = 0;
                    wrapText(StringTable.strings[46], screenWidth - 56);
                    phase = 8;
                }
                ++animStep;
            } else {
                if (phase == 8) {
                    drawMenuItems(wrappedText, -1, -1, -1, -1, false);
                    if (animStep > 50) {
                        clearKeys();
                        phase = 1;
                        animStep = 0;
                    } else {
                        ++animStep;
                    }
                } else {
                    // Failed round: every sprite animates its result. OK draws new targets through
                    // phase 0.
                    if (phase == 6) {
                        for (int i = 0; i < spriteCount; i++) {
                            sprites[i].update();
                        }
                        drawSideImages(11, -1);
                        if (okPressed) {
                            for (int i = 0; i < spriteCount; i++) {
                                sprites[i].setSequence(8, false);
                                sprites[i].restartSequence();
                            }
                            phase = 0;
                            activeSprite = 0;
                            clearKeys();
                        }
                    } else {
                        if (phase == 1) {
                            int i = 0;

                            // Only the sprites up to the active one animate. A sprite whose
                            // sequence has bit 16 or bit 8 set switches through
                            // setSequenceRelative(0, true) once it finishes.
                            for (; i < activeSprite + 1; i++) {
                                if (((sprites[i].sequence & 16) == 16 || (sprites[i].sequence & 8) == 8)
                                        && sprites[i].finished) {
                                    sprites[i].setSequenceRelative(0, true);
                                }
                                sprites[i].update();
                            }
                            int x = sprites[activeSprite].x;
                            int y = sprites[activeSprite].y;
                            // Arrow images on either side of the active sprite, pushed 1 pixel out
                            // after a left or right press.
                            graphics.drawImage(iconSet.images[0], x - 7 - moveLeft,
                                    y + 12, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(iconSet.images[1], x + 36 + moveRight,
                                    y + 12, Graphics.TOP | Graphics.LEFT);

                            if ((sprites[activeSprite].sequence & 0) == 0) {
                                moveLeft = moveRight = 0;
                            }
                            // Select locks in the active sprite and moves on. After the last
                            // sprite, each pose is compared with its target, and the result picks
                            // phase 4 or phase 6.
                            if (selectPressed) {
                                sprites[activeSprite].setSequenceRelative(16, false);
                                ++activeSprite;
                                if (activeSprite == spriteCount) {
                                    allMatched = true;
                                    for (i = 0; i < spriteCount; i++) {
                                        if (targetPoses[i] != (sprites[i].sequence & 7)) {
                                            allMatched = false;
                                            sprites[i].setSequenceRelative(24, true);
                                        } else {
                                            sprites[i].setSequenceRelative(0, true);
                                        }
                                    }

                                    if (allMatched) {
                                        phase = 4;
                                    } else {
                                        phase = 6;
                                    }
                                }
                                clearKeys();
                            } else if (leftPressed) {
                                // The pose is the low three bits of the sequence, which fits
                                // because spriteCount is at most 8. Left wraps from 0 to
                                // spriteCount-1, right wraps from spriteCount back to 0, and the
                                // pose shows as sequence 8+pose.
                                i = sprites[activeSprite].sequence & 7;
                                if (--i < 0) {
                                    i = spriteCount - 1;
                                }
                                sprites[activeSprite].setSequence(8 + i, false);
                                sprites[activeSprite].restartSequence();
                                moveLeft = 1;
                                clearKeys();
                            } else if (rightPressed) {
                                i = sprites[activeSprite].sequence & 7;
                                if (++i == spriteCount) {
                                    i = 0;
                                }
                                sprites[activeSprite].setSequence(8 + i, false);
                                sprites[activeSprite].restartSequence();
                                moveRight = 1;
                                clearKeys();
                            }
                            // Back opens the pause menu with resume selected.
                            if (backPressed) {
                                selectedItem = 2;
                                phase = 2;
                                setMenu(1, pauseMenuValues, 15);
                                clearKeys();
                            }
                            // The side icon is drawn only while play continues, so it stops
                            // showing once the round is judged.
                            if (phase == 1) {
                                drawSideImages(-1, 8);
                            }
                        } else {
                            // Solved: a framed centred message over the animating sprites, waiting
                            // for OK.
                            if (phase == 4) {
                                for (int i = 0; i < spriteCount; i++) {
                                    sprites[i].update();
                                }
                                drawString(0, 0, StringTable.strings[18]
                                        + StringTable.strings[19], 3);
                                drawSideImages(11, -1);
                                if (okPressed) {
                                    clearKeys();
                                    blinkCounter = 0;
                                    // Moves the offset past this level's pairs, matching the sum
                                    // the level list computes for the next level.
                                    layoutOffset += spriteCount << 1;
                                    animStep = frameCounter = 0;
                                    phase = 9;
                                }
                            } else {
                                if (phase == 9) {
                                    drawSideImages(11, -1);
                                    if (okPressed) {
                                        blinkCounter = 0;
                                        ++selectedLevel;
                                        // Finishing a level unlocks the next one, capped at 9.
                                        if (selectedLevel + 1 > unlockedLevels) {
                                            unlockedLevels = selectedLevel + 1;
                                        }
                                        if (unlockedLevels > 9) {
                                            unlockedLevels = 9;
                                        }
                                        startNameEntry = false;
                                        // After the ninth level, play returns to the menu through
                                        // the loading step, with the final text and name entry
                                        // queued.
                                        if (selectedLevel == 9) {
                                            setState(6);
                                            startNameEntry = true;
                                            finalScene = true;
                                        } else {
                                            setState(3);
                                        }
                                        clearKeys();
                                    }
                                }
                            }
                        }
                    } } } }
        // Pause menu drawn over the game frame. The sound label is rewritten only when audio
        // works, since the pause menu holds the sound entry only then.
        if (phase == 2) {
            if (audio.isActive()) {
                if (soundOn == 1) {
                    menuItems[indexOf(pauseMenuValues, 7)] = StringTable.strings[7]
                            + StringTable.strings[9];
                } else {
                    menuItems[indexOf(pauseMenuValues, 7)] = StringTable.strings[7]
                            + StringTable.strings[8];
                }
            }
            handleMenu(true, 11, -1);
            if (okPressed) {
                // Entry 16 leaves for the menu through the loading step, 7 toggles sound, and 15
                // resumes play.
                if (selectedValue == 16) {
                    frameCounter = 0;
                    setState(6);
                } else {
                    if (selectedValue == 7) {
                        soundOn ^= 1;
                        if (soundOn == 0) {
                            audio.stop();
                        }
                    } else {
                        if (selectedValue == 15) {
                            phase = 1;
                        }
                    }
                }
                clearKeys();
            }
        }
    }

    /**
     * Drops the level references so that the next System.gc can reclaim them.
     */
    private static void releaseLevel() {
        girlImages = null;
        iconSet = null;
        sprites = null;
    }

    /**
     * Two-frame step. The first frame draws the clock image (before the font exists) or the
     * loading screen, then returns so it shows. The second frees level data, loads the font once
     * and opens the menu at screen 0 so that runMenu rebuilds.
     */
    private void runSplash() {
        if (frameCounter == 0) {
            drawSideImages(-1, -1);
            audio.stop();

            if (fontSet == null) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(
                        clockImage,
                        (screenWidth - clockImage.getWidth()) / 2,
                        (screenHeight - clockImage.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                drawLoadingScreen();
            }
            frameCounter = 2;
            return;
        }

        releaseLevel();
        System.gc();
        if (fontSet == null) {
            clockImage = null;
            fontSet = new SpriteSheet("font", null, 0, true, false);
        }
        insertPos = -1;
        frameCounter = 0;
        screen = 0;
        setState(2);
    }

    /**
     * Full-screen fill with a centred framed message, used before slow loads.
     */
    private void drawLoadingScreen() {
        graphics.setColor(0x4F78C9);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawString(0, 0, StringTable.strings[17], 3);
    }

    /**
     * Synchronized so it pairs with the wait in run. Until initFrames runs out, it only clears the
     * screen and reads the size. After that, it runs one game step at most every 25 ms while shown
     * and copies the buffer. paintPending is cleared and run is woken on every call, including
     * skipped frames.
     */
    public final synchronized void paint(Graphics g) {
        if (initFrames != 0) {
            screenHeight = getHeight();
            screenWidth = getWidth();
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, screenWidth, screenHeight);

            g.fillRect(0, 0, screenWidth, screenHeight);
            initFrames--;
        } else {
            if (!hidden && System.currentTimeMillis() - lastFrameTime >= 25) {
                lastFrameTime = System.currentTimeMillis();

                updateState();
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                ++animTick;
                // A press and release between frames still reaches this step before the flags are
                // cleared. Without a release, a flag stays latched until a handler clears it.
                if (keyWasReleased) {
                    clearKeys();
                }
            }
        }
        paintPending = false;
        notifyAll();
    }

    // record layout: sound flag, unlocked levels, speed
    private static void loadSettings() {
        // Opens or creates the store. Record 1 holds one byte each for sound, unlocked levels and
        // speed. A new store gets speed 3, one level and the current soundOn. Any exception is
        // ignored, keeping whatever values were already set.
        try {
            RecordStore r;
            byte[] d = new byte[4];
            if ((r = RecordStore.openRecordStore("VMSG2008", true))
                    .getNumRecords() > 0) {
                r.getRecord(1, d, 0);
                soundOn = d[0];
                unlockedLevels = d[1];
                speed = d[2];
            } else {
                speed = 3;
                unlockedLevels = 1;
                d[0] = (byte) soundOn;
                d[1] = (byte) unlockedLevels;
                d[2] = (byte) speed;
                r.addRecord(d, 0, d.length);
            }
            r.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the same 4-byte layout to record 1, or adds it if the store is empty. The store is
     * not created here, so an absent store makes the write fail silently.
     */
    public static void saveSettings() {
        try {
            byte[] d = new byte[4];
            RecordStore r;
            d[0] = (byte) soundOn;
            d[1] = (byte) unlockedLevels;
            d[2] = (byte) speed;
            if ((r = RecordStore.openRecordStore("VMSG2008", false))
                    .getNumRecords() > 0) {
                r.setRecord(1, d, 0, d.length);
            } else {
                r.addRecord(d, 0, d.length);
            }
            r.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Clears every latched key flag and the release marker. Handlers call it after acting so that
     * one press acts once.
     */
    private void clearKeys() {
        upPressed = downPressed = leftPressed = rightPressed = selectPressed =
                backPressed = okPressed = keyWasReleased = false;
    }

    /**
     * Latches one flag per key. Star and codes 21/-21 give OK; pound and 22/-22 give back. Keypad
     * 2, 4, 6 and 8 move, 5 selects, and 1, 3 and 0 do nothing. Other keys fall back to game
     * actions. Presses are ignored while a release is waiting to be processed.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = 0;
        if (keyWasReleased) {
            return;
        }
        lastKeyCode = keyCode;
        if (lastKeyCode == KEY_STAR) {
            okPressed = true;
            return;
        }
        if (lastKeyCode == KEY_POUND) {
            backPressed = true;
            return;
        }
        if (lastKeyCode == 21 || lastKeyCode == -21) {
            okPressed = true;
            return;
        }
        if (lastKeyCode == 22 || lastKeyCode == -22) {
            backPressed = true;
            return;
        }
        try {
            // getGameAction throws IllegalArgumentException for codes that are not valid keys. The
            // action then stays 0 and no flag is set.
            gameAction = getGameAction(keyCode);
        } catch (Exception ex) {
        }
        if (lastKeyCode == KEY_NUM1) {
            return;
        }
        if (lastKeyCode == KEY_NUM2) {
            upPressed = true;
            return;
        }
        if (lastKeyCode == KEY_NUM3) {
            return;
        }
        if (lastKeyCode == KEY_NUM4) {
            leftPressed = true;
            return;
        }
        if (lastKeyCode == KEY_NUM5) {
            selectPressed = okPressed = true;
            return;
        }
        if (lastKeyCode == KEY_NUM6) {
            rightPressed = true;
            return;
        }
        if (lastKeyCode == KEY_NUM8) {
            downPressed = true;
            return;
        }
        if (lastKeyCode == KEY_NUM0) {
            return;
        }
        if (gameAction == UP) {
            upPressed = true;
            return;
        }
        if (gameAction == DOWN) {
            downPressed = true;
            return;
        }
        if (gameAction == LEFT) {
            leftPressed = true;
            return;
        }
        if (gameAction == RIGHT) {
            rightPressed = true;
            return;
        }
        // FIRE, like keypad 5, sets both select and OK, so it confirms menus and locks in a sprite
        // during play.
        if (gameAction == FIRE) {
            selectPressed = okPressed = true;
        }
    }

    public final void keyReleased(int keyCode) {
        keyWasReleased = true;
    }

    /**
     * Stops audio, and hidden makes paint skip game steps.
     */
    public final void hideNotify() {
        audio.stop();
        hidden = true;
    }

    /**
     * Game steps resume on the next paint, and audio restarts wherever a step calls audio.start.
     */
    public final void showNotify() {
        hidden = false;
    }
}
