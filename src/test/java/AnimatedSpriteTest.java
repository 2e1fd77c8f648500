/*
 * Builds an AnimatedSprite over a hand-made 8x4 sheet and checks it against the pixels and the
 * state it exposes. One test covers how long each sequence step lasts and how a queued sequence
 * takes over. Another covers where a flipped part lands given its offset, and the last where
 * SpriteBase puts a centred image. Each test draws into a 30x30 image through the Graphics made in
 * setUp.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class AnimatedSpriteTest {
    private static final int YELLOW = 0xFFFF00, RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;
    private AnimatedSprite sprite;
    private Image screen;
    private Graphics g;

    /**
     * An 8x4 sheet: region 0 is yellow, region 1 (from x 4) has a red, green, blue and white
     * quadrant. Frame 0 shows region 0; frames 1, 2 and 3 show region 1 flipped horizontally,
     * vertically and both ways. Sequence 0: frame 0 for 2 ticks, frame 1 for 3; sequence 1:
     * frames 2 and 3 for a tick each.
     */
    @Before
    public void setUp() throws Exception {
        // The painting thread is stopped so that only these draws move the sprite's state.
        Emulator.startWithoutPainting();
        int[] rgb = new int[32];
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 8; x++) {
                int[] quadrants = { RED, GREEN, BLUE, WHITE };
                // On the right half the quadrant index is (y / 2) * 2 + (x - 4) / 2, so x 6, y 1
                // gives 1, green, and x 4, y 3 gives 2, blue.
                rgb[y * 8 + x] = 0xFF000000 | (x < 4 ? YELLOW : quadrants[(y / 2) * 2 + (x - 4) / 2]);
            }
        }
        SpriteData data = new SpriteData();
        data.regions = new short[] { 0, 0, 4, 4, 4, 0, 4, 4 };
        data.frames = new byte[][] { { 0, 0, 0, 0 }, { 1, 1, 4, 0 }, { 1, 2, 0, 4 }, { 1, 3, 4, 4 } };
        data.sequences = new byte[][] { { 0, 2, 1, 3 }, { 2, 1, 3, 1 } };
        data.counts = new byte[] { 2, 2 };
        sprite = new AnimatedSprite(Image.createRGBImage(rgb, 8, 4, false), data);
        sprite.setImageAt(sprite.image, 0, 10, 10);
        screen = Image.createImage(30, 30);
        g = screen.getGraphics();
    }

    @Test
    public void stepsLastTheirDurationAndAQueuedSequenceTakesOverOnTheWrap() {
        int[] frames = new int[5];
        for (int i = 0; i < 5; i++) {
            assertFalse(sprite.finished);
            sprite.drawRelative(g, false, 0, 0);
            frames[i] = sprite.state[0];
        }
        // state[0] holds the frame: after five draws both steps have passed and frame 0 is back,
        // with finished set at the wrap.
        assertArrayEquals(new int[] { 0, 1, 1, 1, 0 }, frames);
        assertTrue(sprite.finished);

        sprite.setPendingSequence(1, 0);
        // With sequence 0 finished, the first frame of the queued sequence, 2, is current at once;
        // state[1] shows sequence 1 after the next draw, and 0 again once its two one-tick steps
        // are done.
        assertEquals(2, sprite.state[0]);
        sprite.drawRelative(g, false, 0, 0);
        assertEquals(1, sprite.state[1]);
        sprite.drawRelative(g, false, 0, 0);
        assertEquals(0, sprite.state[1]);
        assertEquals(0, sprite.state[0]);
        assertFalse(sprite.finished);
    }

    @Test
    public void aFlippedPartIsDrawnWithItsOffsetAsItsRightOrBottomEdge() {
        // Each row lists top-left, top-right, bottom-left and bottom-right; unflipped, region 1
        // reads red, green, blue, white.
        int[][] expected = { { GREEN, RED, WHITE, BLUE }, { BLUE, WHITE, RED, GREEN }, { WHITE, BLUE, GREEN, RED } };
        for (int frame = 1; frame <= 3; frame++) {
            g.setColor(0);
            g.fillRect(0, 0, 30, 30);
            sprite.state[0] = frame;
            sprite.drawRelative(g, true, 0, 0);
            // The sprite is at (10, 10) and frame 1 has an x offset of 4, so the flipped cell's
            // right edge is 14: it covers x 10 to 13, and x 9 and x 14 stay black.
            int[] seen = { Emulator.pixel(screen, 10, 10), Emulator.pixel(screen, 12, 10), Emulator.pixel(screen, 10, 12), Emulator.pixel(screen, 12, 12) };
            assertArrayEquals(expected[frame - 1], seen);
            // Only the part's cell is drawn, not the rest of the sheet.
            assertEquals(0, Emulator.pixel(screen, 9, 11));
            assertEquals(0, Emulator.pixel(screen, 14, 11));
            assertEquals(0, Emulator.pixel(screen, 11, 14));
            assertEquals(0, Emulator.pixel(screen, 11, 9));
        }
    }

    @Test
    public void spriteBaseDrawsFromItsPositionLessTheOffsetAtTheTopLeft() {
        SpriteBase base = new SpriteBase();
        base.setImageAt(sprite.image, Graphics.HCENTER | Graphics.VCENTER, 10, 10);
        base.drawAt(g, 4, 2);
        // The 8x4 image centred on (10, 10) has its top-left at (6, 8): image x 0 is yellow there
        // and image x 4 is red at x 10, while one pixel to the left or above stays white.
        assertEquals(YELLOW, Emulator.pixel(screen, 6, 8));
        assertEquals(RED, Emulator.pixel(screen, 10, 8));
        assertEquals(WHITE, Emulator.pixel(screen, 5, 8));
        assertEquals(WHITE, Emulator.pixel(screen, 6, 7));
    }
}
