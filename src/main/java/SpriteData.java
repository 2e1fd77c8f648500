/**
 * Parsed sprite tables: region rectangles, frame parts, timed sequences and per-frame offsets.
 */
public final class SpriteData {
    public short[] regions;
    public byte[][] sequences;
    public byte[] counts;
    public byte[][] frames;
    public byte[][] offsetsX;
    public byte[][] offsetsY;
}
