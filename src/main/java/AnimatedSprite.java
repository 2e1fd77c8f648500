/*
 * Plays timed frame sequences from a SpriteData and draws each frame as a set of image regions.
 * The state array is the live cursor: [0] frame index, [1] sequence, [2] step within the sequence,
 * [3] ticks spent on that step. changeAnimation and resetAnimation set the cursor. drawAnimation
 * draws the current frame through drawFrame and then calls advanceFrame. A sequence queued in
 * pendingSequence replaces the current one once it wraps.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends SpriteBase {
    public static int baseValue = 140;

    public static int sequenceIndex;
    public static int lastIndex;

    public byte mode;
    public byte paletteId;
    public byte layer;
    public SpriteData spriteData;
    public byte flipX;
    public byte flipY;
    public int loopCount;

    public String label;

    public boolean visible;
    public byte stepSize;

    public static boolean isMirrorType(int type) {
        return type == 3
                | type == 4
                | type == 21
                | type == 22
                | type == 9;
    }

    public static boolean isRotatedType(int type) {
        return type == 6
                | type == 7
                | type == 18
                | type == 19;
    }

    public byte repeatDelay;
    public int[] state;
    /**
     * Sequence to switch to when the current one wraps; -1 turns the switch off, and a value equal
     * to state[1] means nothing is queued.
     */
    private int pendingSequence;
    /**
     * When not -1, drawAnimation draws this frame instead of state[0] while the sequence keeps
     * advancing.
     */
    private int frameOverride;
    public boolean finished;
    public boolean paused;

    public AnimatedSprite() {

        visible = true;
        stepSize = 4;
        state = new int[4];
        pendingSequence = state[0];
        frameOverride = -1;

        image = Image.createImage(10, 10);
        spriteData = new SpriteData();
        spriteData.sequences = new byte[10][10];

    }

    public AnimatedSprite(Image image, SpriteData spriteData) {
        visible = true;
        stepSize = 4;
        state = new int[4];
        pendingSequence = state[0];
        frameOverride = -1;

        this.image = image;
        this.spriteData = spriteData;
    }

    public final void setAnimation(int index) {
        changeAnimation(index, false);
    }

    /**
     * Starts sequence index at once and queues next as the sequence to play after it wraps; the
     * byte cast keeps only the low 8 bits.
     */
    public final void setPendingSequence(int index, int next) {
        changeAnimation(index, false);
        pendingSequence = (byte) next;
    }

    /**
     * Restarts only when restart is true or the sequence differs; returns true when that sequence
     * was already playing and was left alone.
     */
    public final boolean changeAnimation(int nextAnim, boolean restart) {
        if (restart | nextAnim != state[1]) {
            resetAnimation(nextAnim);
            // Matching the new sequence clears any switch queued by setPendingSequence.
            pendingSequence = nextAnim;
            return false;
        }

        return true;
    }

    /**
     * Rewinds to step 0 with no ticks spent, loads that step's frame, and clears finished, the
     * override and any queued sequence.
     */
    private void resetAnimation(int anim) {
        state[2] = 0;
        state[3] = 0;
        state[1] = anim;
        state[0] = readFrameIndex(state[1], state[2]);
        finished = false;
        frameOverride = -1;
        pendingSequence = state[1];
    }

    /**
     * Sequences store (frame, duration) byte pairs, so step n's frame sits at index 2n and is read
     * unsigned as 0..255; step 3, for example, reads byte 6.
     */
    private int readFrameIndex(int anim, int step) {
        return spriteData.sequences[anim][step << 1] & 255;
    }

    /**
     * Called once per drawn tick. The step's duration is its odd byte, compared as a signed byte:
     * with duration 3 the step holds for three calls, and with 0 or a value above 127 it moves on
     * at every call. Past step counts[sequence] - 1 it wraps to step 0 and returns true once,
     * which drawAnimation stores in finished.
     */
    private static boolean advanceFrame(AnimatedSprite sprite) {
        boolean looped = false;

        sprite.state[3]++;
        if (sprite.state[3] < sprite.spriteData.sequences[sprite.state[1]][(sprite.state[2] << 1) + 1]) {
            return false;
        }

        sprite.state[2]++;
        if (sprite.state[2] > sprite.spriteData.counts[sprite.state[1]] - 1) {
            sprite.state[2] = 0;
            looped = true;
        }

        sprite.state[0] = sprite.readFrameIndex(sprite.state[1], sprite.state[2]);
        sprite.state[3] = 0;
        return looped;
    }

    public final void drawAnimation(Graphics graphics, int x, int y, boolean paused) {
        if (this.paused || state[0] == -1) {
            return;
        }

        drawFrame(this, graphics, x, y, frameOverride != -1 ? frameOverride : state[0]);

        // The paused argument only stops advancing, while the paused field also stops drawing.
        if (!paused) {
            finished = advanceFrame(this);

            // On a wrap with a different sequence queued, the sprite switches to it.
            // changeAnimation returns false for a real change, so finished reads false after the
            // switch, and the queue is emptied by matching state[1].
            if ((finished & pendingSequence != -1) & (pendingSequence != state[1])) {
                finished = changeAnimation(pendingSequence, false);
                pendingSequence = state[1];
            }
        }
    }

    /**
     * paused is passed on to drawAnimation; the offsets are subtracted from the stored position.
     */
    public final void drawRelative(Graphics graphics, boolean paused, int offsetX, int offsetY) {
        drawAnimation(graphics, posX - offsetX, posY - offsetY, paused);
    }

    /**
     * Each frame is a list of 4-byte parts: an unsigned region index (times 4 into regions for x,
     * y, width and height), flip bits, and signed x and y offsets. With flip bit 1 or 2 the offset
     * marks the part's right or bottom edge. Each part clips to its own rectangle and draws the
     * whole image shifted so that only its region shows. For example, region (16,0,8,8) at base
     * (100,50) with offsets (2,-3) and flip 0 clips to (102,47,8,8) and draws the image at
     * (86,47).
     */
    private static void drawFrame(AnimatedSprite sprite, Graphics graphics, int baseX, int baseY, int frame) {
        if (sprite.paused) return;
        byte[] partsRaw = sprite.spriteData.frames[frame];
        DirectGraphics gfx = DirectUtils.getDirectGraphics(graphics);
        int region;
        int flip;
        short sx;
        short sy;
        short sw;
        short sh;
        int mirrX;
        int mirrY;
        int x;
        int y;
        int off1;
        int off2;
        int left;
        int top;
        for (int part = 0; part < sprite.spriteData.frames[frame].length; part += 4) {
            region = partsRaw[part] & 0xFF;
            region <<= 2;

            flip = partsRaw[part + 1] & 0xFF;

            sx = sprite.spriteData.regions[region];
            sy = sprite.spriteData.regions[region + 1];
            sw = sprite.spriteData.regions[region + 2];
            sh = sprite.spriteData.regions[region + 3];

            mirrX = (flip & 1) != 0 ? 1 : 0;
            mirrY = (flip & 2) != 0 ? 1 : 0;

            x = baseX;
            y = baseY;
            off1 = partsRaw[part + 2];
            off2 = partsRaw[part + 3];

            x += off1;
            y += off2;

            left = x - (mirrX != 0 ? sw : 0);
            top = y - (mirrY != 0 ? sh : 0);
            graphics.setClip(left, top, sw, sh);
            // For a flipped part the whole image is drawn flipped, so the region's source x is
            // counted from the right edge as width - (sx + sw); cases 2 and 3 do the same for y.
            // Flip values above 3 draw nothing.
            switch (flip) {
                case 0:
                    gfx.drawImage(sprite.image, left - sx, top - sy, 0, 0);
                    break;
                case 1:
                    gfx.drawImage(sprite.image, left - (sprite.image.getWidth() - (sx + sw)), top - sy, 0, 8192);
                    break;
                case 2:
                    gfx.drawImage(sprite.image, left - sx, top - (sprite.image.getHeight() - (sy + sh)), 0, 16384);
                    break;
                case 3:
                    gfx.drawImage(sprite.image, left - (sprite.image.getWidth() - (sx + sw)), top - (sprite.image.getHeight() - (sy + sh)), 0, 180);
                    break;
                default:
                    break;
            }

            // Restores a clip that covers the screen plus 20 extra rows, so later drawing is not
            // confined to the last part.
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight + 20);
        }
    }
}
