import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PagedTextList {
    int                x;
    int                y;
    int                width;
    int                height;
    int                scrollWidth;
    int                totalHeight;
    int                scrollOffset;
    int                maxScroll;
    int                selectedIndex;
    private boolean    scrollable;
    int                lineHeight;
    int                alignment;
    private Font       font;
    private boolean    dirty;
    char               markerChar;
    boolean            autoScroll;
    int                pageSize;
    private int[]      boundsBuffer = new int[6];
    int                scrollTick;
    char[][]           items;
    private int        capacity;
    int                itemCount;
    char[]             charBuffer   = new char[256];
    private int        bufferUsed;
    private int[]      cellValues;
    private int        columns;

    public PagedTextList(int capacity, int columns, Font font) {
        this.capacity = capacity;
        this.items = new char[this.capacity << 1][];
        this.columns = columns;
        this.cellValues = new int[this.columns * this.capacity];
        this.font = font;
        this.lineHeight = font.getHeight() * 11 / 10 + 1;
        this.clear();
    }

    public final void clear() {
        this.itemCount = 0;
        this.bufferUsed = 0;
        this.totalHeight = 0;
        this.scrollOffset = 0;
        this.maxScroll = 0;
        this.pageSize = 0;
        this.alignment = 20;
        this.dirty = true;
        this.autoScroll = true;
        this.markerChar = '\u0000';
    }

    public final void setBounds(int x, int y, int width, int height, int scrollWidth) {
        this.scrollWidth = scrollWidth;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void scrollBy(int delta) {
        this.scrollTo(this.scrollOffset + delta);
    }

    public final void scrollTo(int offset) {
        if (offset < 0) {
            this.scrollOffset = 0;
        } else if (offset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        } else {
            this.scrollOffset = offset;
        }
    }

    public final void moveSelection(int delta) {
        this.select(delta + this.selectedIndex, true);
    }

    public final boolean isAtEnd() {
        return this.scrollOffset == this.maxScroll;
    }

    public final int select(int index, boolean wrap) {
        int previous = this.selectedIndex;
        if (this.itemCount == 0) {
            this.selectedIndex = -1;
        } else if (index == -2) {
            this.selectedIndex = this.itemCount - 1;
        } else if (index < 0) {
            this.selectedIndex = wrap ? index + this.itemCount : 0;
        } else if (index >= this.itemCount) {
            this.selectedIndex = wrap ? index - this.itemCount : this.itemCount - 1;
        } else {
            this.selectedIndex = index;
        }
        if (this.dirty) {
            this.recalculate();
        }
        if (this.itemCount == 0) {
            return previous;
        } else if (this.selectedIndex == -1) {
            this.scrollTo(0);
            return previous;
        } else {
            // keep the selected item inside the visible area
            int itemTop = -this.scrollOffset;
            for (int i = 0; i < this.selectedIndex; ++i) {
                itemTop += this.items[i][0];
            }
            if (itemTop < 0) {
                this.scrollBy(itemTop);
                return previous;
            } else {
                int visibleLimit = this.height - this.items[this.selectedIndex][0];
                int overflow;
                if ((overflow = itemTop - visibleLimit) > 0) {
                    this.scrollBy(overflow);
                }
                return previous;
            }
        }
    }

    public final void setCell(int row, int column, int value) {
        this.cellValues[row * this.columns + column] = value;
    }

    public final int getCell(int row, int column) {
        return this.cellValues[row * this.columns + column];
    }

    public final int selectedValue(int ignored) {
        if (this.selectedIndex == -1) {
            return -1;
        } else {
            return this.getCell(this.selectedIndex, 0);
        }
    }

    /*
     * Item layout: [0] height, [1] wrap width, [2] text length, [3] start and
     * [4] end of the item's line table in charBuffer, [5] marker; text from 6 on.
     * The line table holds (start, length) pairs.
     */
    public final int setText(String text) {
        int size = text == null ? 0 : text.length();
        size += 6;
        if (size > 256) {
            size = 256;
        }
        int slot;
        if (this.itemCount == this.capacity) {
            slot = this.itemCount - 1;
            // the replaced item's line table is the last one: reuse its room
            this.bufferUsed = this.items[slot][3];
        } else {
            slot = this.itemCount;
            this.itemCount = slot + 1;
        }
        if (this.items[slot] == null || this.items[slot].length < size) {
            this.items[slot] = new char[size];
        }
        size -= 6;
        // the line table takes at most one (start, length) pair a character, and one more
        if (this.bufferUsed + (size << 1) + 2 > this.charBuffer.length) {
            char[] grown = new char[this.bufferUsed + (size << 1) + 258];
            System.arraycopy(this.charBuffer, 0, grown, 0, this.bufferUsed);
            this.charBuffer = grown;
        }
        char[] header = this.items[slot];
        header[1] = '\u0000';
        header[0] = '\u0000';
        header[3] = '\u0000';
        header[4] = '\u0000';
        header[5] = this.markerChar;
        header[2] = (char) size;
        this.dirty = true;
        if (size > 0) {
            text.getChars(0, size, this.items[slot], 6);
        }
        Font itemFont = this.font;
        int wrapWidth = this.width - this.scrollWidth;
        char[] entry = this.items[slot];
        entry[1] = (char) wrapWidth;
        char textLength = entry[2];
        int lineCount;
        if (entry[5] == '\u0000') {
            // wrap at the available width and at line breaks
            char[] lines = this.charBuffer;
            int start = this.bufferUsed;
            int end = textLength + 6;
            int pos = 6;
            int lineWidth = 0;
            int out = start;
            lines[out++] = '\u0006';
            while (pos < end) {
                char ch;
                if ((ch = entry[pos]) != '\r' && ch != '\n') {
                    int charWidth = itemFont.charWidth(ch);
                    if ((lineWidth += charWidth) > wrapWidth) {
                        lines[out] = (char) (pos - lines[out - 1]);
                        out++;
                        lines[out++] = (char) pos;
                        lineWidth = charWidth;
                    }
                    pos++;
                    continue;
                }
                lines[out] = (char) (pos++ - lines[out - 1]);
                out++;
                if (pos < end) {
                    char next;
                    if ((next = entry[pos]) == '\n' && next != entry[pos - 1]) {
                        pos++;
                    }
                    lines[out++] = (char) pos;
                    lineWidth = 0;
                }
            }
            if ((out - start & 1) != 0) {
                lines[out] = (char) (end - lines[out - 1]);
                out++;
            }
            lineCount = out - start >> 1;
        } else if (entry[5] == '\u0001') {
            this.charBuffer[this.bufferUsed] = '\u0006';
            this.charBuffer[this.bufferUsed + 1] = (char) textLength;
            lineCount = 1;
        } else {
            // wrap at the available width and at the marker character
            char separator = entry[5];
            char[] lines = this.charBuffer;
            int start = this.bufferUsed;
            int end = textLength + 6;
            int pos = 6;
            int lineWidth = 0;
            int out = start;
            lines[out++] = '\u0006';
            while (pos < end) {
                char ch;
                if ((ch = entry[pos]) == separator) {
                    lines[out] = (char) (pos++ - lines[out - 1]);
                    out++;
                    if (pos < end) {
                        lines[out++] = (char) pos;
                        lineWidth = 0;
                    }
                    continue;
                }
                int charWidth = itemFont.charWidth(ch);
                if ((lineWidth += charWidth) > wrapWidth) {
                    lines[out] = (char) (pos - lines[out - 1]);
                    out++;
                    lines[out++] = (char) pos;
                    lineWidth = charWidth;
                }
                pos++;
            }
            if ((out - start & 1) != 0) {
                lines[out] = (char) (end - lines[out - 1]);
                out++;
            }
            lineCount = out - start >> 1;
        }
        entry[3] = (char) this.bufferUsed;
        this.bufferUsed += lineCount << 1;
        entry[4] = (char) this.bufferUsed;
        this.computeHeight(slot);
        return slot;
    }

    protected final void recalculate() {
        this.totalHeight = 0;
        for (int i = 0; i < this.itemCount; ++i) {
            this.totalHeight += this.items[i][0];
        }
        this.maxScroll = this.totalHeight - this.height;
        if (this.pageSize > 0) {
            this.maxScroll = ((this.totalHeight + this.pageSize - 1) / this.pageSize - 1) * this.pageSize;
        }
        if (this.maxScroll < 0) {
            this.maxScroll = 0;
        }
        this.scrollTo(this.scrollOffset);
        this.scrollable = this.totalHeight > 0 && this.maxScroll > 0;
        this.dirty = false;
    }

    public final void paint(Graphics graphics, boolean colored) {
        if (this.dirty) {
            this.recalculate();
        }
        graphics.setClip(this.x, this.y, this.width, this.height + 8);
        int drawX = this.scrollable ? this.x : this.x + (this.scrollWidth >> 1);
        int textWidth = this.width - this.scrollWidth;
        if ((this.alignment & 1) != 0) {
            drawX += textWidth >> 1;
        } else if ((this.alignment & 8) != 0) {
            drawX += textWidth;
        }
        int bottom = this.height + this.y;
        int drawY = this.y - this.scrollOffset;
        if (this.autoScroll && this.height > this.totalHeight) {
            drawY += this.height - this.totalHeight >> 1;
        }
        for (int i = 0; i < this.itemCount && drawY < bottom; ++i) {
            char itemHeight = this.items[i][0];
            if (drawY + itemHeight > this.y) {
                this.paintItem(i, graphics, drawX, drawY, this.alignment, this.selectedIndex == i, colored);
                if (GameMain.menuState == 6 && this.selectedIndex == i) {
                    graphics.setColor(14147571);
                }
            }
            drawY += itemHeight;
        }
        if (this.scrollable && this.scrollWidth > 0) {
            this.paintScrollbar(graphics);
        }
    }

    protected void paintScrollbar(Graphics graphics) {
        if (this.totalHeight == 0) {
            return;
        }
        int barX = this.x + this.width - 4;
        int thumbHeight = this.height * this.height / this.totalHeight;
        int thumbOffset = this.scrollOffset * this.height / this.totalHeight;
        graphics.setColor(15658734);
        graphics.drawLine(barX, this.y, barX, this.y + this.height);
        graphics.setColor(16777215);
        graphics.fillRect(barX - 2, this.y + thumbOffset, 4, thumbHeight);
    }

    protected void paintItem(int index, Graphics graphics, int drawX, int drawY, int anchor, boolean selected, boolean colored) {
        char[] entry = this.items[index];
        int line = entry[3];
        for (char lineEnd = entry[4]; line < lineEnd && drawY < this.y + this.height; drawY += this.lineHeight) {
            if (drawY >= this.y) {
                if (colored) {
                    // 'r' followed by a digit picks a palette colour, 'g' a fixed one
                    int offsetX = 0;
                    for (int pos = this.charBuffer[line]; pos < this.charBuffer[line] + this.charBuffer[line + 1]; ++pos) {
                        if (entry[pos] == 'r' && pos + 1 < entry[2] + 6 && Character.isDigit(entry[pos + 1])) {
                            int colorIndex = Integer.parseInt(String.valueOf(entry[pos + 1]));
                            graphics.setColor(Palette.colors[colorIndex]);
                            ++pos;
                        } else if (entry[pos] == 'g') {
                            graphics.setColor(16771471);
                        } else {
                            graphics.drawChar(entry[pos], drawX + offsetX, drawY, anchor);
                            offsetX += GameCanvas.font.charWidth(entry[pos]);
                        }
                    }
                } else {
                    graphics.drawChars(entry, this.charBuffer[line], this.charBuffer[line + 1], drawX, drawY + 10, anchor);
                }
            }
            line += 2;
        }
    }

    protected void computeHeight(int index) {
        char[] entry = this.items[index];
        entry[0] = (char) ((entry[4] - entry[3] >> 1) * this.lineHeight);
    }

    protected final int indexAt(int pointX, int pointY) {
        if (this.dirty) {
            this.recalculate();
        }
        int textWidth = this.width - this.scrollWidth;
        int bottom = this.height + this.y;
        int itemY = this.y - this.scrollOffset;
        if (this.autoScroll && this.height > this.totalHeight) {
            itemY += this.height - this.totalHeight >> 1;
        }
        int i = 0;
        while (i < this.itemCount && itemY < bottom) {
            char itemHeight = this.items[i][0];
            if (itemY + itemHeight > this.y) {
                if (Geometry.pointInRect(this.x, itemY, this.x + textWidth, Math.min(itemY + itemHeight, this.y + this.height), pointX, pointY)) {
                    return i;
                }
            }
            itemY += itemHeight;
            ++i;
        }
        if (this.scrollable && this.scrollWidth > 0 && this.totalHeight > 0) {
            this.boundsBuffer[0] = this.x + this.width - this.scrollWidth;
            this.boundsBuffer[1] = this.y;
            this.boundsBuffer[2] = this.boundsBuffer[0] + this.scrollWidth;
            this.boundsBuffer[3] = this.y + this.height;
            if (Geometry.pointInBounds(this.boundsBuffer, pointX, pointY)) {
                boolean below = pointY > this.y + 15 + this.scrollOffset * (this.height - 30) / this.maxScroll;
                if (GameMain.menuState != 6 && GameMain.menuState != 8) {
                    this.scrollBy(below ? 4 : -4);
                } else {
                    this.select(this.selectedIndex + (below ? 1 : -1), false);
                }
            }
        }
        return -1;
    }
}
