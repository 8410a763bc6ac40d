/*
 * Stateless helpers: wrapping an integer into a range, half-open rectangle tests in three
 * encodings (corner pair, x/y/width/height, and a slice of a short table), box overlap and union,
 * and a little-endian packed bit set read from a stream. It also loads the touch-region table into
 * GameCanvas. Every rectangle test includes the left and top edges and excludes the right and
 * bottom ones.
 */
import java.io.DataInputStream;
import java.io.IOException;

// 几何与位操作工具：矩形判断、包围盒、位表与触摸区域。
public final class Geometry
{
    // 把 v 循环到 [min, max) 之内
    public static int wrap(final int v, final int min, final int max) {
        // Java's % keeps the sign of the dividend, so a negative remainder is shifted up by range;
        // e.g. wrap(-1, 0, 4) gives -1 % 4 = -1, then 3. max must differ from min.
        final int range = max - min;
        int n = (v - min) % range;
        if (n < 0) {
            n += range;
        }
        return n + min;
    }

    // 点是否在两角 (x1, y1)-(x2, y2) 的矩形之内
    public static boolean pointInRect(final int x1, final int y1, final int x2, final int y2, final int px, final int py) {
        // x2 and y2 are exclusive: a rect from 0 to 16 holds 0 through 15.
        return px >= x1 && px < x2 && py >= y1 && py < y2;
    }

    // r = x, y, w, h
    public static boolean rectContains(final int[] r, final int px, final int py) {
        return pointInRect(r[0], r[1], r[0] + r[2], r[1] + r[3], px, py);
    }

    // b = x1, y1, x2, y2
    public static boolean pointInBounds(final int[] b, final int px, final int py) {
        return pointInRect(b[0], b[1], b[2], b[3], px, py);
    }

    /**
     * Reads the four corners from t starting at off, so a flat table can hold many boxes; with the
     * 6-short touch records the corners of record k start at k*6 + 1.
     */
    public static boolean hitTest(final short[] t, final int off, final int px, final int py) {
        return pointInRect(t[off], t[off + 1], t[off + 2], t[off + 3], px, py);
    }

    // 两个 左, 上, 右, 下 的盒子是否相交
    public static boolean overlaps(final short[] a, final short[] b) {
        // Strict comparisons, so boxes that only share an edge do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // 把 box 并入 acc；acc[2] < acc[0] 表示 acc 还是空的
    public static void unionBounds(final int[] acc, final int[] box) {
        // An accumulator such as {0, 0, -1, -1} counts as empty and simply takes box's four
        // values.
        if (acc[2] < acc[0]) {
            System.arraycopy(box, 0, acc, 0, 4);
            return;
        }
        acc[0] = Math.min(acc[0], box[0]);
        acc[1] = Math.min(acc[1], box[1]);
        acc[2] = Math.max(acc[2], box[2]);
        acc[3] = Math.max(acc[3], box[3]);
    }

    /**
     * Packs ceil(n/8) stream bytes little-endian into ints: byte i goes to word i/4 at bit offset
     * 8*(i%4), so set bit i is bit i%32 of word i/32, as testBit expects. E.g. n = 40 reads 5
     * bytes into 2 ints, and the fifth byte lands in the low bits of word 1.
     */
    public static int[] readBits(final DataInputStream dis, final int n) throws IOException {
        final int[] bits = new int[(n + 31) >> 5];
        for (int i = 0; i < (n + 7) >> 3; ++i) {
            bits[i >> 2] |= (dis.readByte() & 0xFF) << ((i & 3) << 3);
        }
        return bits;
    }

    public static boolean testBit(final int[] bits, final int i) {
        return (bits[i >> 5] & (1 << (i & 0x1F))) != 0;
    }

    // 触摸区域：每个 6 个 short（未用, x1, y1, x2, y2, 键码）
    public static void load(final DataInputStream dis) throws IOException {
        // The leading short is the record count, so the array holds count*6 shorts; the whole
        // table replaces GameCanvas.hitTable.
        final short[] table = new short[dis.readShort() * 6];
        for (int i = 0; i < table.length; ++i) {
            table[i] = dis.readShort();
        }
        GameCanvas.hitTable = table;
    }
}
