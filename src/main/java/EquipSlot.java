/*
 * Shows equipment entries as fixed-height rows in a paged list. addItem stores each entry's text
 * plus its item offset and count in two cells, and computeHeight gives every row the same height.
 * paintItem draws a background frame, a centred icon, the first text line and a count for each
 * row. With textMode set, height and painting fall back to the inherited list behaviour. The
 * static drawArgs and savedArgs are scratch buffers shared by every instance and rewritten on each
 * paint.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class EquipSlot extends PagedTextList
{
    private SpriteSheet sheet;
    int rowHeight;
    private static int[] drawArgs;
    private static int[] savedArgs;
    private static String[] labels;
    boolean textMode;
    
    static {
        EquipSlot.drawArgs = new int[6];
        EquipSlot.savedArgs = new int[6];
        EquipSlot.labels = new String[] { "武器:--", "盔甲:--", "坐骑:--" };
    }
    
    public EquipSlot(final int capacity, final SpriteSheet sheet, final Font font, final Font listFont) {
        super(capacity, 2, listFont);
        this.sheet = sheet;
        this.markerChar = '\n';
        // Rows are never shorter than 30 pixels, or the line height plus 4 when that is larger; a
        // line height of 18 gives 30, and 28 gives 32.
        this.rowHeight = Math.max(30, this.lineHeight + 4);
        EquipSlot.drawArgs[3] = this.rowHeight;
        this.autoScroll = false;
    }
    
    public final void addItem(final int itemOffset, final int count) {
        // An empty slot (offset 0) shows the placeholder label picked by how many rows already
        // exist, so itemCount must be below 3 here. Any other offset gives the item name and its
        // stats text, joined by a newline.
        final int row = this.setText((itemOffset == 0) ? EquipSlot.labels[super.itemCount] : (GameMain.itemName(itemOffset) + "\n" + GameMain.statText(itemOffset)));
        // Cell 0 keeps the item offset that paintItem uses to look up the icon, and cell 1 keeps
        // the count.
        this.setCell(row, 0, itemOffset);
        this.setCell(row, 1, count);
    }
    
    protected final void paintScrollbar(final Graphics graphics) {
        if (super.totalHeight == 0) {
            return;
        }
        // Computes the scrollbar thumb geometry into drawArgs, starting at the right edge of the
        // list.
        EquipSlot.drawArgs[0] = super.x + super.width - super.scrollWidth;
        EquipSlot.drawArgs[1] = super.y;
        EquipSlot.drawArgs[2] = super.scrollWidth;
        EquipSlot.drawArgs[3] = super.height;
        EquipSlot.drawArgs[4] = 0;
        EquipSlot.drawArgs[5] = super.height - 8;
        // The thumb moves down in proportion to the scroll position: with height 100, scrollOffset
        // 20 and maxScroll 80 it shifts by 20*100/80 = 25 pixels.
        EquipSlot.drawArgs[1] += super.scrollOffset * EquipSlot.drawArgs[3] / super.maxScroll;
    }
    
    protected final void paintItem(final int index, final Graphics graphics, final int drawX, final int drawY, final int anchor, final boolean selected, final boolean colored) {
        if (this.textMode) {
            super.paintItem(index, graphics, drawX, drawY, anchor, selected, colored);
            return;
        }
        final int itemOffset = this.getCell(index, 0);
        EquipSlot.drawArgs[0] = drawX;
        EquipSlot.drawArgs[1] = drawY + 6;
        // The row box is x, y+6, the entry's width value and rowHeight-2. That height is also the
        // side of the square icon area to the left of the text.
        EquipSlot.drawArgs[2] = this.items[index][1];
        EquipSlot.drawArgs[3] = this.rowHeight - 2;
        EquipSlot.drawArgs[4] = 0;
        EquipSlot.drawArgs[5] = 0;
        if (selected) {
            graphics.setColor(15120444);
            // The highlight starts right of the icon square and is one font height plus 2 tall,
            // placed just above the divider line.
            graphics.fillRoundRect(EquipSlot.drawArgs[0] + EquipSlot.drawArgs[3], EquipSlot.drawArgs[1] + EquipSlot.drawArgs[3] - 6 - GameCanvas.font.getHeight(), EquipSlot.drawArgs[2] - 16, GameCanvas.font.getHeight() + 2, 6, 6);
        }
        graphics.setColor(11760929);
        graphics.drawLine(EquipSlot.drawArgs[0] + EquipSlot.drawArgs[3], EquipSlot.drawArgs[1] + EquipSlot.drawArgs[3] - 3, EquipSlot.drawArgs[0] + EquipSlot.drawArgs[2], EquipSlot.drawArgs[1] + EquipSlot.drawArgs[3] - 3);
        // The copy is taken before drawAligned overwrites drawArgs[2] and writes the frame size
        // into drawArgs[4] and [5], so the text and count still use the original row box.
        System.arraycopy(EquipSlot.drawArgs, 0, EquipSlot.savedArgs, 0, 6);
        this.sheet.drawSequence(graphics, 0, EquipSlot.drawArgs[0], EquipSlot.drawArgs[1] + 23, false);
        final short iconSequence = LevelData.items[itemOffset + 8];
        // A negative sequence in the item table means the item has no icon.
        if (iconSequence >= 0) {
            // A square box makes drawAligned centre the icon inside the icon area.
            EquipSlot.drawArgs[2] = EquipSlot.drawArgs[3];
            GameMain.iconSheet.drawAligned(graphics, iconSequence, EquipSlot.drawArgs, 3, null);
        }
        final char[] entry = this.items[index];
        // entry[3] indexes charBuffer, whose values at line and line+1 are passed to drawChars as
        // offset and length. Anchor 36 is BOTTOM|LEFT, so the text sits 5 pixels above the row
        // bottom.
        final char line = entry[3];
        final int textX = EquipSlot.savedArgs[0] + 30;
        graphics.setColor(4396032);
        graphics.drawChars(entry, super.charBuffer[line], super.charBuffer[line + 1], textX, EquipSlot.savedArgs[1] + EquipSlot.savedArgs[3] - 5, 36);
        if (itemOffset != 0) {
            final int count = this.getCell(index, 1);
            if (count > 0) {
                graphics.setColor(4396032);
                // Anchor 40 is BOTTOM|RIGHT, which puts the count 5 pixels from the screen's right
                // edge. Empty slots and zero counts show no count.
                graphics.drawString("X" + count, GameCanvas.screenWidth - 5, EquipSlot.savedArgs[1] + EquipSlot.savedArgs[3] - 5, 40);
            }
        }
    }
    
    protected final void computeHeight(final int index) {
        if (this.textMode) {
            super.computeHeight(index);
            return;
        }
        // Every row gets the same height, stored as a char in slot 0 of its entry.
        this.items[index][0] = (char)this.rowHeight;
    }
}
