/*
 * Checks ResourceLoader against the script.bin and tokens.bin packs with the emulator started
 * without painting. Image entries must decode to the expected size and colours. Sprite entries
 * must yield region, frame, count and sequence tables, and a token entry must yield rows of bytes.
 * Unknown names must give null and leave GameCanvas holding error state 14 and a message.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ResourceLoaderTest {
    private ResourceLoader script;

    @Before
    public void setUp() throws Exception {
        Emulator.startWithoutPainting();
        // The emulator is started before the pack is opened, because the loader builds Image
        // objects and reports failures through GameCanvas.
        script = ResourceLoader.open("script.bin");
    }

    @Test
    public void strippedAndWholePngEntriesBothLoad() {
        Image hero = script.loadImage("hero.png");
        assertEquals(48, hero.getWidth());
        assertEquals(24, hero.getHeight());
        // Checking opposite corners catches a wrong row order or palette that the size alone would
        // miss.
        assertEquals(0xE03030, Emulator.pixel(hero, 0, 0));
        assertEquals(0xA0A0A0, Emulator.pixel(hero, 47, 23));
        Image keys = script.loadImage("key.png");
        assertEquals(120, keys.getWidth());
        assertEquals(0x20A020, Emulator.pixel(keys, 30, 5));
    }

    @Test
    public void aSpriteEntryGivesItsTables() {
        SpriteData hero = script.loadSprite("hero.bin", 0);
        // regions is one flat short array, while frames, counts and sequences are byte tables.
        assertArrayEquals(new short[] { 0, 0, 24, 24, 24, 0, 24, 24 }, hero.regions);
        assertEquals(5, hero.frames.length);
        assertArrayEquals(new byte[] { 1, 1, 24, 0, 0, 1, 48, 0 }, hero.frames[2]);
        // The -2 values show that frame bytes are kept signed.
        assertArrayEquals(new byte[] { 0, 0, 0, -2, 1, 0, 24, -2 }, hero.frames[1]);
        assertArrayEquals(new byte[] { 2, 4, 4, 2 }, hero.counts);
        assertArrayEquals(new byte[] { 4, 8, 0, 4 }, hero.sequences[3]);
        assertNull(hero.offsetsX);
    }

    @Test
    public void aMatrixEntryGivesItsRows() {
        // tokens.bin is a separate pack, and loadTokens returns one byte array per row, here two
        // rows of three.
        byte[][] map = ResourceLoader.open("tokens.bin").loadTokens("map");
        assertArrayEquals(new byte[] { 1, 2, 3 }, map[0]);
        assertArrayEquals(new byte[] { 4, 5, 6 }, map[1]);
        assertEquals(2, map.length);
    }

    @Test
    public void anUnknownNameGivesNullAndTheErrorState() {
        // A sprite that the pack lacks is read from its own file.
        assertArrayEquals(new short[] { 0, 0, 4, 4, 4, 0, 4, 4 }, script.loadSprite("loose.bin", 0).regions);
        assertNull(script.loadSprite("none.bin", 0));
        assertNull(script.loadImage("none.png"));
        // The message names none.png, the image asked for last, after the sprite miss on the line
        // before.
        assertEquals(14, GameCanvas.getState());
        assertTrue(GameCanvas.errorMessage.startsWith("none.png"));
    }
}
