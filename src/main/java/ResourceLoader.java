/*
 * Reads named entries out of one packed resource file. open parses the index: a big-endian 4-byte
 * header length, a one-byte entry count, each entry's name length and name, then every entry's
 * 4-byte offset, then every 4-byte size. Each later read reopens the resource, skips headerLength
 * plus the entry's offset, and parses an image, a byte matrix or sprite tables. loadImage and
 * loadSprite fall back to GameCanvas when that fails.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private ResourceLoader() {}

    /**
     * Returns null after logging if the resource is missing or truncated. The entry count is one
     * byte, so the file can list at most 255 entries.
     */
    public static ResourceLoader open(String fileName) {
        try {
            ResourceLoader loader = new ResourceLoader();
            loader.fileName = fileName;
            // fileName.getClass() is String's class, and the leading '/' makes the path absolute
            // from the resource root.
            DataInputStream stream = new DataInputStream(fileName.getClass().getResourceAsStream('/' + fileName));
            int length = stream.read();
            length = (length & 255) << 24;
            length |= (stream.read() & 255) << 16;
            length |= (stream.read() & 255) << 8;
            length |= stream.read() & 255;
            loader.headerLength = length;
            System.out.println("Headlen " + length);
            length = stream.read();
            loader.names = new String[length];
            byte[][] nameBytes = new byte[length][];
            loader.offsets = new byte[length][];
            loader.sizes = new byte[length][];
            // Names are stored length-then-bytes per entry, but all offsets and then all sizes
            // follow as two separate blocks, which is why three loops run in this order.
            for (int idx = 0; idx < length; idx++) {
                nameBytes[idx] = new byte[stream.read()];
                loader.offsets[idx] = new byte[4];
                loader.sizes[idx] = new byte[4];
                stream.readFully(nameBytes[idx]);
            }

            for (int idx = 0; idx < length; idx++) {
                stream.readFully(loader.offsets[idx]);
                loader.names[idx] = new String(nameBytes[idx]);
            }

            for (int idx = 0; idx < length; idx++) {
                stream.readFully(loader.sizes[idx]);
            }

            stream.close();
            return loader;
        } catch (Exception e) {
            GameCanvas.logText("rBHead err");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A name missing from the index gives -1, readPng fails on offsets[-1] and returns null, and
     * data.length then throws. The fallback therefore covers both absent and unreadable entries.
     */
    public final Image loadImage(String name) {
        try {
            byte[] data = readPng(indexOf(name), 0);
            System.out.println(name + "     ok");
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            GameCanvas.reportError(e, name);
            System.out.println("repair " + name);
            return GameCanvas.loadImage(name);
        }
    }

    /**
     * Returns null when the entry is absent or unreadable, with no fallback.
     */
    public final byte[][] loadTokens(String name) {
        System.out.println(name + "     Tok");
        return readMatrix(indexOf(name));
    }

    public final SpriteData loadSprite(String name, int type) {
        try {
            // readSpriteData catches its own errors and returns null; the sprite's own file is
            // read then.
            SpriteData data = readSpriteData(name, type, indexOf(name));
            return data != null ? data : GameCanvas.loadSpriteData(name, type);
        } catch (Exception e) {
            return GameCanvas.loadSpriteData(name, type);
        }
    }

    /**
     * Matrix layout: a big-endian row count, a big-endian column count, then rows x columns bytes
     * row by row, and one trailing byte that is read and dropped. For example, counts 2 and 3 are
     * followed by 6 data bytes.
     */
    private byte[][] readMatrix(int index) {
        byte[][] result = null;

        try {
            InputStream stream = fileName.getClass().getResourceAsStream('/' + fileName);
            // Entry offsets count from the end of the header, so the stream skips headerLength and
            // then the offset.
            stream.skip(headerLength);
            stream.skip(readInt(offsets[index], 0));
            int rows = stream.read();
            rows = (rows & 255) << 24;
            rows |= (stream.read() & 255) << 16;
            rows |= (stream.read() & 255) << 8;
            rows |= stream.read() & 255;

            int columns = stream.read();
            columns = (columns & 255) << 24;
            columns |= (stream.read() & 255) << 16;
            columns |= (stream.read() & 255) << 8;
            columns |= stream.read() & 255;

            System.out.println("w=" + columns + " h=" + rows);
            result = new byte[rows][columns];

            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    result[row][col] = (byte) stream.read();
                }
            }

            stream.read();
            stream.close();
        } catch (Exception e) {
            GameCanvas.reportError(e, "gMBD");
            result = null;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * flag 0 allows rebuilding a stripped PNG; any other flag reads the bytes as stored.
     */
    private byte[] readPng(int index, int flag) {
        try {
            byte[] pngData = null;
            InputStream stream = fileName.getClass().getResourceAsStream('/' + fileName);
            stream.skip(headerLength);
            stream.skip(readInt(offsets[index], 0));

            int length = readInt(sizes[index], 0);

            // A complete PNG begins with byte 137, so the first byte decides which branch applies.
            int firstByte = stream.read();

            if ((flag == 0) & (firstByte != 137)) {
                // Stored data lacks the PNG signature, IHDR chunk header and IEND chunk; rebuild them around it
                byte[] pngHeader = new byte[]{
                        -119, 80, 78, 71,
                        13, 10, 26, 10,
                        0, 0, 0, 13,
                        73, 72, 68, 82
                };
                byte[] pngFooter = new byte[]{
                        0, 0, 0, 0,
                        73, 69, 78, 68,
                        -82, 66, 96, -126
                };
                // The rebuilt array holds the stored size plus 16 header bytes and 12 footer
                // bytes, so a 100-byte entry yields 128.
                pngData = new byte[length + pngHeader.length + pngFooter.length];

                for (int i = 0; i < pngHeader.length; i++) {
                    pngData[i] = pngHeader[i];
                }

                // Stream bytes fill the array from index 17 to the end, and the footer loop then
                // writes over the last 12 positions.
                for (int i = 17; i < pngData.length; i++) {
                    pngData[i] = (byte) stream.read();
                }

                for (int i = 0; i < pngFooter.length; i++) {
                    pngData[length + pngHeader.length + i] = pngFooter[i];
                }
            } else {
                // The first byte has already been consumed, so it goes to index 0 and readFully
                // supplies the rest of the size.
                pngData = new byte[length];
                pngData[0] = (byte) firstByte;
                new DataInputStream(stream).readFully(pngData, 1, pngData.length - 1);
            }

            stream.close();
            return pngData;
        } catch (Exception e) {
            GameCanvas.logText(e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sprite layout: a u16 region count, then four unsigned bytes (x, y, width, height) per
     * region. Next come a u16 frame count and, per frame, four offsetsX and four offsetsY bytes
     * for type 2 only, then a u8 part count and 4 bytes per part. Last come a u16 sequence count
     * and, per sequence, a u8 step count and two bytes (frame, duration) per step.
     */
    private SpriteData readSpriteData(String name, int type, int index) {
        try {
            SpriteData spriteData = new SpriteData();

            DataInputStream stream = new DataInputStream(spriteData.getClass().getResourceAsStream('/' + fileName));
            stream.skip(headerLength);
            stream.skip(readInt(offsets[index], 0));

            int regionCount = stream.readUnsignedShort();
            spriteData.regions = new short[regionCount * 4];

            for (int i = 0; i < regionCount; i++) {
                spriteData.regions[i * 4] = (short) (stream.readByte() & 255);
                spriteData.regions[i * 4 + 1] = (short) (stream.readByte() & 255);
                spriteData.regions[i * 4 + 2] = (short) (stream.readByte() & 255);
                spriteData.regions[i * 4 + 3] = (short) (stream.readByte() & 255);
            }

            int frameCount = stream.readUnsignedShort();
            spriteData.frames = new byte[frameCount][];

            if (type == 2) {
                spriteData.offsetsX = new byte[frameCount][];
                spriteData.offsetsY = new byte[frameCount][];
            }

            for (int i = 0; i < frameCount; i++) {
                if (type == 2) {
                    spriteData.offsetsX[i] = new byte[4];
                    stream.readFully(spriteData.offsetsX[i], 0, 4);

                    spriteData.offsetsY[i] = new byte[4];
                    stream.readFully(spriteData.offsetsY[i], 0, 4);
                }

                int partCount = stream.readUnsignedByte();
                spriteData.frames[i] = new byte[partCount * 4];
                stream.readFully(spriteData.frames[i], 0, partCount * 4);
            }

            int seqCount = stream.readUnsignedShort();
            spriteData.counts = new byte[seqCount];
            spriteData.sequences = new byte[seqCount][];

            for (int i = 0; i < seqCount; i++) {
                int seqLen = stream.readUnsignedByte();
                // The step count is kept as a byte, so counts above 127 read back negative.
                spriteData.counts[i] = (byte) seqLen;
                spriteData.sequences[i] = new byte[seqLen * 2];
                stream.readFully(spriteData.sequences[i], 0, seqLen * 2);
            }

            stream.close();

            System.out.println(name + "   ok");

            return spriteData;
        } catch (Exception e) {
            System.out.println("*err*" + name);
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Linear search that returns the first matching index, or -1 after logging when the name is
     * absent.
     */
    private int indexOf(String name) {
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                System.out.println(i);
                return i;
            }
        }

        System.out.println("*err* no" + name);
        return -1;
    }

    /**
     * Builds a big-endian int from four bytes at pos; bytes 0, 0, 1, 2 give 258.
     */
    private static int readInt(byte[] arr, int pos) {
        return ((arr[pos] & 0xFF) << 24) | ((arr[pos + 1] & 0xFF) << 16) | ((arr[pos + 2] & 0xFF) << 8) | (arr[pos + 3] & 0xFF);
    }

    private String[] names;
    private byte[][] offsets;
    private byte[][] sizes;
    private int headerLength;
    private String fileName;
}
