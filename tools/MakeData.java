/*
 * Each writer builds its bytes in memory with a DataOutputStream, so shorts are big-endian and
 * chars are two bytes each, then passes the buffer to save. main takes the output root from
 * args[0] and keeps it in the static out that save and image read. It makes res and logo before
 * any write, then writes config, texts, sheets with their images, both chapters' levels, and
 * finally the splash and logo images.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

// Writes the game's data files and blank placeholder art into the given folder
// (target/classes): /res/cfg, /res/t, /res/a, /res/l<chapter>, /res/i<n>.png,
// /res/splash.png and /logo/*.png. Run by the build; nothing it writes is committed.
public class MakeData {
    /**
     * Output root. It is set once in main and must be set before save or image runs, since both
     * resolve names against it.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        // FileOutputStream and ImageIO do not create parent folders, so these folders must exist
        // before the first write.
        new File(out, "res").mkdirs();
        new File(out, "logo").mkdirs();
        writeConfig();
        writeTexts();
        writeSheets();
        writeLevel(0, chapter0());
        writeLevel(1, chapter1());
        image("res/splash.png", 120, 60, 0xC03020);
        for (int i = 0; i < 4; i++) {
            // The inline array has four colours, one per logo, which matches the loop bound of 4.
            image("logo/" + i + ".png", 100, 50, new int[] { 0x3060C0, 0x30A060, 0xC0A030, 0x806080 }[i]);
        }
        image("logo/last.png", 100, 50, 0x404040);
    }

    /**
     * Writes the whole buffer to a file under out and replaces any existing file.
     * try-with-resources closes the stream even when the write throws.
     */
    static void save(String name, ByteArrayOutputStream bytes) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            bytes.writeTo(f);
        }
    }

    // ---- /res/cfg: sheets, images, chapters, image flags, sprite types, touch regions
    static final int SHEETS = 8;
    static final int CHAPTERS = 2;

    static void writeConfig() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The header holds the sheet count and then the image count. Both are SHEETS, because each
        // sheet n has exactly one image res/i<n>.png.
        d.writeByte(SHEETS);
        d.writeByte(SHEETS);
        d.writeByte(CHAPTERS);
        // Holds one flag bit per sheet and chapter pair, rounded up to whole bytes. With 8 sheets
        // and 2 chapters that is (16 + 7) / 8 = 2 bytes, and 0xFF sets every bit.
        for (int i = 0; i < (SHEETS * CHAPTERS + 7) / 8; i++) {
            d.writeByte(0xFF);
        }
        // type: sheet, default sequence, layer, unused
        int[][] types = new int[26][];
        // Every slot gets the default {4, 0, 1, 0} first, so indices with no explicit entry below
        // still name a valid sheet and sequence.
        for (int i = 0; i < types.length; i++) {
            types[i] = new int[] { 4, 0, 1, 0 };
        }
        types[0] = new int[] { 0, 0, 1, 0 };   // 李青, the leader
        types[1] = new int[] { 1, 0, 1, 0 };   // 郑秀秀
        types[2] = new int[] { 4, 0, 1, 0 };   // chest
        types[3] = new int[] { 4, 1, 1, 0 };   // talker
        types[4] = new int[] { 4, 2, 1, 0 };   // quest giver
        types[5] = new int[] { 2, 0, 1, 0 };   // 山贼
        types[6] = new int[] { 3, 0, 1, 0 };   // 野狼
        types[20] = new int[] { 4, 0, 0, 0 };  // marker
        types[22] = new int[] { 5, 0, 4, 0 };  // icons
        types[23] = new int[] { 6, 0, 4, 0 };  // emotion bubbles
        types[24] = new int[] { 4, 3, 1, 0 };  // shop keeper
        types[25] = new int[] { 7, 0, 4, 0 };  // battle and menu sheet
        // The count is a single byte and each type is exactly four bytes. Any count or value above
        // 255 keeps only its low 8 bits.
        d.writeByte(types.length);
        bytes(d, types);
        // touch regions: unused, x1, y1, x2, y2, key (left soft, right soft)
        int[][] regions = { { 0, 0, 196, 40, 220, 16389 }, { 0, 136, 196, 176, 220, 16390 } };
        // The regions are written as shorts because a key value such as 16389 does not fit in a
        // byte.
        d.writeShort(regions.length);
        shorts(d, regions);
        save("res/cfg", b);
    }

    // ---- /res/t: the texts
    static void writeTexts() throws IOException {
        String[] t = new String[180];
        // Filling with empty strings means every unset slot is written as length 0. A null slot
        // would throw in the write loop.
        java.util.Arrays.fill(t, "");
        t[0] = "青剑";
        String[] story = { "天下大乱，群雄并起。", "少年李青自幼习剑，", "一日师父下山未归，", "李青与师妹郑秀秀", "结伴出门寻找师父。", "故事由此开始……" };
        // The story lines go into slots 1 to 6.
        System.arraycopy(story, 0, t, 1, story.length);
        t[16] = "胜败乃兵家常事，大侠请重新来过！";
        t[17] = "确定要回到主菜单吗？";
        t[18] = "确定要读取进度吗？";
        t[19] = "取消";
        t[20] = "确定";
        t[21] = "返回";
        String[] options = { "卸下", "装备", "使用", "购买", "出售", "攻击", "技能", "物品", "防御", "逃跑" };
        System.arraycopy(options, 0, t, 29, options.length);
        String[] items = {
            "铁剑", "精铁打造的长剑。", "木杖", "桃木制成的手杖。", "布衣", "粗布缝制的衣服。",
            "皮甲", "兽皮制成的护甲。", "白马", "日行千里的良驹。", "金疮药", "回复体力的伤药。",
            "回气丹", "回复真气的丹药。", "剑谱", "记载火雨剑法的秘笈。", "疗伤术", "为一名队友回复体力。",
            "回春术", "为全体队友回复体力。", "剑气", "以剑气攻击一名敌人。", "火雨", "以火雨攻击全体敌人。",
            "飞石", "花钱请人投石攻击一名敌人。" };
        // Items are name and description pairs from slot 42, so item k has its name at 42 + 2k and
        // its description at 43 + 2k. For example 回气丹 is pair 6, at slots 54 and 55.
        System.arraycopy(items, 0, t, 42, items.length);
        t[100] = "李青";
        t[101] = "郑秀秀";
        t[102] = "山贼";
        t[103] = "野狼";
        t[125] = "寻找师父";
        t[126] = "老伯说师父往东边去了，到东边打听一下。";
        t[127] = "寻找药草";
        t[128] = "到草地里寻找药草。";
        // The filler line goes in first, and the assignments after it overwrite chosen slots.
        // Reversing the order would erase those lines.
        for (int i = 135; i <= 170; i++) {
            t[i] = "今天天气不错。";
        }
        t[135] = "你打开箱子，找到了东西。";
        t[137] = "年轻人，你是在找你的师父吗？";
        t[138] = "他往东边去了，你去那里打听一下吧。";
        t[147] = "箱子是空的。";
        t[149] = "这里是东边的小村。";
        t[171] = "你好，我是村里的铁匠，这几天一直在打铁，打了许多好兵器，你要是缺兵器，就到村口的店里去看看吧。";
        t[172] = "最近山贼很多，出门要小心。";
        t[173] = "草地里常有野兽出没！";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Each string is its length in chars as a short, then its chars as UTF-16. For example 取消
        // becomes 2 followed by 4 bytes.
        d.writeShort(t.length);
        for (String s : t) {
            d.writeShort(s.length());
            d.writeChars(s);
        }
        save("res/t", b);
    }

    // ---- /res/a: sprite sheets in SpriteSheet.load's format, and their images
    // A sheet: blocks (w, h, colour) side by side in its image, one part a frame.
    static class Sheet {
        int[][] blocks;     // w, h, colour
        int[][] parts;      // per frame: dx, dy
        int[][] boxes;      // l, t, r, b
        int[][] sequences;  // offset index, then frame, duration pairs
        int[][] offsets;    // vx, vy, ax, ay (8.8)
        /**
         * Blocks per image row. With 64, every sheet below except the icons keeps all its blocks
         * in one row.
         */
        int columns = 64;
    }

    /**
     * For example walk up {1, 0, 3, 1, 3} uses offset row 1 and shows frames 0 and 1 for 3 each.
     * Every row has odd length, so (length - 1) / 2 gives its pair count.
     */
    static final int[][] WALKER_SEQUENCES = {
        { 0, 0, 10 },              // 0 idle
        { 0, 2, 3, 0, 3 },         // 1 use
        { 0, 2, 2, 0, 2, 2, 2 },   // 2 skill
        { 0, 2, 3, 1, 3 },         // 3 attack
        { 1, 0, 3, 1, 3 },         // 4 walk up
        { 2, 0, 3, 1, 3 },         // 5 walk down
        { 3, 0, 3, 1, 3 },         // 6 walk left
        { 0, 2, 4, 0, 4 },         // 7 victory
        { 0, 3, 4 },               // 8 hit
        { 4, 0, 3, 1, 3 },         // 9 walk right
    };
    /**
     * The values are 8.8 fixed point, so 768 = 3 × 256 is 3.0 units. Offset 1 moves up with vy
     * -768 and offset 3 moves left.
     */
    static final int[][] WALKER_OFFSETS = { { 0, 0, 0, 0 }, { 0, -768, 0, 0 }, { 0, 768, 0, 0 }, { -768, 0, 0, 0 }, { 768, 0, 0, 0 } };

    static Sheet walker(int colour) {
        Sheet s = new Sheet();
        Color c = new Color(colour);
        // Four 16×24 frames: base colour, darker, brighter and grey. The grey frame 3 is the one
        // the hit sequence 8 shows.
        s.blocks = new int[][] { { 16, 24, colour }, { 16, 24, c.darker().getRGB() }, { 16, 24, c.brighter().getRGB() }, { 16, 24, 0x808080 } };
        // dx -8 centres the 16-wide frame on the anchor, and dy -24 puts its bottom edge on it.
        // Frame 1 sits one pixel lower and frame 3 four pixels lower.
        s.parts = new int[][] { { -8, -24 }, { -8, -23 }, { -8, -24 }, { -8, -20 } };
        s.boxes = new int[][] { { -6, -6, 6, 0 } };
        s.sequences = WALKER_SEQUENCES;
        s.offsets = WALKER_OFFSETS;
        return s;
    }

    static Sheet still(int[][] blocks, int[][] parts, int[] box) {
        Sheet s = new Sheet();
        s.blocks = blocks;
        s.parts = parts;
        s.boxes = new int[][] { box };
        // There is one sequence per block, and sequence i shows frame i for 10. All of them use
        // offset row 0, which has no motion.
        s.sequences = new int[blocks.length][];
        for (int i = 0; i < blocks.length; i++) {
            s.sequences[i] = new int[] { 0, i, 10 };
        }
        s.offsets = new int[][] { { 0, 0, 0, 0 } };
        return s;
    }

    static void writeSheets() throws IOException {
        Sheet[] sheets = new Sheet[SHEETS];
        sheets[0] = walker(0x2040E0);
        sheets[1] = walker(0x20C0C0);
        sheets[2] = walker(0xD02020);
        sheets[3] = walker(0x9030B0);
        // chest, talker, quest giver, shop keeper
        sheets[4] = still(new int[][] { { 16, 14, 0x8B5A2B }, { 16, 24, 0x30B030 }, { 16, 24, 0xE0D020 }, { 16, 24, 0xF08020 } },
                new int[][] { { -8, -14 }, { -8, -24 }, { -8, -24 }, { -8, -24 } }, new int[] { -8, -8, 8, 0 });
        // icons: frames 5, 6, 21, 33 for the menus, sequences 0..8 the items' icons
        int[][] icons = new int[34][];
        int[][] iconParts = new int[34][];
        for (int i = 0; i < icons.length; i++) {
            // The hue steps by 1/34 across the icons, so each of the 34 blocks gets a different
            // colour.
            icons[i] = new int[] { 12, 12, Color.HSBtoRGB(i / 34f, 0.7f, 0.9f) };
            iconParts[i] = new int[] { 0, 0 };
        }
        sheets[5] = still(icons, iconParts, new int[] { 0, 0, 12, 12 });
        // With 17 columns, the 34 icons wrap into two rows of 17, giving a 204×24 image.
        sheets[5].columns = 17;
        // emotion bubbles over a speaker's head: shown twice then gone
        sheets[6] = still(new int[][] { { 14, 12, 0xFFFFFF }, { 14, 12, 0xFF6060 }, { 14, 12, 0x60A0FF }, { 14, 12, 0xFFFF60 } },
                new int[][] { { -7, -40 }, { -7, -40 }, { -7, -40 }, { -7, -40 } }, new int[] { 0, 0, 0, 0 });
        for (int i = 0; i < 4; i++) {
            // Replaces each bubble's single pair with two identical (frame, 10) pairs.
            sheets[6].sequences[i] = new int[] { 0, i, 10, i, 10 };
        }
        // battle and menu sheet: 0 row mark, 1 better, 2 worse, 3 left soft key, 4 right soft key, 5 cursor, 6-7 portraits
        sheets[7] = still(new int[][] { { 8, 8, 0xE0B030 }, { 6, 8, 0x00C000 }, { 6, 8, 0xE00000 }, { 12, 12, 0x00A000 },
                { 12, 12, 0xC00000 }, { 8, 6, 0xFFFFFF }, { 24, 24, 0x2040E0 }, { 24, 24, 0x20C0C0 } },
                new int[][] { { 0, -8 }, { 0, -8 }, { 0, -8 }, { 2, -14 }, { 0, -14 }, { -4, 0 }, { 0, 0 }, { 0, 0 } }, new int[] { 0, 0, 0, 0 });
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int n = 0; n < SHEETS; n++) {
            Sheet s = sheets[n];
            int[][] regions = new int[s.blocks.length][];
            int x = 0;
            int y = 0;
            int rowHeight = 0;
            int width = 0;
            // Lays out blocks left to right and starts a new row after every columns blocks. y
            // then advances by rowHeight, the tallest block seen so far. For sheet 4 the x values
            // are 0, 16, 32 and 48, giving a 64×24 image.
            for (int i = 0; i < s.blocks.length; i++) {
                if (i > 0 && i % s.columns == 0) {
                    x = 0;
                    y += rowHeight;
                }
                regions[i] = new int[] { x, y, s.blocks[i][0], s.blocks[i][1] };
                x += s.blocks[i][0];
                width = Math.max(width, x);
                rowHeight = Math.max(rowHeight, s.blocks[i][1]);
            }
            // The image is as wide as the widest row and as tall as all rows. With ARGB, pixels no
            // block covers stay transparent.
            BufferedImage img = new BufferedImage(width, y + rowHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            for (int i = 0; i < regions.length; i++) {
                g.setColor(new Color(s.blocks[i][2]));
                g.fillRect(regions[i][0], regions[i][1], regions[i][2], regions[i][3]);
            }
            ImageIO.write(img, "png", new File(out, "res/i" + n + ".png"));
            // Region x, y, w and h are written as bytes, so packed positions and sizes must stay
            // within 0 to 255.
            d.writeShort(n);
            d.writeShort(regions.length);
            bytes(d, regions);
            d.writeShort(s.parts.length);
            for (int i = 0; i < s.parts.length; i++) {
                // Each part is seven bytes: the constants 1, 0, 0, then frame index i as low and
                // high bytes, then dx and dy. Part i therefore uses region i.
                d.writeByte(1);
                d.writeByte(0);
                d.writeByte(0);
                d.writeByte(i & 0xFF);
                d.writeByte(i >> 8);
                d.writeByte(s.parts[i][0]);
                d.writeByte(s.parts[i][1]);
            }
            d.writeByte(s.boxes.length);
            bytes(d, s.boxes);
            d.writeShort(s.sequences.length);
            for (int[] q : s.sequences) {
                // Each sequence is prefixed with its pair count. For example {0, 2, 2, 0, 2, 2, 2}
                // is written as 3 followed by its 7 values.
                d.writeByte((q.length - 1) / 2);
                for (int v : q) {
                    d.writeByte(v);
                }
            }
            d.writeByte(s.offsets.length);
            // Offsets are shorts because values such as -768 do not fit in a byte.
            shorts(d, s.offsets);
        }
        save("res/a", b);
    }

    // ---- /res/l<chapter>: tiles, doors, exits, enemy groups, placements
    static class Level {
        int cols;
        int rows;
        /**
         * One kind byte per cell, row-major, so a cell's index is r * cols + c.
         */
        byte[] cells;
        int[][] doors;
        int[][] exits;
        int[][] groups;
        int[][] placements;  // type|flags, sequence, x, y, bounds[4]

        Level(int cols, int rows) {
            this.cols = cols;
            this.rows = rows;
            cells = new byte[cols * rows];
            // The literals 1 and 0 equal WALL and FLOOR. Filling everything with wall and then the
            // interior with floor leaves a one-cell wall ring.
            fill(0, 0, cols - 1, rows - 1, 1);
            fill(1, 1, cols - 2, rows - 2, 0);
        }

        /**
         * Both corners are inclusive, so fill(19, 5, 20, 5, DOOR) sets two cells.
         */
        void fill(int c1, int r1, int c2, int r2, int kind) {
            for (int r = r1; r <= r2; r++) {
                for (int c = c1; c <= c2; c++) {
                    cells[r * cols + c] = (byte) kind;
                }
            }
        }
    }

    static final int FLOOR = 0, WALL = 1, DOOR = 2, EXIT = 3, GRASS = 4;

    static Level chapter0() {
        Level l = new Level(24, 20);
        // the house inside (top right, thick walls) and its front (left)
        l.fill(15, 0, 23, 6, WALL);
        l.fill(16, 1, 22, 4, FLOOR);
        l.fill(19, 5, 20, 5, DOOR);
        l.fill(5, 8, 10, 10, WALL);
        l.fill(7, 10, 8, 10, DOOR);
        l.fill(2, 13, 8, 17, GRASS);
        l.fill(23, 13, 23, 14, EXIT);
        // Each entry begins with the column and row of a DOOR cell filled above: (7, 10), (8, 10),
        // (19, 5) and (20, 5).
        l.doors = new int[][] { { 7, 10, 320, 56 }, { 8, 10, 320, 56 }, { 19, 5, 128, 186 }, { 20, 5, 128, 186 } };
        // Each entry begins with one of the EXIT cells at column 23, rows 13 and 14.
        l.exits = new int[][] { { 23, 13, 1, 24, 122 }, { 23, 14, 1, 24, 122 } };
        l.groups = new int[][] { { 0 }, { 1, 1 }, { 0, 1 } };
        l.placements = new int[][] {
            { 3, 1, 120, 56, 24, 0, 0, 0 },      // 0 the smith, who talks (dialogue 24)
            { 4, 2, 200, 56, 1, 0, 0, 1 },       // 1 the old man, who hands quest 0
            { 24, 3, 72, 120, 0, 0, 0, 0 },      // 2 shop keeper, shop 0
            { 2, 0, 280, 40, 0, 7, 1, 2 },       // 3 chest: one 回气丹, flag 2
        };
        return l;
    }

    static Level chapter1() {
        Level l = new Level(20, 15);
        // The exit replaces border wall cells on the left edge, at column 0, rows 6 and 7.
        l.fill(0, 6, 0, 7, EXIT);
        l.fill(10, 3, 16, 10, GRASS);
        // An empty table is still written, as a count of 0.
        l.doors = new int[0][];
        l.exits = new int[][] { { 0, 6, 0, 360, 226 }, { 0, 7, 0, 360, 226 } };
        l.groups = new int[][] { { 0, 0 }, { 1, 1, 1 } };
        l.placements = new int[][] {
            { 3, 1, 56, 56, 5, 0, 0, 0 },        // villager (dialogue 5)
            { 24, 3, 120, 200, 0, 1, 0, 0 },     // shop keeper, shop 1
        };
        return l;
    }

    static void writeLevel(int chapter, Level l) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(l.cols);
        d.writeShort(l.rows);
        // Cells are written raw as cols * rows bytes with no length prefix. A reader must take the
        // size from the two shorts before them.
        d.write(l.cells);
        // Doors first and exits second, each as a short count followed by its rows as shorts. The
        // reader depends on this order.
        for (int[][] table : new int[][][] { l.doors, l.exits }) {
            d.writeShort(table.length);
            shorts(d, table);
        }
        d.writeByte(l.groups.length);
        for (int[] group : l.groups) {
            d.writeByte(group.length);
            for (int v : group) {
                d.writeByte(v);
            }
        }
        d.writeShort(l.placements.length);
        shorts(d, l.placements);
        save("res/l" + chapter, b);
    }

    /**
     * Writes every value as its low 8 bits, row by row, with no count. Callers write the count
     * first themselves.
     */
    static void bytes(DataOutputStream d, int[][] rows) throws IOException {
        for (int[] row : rows) {
            for (int v : row) {
                d.writeByte(v);
            }
        }
    }

    /**
     * Writes every value as a big-endian 16-bit short, row by row, with no count.
     */
    static void shorts(DataOutputStream d, int[][] rows) throws IOException {
        for (int[] row : rows) {
            for (int v : row) {
                d.writeShort(v);
            }
        }
    }

    static void image(String name, int w, int h, int colour) throws IOException {
        // TYPE_INT_RGB has no alpha, so the image is an opaque block of a single colour.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, w, h);
        ImageIO.write(img, "png", new File(out, name));
    }
}
