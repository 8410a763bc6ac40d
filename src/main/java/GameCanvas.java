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
    static int[] keyState;
    static int[] savedKeyState;
    private static int[] latchedBits;
    private static int[] keyMasks;
    private static byte[] caps;
    private static byte[][] sequences;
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
        GameCanvas.caps = new byte[7];
        final String[] deviceNames = { "Nokia", "Motorokr", "Motorola", "SonyEricsson", "Samsung", "j2me", "SunMicrosystems_wtk", "MX6", "MotoA668" };
        GameCanvas.sequences = new byte[][] { { 1, 3, 2, 1, 1, 1, 1, 2, 4 }, { 1, 2, 3, 4, 5, 6, 7 }, { 1, 6, 2, 5, 20, 21, 22 }, { 1, 2, 3, 4, 5, 21, 22 }, { 15, 16, 17, 18, 24, 22, 21 } };
    }
    
    public final void run() {
        while (GameCanvas.running) {
            final long currentTimeMillis = System.currentTimeMillis();
            boolean b = true;
            if (GameCanvas.visible) {
                this.repaint();
            }
            else {
                b = false;
            }
            boolean b2 = b;
            while (true) {
                if (!b2) {
                    Thread.yield();
                    b2 = true;
                }
                else {
                    if (System.currentTimeMillis() - currentTimeMillis >= GameCanvas.frameDelay) {
                        break;
                    }
                    b2 = false;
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
        if (this.inPaint) {
            return;
        }
        this.inPaint = true;
        GameCanvas.graphics = graphics;
        switch (this.stage) {
            case 0: {
                this.setFullScreenMode(true);
                GameCanvas.font = Font.getFont(0, 0, 8);
                System.arraycopy(GameCanvas.sequences[GameCanvas.sequences[0][0]], 0, GameCanvas.caps, 0, 7);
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
                for (int i = 0; i < 2; ++i) {
                    final int[] tileSet = GameCanvas.keyState;
                    final int n = i + 0;
                    tileSet[n] |= GameCanvas.keyState[i + 2];
                    final int[] tileSet2 = GameCanvas.keyState;
                    final int n2 = i + 0;
                    tileSet2[n2] &= ~(GameCanvas.keyState[n2] & GameCanvas.keyState[i + 4]);
                    final int[] tileSet3 = GameCanvas.keyState;
                    final int n3 = i + 2;
                    tileSet3[n3] &= ~GameCanvas.keyState[i + 4];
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
    
    protected final void keyPressed(final int n) {
        pushKey(2, n);
    }
    
    protected final void keyReleased(final int n) {
        pushKey(4, n);
    }
    
    protected final void pointerPressed(final int pointerX, final int pointerY) {
        GameCanvas.pointerX = pointerX;
        GameCanvas.pointerY = pointerY;
        pushKey(2, lookupRegion(pointerX, pointerY));
    }
    
    protected final void pointerDragged(final int pointerX, final int pointerY) {
        GameCanvas.pointerX = pointerX;
        GameCanvas.pointerY = pointerY;
        pushKey(2, lookupRegion(pointerX, pointerY));
    }
    
    protected final void pointerReleased(final int n, final int n2) {
        pushKey(4, 63);
    }
    
    public static void pushKey(final int n, final int n2) {
        applyBits(GameCanvas.keyState, n, n2, 0);
    }
    
    public static void clearKeys() {
        for (int i = 0; i < 2; ++i) {
            final int[] tileSet = GameCanvas.keyState;
            final int n = i + 0;
            final int[] tileSet2 = GameCanvas.keyState;
            final int n2 = i + 0;
            final int n3 = 0;
            tileSet2[n2] = n3;
            tileSet[n] = n3;
            final int[] tileSet3 = GameCanvas.keyState;
            final int n4 = i + 2;
            final int n5 = 0;
            tileSet3[i + 2] = n5;
            tileSet3[n4] = n5;
        }
    }
    
    private static boolean applyBits(final int[] array, final int n, int n2, int cap) {
        int n3 = n2;
        if (n2 < 0) {
            n3 = -n3;
        }
        if ((n3 & 0x4000) != 0x0) {
            n3 = GameCanvas.caps[n3 & 0xFFFFBFFF];
        }
        int n4 = 0;
        final int n5 = n3;
        if ((n5 & 0x8000) != 0x0) {
            // a group code applies the stored two-word mask of that group
            final int n6 = (n5 & 0xFFFF7FFF) << 1;
            for (int i = 0; i < 2; ++i) {
                n4 |= bitOp(array, n + i, GameCanvas.keyMasks[n6 + i], cap);
            }
        }
        else {
            n4 = bitOp(array, n + (n5 >> 5), 1 << (n5 & 0x1F), (cap == 0) ? 3 : cap);
        }
        if (n4 != 0) {
            n2 = 1;
        }
        else {
            n2 = 0;
        }
        return n2 != 0;
    }
    
    // Performs the flag operation selected by cap on one word of the array.
    private static int bitOp(final int[] array, final int n, int n2, final int cap) {
        int n3 = 0;
        switch (cap) {
            case 1: {
                array[n] = 0;
                break;
            }
            case 0: {
                array[n] = n2;
                break;
            }
            case 3: {
                array[n] |= n2;
                break;
            }
            case 7: {
                n2 = -1;
            }
            case 2: {
                GameCanvas.latchedBits[n % 2] = (array[n] & n2);
            }
            case 4: {
                n3 |= (array[n] & n2);
                break;
            }
            case 5: {
                n3 |= array[n];
                break;
            }
            case 6: {
                array[n] &= ~GameCanvas.latchedBits[n % 2];
                break;
            }
        }
        return n3;
    }
    
    private static int lookupRegion(final int n, final int n2) {
        int n3 = 63;
        if (GameCanvas.hitTable != null) {
            for (int i = 0; i < GameCanvas.hitTable.length; i += 6) {
                if (Geometry.hitTest(GameCanvas.hitTable, i + 1, n, n2)) {
                    n3 = GameCanvas.hitTable[i + 5];
                    break;
                }
            }
        }
        return n3;
    }
    
    public static void bindKey(final int n, final int[] array) {
        final int n2 = n << 1;
        applyBits(GameCanvas.keyMasks, n2, 32768, 1);
        for (int i = 0; i < array.length; ++i) {
            applyBits(GameCanvas.keyMasks, n2, array[i], 0);
        }
    }
    
    public static boolean isHeld(final int n) {
        final int[] tileSet = GameCanvas.keyState;
        final int n2 = 0;
        final int n3 = n;
        boolean b = false;
        if (applyBits(tileSet, n2, n3, 4)) {
            b = true;
        }
        return b;
    }
    
    public static boolean isPressed(final int n) {
        final boolean applyBits = applyBits(GameCanvas.keyState, 0, n, 2);
        applyBits(GameCanvas.keyState, 0, n, 6);
        applyBits(GameCanvas.keyState, 2, n, 6);
        return applyBits;
    }
    
    public static boolean anyKeyPressed() {
        final boolean applyBits = applyBits(GameCanvas.keyState, 0, 32768, 7);
        applyBits(GameCanvas.keyState, 0, 32768, 6);
        applyBits(GameCanvas.keyState, 2, 32768, 6);
        return applyBits;
    }
    
    public static boolean isTouchedRect(final int[] array) {
        return Geometry.rectContains(array, GameCanvas.pointerX, GameCanvas.pointerY) && isPressed(63);
    }
    
    public static boolean isTouched(final int n, final int n2, final int n3, final int n4) {
        return Geometry.pointInRect(n, n2, n3, n4, GameCanvas.pointerX, GameCanvas.pointerY) && isPressed(63);
    }
    
    public static int writeRecord(final String s, final boolean b, final int n, final byte[] array, final int n2, final int n3) {
        int n4 = 0;
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore(s, true);
            if (b) {
                for (int n5 = openRecordStore.getNumRecords(); n5 < n; ++n5) {
                    openRecordStore.addRecord(array, 0, 0);
                }
                openRecordStore.setRecord(n, array, 0, n3);
                n4 = n3;
            }
            else if (openRecordStore.getNumRecords() >= n) {
                n4 = openRecordStore.getRecord(n, array, 0);
            }
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {
            closeStore(openRecordStore);
        }
        return n4;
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
    
    public static Image loadImage(final String s) {
        Image image = null;
        try {
            image = Image.createImage(s);
        }
        catch (Exception ex) {}
        return image;
    }
    
    public static void resetClip(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    
    public static void prepareScreen(final int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
