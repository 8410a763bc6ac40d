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
    
    public final void load(final DataInputStream dataInputStream) throws IOException {
        this.imageId = dataInputStream.readShort();
        this.regionData = new byte[dataInputStream.readShort() << 2];
        dataInputStream.readFully(this.regionData);
        this.frames = new byte[this.frameCount = dataInputStream.readShort()][];
        for (int i = 0; i < this.frameCount; ++i) {
            final byte[] array = new byte[((dataInputStream.readByte() & 0xFF) << 2) + 2];
            this.frames[i] = array;
            dataInputStream.readFully(array);
        }
        this.anchors = new byte[(dataInputStream.readByte() & 0xFF) << 2];
        dataInputStream.readFully(this.anchors);
        this.sequences = new byte[this.sequenceCount = dataInputStream.readShort()][];
        for (int j = 0; j < this.sequenceCount; ++j) {
            final byte[] array2 = new byte[((dataInputStream.readByte() & 0xFF) << 1) + 1];
            this.sequences[j] = array2;
            dataInputStream.readFully(array2);
        }
        this.offsets = new short[(dataInputStream.readByte() & 0xFF) << 2];
        for (int k = 0; k < this.offsets.length; ++k) {
            this.offsets[k] = dataInputStream.readShort();
        }
    }
    
    public final void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final boolean b) {
        final Image image = GameMain.images[this.imageId];
        final byte[] array = this.frames[n];
        int n4 = 2;
        final int length = array.length;
        while (n4 < length) {
            int n5 = 0;
            final int n6 = (array[n4] & 0xFF) | (array[n4 + 1] & 0xFF) << 8;
            if ((n6 & 0x8000) != 0x0) {
                n5 = 2;
            }
            if ((n6 & 0x4000) != 0x0) {
                n5 |= 0x1;
            }
            final int n7 = (n6 & 0x3FFF) << 2;
            final int n8 = this.regionData[n7] & 0xFF;
            final int n9 = this.regionData[n7 + 1] & 0xFF;
            final int n10 = this.regionData[n7 + 2] & 0xFF;
            final int n11 = this.regionData[n7 + 3] & 0xFF;
            int n12 = array[n4 + 2];
            int n13 = array[n4 + 3];
            if (b) {
                n5 ^= 0x2;
                n12 = -n12 - n10;
            }
            graphics.drawRegion(image, n8, n9, n10, n11, n5, n12 + n2, n13 + n3, 20);
            n4 += 4;
        }
    }
    
    public final void drawSequence(final Graphics graphics, final int n, final int n2, final int n3, final boolean b) {
        this.drawFrame(graphics, this.sequences[n][1] & 0xFF, n2, n3, false);
    }
    
    protected final void getFrameRect(final int[] array, final int n) {
        if (n == -1) {
            array[0] = (array[1] = (array[2] = (array[3] = 0)));
            return;
        }
        array[0] = 0;
        array[2] = -1;
        final byte[] array2 = this.frames[this.sequences[n][1] & 0xFF];
        int n2 = 2;
        final int length = array2.length;
        while (n2 < length) {
            final int n3 = (array2[n2] & 0xFF) | (array2[n2 + 1] & 0xFF) << 8;
            final int n4 = (n3 & 0x3FFF) << 2;
            SpriteSheet.frameOffsets[0] = array2[n2 + 2];
            SpriteSheet.frameOffsets[1] = array2[n2 + 3];
            int[] frameOffsets = SpriteSheet.frameOffsets;
            frameOffsets[2] = (this.regionData[n4 + 2] & 0xFF) + frameOffsets[0];
            frameOffsets = SpriteSheet.frameOffsets;
            frameOffsets[3] = (this.regionData[n4 + 3] & 0xFF) + frameOffsets[1];
            Geometry.unionBounds(array, SpriteSheet.frameOffsets);
            n2 += 4;
        }
        array[2] -= array[0];
        array[3] -= array[1];
    }
    
    public final void drawAligned(final Graphics graphics, final int n, final int[] array, final int n2, final int[] array2) {
        this.getFrameRect(SpriteSheet.scratchBounds, n);
        array[4] = SpriteSheet.scratchBounds[2];
        array[5] = SpriteSheet.scratchBounds[3];
        // always centred horizontally and vertically
        final int align = 3;
        System.arraycopy(array, 0, SpriteSheet.alignedBox, 0, 4);
        if (array[4] > 0) {
            SpriteSheet.alignedBox[2] = array[4];
        }
        if (array[5] > 0) {
            SpriteSheet.alignedBox[3] = array[5];
        }
        if ((align & 0x1) != 0x0) {
            final int[] alignedBox = SpriteSheet.alignedBox;
            alignedBox[0] += array[2] - SpriteSheet.alignedBox[2] >> 1;
        }
        else if ((align & 0x8) != 0x0) {
            final int[] alignedBox2 = SpriteSheet.alignedBox;
            alignedBox2[0] += array[2] - SpriteSheet.alignedBox[2];
        }
        if ((align & 0x2) != 0x0) {
            final int[] alignedBox3 = SpriteSheet.alignedBox;
            alignedBox3[1] += array[3] - SpriteSheet.alignedBox[3] >> 1;
        }
        else if ((align & 0x20) != 0x0) {
            final int[] alignedBox4 = SpriteSheet.alignedBox;
            alignedBox4[1] += array[3] - SpriteSheet.alignedBox[3];
        }
        final int[] alignedBox5 = SpriteSheet.alignedBox;
        alignedBox5[0] -= SpriteSheet.scratchBounds[0];
        final int[] alignedBox6 = SpriteSheet.alignedBox;
        alignedBox6[1] -= SpriteSheet.scratchBounds[1];
        this.drawSequence(graphics, n, SpriteSheet.alignedBox[0], SpriteSheet.alignedBox[1], false);
    }
}
