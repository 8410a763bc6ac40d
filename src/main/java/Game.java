/*
 * Holds the current map: a row-major grid of cell bytes read from a level stream, plus door, exit
 * and enemy-group tables and a camera that tracks Palette.leader. loadLevel fills the tables, then
 * startLevel places the sprites and the leader. paint runs each frame: it updates the spawned
 * sprites and moves the camera. Every eighth frame it despawns distant placed sprites and spawns
 * near ones, then draws the visible cells as 16-pixel squares with the sprites on top. Palette
 * reads the cells and tables to trigger doors, chapter exits and grass encounters, and sets
 * exitPending and exitTarget to request a chapter change.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// 地图：关卡、镜头与每帧的世界。
public final class Game
{
    // 格子种类
    static final int FLOOR = 0;
    static final int WALL = 1;
    static final int DOOR = 2;
    static final int EXIT = 3;
    static final int GRASS = 4;
    /**
     * Fill colour for each cell kind, indexed by the constants above; paint indexes it with
     * cellAt, so cell bytes must stay within 0..4.
     */
    private static final int[] tileColors = { 0xC8B070, 0x505050, 0x8B4513, 0x3050FF, 0x2E8B2E };

    /**
     * Top-left of the view in map pixels, kept inside the map by follow.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Cleared when the leader steps on an exit cell and set again by startLevel and
     * Palette.finishBattle; the leader reads no movement input while it is false.
     */
    static boolean playerControl;
    /**
     * Set with exitTarget by an exit cell or reloadStage; startLevel and clearExit reset it.
     */
    static boolean exitPending;
    static int exitTarget;
    private static int viewWidth;
    private static int viewHeight;
    static int cols;
    static int rows;
    /**
     * Cell (col, row) sits at row * cols + col; loadLevel reads exactly cols * rows bytes into it.
     */
    static byte[] cells;
    // 门：列, 行, 目标 x, 目标 y；出口：列, 行, 章节, 目标 x, 目标 y
    static short[][] doors;
    static short[][] exits;
    // 本章的敌人组（LevelData.enemies 的下标）
    static byte[][] groups;
    // 进入地图时主角的位置
    static int entryX;
    static int entryY;
    /**
     * Frame counter for paint; each value divisible by 8 triggers the despawn and spawn pass.
     */
    private static int tick;
    /**
     * Per-frame snapshot reused across frames, holding at most 20 spawned sprites; any beyond the
     * twentieth are not updated that frame but are still drawn by the second loop in paint.
     */
    private static Sprite[] actors = new Sprite[20];

    public static void setViewSize(final int w, final int h) {
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Stream layout: cols and rows as shorts, cols*rows cell bytes, the door table, the exit
     * table, a group count byte, then each group's length byte and enemy indices, and finally
     * Sprite's placements. Counts read with readByte are signed, so a value above 127 gives a
     * negative array size.
     */
    public static void loadLevel(final DataInputStream dis) throws IOException {
        cols = dis.readShort();
        rows = dis.readShort();
        cells = new byte[cols * rows];
        dis.readFully(cells);
        doors = readTable(dis, 4);
        exits = readTable(dis, 5);
        groups = new byte[dis.readByte()][];
        for (int i = 0; i < groups.length; ++i) {
            groups[i] = new byte[dis.readByte()];
            dis.readFully(groups[i]);
        }
        Sprite.loadPlacements(dis);
    }

    /**
     * Reads a short row count, then count*width shorts row by row; e.g. width 4 with count 2 reads
     * 8 shorts into two rows.
     */
    private static short[][] readTable(final DataInputStream dis, final int width) throws IOException {
        final short[][] table = new short[dis.readShort()][width];
        for (int i = 0; i < table.length; ++i) {
            for (int j = 0; j < width; ++j) {
                table[i][j] = dis.readShort();
            }
        }
        return table;
    }

    // 载入完成后摆放角色，主角站到入口处
    public static void startLevel() {
        Sprite.releaseAll();
        Sprite.resetPlacements();
        Sprite.spawnPersistent();
        Palette.enterMap(entryX, entryY);
        exitPending = false;
        playerControl = true;
        // follow must run before spawnNearby because isNear measures against the camera, which has
        // to be centred on the newly created leader first.
        follow();
        Sprite.spawnNearby();
    }

    /**
     * Out-of-range coordinates count as WALL, so Palette.probeCell treats the map edge as solid
     * and callers need no bounds check of their own.
     */
    public static int cellAt(final int col, final int row) {
        if (col < 0 || row < 0 || col >= cols || row >= rows) {
            return WALL;
        }
        return cells[row * cols + col];
    }

    /**
     * Linear search matching entries 0 and 1 against col and row; returns the first match or null.
     * Palette.updateState indexes the result directly, so every DOOR or EXIT cell needs a matching
     * row.
     */
    public static short[] find(final short[][] table, final int col, final int row) {
        for (int i = 0; i < table.length; ++i) {
            if (table[i][0] == col && table[i][1] == row) {
                return table[i];
            }
        }
        return null;
    }

    // 镜头跟随主角，不超出地图
    static void follow() {
        if (Palette.leader == null) {
            return;
        }
        // Centres on the leader, then clamps. E.g. for a 240-px view on a 20-column (320 px) map:
        // leader x 300 gives min(180, 80) = 80, and x 50 gives max(0, -70) = 0. If the map is
        // narrower than the view, the upper bound is negative and the max keeps 0.
        cameraX = Math.max(0, Math.min(Palette.leader.pixelX - (viewWidth >> 1), (cols << 4) - viewWidth));
        cameraY = Math.max(0, Math.min(Palette.leader.pixelY - (viewHeight >> 1), (rows << 4) - viewHeight));
    }

    /**
     * Compares placement entries 5 and 6, as x and y, with the view widened by cells tiles on
     * every side; e.g. cells 9 gives a 144 px margin. The tests are strict, so a point exactly on
     * the widened edge counts as far.
     */
    public static boolean isNear(final short[] placement, final int cells) {
        final int margin = cells << 4;
        return placement[5] > cameraX - margin && placement[5] < cameraX + viewWidth + margin
            && placement[6] > cameraY - margin && placement[6] < cameraY + viewHeight + margin;
    }

    public static void clearExit() {
        exitPending = false;
    }

    public static void setScene(final int target) {
        exitTarget = target;
    }

    // 重新载入当前章节，主角留在原处
    public static void reloadStage() {
        // The leader's current spot becomes the entry point, so startLevel puts it back where it
        // stood.
        entryX = Palette.leader.pixelX;
        entryY = Palette.leader.pixelY;
        exitTarget = GameMain.currentChapter;
        exitPending = true;
    }

    /**
     * The frame runs in a fixed order: snapshot, update, depth sort, camera, periodic cull and
     * spawn, then drawing. Updating before follow lets the camera use this frame's leader
     * position.
     */
    public static void paint(final Graphics g) {
        int count = 0;
        for (Sprite s = Sprite.activeHead; s != null && count < actors.length; s = s.next) {
            if (s.spawned) {
                actors[count++] = s;
            }
        }
        for (int i = 0; i < count; ++i) {
            actors[i].update();
        }
        for (int i = 0; i < count; ++i) {
            if (actors[i].depthSorted) {
                actors[i].sortByDepth();
            }
        }
        follow();
        // Every eighth frame, placed sprites with state below 3 that lie more than 9 tiles outside
        // the view are despawned, then spawnNearby refills; sprites with a negative placementIndex
        // are skipped by this check.
        if ((++tick & 7) == 0) {
            for (int i = 0; i < count; ++i) {
                if (actors[i].placementIndex >= 0 && actors[i].state < 3 && !isNear(Sprite.placements[actors[i].placementIndex], 9)) {
                    actors[i].despawn(false);
                }
            }
            Sprite.spawnNearby();
        }
        GameCanvas.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        final int firstCol = cameraX >> 4;
        final int firstRow = cameraY >> 4;
        // Covers one extra row and column so that partly visible tiles at both edges are filled;
        // e.g. a 176-px-high view at cameraY 40 starts at row 2 and runs to row 2 + 11 + 1 = 14,
        // or stops earlier at rows.
        for (int row = firstRow; row <= firstRow + (viewHeight >> 4) + 1 && row < rows; ++row) {
            for (int col = firstCol; col <= firstCol + (viewWidth >> 4) + 1 && col < cols; ++col) {
                g.setColor(tileColors[cellAt(col, row)]);
                g.fillRect((col << 4) - cameraX, (row << 4) - cameraY, 16, 16);
            }
        }
        // Sprites are drawn in active-list order over the tiles, so later entries cover earlier
        // ones.
        for (Sprite s = Sprite.activeHead; s != null; s = s.next) {
            if (s.spawned) {
                s.drawAndAdvance(g, -cameraX, -cameraY);
                s.drawOverlay(g);
            }
        }
        // In battle the teams are painted last, over the map and sprites.
        if (GameMain.battleMode) {
            Palette.paintTeams(g);
        }
    }
}
