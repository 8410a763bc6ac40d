import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class EquipSlot extends PagedTextList
{
    private SpriteSheet sprite;
    int slotWidth;
    private static int[] drawArgs;
    private static int[] savedArgs;
    private static String[] labels;
    boolean textMode;
    
    static {
        EquipSlot.drawArgs = new int[6];
        EquipSlot.savedArgs = new int[6];
        EquipSlot.labels = new String[] { "武器:--", "盔甲:--", "坐骑:--" };
    }
    
    public EquipSlot(final int n, final SpriteSheet sprite, final Font font, final Font font2) {
        super(128, 2, font2);
        this.sprite = sprite;
        this.markerChar = '\n';
        this.slotWidth = Math.max(30, this.lineHeight + 4);
        EquipSlot.drawArgs[3] = this.slotWidth;
        this.autoScroll = false;
    }
    
    public final void addItem(final int n, final int cell) {
        final int addItem = this.setText((n == 0) ? EquipSlot.labels[super.itemCount] : (GameMain.itemName(n) + "\n" + GameMain.statText(n)));
        this.setCell(addItem, 0, n);
        this.setCell(addItem, 1, cell);
    }
    
    protected final void paintScrollbar(final Graphics graphics) {
        if (super.totalHeight == 0) {
            return;
        }
        final int[] drawArgs = EquipSlot.drawArgs;
        drawArgs[0] = super.x + super.width - super.scrollWidth;
        drawArgs[1] = super.y;
        drawArgs[2] = super.scrollWidth;
        drawArgs[3] = super.height;
        drawArgs[4] = 0;
        drawArgs[5] = super.height - 8;
        final int[] array = drawArgs;
        array[1] += super.scrollOffset * array[3] / super.maxScroll;
    }
    
    protected final void paintItem(final int n, final Graphics graphics, final int n2, final int y, final int w, final boolean b2, final boolean w2) {
        if (this.textMode) {
            super.paintItem(n, graphics, n2, y, w, b2, w2);
            return;
        }
        final int itemId = this.getCell(n, 0);
        EquipSlot.drawArgs[0] = n2;
        EquipSlot.drawArgs[1] = y + 6;
        EquipSlot.drawArgs[2] = this.items[n][1];
        EquipSlot.drawArgs[3] = this.slotWidth - 2;
        EquipSlot.drawArgs[4] = 0;
        EquipSlot.drawArgs[5] = 0;
        if (b2) {
            graphics.setColor(15120444);
            graphics.fillRoundRect(EquipSlot.drawArgs[0] + EquipSlot.drawArgs[3], EquipSlot.drawArgs[1] + EquipSlot.drawArgs[3] - 6 - GameCanvas.font.getHeight(), EquipSlot.drawArgs[2] - 16, GameCanvas.font.getHeight() + 2, 6, 6);
        }
        graphics.setColor(11760929);
        graphics.drawLine(EquipSlot.drawArgs[0] + EquipSlot.drawArgs[3], EquipSlot.drawArgs[1] + EquipSlot.drawArgs[3] - 3, EquipSlot.drawArgs[0] + EquipSlot.drawArgs[2], EquipSlot.drawArgs[1] + EquipSlot.drawArgs[3] - 3);
        System.arraycopy(EquipSlot.drawArgs, 0, EquipSlot.savedArgs, 0, 6);
        this.sprite.drawSequence(graphics, 0, EquipSlot.drawArgs[0], EquipSlot.drawArgs[1] + 23, false);
        final short spriteId = LevelData.items[itemId + 8];
        if (spriteId >= 0) {
            EquipSlot.drawArgs[2] = EquipSlot.drawArgs[3];
            GameMain.playerStage.drawAligned(graphics, LevelData.items[itemId + 8], EquipSlot.drawArgs, 3, null);
        }
        final char[] array = this.items[n];
        final char c = array[3];
        final int textX = EquipSlot.savedArgs[0] + 30;
        graphics.setColor(4396032);
        graphics.drawChars(array, super.charBuffer[c], super.charBuffer[c + 1], textX, EquipSlot.savedArgs[1] + EquipSlot.savedArgs[3] - 5, 36);
        if (itemId != 0) {
            final int count = this.getCell(n, 1);
            if (count > 0) {
                graphics.setColor(4396032);
                graphics.drawString("X" + count, GameCanvas.screenWidth - 5, EquipSlot.savedArgs[1] + EquipSlot.savedArgs[3] - 5, 40);
            }
        }
    }
    
    protected final void computeHeight(final int n) {
        if (this.textMode) {
            super.computeHeight(n);
            return;
        }
        this.items[n][0] = (char)this.slotWidth;
    }
}
