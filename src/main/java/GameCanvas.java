/*
 * Provides an abstract full-screen MIDP canvas that runs a fixed-rate game loop, loads content on
 * a worker thread behind a progress display, and offers subclasses helpers for drawing, text
 * wrapping, sprite-file parsing, music playback and record-store persistence. A single static
 * state byte selects what the subclass shows; changeState, hideNotify, reportError and the loader
 * all write it, with 8 used when the canvas is hidden and 14 after an error. startThread launches
 * run, which each frame calls updateHold and update once initDone is set, then tick, repaint and
 * serviceRepaints, and sleeps out the rest of frameDelay. paint stores its Graphics in the static
 * graphics field before drawing, and the static text and color helpers draw through that field, so
 * they depend on a paint having run first. startLoading's worker calls loadStep, then waits for
 * the paint-driven progress to finish before it sets initDone and the target state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Keeps run looping while it is 1; startThread sets it to 1 and stopThread to 0, and run
     * returns at once if it is still 0.
     */
    public byte runState;
    /**
     * Current screen state, shared by every instance. It is -1 until the constructor sets it to 0,
     * and the static initializers below copy that -1 into prevState and savedState.
     */
    private static byte state = -1;
    /**
     * The state in force before the most recent change; changeState, hideNotify and startLoading's
     * initializer write it.
     */
    public static byte prevState = state;
    public boolean spareFlag;
    public int spareValue;
    /**
     * Last state before a change, skipping 8, so a return from the hidden state can find the
     * screen that came before it.
     */
    public byte lastState;
    /**
     * The state that hideNotify or reportError left, kept so a caller can go back to it.
     */
    public static byte savedState = state;

    /**
     * Records the outgoing state before it switches. For example, with state 3 and lastState 2,
     * changeState(5) leaves lastState 3, prevState 3 and state 5. When the outgoing state is 8,
     * lastState keeps its old value. The cast keeps only the low byte, so a value above 127 is
     * stored as a negative number.
     */
    public final void changeState(int newState) {
        if (state != lastState && state != 8) {
            lastState = state;
        }
        if (state != prevState) {
            prevState = state;
        }
        state = (byte)newState;
    }

    /**
     * Returns the same shared value as currentState.
     */
    public static byte getState() {
        return state;
    }
    /**
     * Display layout code that toggleMode switches between MODE_FULL and MODE_COMPACT; nothing
     * here initializes it, so it starts at 0.
     */
    public static int mode;
    /**
     * Each of these three flags returns the constant false, so toggleMode returns at once and the
     * mirrored branches in the drawing helpers are not taken.
     */
    public static final boolean isMirrored() {
        return false;
    }
    public static final boolean isCompact() {
        return false;
    }
    public static final boolean isTouch() {
        return false;
    }

    /**
     * Swaps 6 and 7 and leaves any other mode value unchanged. The guard returns first unless at
     * least one of the three flags is true.
     */
    public static void toggleMode() {
        if (!(isMirrored() | isCompact() | isTouch())) {
            return;
        }

        int newMode;
        if (mode == MODE_FULL) {
            newMode = MODE_COMPACT;
        } else if (mode == MODE_COMPACT) {
            newMode = MODE_FULL;
        } else {
            return;
        }

        mode = newMode;
    }

    public static boolean busy;
    public static boolean paused;
    public static final Scene defaultScene = null;
    public static boolean logEnabled = false;
    public static Font font;
    /**
     * Width of one CJK ideograph in the default font. When the font reports zero or less, 16 is
     * used instead.
     */
    public static final int hanCharWidth;
    public static final int hanWidth;
    /**
     * Height of one text row; drawError spaces its lines by this value.
     */
    public static final int lineHeight;
    public static Thread thread;

    static {
        // All three arguments are 0, which selects the system face, the plain style and the medium
        // size.
        font = Font.getFont(0, 0, 0);
        // Measures a full-width ideograph, so hanCharWidth is the width of a full-width glyph.
        int charWidth = font.charWidth('中');
        if (charWidth <= 0) {
            charWidth = 16;
        }
        hanCharWidth = charWidth;
        hanWidth = hanCharWidth;
        int fontHeight = font.getHeight();
        if (fontHeight <= 0) {
            // Falls back to hanCharWidth plus 2 when the font reports no height; with the fallback
            // width of 16 this gives 18.
            fontHeight = hanCharWidth + 2;
        }
        lineHeight = fontHeight;
    }
    public MainMidlet midlet;
    /**
     * Written by the loader thread and read by paint and run on other threads. While it is false,
     * paint shows the loading screen and run skips updateHold and update.
     */
    public volatile boolean initDone;
    /**
     * Target frame period in milliseconds. If a frame's work takes 20 ms at the default 55, run
     * sleeps the other 35.
     */
    public int frameDelay;
    public int score;
    /**
     * Direction codes that Counter.move uses; they are not key codes.
     */
    private static final int UP = 0;
    private static final int DOWN = 1;

    /**
     * Raised once per frame by run and reset to 0 once it passes 50, so it cycles through 0..50.
     */
    public static byte frameCount;
    protected static final int MAX_FRAME_COUNT = 50;
    /**
     * The Graphics most recently passed to paint; drawString, setColor, drawText and the other
     * static helpers draw through it.
     */
    public static Graphics graphics;

    public Counter menuCursor;

    /**
     * The screen size is fixed at 176 by 208 in the constructor and is not read from the canvas.
     */
    public static int screenWidth;
    public static int screenHeight;
    protected static final int MODE_FULL = 6;
    protected static final int MODE_COMPACT = 7;

    /**
     * A strip of five equal-width cells used by drawIconAt and drawSoftKeys; it must be assigned
     * before either of them runs.
     */
    public static Image spriteSheet;

    public ResourceLoader script;

    public static int[] palette = { 30121, 8310516, 41193, 30121, 16777215, 12512255 };
    public Scene scene;
    /**
     * commandAction matches these by reference, so they must be the same Command objects that were
     * added to the canvas.
     */
    public Command leftCommand;
    public Command rightCommand;
    public Random random;
    /**
     * Height in pixels of each black bar that drawSlide paints. slideState selects the animation:
     * 0 idle, 1 close then reopen, 2 close to a quarter and hold, 3 reopen. slideSpeed is the
     * signed step added each frame.
     */
    public short slideOffset;
    public byte slideState;
    public byte slideSpeed;

    /**
     * Scroll offsets for drawScrollingBackground. After the first call they hold even values from
     * -200 to -2.
     */
    public int bgOffsetY;
    public int bgOffsetX;

    public int loadProgress;

    /**
     * Built by reportError and shown by drawError.
     */
    public static String errorMessage;
    /**
     * Loaded while the class initializes; the banner branches of drawLoadingScreen read its width.
     */
    public static Image loadingImage = loadImage("load.png");
    public boolean loadFinished;
    /**
     * Advanced both by drawLoadingScreen on the paint thread and by the loader thread; the loader
     * finishes once this reaches progressMax.
     */
    public volatile int progress;
    public int progressMax;
    /**
     * True while the loader should call loadStep; the worker clears it after a step returns
     * without an exception.
     */
    public volatile boolean loading;
    /**
     * One player shared by the whole class; each loadMusic call replaces it.
     */
    public static Player player;
    public static VolumeControl volumeControl;
    protected static final int MUSIC_ENABLED_FLAG = 1;
    /**
     * playMusic starts only when this equals MUSIC_ENABLED_FLAG, and saveRecords stores it as a
     * four-byte record.
     */
    public int musicEnabled;
    /**
     * Indexes as the code uses them: 0 is the initial text, 1 is set after a save succeeds, 2
     * while a save runs or after it fails, 3 while reading, 4 after a read succeeds and 5 after a
     * read fails.
     */
    public static final String[] statusMessages =
        { "正在保存", "保存成功", "保存失败", "正在读取", "读取成功", "数据出错" };
    public String statusText;
    public int spare;
    /**
     * Double-press tracking shared by handleHold, updateHold and resetHold. holdKey is the pending
     * first press, holdTimer counts frames since that press, and holdLast is the key that
     * completed a double press.
     */
    public byte holdTimer;
    public int holdKey;
    public int holdLast;
    /**
     * Character codes for '.', ':' and '/', which drawText maps to cells of the glyph strip.
     */
    protected static final int CHAR_DOT = 46;
    protected static final int CHAR_COLON = 58;
    protected static final int CHAR_SLASH = 47;
    /**
     * Five scores in descending order, paired by index with highScoreNames. loadHighScores
     * replaces both arrays from the "RLS" store.
     */
    public static int[] highScores = { 5000, 4000, 3000, 2000, 1000 };
    public static String[] highScoreNames = { "ABC", "ABC", "ABC", "ABC", "ABC" };
    /**
     * The three letters of the name being entered; drawHighScores draws them on the selected row.
     */
    public static char[] nameLetters = { 'A', 'A', 'A' };
    public int entryPending;
    /**
     * Row that a new score took in recordScore, or -1 when the score did not place.
     */
    public int rankIndex;
    public boolean newHighScore;

    public static void logLine(String msg) {
        if (logEnabled) {
            System.out.println(msg);
        }
    }

    /**
     * Starts with loading true and loadFinished false, so until initDone is set, the first paints
     * show the looping progress bar. It also sets state to 0, fixes the screen size and opens
     * script.bin.
     */
    public GameCanvas(MainMidlet midlet) {
        this.random = new Random(System.currentTimeMillis());
        this.slideOffset = 0;
        this.slideState = 0;
        this.slideSpeed = 6;
        this.progress = 0;
        this.progressMax = 100;
        this.musicEnabled = MUSIC_ENABLED_FLAG;
        this.statusText = statusMessages[0];
        this.newHighScore = false;
        this.frameDelay = 55;
        this.score = 0;

        this.loading = true;
        this.midlet = midlet;
        // Only zeroes loadProgress; progress and progressMax keep the values assigned above.
        resetProgress(true);
        state = 0;
        screenWidth = 176;
        screenHeight = 208;
        setFullScreenMode(true);
        this.script = ResourceLoader.open("script.bin");
        System.out.println("phoneType " + 11);
        logLine("GCW=" + screenWidth + " GCH=" + screenHeight);
    }

    /**
     * Passes the two command objects to keyPressed as key codes 6 and 7, so soft-key commands go
     * through the same handling as keypad presses.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.leftCommand) {
            keyPressed(6);
        } else if (command == this.rightCommand) {
            keyPressed(7);
        }
    }

    public abstract void loadStep(int step);

    public abstract void tick();

    public abstract void render(Graphics g);

    public abstract void update();

    /**
     * Assigns graphics first so that the static helpers called from render draw to this g.
     * Exceptions are printed and not passed back to the platform's paint call.
     */
    public void paint(Graphics g) {
        try {
            graphics = g;
            if (!this.initDone) {
                drawLoadingScreen(g);
            } else {
                render(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("paiErr");
        }
    }

    /**
     * Returns at once unless startThread set runState to 1. runState is checked once per frame, so
     * stopThread takes effect after the current frame. An exception ends only the current frame,
     * and the loop goes on.
     */
    public void run() {
        if (this.runState == 0) {
            return;
        }
        while (this.runState == 1) {
            try {
                long startTime = System.currentTimeMillis();
                frameCount++;
                if (frameCount > MAX_FRAME_COUNT) {
                    frameCount = 0;
                }
                if (this.initDone) {
                    updateHold();
                    update();
                }
                tick();
                // serviceRepaints blocks until the paint is finished, so the measured frame time
                // includes rendering.
                repaint();
                serviceRepaints();
                long endTime = System.currentTimeMillis();
                // Frames that take frameDelay or longer do not sleep and start the next frame at
                // once.
                if (endTime - startTime < this.frameDelay) {
                    Thread.sleep(this.frameDelay - (endTime - startTime));
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("maniRun");
            }
        }
    }

    /**
     * Sets the color through the static graphics but fills on g, so the two are expected to be the
     * same object, as they are inside paint.
     */
    public static void clearScreen(Graphics g, int color) {
        setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Adds a leading slash so names resolve from the root of the JAR. The "ok" line prints before
     * the load is tried. On failure this returns null, and reportError switches state to 14.
     */
    public static Image loadImage(String fileName) {
        try {
            System.out.println(fileName + " ok");
            return Image.createImage("/" + fileName);
        } catch (Exception e) {
            System.out.println("*err* " + fileName);
            e.printStackTrace();
            reportError(e, "fileName " + fileName);
            return null;
        }
    }

    /**
     * Loads names built from the prefix, the index and the suffix; prefix "f", suffix ".png" and
     * count 3 give /f0.png, /f1.png and /f2.png. If one load fails, the array is still returned,
     * holding nulls from that index on. A negative count leaves the result null.
     */
    public static Image[] loadImageSequence(String prefix, String suffix, int count) {
        Image[] images = null;
        try {
            images = new Image[count];
            for (int i = 0; i < count; i = i + 1) {
                images[i] = Image.createImage("/" + prefix + i + suffix);
                System.out.println(prefix + i + suffix + " ok");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e, "!!no " + prefix + "N.png");
        }
        System.gc();
        return images;
    }

    /**
     * Cuts only the top row, from left to right. The frame count is the width divided by
     * frameWidth, with any remainder dropped: a 100-pixel image with 30-pixel frames gives 3
     * frames, and its last 10 columns are unused.
     */
    public static Image[] splitImage(Image source, int frameWidth, int frameHeight) {
        Image[] frames = null;
        int frameCount = source.getWidth() / frameWidth;
        frames = new Image[frameCount];
        for (int i = 0; i < frameCount; i = i + 1) {
            frames[i] = Image.createImage(source, i * frameWidth, 0, frameWidth, frameHeight, 0);
        }
        return frames;
    }

    // Draws text with a bitmap font strip, zero-padded on the left to the given number of digits.
    public static void drawText(Image image, String text, int x, int y, int alignment, int charWidth, int charHeight, int digits) {
        StringBuffer digitBuffer;
        int textLength;
        int offsetY;
        int i;
        int charCode;

        // A null strip draws nothing and sends the canvas into error state 14 through reportError.
        if (image == null) {
            reportError(new Exception(), "no img");
            return;
        }
        int offsetX = 0;
        offsetY = 0;

        digitBuffer = new StringBuffer();
        digitBuffer.append(text);
        // Pads with leading zeros up to digits: "7" with 3 becomes "007". Zero or a negative
        // count, such as the -1 that drawHighScores passes, leaves the text as it is.
        if (digitBuffer.length() < digits) {
            for (int pad = digitBuffer.length(); pad < digits; pad++) {
                digitBuffer.insert(0, "0");
            }
        }
        textLength = digitBuffer.length();
        // Anchors not listed below draw from the top-left. BOTTOM|RIGHT falls through to
        // BOTTOM|LEFT so it gets both offsets.
        switch (alignment) {
            // Centers both ways; the arithmetic shift rounds toward negative infinity, so three
            // 8-pixel glyphs give offsetX -12 and a 9-pixel height gives offsetY -5.
            case Graphics.HCENTER | Graphics.VCENTER:
                offsetX = -(textLength * charWidth) >> 1;
                offsetY = -charHeight >> 1;
                break;
            case Graphics.TOP | Graphics.RIGHT:
                offsetX = -textLength * charWidth;
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                offsetX = -textLength * charWidth;
            case Graphics.BOTTOM | Graphics.LEFT:
                offsetY = -charHeight;
                break;
        }
        i = 0;
        // Each glyph is drawn by clipping to one cell at the output position and shifting the
        // whole strip left by its cell index times charWidth, so only the wanted cell shows.
        while (i < digitBuffer.length()) {
            charCode = digitBuffer.charAt(i);
            // Digits map to cells 0 to 9. Letters map to 0 to 25 whatever their case, so a strip
            // holds either digits or letters, as the 10-cell and 26-cell strips in drawHighScores
            // do.
            if (charCode > 47 & charCode < 58) {
                charCode -= 48;
                graphics.setClip(x + i * charWidth + offsetX, y + offsetY, charWidth, charHeight);
                graphics.drawImage(image, x + i * charWidth - charWidth * charCode + offsetX, y + offsetY, 0);
            } else if (charCode > 64 & charCode < 91 | charCode > 96 & charCode < 123) {
                if (charCode > 96 & charCode < 123) {
                    charCode -= 97;
                } else {
                    charCode -= 65;
                }
                graphics.setClip(x + i * charWidth + offsetX, y + offsetY, charWidth, charHeight);
                graphics.drawImage(image, x + i * charWidth - charWidth * charCode + offsetX, y + offsetY, 0);
            }
            // These checks see the rebased code for digits and letters, which is at most 25, so
            // only the raw punctuation codes match. '.' uses cell 36, ':' cell 10 and '/' cell 18.
            // Any other character draws nothing but still takes one cell of width.
            if (charCode == CHAR_DOT) {
                charCode = 36;
                graphics.setClip(x + i * charWidth + offsetX, y + offsetY, charWidth, charHeight);
                graphics.drawImage(image, x + i * charWidth - charWidth * charCode + offsetX, y + offsetY, 0);
            }
            if (charCode == CHAR_COLON) {
                charCode = 10;
                graphics.setClip(x + i * charWidth + offsetX, y + offsetY, charWidth, charHeight);
                graphics.drawImage(image, x + i * charWidth - charWidth * charCode + offsetX, y + offsetY, 0);
            }
            if (charCode == CHAR_SLASH) {
                graphics.setClip(x + i * charWidth + offsetX, y + offsetY, charWidth, charHeight);
                graphics.drawImage(image, x + i * charWidth - charWidth * 18 + offsetX, y + offsetY, 0);
            }

            i = i + 1;
        }
        // Restores a full-screen clip for whatever is drawn next.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Frame -1 draws nothing. On every call it builds a table of cell corners in row-major order.
     * For example, a 60 by 40 sheet with 20 by 20 frames has 3 columns and 2 rows, and frame 4
     * sits at (20, 20). It then clips to one cell and draws the sheet shifted so that this cell
     * lands at x, y.
     */
    public static void drawSpriteFrame(int frameIndex, Image spriteSheet, int x, int y, int alignment, Graphics g, int frameWidth, int frameHeight) {
        if (frameIndex == -1) {
            return;
        }
        short frameOffsets[];
        short cell;
        short lx;
        short ty;
        int offsetX;
        int offsetY;

        offsetX = 0;
        offsetY = 0;
        cell = 0;
        frameOffsets = new short[(spriteSheet.getWidth() / frameWidth) * (spriteSheet.getHeight() / frameHeight) * 2];
        while (cell < (spriteSheet.getWidth() / frameWidth) * (spriteSheet.getHeight() / frameHeight)) {
            lx = (short)((cell % (spriteSheet.getWidth() / frameWidth)) * frameWidth);
            ty = (short)((cell / (spriteSheet.getWidth() / frameWidth)) * frameHeight);
            frameOffsets[cell * 2] = lx;
            frameOffsets[cell * 2 + 1] = ty;
            cell = (short)(cell + 1);
        }
        // Uses the same anchor offsets as drawText: BOTTOM|RIGHT falls through to pick up the
        // vertical offset too, and other anchors draw from the top-left.
        switch (alignment) {
            case Graphics.HCENTER | Graphics.VCENTER:
                offsetX = -frameWidth >> 1;
                offsetY = -frameHeight >> 1;
                break;
            case Graphics.TOP | Graphics.RIGHT:
                offsetX = -frameWidth;
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                offsetX = -frameWidth;
            case Graphics.BOTTOM | Graphics.LEFT:
                offsetY = -frameHeight;
                break;
        }
        g.setClip(x + offsetX, y + offsetY, frameWidth, frameHeight);
        g.drawImage(spriteSheet, x - frameOffsets[frameIndex * 2] + offsetX,
                        y - frameOffsets[frameIndex * 2 + 1] + offsetY,
                        Graphics.TOP | Graphics.LEFT);
        // The restored clip reaches 20 pixels below screenHeight, unlike the other helpers, which
        // restore exactly the screen.
        g.setClip(0, 0, screenWidth, screenHeight + 20);
    }

    /**
     * Copies the width by height region at srcX, srcY to destX, destY by clipping and offsetting
     * the whole image; a null source draws nothing.
     */
    public static void drawImagePart(Graphics g, int destX, int destY, Image src, int srcX, int srcY, int width, int height) {
        if (src != null) {
            g.setClip(destX, destY, width, height);
            g.drawImage(src, destX - srcX, destY - srcY, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * The fill width is width times current divided by maxValue, minus 1; width 176 at 50 of 100
     * gives 87. The outline comes first, then three layered fills. A maxValue of 0 throws
     * ArithmeticException.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int current, int width, int height, int maxValue) {
        setColor(8421504);
        g.drawRect(x, y, width, height);
        setColor(8857);
        g.drawRect(x, y, width * current / maxValue - 1, height);
        setColor(11724);
        g.fillRect(x + 1, y + 1, width * current / maxValue - 1, height - 1);
        setColor(3368703);
        g.fillRect(x + 1, y + 2, width * current / maxValue - 1, height - 4);
    }

    /**
     * Every entry of colors except the last draws one border ring, inset by its index; the last
     * entry fills the inside when fillBg is set. With 3 colors, rings use entries 0 and 1 and the
     * fill uses entry 2. An empty array skips the fill through the length check.
     */
    public static void drawRoundedPanel(Graphics g, Image cornerImage, int[] colors, boolean fillBg, int x, int y, int width, int height) {
        if (cornerImage != null) {
            int i;

            i = 0;
            if (fillBg & colors.length - 1 >= 0) {
                setColor(colors[colors.length - 1]);
                // The fill is inset by 2 and shrunk by the color count plus 1; width 100 with 3
                // colors gives a 96-pixel fill.
                g.fillRect(x + 2, y + 2, width - colors.length - 1, height - colors.length - 1);
            }
            while (i < colors.length - 1) {
                setColor(colors[i]);
                if (isMirrored()) {
                    g.drawRoundRect(x + i, y + i, width - 1 - (i * 2 + 1), height - 1 - (i * 2 + 1), 5, 5);
                } else {
                    g.drawRoundRect(x + i, y + i, width - (i * 2 + 1), height - (i * 2 + 1), 5, 5);
                }
                i = i + 1;
            }
            // The corner strip holds four 10 by 10 tiles, at x 0, 10, 20 and 30, for the top-left,
            // top-right, bottom-left and bottom-right corners.
            drawImagePart(g, x, y, cornerImage, 0, 0, 10, 10);
            drawImagePart(g, x + width - 10, y, cornerImage, 10, 0, 10, 10);
            drawImagePart(g, x, y + height - 10, cornerImage, 20, 0, 10, 10);
            drawImagePart(g, x + width - 10, y + height - 10, cornerImage, 30, 0, 10, 10);
        } else {
            int i;

            i = 0;
            if (fillBg & colors.length - 1 >= 0) {
                setColor(colors[colors.length - 1]);
                g.fillRoundRect(x + colors.length - 1, y + colors.length - 1, width - colors.length, height - colors.length, 5, 5);
            }
            while (i < colors.length - 1) {
                setColor(colors[i]);
                if (isMirrored()) {
                    g.drawRoundRect(x + i, y + i, width - 1 - (i * 2 + 1), height - 1 - (i * 2 + 1), 5, 5);
                } else {
                    g.drawRoundRect(x + i, y + i, width - (i * 2 + 1), height - (i * 2 + 1), 5, 5);
                }
                i = i + 1;
            }
        }
    }

    /**
     * Draws cell 0 of spriteSheet raised by one eighth of its height; a 16-pixel sheet moves up 2
     * pixels.
     */
    public final void drawIconAt(Graphics g, int x, int y, int alignment) {
        int frameWidth;
        int frameHeight;

        frameWidth = spriteSheet.getWidth() / 5;
        frameHeight = spriteSheet.getHeight();
        drawSpriteFrame(0, spriteSheet, x, y - (frameHeight >> 3), alignment, g, frameWidth, frameHeight);
    }

    /**
     * Draws soft-key labels from spriteSheet 2 pixels above the bottom edge. Left labels sit at x
     * 1 and right labels at screenWidth minus the frame width minus 1. Values 0 and 3 draw cell 1
     * or 3 on the left, 1 and 4 draw cell 2 or 4 on the right, 5 draws cells 3 and 4, and any
     * other value, 2 included, draws cells 1 and 2.
     */
    public final void drawSoftKeys(Graphics g, int softKey) {
        int startY;
        int startX;
        int frameWidth;
        int frameHeight;
        int actualFrame;

        frameWidth = spriteSheet.getWidth() / 5;
        frameHeight = spriteSheet.getHeight();
        if (softKey == 0) {
            actualFrame = 1;
            startX = isMirrored() ? screenWidth - frameWidth - 1 : 1;
            startY = screenHeight;
        } else if (softKey == 1) {
            actualFrame = 2;
            startX = isMirrored() ? 1 : screenWidth - frameWidth - 1;
            startY = screenHeight;
        } else if (softKey == 3) {
            actualFrame = 3;
            startX = isMirrored() ? screenWidth - frameWidth - 1 : 1;
            startY = screenHeight;
        } else if (softKey == 4) {
            actualFrame = 4;
            startX = isMirrored() ? 1 : screenWidth - frameWidth - 1;
            startY = screenHeight;
        } else if (softKey == 5) {
            drawSpriteFrame(3, spriteSheet, isMirrored() ? screenWidth - frameWidth - 1 : 1, screenHeight - frameHeight - 2, 0, g, frameWidth, frameHeight);
            actualFrame = 4;
            startX = isMirrored() ? 1 : screenWidth - frameWidth - 1;
            startY = screenHeight;
        } else {
            drawSpriteFrame(1, spriteSheet, isMirrored() ? screenWidth - frameWidth - 1 : 1, screenHeight - frameHeight - 2, 0, g, frameWidth, frameHeight);
            actualFrame = 2;
            startX = isMirrored() ? 1 : screenWidth - frameWidth - 1;
            startY = screenHeight;
        }
        drawSpriteFrame(actualFrame, spriteSheet, startX, startY - frameHeight - 2, 0, g, frameWidth, frameHeight);
    }

    /**
     * First draws every item offset by one pixel in a fixed shadow color, then draws it again on
     * top. The item at highlightIndex uses a fixed highlight color, and an index out of range
     * highlights none. The starting color is read from g and restored through graphics.
     */
    public static void drawMenu(Graphics g, int textColor, int highlightIndex, String[] menuItems, int startX, int startY, int itemSpacing, int alignment) {
        int originalColor;
        int i;
        int j;
        originalColor = g.getColor();
        setColor(12105912);
        for (i = 0; i < menuItems.length; i++) {
            drawString(menuItems[i], startX + 1, startY + i * itemSpacing + 1, alignment);
        }
        setColor(textColor);
        for (j = 0; j < menuItems.length; j++) {
            int itemColor = j == highlightIndex ? 10066320 : textColor;
            setColor(itemColor);
            drawString(menuItems[j], startX, startY + j * itemSpacing, alignment);
        }
        setColor(originalColor);
    }

    /**
     * Sets the color and draws in one call, both through the shared graphics.
     */
    public static void drawColoredString(String text, int x, int y, int alignment, int color) {
        setColor(color);
        drawString(text, x, y, alignment);
    }

    public static void drawString(String text, int x, int y, int alignment) {
        graphics.drawString(text, x, y, alignment);
    }

    public static void setColor(int color) {
        graphics.setColor(color);
    }

    /**
     * Wraps a single string by passing a one-element array to wrapLines and copying the resulting
     * Vector into an array.
     */
    public static String[] wrapText(String text, int lineLength, boolean byCharCount) {
        Vector wrappedLines;
        String[] result;
        String[] singleLine;

        singleLine = new String[1];
        singleLine[0] = text;
        wrappedLines = wrapLines(singleLine, lineLength, byCharCount);
        result = new String[wrappedLines.size()];
        wrappedLines.copyInto(result);
        return result;
    }

    // Splits lines by character count or pixel width; '^' forces a line break.
    public static Vector wrapLines(String[] lines, int lineWidth, boolean byCharCount) {
        Vector wrappedLines;
        String currentLine;
        int i;
        int lastBreakIndex;
        int accumulatedWidth;

        wrappedLines = new Vector();
        i = 0;
        while (i < lines.length) {
            lastBreakIndex = 0;
            accumulatedWidth = 0;
            currentLine = lines[i];
            // Adds a '^' to each entry, changing the caller's array in place; this final marker
            // flushes the last segment. An empty string becomes "^" alone, and as index 0 is never
            // tested, it yields no lines.
            lines[i] = currentLine + '^';
            for (int charIndex = 0; charIndex < lines[i].length(); charIndex = charIndex + 1) {
                if (charIndex > 0) {
                    if (byCharCount) {
                        // Breaks fall at every multiple of lineWidth, counted from the start of
                        // the string and not from the last '^'. "abcdefg" with width 3 gives
                        // "abc", "def" and "g". A width of 0 throws ArithmeticException.
                        if (charIndex % lineWidth == 0 | lines[i].charAt(charIndex) == '^') {
                            wrappedLines.addElement(new String(lines[i].substring(lastBreakIndex, charIndex)));
                            lastBreakIndex = charIndex;
                            if (lines[i].charAt(charIndex) == '^') {
                                // Skips the '^' itself, so it never appears in the output.
                                lastBreakIndex = lastBreakIndex + 1;
                            }
                        }
                    } else {
                        // Breaks once the running width reaches lineWidth minus the width of the
                        // current character. With 10-pixel glyphs and width 50, the break comes at
                        // 40, which gives four characters per line. The breaking character starts
                        // the next line but is not added to its new total.
                        accumulatedWidth += font.charWidth(lines[i].charAt(charIndex));
                        if (accumulatedWidth >= lineWidth - font.charWidth(lines[i].charAt(charIndex)) | lines[i].charAt(charIndex) == '^') {
                            wrappedLines.addElement(new String(lines[i].substring(lastBreakIndex, charIndex)));
                            lastBreakIndex = charIndex;
                            if (lines[i].charAt(charIndex) == '^') {
                                lastBreakIndex = lastBreakIndex + 1;
                            }
                            accumulatedWidth = 0;
                        }
                    }
                }
            }
            i = i + 1;
        }
        return wrappedLines;
    }

    /**
     * Each endChar closes a token that begins after the most recent startChar, or at index 0.
     * "[ab][cd]" with '[' and ']' gives "ab" and "cd". A second endChar with no startChar in
     * between reuses the old start, so "[ab]c]" gives "ab" and "ab]c".
     */
    public static String[] splitString(String text, char startChar, char endChar) {
        Vector tokens;
        String[] result;
        int startIndex;

        tokens = new Vector();
        startIndex = 0;
        for (int i = 0; i < text.length(); i = i + 1) {
            if (text.charAt(i) == startChar) {
                startIndex = i + 1;
            } else if (text.charAt(i) == endChar) {
                tokens.addElement(new String(text.substring(startIndex, i)));
            }
        }
        result = new String[tokens.size()];
        for (int i = 0; i < tokens.size(); i = i + 1) {
            result[i] = (String)tokens.elementAt(i);
            logLine("substring[" + i + "]" + result[i]);
        }
        return result;
    }

    /**
     * Returns 0 when max is at most 0, whatever min is. The unsigned shift makes randomAbs
     * non-negative. With min 2 and max 5 the divisor is 4: mode 0 gives 2..5, mode 1 gives -5..-2,
     * mode 2 picks a range by the sign of a raw draw, and mode 3 picks one of the mode 0 and mode
     * 1 ranges by a separate draw. Any other mode returns 0. When min equals max plus 1, the
     * divisor is 0 and this throws.
     */
    public final int randomInt(int mode, int min, int max) {
        int returnValue = 0;

        if (max <= 0) {
            return returnValue;
        }
        int limit = max + 1;
        int randomAbs = random.nextInt() >>> 1;
        switch (mode) {
            case 0:
                returnValue = randomAbs % (limit - min) + min;
                break;
            case 1:
                // Java's remainder takes the sign of the dividend, so this yields -3..0 before min
                // is subtracted.
                returnValue = -randomAbs % (limit - min) - min;
                break;
            case 2:
                int rand = random.nextInt();
                if (rand < 0) {
                    returnValue = rand % (limit - min) - min;
                } else {
                    returnValue = rand % (limit - min) + min;
                }
                break;
            case 3:
                if (random.nextInt() < 0) {
                    returnValue = -randomAbs % (limit - min) - min;
                } else {
                    returnValue = randomAbs % (limit - min) + min;
                }
                break;
        }
        return returnValue;
    }

    /**
     * Exchange sort into ascending order, moving each name byte with its score: scores [3, 1, 2]
     * become [1, 2, 3]. names is read at the same positions, so it needs at least as many entries
     * as scores.
     */
    public static void sortScores(int[] scores, byte[] names) {
        int temp;
        byte tempName;
        int outerIndex;
        int length;
        int innerIndex;

        length = scores.length;
        outerIndex = 0;
        while (outerIndex < length - 1) {
            innerIndex = outerIndex + 1;
            while (innerIndex < length) {
                if (scores[outerIndex] > scores[innerIndex]) {
                    temp = scores[innerIndex];
                    tempName = names[innerIndex];
                    scores[innerIndex] = scores[outerIndex];
                    names[innerIndex] = names[outerIndex];
                    scores[outerIndex] = temp;
                    names[outerIndex] = tempName;
                }
                innerIndex = innerIndex + 1;
            }
            outerIndex = outerIndex + 1;
        }
    }

    public static SpriteData loadSpriteData(String fileName, int type) {
        DataInputStream dis;

        try {
            // File layout: a u16 region count, then four unsigned bytes per region. Next a u16
            // frame count, then per frame a u8 region count and four bytes per region; with type
            // 2, four x-offset and four y-offset bytes come first. Last a u16 sequence count, then
            // per sequence a u8 count and two bytes per entry. Any failure, including a missing
            // resource, returns null without entering the error state.
            SpriteData sprite = new SpriteData();
            // The stream is opened through SpriteData's class with a leading slash, so the name
            // resolves from the root of the JAR.
            dis = new DataInputStream(sprite.getClass().getResourceAsStream("/" + fileName));
            int regionCount = dis.readUnsignedShort();
            sprite.regions = new short[regionCount * 4];
            int i = 0;
            while (i < regionCount) {
                // The mask keeps each region value in 0..255, so a stored 200 reads back as 200
                // and not -56.
                sprite.regions[i * 4] = (short)(dis.readByte() & 0xFF);
                sprite.regions[i * 4 + 1] = (short)(dis.readByte() & 0xFF);
                sprite.regions[i * 4 + 2] = (short)(dis.readByte() & 0xFF);
                sprite.regions[i * 4 + 3] = (short)(dis.readByte() & 0xFF);
                i = i + 1;
            }
            int frameCount = dis.readUnsignedShort();
            sprite.frames = new byte[frameCount][];
            // The offset tables are allocated only for type 2; other types leave offsetsX and
            // offsetsY unset.
            if (type == 2) {
                sprite.offsetsX = new byte[frameCount][];
                sprite.offsetsY = new byte[frameCount][];
            }
            int j = 0;
            while (j < frameCount) {
                if (type == 2) {
                    sprite.offsetsX[j] = new byte[4];
                    dis.readFully(sprite.offsetsX[j], 0, 4);
                    sprite.offsetsY[j] = new byte[4];
                    dis.readFully(sprite.offsetsY[j], 0, 4);
                }
                int regionsInFrame = dis.readUnsignedByte();
                sprite.frames[j] = new byte[regionsInFrame * 4];
                // Frame bytes are kept raw and signed; any unsigned reading is left to the code
                // that uses them.
                dis.readFully(sprite.frames[j], 0, regionsInFrame * 4);
                j = j + 1;
            }
            int sequenceCount = dis.readUnsignedShort();
            sprite.counts = new byte[sequenceCount];
            sprite.sequences = new byte[sequenceCount][];
            int k = 0;
            while (k < sequenceCount) {
                int stepCount = dis.readUnsignedByte();
                // The count is kept as a byte, so 200 steps read back as -56 from counts, while
                // the sequence still holds 400 bytes.
                sprite.counts[k] = (byte)stepCount;
                sprite.sequences[k] = new byte[stepCount * 2];
                dis.readFully(sprite.sequences[k], 0, stepCount * 2);
                k = k + 1;
            }
            dis.close();
            System.out.println(fileName + "   ok");
            return sprite;
        } catch (Exception e) {
            System.out.println("no " + fileName);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only between the drawSlide call that clamps the bars at half the screen and reverses
     * the speed, and the next call, which moves them again.
     */
    public final boolean isSlideFinished() {
        return this.slideSpeed < 0 & this.slideOffset == (screenHeight >> 1);
    }

    public final void setSlideState(int newState) {
        this.slideState = (byte)newState;
    }

    /**
     * Puts the slide fields back to the values that the constructor and case 0 of drawSlide use.
     */
    public final void resetSlide() {
        this.slideOffset = 0;
        this.slideState = 0;
        this.slideSpeed = 6;
    }

    /**
     * A state-2 slide that has stopped at a quarter has speed 0, so it reports inactive even while
     * the bars show.
     */
    public final boolean isSlideActive() {
        return this.slideSpeed != 0 & this.slideOffset != 0;
    }

    // Animates black bars growing from the top and bottom edges.
    public final void drawSlide(Graphics g) {
        // The offset moves before the state checks, so each clamp or stop below works on the new
        // value.
        if (this.slideState != 0) {
            this.slideOffset = (short)(this.slideOffset + this.slideSpeed);
        }
        switch (this.slideState) {
            case 0:
                this.slideOffset = 0;
                this.slideState = 0;
                this.slideSpeed = 6;
                break;
            case 1:
                // With a height of 208 the bars grow 6, 12 and so on to 102, then 108, which is
                // clamped to 104; they shrink back to -4, and then the state returns to 0.
                if (this.slideOffset > screenHeight >> 1 & this.slideSpeed > 0) {
                    this.slideOffset = (short)(screenHeight >> 1);
                    this.slideSpeed = -6;
                } else if (this.slideOffset < 0 & this.slideSpeed < 0) {
                    this.slideState = 0;
                }
                break;
            case 2:
            case 3:
                // State 2 grows to 54 on a 208 screen, the first step at or past 52, then holds
                // with speed 0. Switching to state 3 sets the speed to -6 and shrinks the bars;
                // once the offset is at or below -6, the state goes back to 0.
                if (this.slideOffset >= screenHeight >> 2 & this.slideSpeed > 0 & this.slideState == 2) {
                    this.slideSpeed = 0;
                } else if (this.slideOffset != 0 & this.slideState == 3) {
                    this.slideSpeed = -6;
                }
                if (this.slideOffset <= -6 & this.slideSpeed < 0) {
                    this.slideState = 0;
                }
                break;
        }
        int originalColor = g.getColor();
        setColor(0);
        g.fillRect(0, 0, screenWidth, this.slideOffset);
        g.fillRect(0, screenHeight - this.slideOffset, screenWidth, this.slideOffset);
        setColor(originalColor);
    }

    /**
     * Fills 20-pixel tiles from the current offsets: a checkerboard of colorA and colorB when
     * image is null, otherwise image drawn at every tile. Each call moves the pattern 2 pixels up
     * and left. The 200-pixel wrap is 10 tiles, an even count, so the checker colors line up after
     * the jump.
     */
    public final void drawScrollingBackground(Graphics g, int colorA, int colorB, Image image) {
        int y = this.bgOffsetY;
        int row = 0;
        while (y < screenHeight) {
            int x = this.bgOffsetX;
            int col = 0;
            while (x < screenWidth) {
                if (image == null) {
                    g.setColor(((col + row) & 1) == 0 ? colorA : colorB);
                    g.fillRect(x, y, 20, 20);
                } else {
                    g.drawImage(image, x, y, 0);
                }
                x += 20;
                col++;
            }
            y += 20;
            row++;
        }
        this.bgOffsetX -= 2;
        this.bgOffsetY -= 2;
        if (this.bgOffsetX < -200) {
            this.bgOffsetX += 200;
        }
        if (this.bgOffsetY < -200) {
            this.bgOffsetY += 200;
        }
    }

    public final void resetProgress(boolean isLastResource) {
        this.loadProgress = 0;
    }

    /**
     * Keeps only the first error: while state is 14, later calls change nothing, so errorMessage
     * and savedState describe the first failure. It is static so that the static loaders and the
     * worker thread can call it.
     */
    public static void reportError(Exception e, String message) {
        if (state != 14) {
            savedState = state;
            errorMessage = message + "err:" + e.toString();
            System.out.println("\n" + errorMessage + "\n");
            e.printStackTrace();
            state = 14;
        }
    }
    /**
     * Wraps the message to the screen width in pixels and draws it from y 10 down, one row per
     * lineHeight. It draws through graphics, so it must run inside a paint.
     */
    public static void drawError() {
        int i;
        String[] wrappedMessage;

        wrappedMessage = wrapText(errorMessage, screenWidth, false);
        for (i = 0; i < wrappedMessage.length; i++) {
            drawColoredString(wrappedMessage[i], 0, 10 + i * lineHeight, 0, 16777215);
        }
    }


    /**
     * The static thread field allows one loop thread at a time. runState is set before start so
     * that run does not return at once.
     */
    public final void startThread() {
        if (thread == null) {
            this.runState = 1;
            thread = new Thread(this);
            logLine("mainThreadRuning");
            thread.start();
        }
    }

    /**
     * Does not wait for the thread; the frame in progress finishes, and run then leaves its loop.
     */
    public final void stopThread() {
        this.runState = 0;
        thread = null;
    }

    public final void drawLoadingScreen(Graphics g) {
        // Looping bar while loadStep runs: progress rises by 1 per paint and wraps to 0 at
        // progressMax minus 1.
        if (this.loading & !this.loadFinished) {
            clearScreen(g, 0);
            this.progress = this.progress + 1;
            drawProgressBar(g, 0, screenHeight - 1, this.progress, screenWidth, 1, this.progressMax);
            if (this.progress > this.progressMax - 1) {
                this.progress = 0;
            }
        } else if (!this.loading & this.progress < this.progressMax & !this.loadFinished) {
            this.progress += 5;
            clearScreen(g, 0);
            drawProgressBar(g, 0, screenHeight - 1, this.progress, screenWidth, 1, this.progressMax);
        } else if (this.loading && this.loadFinished) {
            this.progress++;
            g.setColor(16765589);
            g.fillRect(0, (screenHeight - loadingImage.getWidth() >> 1) - 3, screenWidth, 22);
            g.setColor(7340803);
            g.drawRect(0, (screenHeight - loadingImage.getWidth() >> 1) - 3, screenWidth - 1, 22);
            g.drawImage(loadingImage, screenWidth - loadingImage.getWidth() >> 1, screenHeight - loadingImage.getWidth() >> 1, 0);
        } else if (!this.loading && this.progress < this.progressMax && this.loadFinished) {
            this.progress = this.progressMax;
            g.setColor(16765589);
            g.fillRect(0, (screenHeight - loadingImage.getWidth() >> 1) - 3, screenWidth, 22);
            g.setColor(7340803);
            g.drawRect(0, (screenHeight - loadingImage.getWidth() >> 1) - 3, screenWidth - 1, 22);
            g.drawImage(loadingImage, screenWidth - loadingImage.getWidth() >> 1, screenHeight - loadingImage.getWidth() >> 1, 0);
        }
    }

    // Runs loadStep on a background thread, then switches to the target state.
    public final void startLoading(final int targetState, boolean showBanner) {
        // Constructing this anonymous Runnable starts its own thread from the initializer, so
        // loading begins at once and nothing keeps a reference to it. loadFinished is set from
        // showBanner: true shows the banner, false the progress bar. Either way completion waits
        // until the paint-driven progress reaches progressMax.
        new Runnable() {
            // Target state passed to loadStep and applied when loading completes.
            byte stateValue = 0;
            final GameCanvas outer = GameCanvas.this;

            {
                // Records the state in force before loading begins.
                prevState = GameCanvas.currentState();
                // Switches paint to the loading screen and makes run skip update until the worker
                // finishes.
                GameCanvas.this.initDone = false;
                GameCanvas.this.loading = true;
                GameCanvas.this.loadFinished = showBanner;
                GameCanvas.this.progress = 0;
                this.stateValue = (byte) targetState;
                // The worker starts before the music stops below, so loadStep can already be
                // running at that point.
                new Thread(this).start();
                System.out.println("\tStart");
                // Stops any playing music for the load; the completion branches restart it.
                if (player != null) {
                    GameCanvas.stopMusic();
                }
            }

            public final void run() {
                // Polls until one of the two completion branches sets initDone.
                while (!outer.initDone) {
                    if (outer.loading) {
                        try {
                            // A step that returns normally clears loading, so loadStep runs once
                            // per startLoading unless it sets loading again. If it throws, loading
                            // stays true, reportError enters state 14, and the step is tried again
                            // on the next pass.
                            outer.loadStep(this.stateValue);
                            Thread.sleep(15);
                            outer.loading = false;
                            // Adds 10 unless that would come within 10 of progressMax, so this
                            // thread never completes the bar itself.
                            if (outer.progress < outer.progressMax - 10) {
                                outer.progress += 10;
                            }
                        } catch (Exception e) {
                            reportError(e, "\t!!iniRun");
                        }
                    } else if (!outer.loading && outer.progress >= outer.progressMax && !outer.loadFinished) {
                        outer.initDone = true;
                        outer.progressMax = 100;
                        // Writes state directly rather than through changeState, so lastState and
                        // prevState are not updated here.
                        setState(this.stateValue);
                        if (player != null) {
                            outer.playMusic(-1);
                        }
                        System.out.println("\tOk true");
                    } else if (outer.loadFinished && outer.progress >= outer.progressMax) {
                        outer.initDone = true;
                        outer.progressMax = 100;
                        setState(this.stateValue);
                        if (player != null) {
                            outer.playMusic(-1);
                        }
                        System.out.println("\tisLEnd true");
                    }
                }
            }
        };
    }
    /**
     * Prints without a line break, and only when logEnabled is set.
     */
    public static void logText(String msg) {
        if (logEnabled) {
            System.out.print(msg);
        }
    }

    /**
     * Picks the MIME type from the exact suffix "mid", "wav" or "mp3", lower or upper case; any
     * other suffix, mixed case included, passes a null type. The player is realized, set to volume
     * level 99 of 100 and left stopped. Any failure goes to reportError.
     */
    public final void loadMusic(String fileName) {
        String mimeType;
        InputStream inputStream;

        try {
            inputStream = getClass().getResourceAsStream("/" + fileName);
            mimeType = null;
            if (hasExtension(fileName, "mid") | hasExtension(fileName, "MID")) {
                mimeType = "audio/midi";
            } else if (hasExtension(fileName, "wav") | hasExtension(fileName, "WAV")) {
                mimeType = "audio/x-wav";
            } else if (hasExtension(fileName, "mp3") | hasExtension(fileName, "MP3")) {
                mimeType = "audio/mpeg";
            }
            logLine("fileName[i] " + fileName + "  " + mimeType);
            player = Manager.createPlayer(inputStream, mimeType);
            player.realize();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(99);
            player.stop();
        } catch (Exception e) {
            reportError(e, "mus");
        }
    }
    /**
     * Plain suffix match without a dot, so "xmid" also matches "mid".
     */
    public static final boolean hasExtension(String fileName, String extension) {
        return fileName.endsWith(extension);
    }

    /**
     * Returns true only when it starts the player. A player that is already started, or one not in
     * the REALIZED or PREFETCHED state, is left alone and gives false, as does any musicEnabled
     * value other than 1.
     */
    public final boolean playMusic(int loopCount) {
        try {
            // A loop count of -1 loops indefinitely. Calling this before loadMusic has created a
            // player goes to reportError.
            if (this.musicEnabled == MUSIC_ENABLED_FLAG
                    & (player.getState() == Player.PREFETCHED | player.getState() == Player.REALIZED)) {
                player.setLoopCount(loopCount);
                player.start();
                return true;
            }
        } catch (Exception e) {
            reportError(e, "pl");
        }
        return false;
    }

    /**
     * Returns true only when it stopped a started player; a null or idle player gives false.
     */
    public static boolean stopMusic() {
        try {
            // Rewinding first makes the next start play from the beginning. isMirrored returns
            // false here, so the player is never deallocated.
            if (player != null && player.getState() == Player.STARTED) {
                player.setMediaTime(0);
                logLine("STOP");
                player.stop();
                if (isMirrored()) {
                    player.deallocate();
                    logLine("deallocate()");
                }
                return true;
            }
        } catch (Exception e) {
            reportError(e, "soundStop");
        }
        return false;
    }

    /**
     * hasRecord(recordId - 1) requires at least recordId records, so record 2 needs two. The bytes
     * are decoded as big-endian ints, and trailing bytes beyond a multiple of four are ignored. A
     * missing store returns null without an error; any other failure sets status 5 and enters
     * state 14.
     */
    public final int[] readRecord(int recordId) {
        RecordStore rs = null;
        byte[] dataBuffer = null;
        int[] scores = null;
        try {
            if (!hasRecord(recordId - 1)) {
                return null;
            }
            this.statusText = statusMessages[3];
            rs = RecordStore.openRecordStore("rs_name", false);
            dataBuffer = rs.getRecord(recordId);
            scores = new int[dataBuffer.length / 4];
            for (int i = 0; i < scores.length; i++) {
                scores[i] = readInt(dataBuffer, i * 4);
            }
            rs.closeRecordStore();
            this.statusText = statusMessages[4];
            return scores;
        } catch (Exception e) {
            this.statusText = statusMessages[5];
            e.printStackTrace();
            reportError(e, "Lo D");
            return null;
        }
    }

    // Record 1 holds the music setting, record 2 the saved game data.
    public final void saveRecords(int[] scores, boolean onlySaveVolume) {
        try {
            DataOutputStream dataOutput = null;
            byte[] dataBuffer = null;
            ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteArrayOutput);
            RecordStore rs = RecordStore.openRecordStore("rs_name", true);
            // The status starts as the save-failed text and changes to success only at the end, so
            // any early exit or exception leaves it at index 2.
            this.statusText = statusMessages[2];

            if (!onlySaveVolume) {
                // A null array saves nothing and returns, with the status still at index 2.
                if (scores == null) {
                    dataOutput.close();
                    rs.closeRecordStore();
                    return;
                }
                int i = 0;
                while (i < scores.length) {
                    dataOutput.writeInt(scores[i]);
                    i++;
                }
                dataBuffer = byteArrayOutput.toByteArray();
                // With two or more records, record 2 is overwritten. With none, the music setting
                // is added first so the data is added second; with exactly one, the data is added
                // next to it.
                if (rs.getNumRecords() > 1) {
                    rs.setRecord(2, dataBuffer, 0, dataBuffer.length);
                } else {
                    if (rs.getNumRecords() < 1) {
                        byte[] musicBuffer = intToBytes(this.musicEnabled);
                        rs.addRecord(musicBuffer, 0, musicBuffer.length);
                    }
                    rs.addRecord(dataBuffer, 0, dataBuffer.length);
                }
            } else {
                dataBuffer = intToBytes(this.musicEnabled);
                // A music-only save overwrites record 1 when any record exists, otherwise it adds
                // the first one.
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, dataBuffer, 0, dataBuffer.length);
                } else {
                    rs.addRecord(dataBuffer, 0, dataBuffer.length);
                }
            }
            dataOutput.close();
            rs.closeRecordStore();
            this.statusText = statusMessages[1];
        } catch (Exception e) {
            this.statusText = statusMessages[2];
            e.printStackTrace();
        }
    }

    /**
     * True when the "rs_name" store exists and has more than minRecords records. The store is
     * opened without creating it, so a missing store throws and gives false.
     */
    public static boolean hasRecord(int minRecords) {
        try {
            RecordStore rs = RecordStore.openRecordStore("rs_name", false);
            if (rs.getNumRecords() > minRecords) {
                rs.closeRecordStore();
                return true;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public final Counter createCounter() {
        return new Counter();
    }

    // Menu cursor that wraps around between 0 and a maximum value.
    public static class Counter {
        /**
         * Cursor position, kept from 0 to the maxValue last passed to handle, both ends included.
         */
        public int value;

        public final void reset() {
            this.value = 0;
        }

        public final void handle(int keyCode, int maxValue, int step) {
            int direction;
            // Codes 1 and KEY_NUM2 move up, codes 2 and KEY_NUM8 move down, and all others are
            // ignored.
            switch (keyCode) {
                case 1:
                case KEY_NUM2:
                    direction = UP;
                    break;
                case 2:
                case KEY_NUM8:
                    direction = DOWN;
                    break;
                default:
                    return;
            }
            move(direction, maxValue, step);
        }

        /**
         * Wraps to the far end instead of by remainder: with max 4 and step 1, moving up from 0
         * gives 4 and moving down from 4 gives 0; with step 2, moving up from 1 also lands on 4.
         * The byte cast turns a maxValue above 127 negative, so 200 acts as -56.
         */
        private void move(int direction, int maxValue, int step) {
            if (direction == UP) {
                this.value -= step;
                if (this.value >= 0) {
                    return;
                }
                this.value = (byte) maxValue;
            } else {
                if (direction != DOWN) {
                    return;
                }
                this.value += step;
                if (this.value <= (byte) maxValue) {
                    return;
                }
                this.value = 0;
            }
        }

        public static boolean isFireKey(int keyCode) {
            // True for codes 5 and KEY_NUM5.
            return keyCode == 5 | keyCode == KEY_NUM5;
        }
    }

    /**
     * Saves the state and stops music unless the state is already 8, then sets 8 directly,
     * bypassing changeState. showNotify does nothing, so state stays 8 until something else
     * changes it.
     */
    public void hideNotify() {
        if (state != 8) {
            savedState = state;
            if (player != null) {
                stopMusic();
            }
            prevState = state;
            state = 8;
        }
    }

    public void showNotify() {
    }

    /**
     * A first press stores holdKey and starts the timer. A second press of the same key, while
     * holdLast is 0, moves it to holdLast and clears holdKey, which marks a double press. A
     * different key pressed while both are set clears everything.
     */
    public final void handleHold(int keyCode) {
        if (this.holdKey == 0) {
            this.holdKey = keyCode;
            this.holdTimer = 0;
        } else if (holdLast == 0 & this.holdKey == keyCode) {
            this.holdKey = 0;
            holdLast = keyCode;
        } else if (holdLast != 0 & this.holdKey != 0 & this.holdKey != holdLast) {
            resetHold();
        }
    }

    /**
     * Because & evaluates both sides, the timer also counts while no key is pending; handleHold
     * zeroes it when it stores a key. A pending key is dropped on the fifth frame after the press,
     * about 275 ms at the default 55-ms frame.
     */
    public final void updateHold() {
        if (this.holdKey != 0 & this.holdTimer++ >= 4) {
            resetHold();
        }
    }

    public final void resetHold() {
        this.holdKey = 0;
        this.holdTimer = 0;
        holdLast = 0;
    }

    /**
     * A score must be strictly higher than a row to take it; ties do not displace. The adjacent
     * swaps move the lower rows down one and rotate the old last entry into rankIndex. With names
     * A to E and rank 1 the names become A, E, B, C, D, and the score replaces that row's value.
     * The table is not saved here, and the state always changes to 22.
     */
    public final void recordScore() {
        this.rankIndex = -1;
        this.newHighScore = false;
        loadHighScores();
        for (int i = 0; i < highScores.length; i = i + 1) {
            if (this.score > highScores[i]) {
                this.newHighScore = true;
                this.rankIndex = i;
                break;
            }
        }
        if (this.newHighScore) {
            this.entryPending = 0;
            for (int j = highScores.length - 1; j > this.rankIndex; j--) {
                int tempScore = highScores[j];
                highScores[j] = highScores[j - 1];
                highScores[j - 1] = tempScore;
                String tempName = highScoreNames[j];
                highScoreNames[j] = highScoreNames[j - 1];
                highScoreNames[j - 1] = tempName;
            }
            highScores[this.rankIndex] = this.score;
        }
        changeState(22);
    }

    /**
     * Rows start at y 40 with a spacing of screenHeight minus 40, divided by the row count: 33 on
     * a 208 screen. Names sit left of the quarter-width mark and scores start three digit widths
     * left of the three-quarter mark. The selected row shows nameLetters with an underline under
     * selectedColumn. Text strips have 26 cells and score strips 10, and a null strip falls back
     * to the font.
     */
    public final void drawHighScores(Graphics g, Image titleImage, Image pxText,
                                 Image pxScore, int selectedEntry,
                                 int selectedColumn, int highlightColor) {
        g.setFont(font);
        g.setColor(highlightColor);
        if (titleImage != null) {
            g.drawImage(titleImage, screenWidth / 2,
                        titleImage.getHeight(),
                        Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawString("高分榜", screenWidth / 2, 4,
                         Graphics.TOP | Graphics.HCENTER);
        }
        int xOffset = screenWidth / 4 - font.charWidth('A') * nameLetters.length;
        int spacing = (screenHeight - 40) / highScoreNames.length;
        int scoreXOffset = screenWidth / 4 * 3 - font.charWidth('0') * 6 / 2;
        for (int i = 0; i < highScoreNames.length; i++) {
            if (i == selectedEntry) {
                g.setColor(16776960);
                for (int j = 0; j < highScoreNames[i].length(); j++) {
                    if (pxText != null) {
                        int charWidth = pxText.getWidth() / 26;
                        int charHeight = pxText.getHeight();
                        int xPos = xOffset + j * charWidth;
                        int yPos = 40 + spacing * i;
                        drawText(pxText,
                                 new StringBuffer().append(nameLetters[j]).toString(),
                                 xPos, yPos, 0,
                                 charWidth, charHeight, -1);
                        int underlineX = xOffset + selectedColumn * charWidth;
                        int underlineY = yPos + charHeight + 1;
                        g.setColor(0);
                        g.drawRect(underlineX, underlineY - 1, charWidth, 3);
                        g.setColor(16776960);
                        g.drawLine(underlineX, underlineY, underlineX + charWidth, underlineY);
                        g.drawLine(underlineX, underlineY + 1, underlineX + charWidth, underlineY + 1);
                    } else {
                        g.drawChar(nameLetters[j],
                                   xOffset + j * font.charWidth('A') * 2,
                                   40 + spacing * i,
                                   Graphics.TOP | Graphics.LEFT);
                        g.setColor(16711680);
                        int underlineY = 40 + spacing * i + font.getHeight() + 1;
                        int underlineX = xOffset + selectedColumn * font.charWidth('A') * 2 - 1;
                        g.drawLine(underlineX, underlineY, underlineX + font.charWidth('A'), underlineY);
                        g.setColor(highlightColor);
                    }
                }
            } else {
                for (int j = 0; j < highScoreNames[i].length(); j++) {
                    if (pxText != null) {
                        int charWidth = pxText.getWidth() / 26;
                        int charHeight = pxText.getHeight();
                        drawText(pxText,
                                 new StringBuffer().append(highScoreNames[i].charAt(j)).toString(),
                                 xOffset + j * font.charWidth('A') * 2,
                                 40 + spacing * i,
                                 0, charWidth,
                                 charHeight, -1);
                    } else {
                        g.drawChar(highScoreNames[i].charAt(j),
                                   xOffset + j * font.charWidth('A') * 2,
                                   40 + spacing * i,
                                   Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            if (pxScore != null) {
                int charWidth = pxScore.getWidth() / 10;
                int charHeight = pxScore.getHeight();
                drawText(pxScore,
                         new StringBuffer().append(highScores[i]).toString(),
                         scoreXOffset, 40 + spacing * i,
                         0, charWidth, charHeight,
                         -1);
            } else {
                g.drawString(new StringBuffer().append(highScores[i]).toString(),
                             scoreXOffset,
                             40 + spacing * i,
                             Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Writes five ints and then five UTF strings into record 1 of the "RLS" store, creating the
     * store if needed. Any failure is ignored.
     */
    public static void saveHighScores() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            RecordStore rs = RecordStore.openRecordStore("RLS", true);
            for (int i = 0; i < highScores.length; i++) {
                dos.writeInt(highScores[i]);
            }
            for (int i = 0; i < highScoreNames.length; i++) {
                dos.writeUTF(highScoreNames[i]);
            }
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
            } else {
                rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Opening creates the store if it is missing; reading record 1 of an empty store then throws,
     * the exception is ignored, and the defaults stay. A read that fails partway leaves earlier
     * entries loaded and the rest unchanged.
     */
    public static void loadHighScores() {
        try {
            RecordStore rs = RecordStore.openRecordStore("RLS", true);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(bin);
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = din.readInt();
            }
            for (int i = 0; i < highScoreNames.length; i++) {
                highScoreNames[i] = din.readUTF();
            }
        } catch (Exception e) {
        }
    }

    // Reads a big-endian int.
    public static int readInt(byte[] data, int offset) {
        // The masks stop sign extension: bytes 0, 0, 1, 2 give 258, and a leading byte of 0x80
        // gives a negative result.
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 |
                                 (data[offset + 2] & 0xFF) << 8 |
                                 (data[offset + 3] & 0xFF);
    }

    // Writes an int as four big-endian bytes.
    public static byte[] intToBytes(int value) {
        // The arithmetic shift carries the sign, so -1 gives four 0xFF bytes; readInt turns these
        // bytes back into the same value.
        int current = value;
        byte[] bytes = new byte[4];
        for (int i = bytes.length - 1; i > -1; i--) {
            bytes[i] = (byte) current;
            current = current >> 8;
        }
        return bytes;
    }

    public static byte currentState() {
        return state;
    }

    /**
     * Writes the state directly, skipping the lastState and prevState bookkeeping that changeState
     * performs.
     */
    public static void setState(byte s) {
        state = s;
    }
}
