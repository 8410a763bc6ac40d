/*
 * Loads a sprite sheet from a stream and draws its frames from one image in GameMain.images. A
 * region is four unsigned bytes (x, y, width, height) of that image. A frame lists parts, each
 * choosing a region, a flip pair and a signed offset. Drawing and measuring take byte 1 of a
 * sequence as its frame index. getFrameRect measures that frame, and drawAligned uses the result
 * to centre it in a box. The three static arrays are scratch buffers shared by all sheets.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    int imageId;
    private byte[] regionData;
    private int frameCount;
    byte[][] frames;
    byte[] anchors;
    private int sequenceCount;
    byte[][] sequences;
    short[] offsets;
    private static int[] scratchBounds;
    private static int[] alignedBox;
    private static int[] frameOffsets;
    
    static {
        SpriteSheet.scratchBounds = new int[32];
        SpriteSheet.alignedBox = new int[4];
        SpriteSheet.frameOffsets = new int[4];
    }
    
    /**
     * Reads, in order: the image id; a region count, then 4 bytes per region; a frame count, then
     * for each frame a part count n and 4n+2 bytes; an anchor count and 4 bytes per anchor; a
     * sequence count, then for each sequence n and 2n+1 bytes; finally an offset count and 4
     * shorts per offset. Counts read as single bytes are unsigned, up to 255.
     */
    public final void load(final DataInputStream dataInputStream) throws IOException {
        this.imageId = dataInputStream.readShort();
        this.regionData = new byte[dataInputStream.readShort() << 2];
        dataInputStream.readFully(this.regionData);
        this.frames = new byte[this.frameCount = dataInputStream.readShort()][];
        for (int i = 0; i < this.frameCount; ++i) {
            // Frame bytes are a 2-byte header followed by 4-byte parts, which is why readers start
            // at index 2.
            final byte[] frame = new byte[((dataInputStream.readByte() & 0xFF) << 2) + 2];
            this.frames[i] = frame;
            dataInputStream.readFully(frame);
        }
        this.anchors = new byte[(dataInputStream.readByte() & 0xFF) << 2];
        dataInputStream.readFully(this.anchors);
        this.sequences = new byte[this.sequenceCount = dataInputStream.readShort()][];
        for (int j = 0; j < this.sequenceCount; ++j) {
            final byte[] sequence = new byte[((dataInputStream.readByte() & 0xFF) << 1) + 1];
            this.sequences[j] = sequence;
            dataInputStream.readFully(sequence);
        }
        this.offsets = new short[(dataInputStream.readByte() & 0xFF) << 2];
        for (int k = 0; k < this.offsets.length; ++k) {
            this.offsets[k] = dataInputStream.readShort();
        }
    }
    
    public final void drawFrame(final Graphics graphics, final int frameIndex, final int x, final int y, final boolean flipped) {
        final Image image = GameMain.images[this.imageId];
        final byte[] frame = this.frames[frameIndex];
        int pos = 2;
        final int length = frame.length;
        while (pos < length) {
            int transform = 0;
            // The part code is little-endian, unlike the big-endian stream. Bit 15 selects
            // TRANS_MIRROR (2), bit 14 selects TRANS_MIRROR_ROT180 (1), and both together give
            // TRANS_ROT180 (3).
            final int code = (frame[pos] & 0xFF) | (frame[pos + 1] & 0xFF) << 8;
            if ((code & 0x8000) != 0) {
                transform = 2;
            }
            if ((code & 0x4000) != 0) {
                transform |= 0x1;
            }
            // The low 14 bits are the region index; times 4, that is its offset in regionData.
            final int region = (code & 0x3FFF) << 2;
            final int regionX = this.regionData[region] & 0xFF;
            final int regionY = this.regionData[region + 1] & 0xFF;
            final int regionWidth = this.regionData[region + 2] & 0xFF;
            final int regionHeight = this.regionData[region + 3] & 0xFF;
            int partX = frame[pos + 2];
            int partY = frame[pos + 3];
            if (flipped) {
                // Flipping toggles the horizontal mirror and reflects the part around x: a part at
                // offset 4 with width 10, covering 4..14, moves to -14 and covers -14..-4.
                transform ^= 0x2;
                partX = -partX - regionWidth;
            }
            // Anchor 20 is TOP|LEFT.
            graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, transform, partX + x, partY + y, 20);
            pos += 4;
        }
    }
    
    public final void drawSequence(final Graphics graphics, final int sequence, final int x, final int y, final boolean flipped) {
        // Draws the frame named by byte 1 of the sequence, always unmirrored.
        this.drawFrame(graphics, this.sequences[sequence][1] & 0xFF, x, y, false);
    }
    
    /**
     * Fills rect with the x, y, width and height of the sequence's frame, relative to its draw
     * point; -1 gives an empty rect. Each part's box is stored as left, top, right, bottom in
     * frameOffsets and merged into rect by Geometry.unionBounds. Right and bottom are then turned
     * into width and height.
     */
    protected final void getFrameRect(final int[] rect, final int sequence) {
        if (sequence == -1) {
            rect[0] = rect[1] = rect[2] = rect[3] = 0;
            return;
        }
        rect[0] = 0;
        rect[2] = -1;
        final byte[] frame = this.frames[this.sequences[sequence][1] & 0xFF];
        int pos = 2;
        final int length = frame.length;
        while (pos < length) {
            final int code = (frame[pos] & 0xFF) | (frame[pos + 1] & 0xFF) << 8;
            final int region = (code & 0x3FFF) << 2;
            SpriteSheet.frameOffsets[0] = frame[pos + 2];
            SpriteSheet.frameOffsets[1] = frame[pos + 3];
            SpriteSheet.frameOffsets[2] = (this.regionData[region + 2] & 0xFF) + SpriteSheet.frameOffsets[0];
            SpriteSheet.frameOffsets[3] = (this.regionData[region + 3] & 0xFF) + SpriteSheet.frameOffsets[1];
            Geometry.unionBounds(rect, SpriteSheet.frameOffsets);
            pos += 4;
        }
        rect[2] -= rect[0];
        rect[3] -= rect[1];
    }
    
    /**
     * Centres the sequence's frame in box (x, y, width, height) and draws it. The frame's measured
     * width and height are written back into box[4] and box[5], so box needs at least six entries.
     */
    public final void drawAligned(final Graphics graphics, final int sequence, final int[] box, final int anchor, final int[] unused) {
        this.getFrameRect(SpriteSheet.scratchBounds, sequence);
        box[4] = SpriteSheet.scratchBounds[2];
        box[5] = SpriteSheet.scratchBounds[3];
        // always centred horizontally and vertically
        final int align = 3;
        System.arraycopy(box, 0, SpriteSheet.alignedBox, 0, 4);
        // A frame with zero size keeps the box's own size, which leaves no centring offset.
        if (box[4] > 0) {
            SpriteSheet.alignedBox[2] = box[4];
        }
        if (box[5] > 0) {
            SpriteSheet.alignedBox[3] = box[5];
        }
        if ((align & 0x1) != 0) {
            // The shift is computed before >> 1 because - binds tighter: box width 28 and frame
            // width 16 give (28-16)>>1 = 6.
            SpriteSheet.alignedBox[0] += box[2] - SpriteSheet.alignedBox[2] >> 1;
        }
        else if ((align & 0x8) != 0) {
            SpriteSheet.alignedBox[0] += box[2] - SpriteSheet.alignedBox[2];
        }
        if ((align & 0x2) != 0) {
            SpriteSheet.alignedBox[1] += box[3] - SpriteSheet.alignedBox[3] >> 1;
        }
        else if ((align & 0x20) != 0) {
            SpriteSheet.alignedBox[1] += box[3] - SpriteSheet.alignedBox[3];
        }
        // Subtracting the frame's own top-left offset makes its visible bounds, not its origin,
        // land at the aligned point.
        SpriteSheet.alignedBox[0] -= SpriteSheet.scratchBounds[0];
        SpriteSheet.alignedBox[1] -= SpriteSheet.scratchBounds[1];
        this.drawSequence(graphics, sequence, SpriteSheet.alignedBox[0], SpriteSheet.alignedBox[1], false);
    }
}
