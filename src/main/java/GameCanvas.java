/*
 * Runs the game's frame loop and collects its input. run repaints about every 60 ms while the
 * canvas is visible, and paint steps through a start-up stage counter before passing each frame to
 * GameMain.paintScene. Key and pointer events set bits in keyState, which paint merges once per
 * frame; game code then queries them through isHeld, isPressed and anyKeyPressed, where isPressed
 * consumes what it reports. A key code is a bit position across two 32-bit words, optionally
 * mapped through actionKeys or expanded to a group mask set by bindKey. The class also wraps
 * record-store reads and writes, image loading and full-screen fills.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int pointerX;
    public static int pointerY;
    private boolean inPaint;
    private int stage;
    private GameMain gameMain = new GameMain();
    private static Graphics graphics;
    private static int frameDelay;
    static boolean running;
    private static boolean visible;
    /**
     * Holds three pairs of words: [0..1] are keys currently down, [2..3] are presses and [4..5]
     * are releases gathered from events since the last frame.
     */
    static int[] keyState;
    static int[] savedKeyState;
    /**
     * Holds the bits matched by the last query with operation 2 or 7, one word per pair position,
     * which operation 6 then clears.
     */
    private static int[] latchedBits;
    /**
     * Stores two words per group, filled by bindKey.
     */
    private static int[] keyMasks;
    private static byte[] actionKeys;
    private static byte[][] keyTables;
    public static short[] hitTable;
    public static short[] auxTable;
    static Font font;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    
    static {
        GameCanvas.frameDelay = 60;
        GameCanvas.running = true;
        GameCanvas.visible = true;
        GameCanvas.keyState = new int[6];
        GameCanvas.latchedBits = new int[2];
        GameCanvas.keyMasks = new int[16];
        GameCanvas.actionKeys = new byte[7];
        // [0] the table of each handset: Nokia, Motorokr, Motorola, SonyEricsson, Samsung, j2me, SunMicrosystems_wtk, MX6, MotoA668
        GameCanvas.keyTables = new byte[][] { { 1, 3, 2, 1, 1, 1, 1, 2, 4 }, { 1, 2, 3, 4, 5, 6, 7 }, { 1, 6, 2, 5, 20, 21, 22 }, { 1, 2, 3, 4, 5, 21, 22 }, { 15, 16, 17, 18, 24, 22, 21 } };
    }
    
    /**
     * Repaints, then waits until frameDelay ms have passed since the frame started, alternating
     * clock checks with Thread.yield. While hidden it still waits but skips the repaint. Once
     * running is false, the MIDlet is destroyed.
     */
    public final void run() {
        while (GameCanvas.running) {
            final long frameStart = System.currentTimeMillis();
            boolean checkClock = true;
            if (GameCanvas.visible) {
                this.repaint();
            }
            else {
                checkClock = false;
            }
            while (true) {
                if (!checkClock) {
                    Thread.yield();
                    checkClock = true;
                }
                else {
                    if (System.currentTimeMillis() - frameStart >= GameCanvas.frameDelay) {
                        break;
                    }
                    checkClock = false;
                }
            }
        }
        CMidlet.instance.destroyApp(true);
    }
    
    protected final void hideNotify() {
        GameCanvas.visible = false;
        GameMain.pauseIfNeeded();
    }
    
    protected final void showNotify() {
        GameCanvas.visible = true;
    }
    
    protected final void paint(final Graphics graphics) {
        // Stops a nested paint call from re-entering the stage logic.
        if (this.inPaint) {
            return;
        }
        this.inPaint = true;
        // Kept so that prepareScreen can fill the screen using the Graphics of the current paint.
        GameCanvas.graphics = graphics;
        // Stage 0 sets up the screen, stages 1 to 4 only advance the counter, stage 5 reads the
        // screen size and starts the game, and stage 6 runs on every later frame.
        switch (this.stage) {
            case 0: {
                this.setFullScreenMode(true);
                GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                // Copies the seven action keys from the table whose index is given by
                // keyTables[0][0].
                System.arraycopy(GameCanvas.keyTables[GameCanvas.keyTables[0][0]], 0, GameCanvas.actionKeys, 0, 7);
                ++this.stage;
                break;
            }
            case 5: {
                GameCanvas.screenWidth = this.getWidth();
                GameCanvas.screenHeight = this.getHeight();
                GameCanvas.centerX = GameCanvas.screenWidth >> 1;
                GameCanvas.centerY = GameCanvas.screenHeight >> 1;
                this.gameMain.init();
                clearKeys();
                ++this.stage;
                break;
            }
            case 6: {
                // Merges one word per pass. Pending presses join the held state, released keys
                // leave both the held and pending words, and the release and latch words start
                // empty for the next frame. For example, a press of bit 5 sets keyState[2] to
                // 0x20, and it stays held until a release sets keyState[4].
                for (int i = 0; i < 2; ++i) {
                    GameCanvas.keyState[i] |= GameCanvas.keyState[i + 2];
                    GameCanvas.keyState[i] &= ~(GameCanvas.keyState[i] & GameCanvas.keyState[i + 4]);
                    GameCanvas.keyState[i + 2] &= ~GameCanvas.keyState[i + 4];
                    GameCanvas.keyState[i + 4] = 0;
                    GameCanvas.latchedBits[i] = 0;
                }
                this.gameMain.paintScene(graphics);
                break;
            }
            default: {
                ++this.stage;
                break;
            }
        }
        this.inPaint = false;
    }
    
    protected final void keyPressed(final int keyCode) {
        pushKey(2, keyCode);
    }
    
    protected final void keyReleased(final int keyCode) {
        pushKey(4, keyCode);
    }
    
    protected final void pointerPressed(final int pointerX, final int pointerY) {
        GameCanvas.pointerX = pointerX;
        GameCanvas.pointerY = pointerY;
        // A press or drag inside a hit region reports that region's key code, or 63 when it is
        // outside all regions.
        pushKey(2, lookupRegion(pointerX, pointerY));
    }
    
    protected final void pointerDragged(final int pointerX, final int pointerY) {
        GameCanvas.pointerX = pointerX;
        GameCanvas.pointerY = pointerY;
        pushKey(2, lookupRegion(pointerX, pointerY));
    }
    
    protected final void pointerReleased(final int pointerX, final int pointerY) {
        // A release always reports code 63, whatever region the press reported.
        pushKey(4, 63);
    }
    
    public static void pushKey(final int offset, final int keyCode) {
        applyBits(GameCanvas.keyState, offset, keyCode, 0);
    }
    
    public static void clearKeys() {
        for (int i = 0; i < 2; ++i) {
            GameCanvas.keyState[i] = 0;
            GameCanvas.keyState[i + 2] = 0;
        }
    }
    
    /**
     * Decodes a key code and applies the operation to the array words starting at offset. Negative
     * codes are made positive, and codes with bit 0x4000 are mapped through actionKeys. Codes with
     * bit 0x8000 apply the two stored words of the group numbered by the remaining bits. Any other
     * code is a single bit in word offset + code/32. Returns whether the operation yielded any set
     * bit.
     */
    private static boolean applyBits(final int[] array, final int offset, final int keyCode, int operation) {
        int code = keyCode;
        if (keyCode < 0) {
            code = -code;
        }
        if ((code & 0x4000) != 0) {
            code = GameCanvas.actionKeys[code & 0xFFFFBFFF];
        }
        int result = 0;
        if ((code & 0x8000) != 0) {
            // a group code applies the stored two-word mask of that group
            final int maskIndex = (code & 0xFFFF7FFF) << 1;
            for (int i = 0; i < 2; ++i) {
                result |= bitOp(array, offset + i, GameCanvas.keyMasks[maskIndex + i], operation);
            }
        }
        else {
            // For a single bit, operation 0 ORs the bit in rather than assigning it, so other keys
            // in the word survive. Code 63, for example, is word offset+1, bit 31.
            result = bitOp(array, offset + (code >> 5), 1 << (code & 0x1F), (operation == 0) ? 3 : operation);
        }
        return result != 0;
    }
    
    // Performs the flag operation on one word of the array.
    private static int bitOp(final int[] array, final int index, int mask, final int operation) {
        int result = 0;
        // 0 assigns the mask, 1 clears the word, 3 ORs the mask in, 4 tests it, 5 returns the
        // whole word, and 6 clears the bits last latched for this pair position. 2 latches the
        // matched bits and then falls through to the test, and 7 first widens the mask to every
        // bit.
        switch (operation) {
            case 1: {
                array[index] = 0;
                break;
            }
            case 0: {
                array[index] = mask;
                break;
            }
            case 3: {
                array[index] |= mask;
                break;
            }
            case 7: {
                mask = -1;
            }
            case 2: {
                // index % 2 maps both the held words and the pending-press words onto the same two
                // latch words.
                GameCanvas.latchedBits[index % 2] = (array[index] & mask);
            }
            case 4: {
                result |= (array[index] & mask);
                break;
            }
            case 5: {
                result |= array[index];
                break;
            }
            case 6: {
                array[index] &= ~GameCanvas.latchedBits[index % 2];
                break;
            }
        }
        return result;
    }
    
    private static int lookupRegion(final int x, final int y) {
        int keyCode = 63;
        if (GameCanvas.hitTable != null) {
            // Each entry is six shorts: the data from i+1 goes to Geometry.hitTest and the sixth
            // short is the key code. The first entry that hits wins.
            for (int i = 0; i < GameCanvas.hitTable.length; i += 6) {
                if (Geometry.hitTest(GameCanvas.hitTable, i + 1, x, y)) {
                    keyCode = GameCanvas.hitTable[i + 5];
                    break;
                }
            }
        }
        return keyCode;
    }
    
    public static void bindKey(final int group, final int[] keys) {
        // The group's mask lives at keyMasks[group*2] and [group*2+1]. The 0x8000 code with
        // operation 1 zeroes both words, then each listed key is ORed in; a group code in the list
        // instead overwrites them with that group's mask.
        final int offset = group << 1;
        applyBits(GameCanvas.keyMasks, offset, 32768, 1);
        for (int i = 0; i < keys.length; ++i) {
            applyBits(GameCanvas.keyMasks, offset, keys[i], 0);
        }
    }
    
    public static boolean isHeld(final int keyCode) {
        // Tests the held words without consuming anything, so it stays true on every frame the key
        // is down.
        return applyBits(GameCanvas.keyState, 0, keyCode, 4);
    }
    
    public static boolean isPressed(final int keyCode) {
        // Reports a press once: the matched bits are latched, then cleared from both the held and
        // pending words, so later calls return false until a new press arrives.
        final boolean pressed = applyBits(GameCanvas.keyState, 0, keyCode, 2);
        applyBits(GameCanvas.keyState, 0, keyCode, 6);
        applyBits(GameCanvas.keyState, 2, keyCode, 6);
        return pressed;
    }
    
    public static boolean anyKeyPressed() {
        // Operation 7 tests every held bit whatever the group mask holds, and the same all-bit
        // latch then clears the held and pending words, consuming every key at once.
        final boolean pressed = applyBits(GameCanvas.keyState, 0, 32768, 7);
        applyBits(GameCanvas.keyState, 0, 32768, 6);
        applyBits(GameCanvas.keyState, 2, 32768, 6);
        return pressed;
    }
    
    public static boolean isTouchedRect(final int[] rect) {
        // Because of &&, the press is only consumed when the pointer lies inside the rectangle.
        return Geometry.rectContains(rect, GameCanvas.pointerX, GameCanvas.pointerY) && isPressed(63);
    }
    
    public static boolean isTouched(final int x1, final int y1, final int x2, final int y2) {
        return Geometry.pointInRect(x1, y1, x2, y2, GameCanvas.pointerX, GameCanvas.pointerY) && isPressed(63);
    }
    
    /**
     * Handles both directions. A write creates the store if needed, makes sure recordId exists and
     * returns length. A read copies the record into data and returns its size, or returns 0 when
     * the store has fewer records. Any exception returns 0 after closing the store.
     */
    public static int writeRecord(final String name, final boolean write, final int recordId, final byte[] data, final int offset, final int length) {
        int result = 0;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            if (write) {
                // Adds empty records until the count reaches recordId, so setRecord has a record
                // with that id to replace; a new store with recordId 3 first gets three empty
                // records.
                for (int count = recordStore.getNumRecords(); count < recordId; ++count) {
                    recordStore.addRecord(data, 0, 0);
                }
                recordStore.setRecord(recordId, data, 0, length);
                result = length;
            }
            else if (recordStore.getNumRecords() >= recordId) {
                result = recordStore.getRecord(recordId, data, 0);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            closeStore(recordStore);
        }
        return result;
    }
    
    // closes a record store that a failed step left open
    static void closeStore(final RecordStore recordStore) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }
    
    public static Image loadImage(final String path) {
        Image image = null;
        try {
            // Returns null when the image cannot be created.
            image = Image.createImage(path);
        }
        catch (Exception ex) {}
        return image;
    }
    
    public static void resetClip(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    
    public static void prepareScreen(final int color) {
        // Draws through the Graphics saved by the most recent paint, so it only works once paint
        // has run.
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
