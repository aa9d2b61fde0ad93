/*
 * Holds a list of MenuItem entries with one selected index, plus a root MenuItem whose children
 * are added after the selected item's children whenever visible items are requested. Moving the
 * selection asks each item's isSelectable(host) and wraps around the list, skipping items that
 * cannot be selected. paint either hands drawing to host.layout (display mode 1) or lays out rows
 * itself through host.getStyle(): it aligns them, scrolls so the selection shows, and draws a
 * cursor and the item for each row. paintItem clips labels wider than the style's maximum width
 * and scrolls the selected one sideways, using scrollOffset, which persists across paints until
 * normalizeSelection resets it. The enabled flag and the counter are static, so all instances
 * share them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemList
{
    /**
     * Entries that are navigated and painted; every element is cast to MenuItem when read.
     */
    private Vector items;
    /**
     * A value of -1 means nothing is selected, which clear and normalizeSelection can set. The
     * constructor leaves this field at Java's default of 0, not -1.
     */
    private int selectedIndex;
    private MenuHost host;
    /**
     * Class-wide switch that the static initialiser sets to true; enable and disable change it for
     * every instance at once.
     */
    private static boolean enabled;
    /**
     * Its children are added to the end of getVisibleItems and counted by countItems.
     */
    private MenuItem rootItem;
    /**
     * firstIndex and lastIndex are only stored and returned here, and stay -1 until a caller sets
     * them.
     */
    private int firstIndex;
    private int lastIndex;
    private int displayMode;
    private int fixedHeight;
    /**
     * Horizontal shift of the selected over-wide label, in pixels. paintItem lowers it on each
     * paint, and normalizeSelection sets it back to 0.
     */
    private int scrollOffset;
    /**
     * Class-wide total that only resetCounter, addCounter and getCounter touch.
     */
    private static int counter;
    
    public ItemList(final MenuHost host) {
        this.firstIndex = -1;
        this.lastIndex = -1;
        this.displayMode = 0;
        this.fixedHeight = 0;
        this.scrollOffset = 0;
        this.host = host;
        this.items = new Vector();
        // A default root item means the count and get methods never dereference null before
        // setRootItem is called.
        this.rootItem = new MenuItem();
    }
    
    public static void enable() {
        ItemList.enabled = true;
    }
    
    public static void disable() {
        ItemList.enabled = false;
    }
    
    public static boolean isEnabled() {
        return ItemList.enabled;
    }
    
    public static void resetCounter() {
        ItemList.counter = 0;
    }
    
    public static void addCounter(final int n) {
        ItemList.counter += n;
    }
    
    public static int getCounter() {
        return ItemList.counter;
    }
    
    /**
     * Adds the root's child count for key n to the selected item's count for the same key. For
     * example, 2 root children and 3 children under the selected item give 5.
     */
    public final int countItems(final int n) {
        int count = this.rootItem.countChildren(n);
        // Both checks are needed because selectedIndex can be 0 while the list is still empty, and
        // elementAt would then throw.
        if (this.selectedIndex > -1 && this.items.size() > 0) {
            count += ((MenuItem)this.items.elementAt(this.selectedIndex)).countChildren(n);
        }
        return count;
    }
    
    /**
     * Returns the selected item's child count for key 7, or 0 when the list is empty or nothing is
     * selected.
     */
    public final int getSubItemCount(final int n) {
        int count = 0;
        if (this.selectedIndex > -1 && this.items.size() > 0) {
            count += ((MenuItem)this.items.elementAt(this.selectedIndex)).countChildren(7);
        }
        return count;
    }
    
    public final int getRootItemCount(final int n) {
        return this.rootItem.countChildren(7);
    }
    
    /**
     * Gives the selected item's children for key n first and the root's children after them. The
     * root's children are the only result when no item is selected.
     */
    public final Vector getVisibleItems(final int n) {
        Vector vector;
        if (this.items.size() > 0 && this.selectedIndex >= 0) {
            vector = ((MenuItem)this.items.elementAt(this.selectedIndex)).getChildren(n);
        }
        else {
            vector = new Vector();
        }
        // countChildren is called again on every pass, so the loop bound follows the root's
        // current children.
        for (int i = 0; i < this.rootItem.countChildren(n); ++i) {
            vector.addElement(this.rootItem.getChild(n, i));
        }
        return vector;
    }
    
    public final Vector getRootItems(final int n) {
        final Vector vector = new Vector();
        for (int i = 0; i < this.rootItem.countChildren(n); ++i) {
            vector.addElement(this.rootItem.getChild(n, i));
        }
        return vector;
    }
    
    public final Vector getSubItems(final int n) {
        Vector vector;
        if (this.items.size() > 0 && this.selectedIndex >= 0) {
            vector = ((MenuItem)this.items.elementAt(this.selectedIndex)).getChildren(n);
        }
        else {
            vector = new Vector();
        }
        return vector;
    }
    
    public final void setHost(final MenuHost host) {
        this.host = host;
    }
    
    public final void setRootItem(final MenuItem rootItem) {
        this.rootItem = rootItem;
    }
    
    /**
     * Returns the new size. The first item added after clear becomes selected, because clear
     * leaves the index at -1.
     */
    public final int addItem(final MenuItem menuItem) {
        this.items.addElement(menuItem);
        if (this.selectedIndex == -1) {
            this.selectedIndex = 0;
        }
        return this.items.size();
    }
    
    /**
     * Returns null for an index past the end. A negative index still reaches elementAt and throws.
     */
    private MenuItem getItem(final int n) {
        if (n < this.items.size()) {
            return (MenuItem)this.items.elementAt(n);
        }
        return null;
    }
    
    public final int getItemCount() {
        return this.items.size();
    }
    
    /**
     * Only the item list is emptied; the root item and its children stay.
     */
    public final void clear() {
        this.items.removeAllElements();
        this.selectedIndex = -1;
    }
    
    /**
     * Steps forward with wraparound and never re-tests the current item. With 4 items, item 2
     * selected, item 3 unselectable and item 0 selectable, the search skips 3, wraps and selects
     * 0. If it comes back to the start, the selection is unchanged and false is returned.
     */
    public final boolean moveNext() {
        if (this.selectedIndex < 0 || this.items.size() == 0) {
            return false;
        }
        int n = this.selectedIndex;
        while (true) {
            if (++n >= this.items.size()) {
                // XOR of a value with itself is 0, so this wraps the search to the first item.
                n ^= n;
            }
            if (n == this.selectedIndex) {
                break;
            }
            if (((MenuItem)this.items.elementAt(n)).isSelectable(this.host)) {
                this.selectedIndex = n;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Mirrors moveNext, stepping backwards. Below 0 the search wraps to the last index, and it
     * fails once it returns to the current selection.
     */
    public final boolean movePrevious() {
        if (this.selectedIndex < 0 || this.items.size() == 0) {
            return false;
        }
        int n = this.selectedIndex;
        do {
            if (--n < 0) {
                n = this.items.size() - 1;
            }
            if (n == this.selectedIndex) {
                return false;
            }
        } while (!((MenuItem)this.items.elementAt(n)).isSelectable(this.host));
        this.selectedIndex = n;
        return true;
    }
    
    // Searches backwards from the last item for a selectable one.
    public final boolean movePreviousSelectable() {
        if (this.selectedIndex < 0 || this.items.size() == 0) {
            return false;
        }
        // Starting at 0 means the first decrement wraps to the last index. The search then walks
        // downwards until it finds a selectable item or reaches the current selection; if the last
        // item is the one selected, this returns false at once.
        int n = 0;
        do {
            if (--n < 0) {
                n = this.items.size() - 1;
            }
            if (n == this.selectedIndex) {
                return false;
            }
        } while (!((MenuItem)this.items.elementAt(n)).isSelectable(this.host));
        this.selectedIndex = n;
        return true;
    }
    
    /**
     * Resets the sideways label scroll, then makes the selection valid. A negative index becomes
     * 0, an index past the end becomes -1, and an unselectable item makes moveNext search onwards,
     * giving -1 if nothing qualifies. For example, 3 items with -1 selected, item 0 unselectable
     * and item 1 selectable end with 1 selected.
     */
    public final void normalizeSelection() {
        this.scrollOffset ^= this.scrollOffset;
        if (this.selectedIndex < 0) {
            this.selectedIndex ^= this.selectedIndex;
        }
        if (this.selectedIndex >= this.items.size()) {
            this.selectedIndex = -1;
        }
        else if (!((MenuItem)this.items.elementAt(this.selectedIndex)).isSelectable(this.host) && !this.moveNext()) {
            this.selectedIndex = -1;
        }
    }
    
    /**
     * The value is not range-checked; getSubItems, countItems and paint use it as given.
     */
    public final void setSelectedIndex(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
    
    public final int getFirstIndex() {
        return this.firstIndex;
    }
    
    public final void setFirstIndex(final int firstIndex) {
        this.firstIndex = firstIndex;
    }
    
    public final int getLastIndex() {
        return this.lastIndex;
    }
    
    public final void setLastIndex(final int lastIndex) {
        this.lastIndex = lastIndex;
    }
    
    public final void setDisplayMode(final int displayMode) {
        this.displayMode = displayMode;
    }
    
    /**
     * Mode 1 makes paint delegate to host.layout, and any other value draws this list's own rows.
     */
    public final int getDisplayMode() {
        return this.displayMode;
    }
    
    public final void setFixedHeight(final int n) {
        this.fixedHeight = n;
    }
    
    public final int getFixedHeight() {
        return this.fixedHeight;
    }
    
    public final void paint(final Graphics graphics) {
        // In layout mode the style is set up only when it exists, but host.layout.paint runs
        // either way.
        if (this.displayMode == 1) {
            if (this.host.getStyle() != null) {
                this.host.getStyle().begin(graphics);
                this.host.getStyle().setRange(this.host.layout.getCount(), 1);
                this.host.getStyle().drawFrame(graphics);
                this.host.getStyle().drawTitle(graphics);
                this.host.layout.setOffset(0);
                this.host.layout.setTop(this.host.getStyle().getTop() + this.host.getStyle().getPadding());
                this.host.layout.setHeight(this.host.getStyle().getHeight() - this.host.getStyle().getPadding() - this.host.getStyle().getBottomPad());
            }
            this.host.layout.paint(graphics);
            return;
        }
        // List mode calls getStyle with no null check, so a style must be present here.
        final int rowHeight = this.host.getStyle().getRowHeight();
        int x = this.host.getStyle().getX();
        // number of selectable items
        int selectableCount = 0;
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.getItem(i).isSelectable(this.host)) {
                ++selectableCount;
            }
        }
        // The range is sized by the number of selectable items, so items that cannot be selected
        // are not counted.
        this.host.getStyle().setRange(selectableCount, 0);
        this.host.getStyle().drawFrame(graphics);
        this.host.getStyle().drawTitle(graphics);
        // Bit 0x1 centres x between the left inset and width minus the right pad, and bit 0x8 puts
        // x at the right edge. For example, x 0, left 10, width 110 and right pad 10 give 10 + (90
        // >> 1) = 55.
        if ((this.host.getStyle().getAlign() & 0x1) != 0x0) {
            x += this.host.getStyle().getLeft() + (this.host.getStyle().getWidth() - this.host.getStyle().getLeft() - this.host.getStyle().getRightPad() >> 1);
        }
        else if ((this.host.getStyle().getAlign() & 0x8) != 0x0) {
            x += this.host.getStyle().getWidth() - this.host.getStyle().getRightPad();
        }
        else {
            x += this.host.getStyle().getLeft();
        }
        int y = this.host.getStyle().getTop() + this.host.getStyle().getPadding();
        this.host.getStyle().begin(graphics);
        // number of rows that fit into the visible area
        int visibleRows;
        // Finds the smallest row count whose total height reaches the usable height. With usable
        // height 100 − 10 − 10 = 80 and rowHeight 15, it stops at 6 because 90 ≥ 80. rowHeight
        // must be positive here, or the loop never ends.
        for (visibleRows = 0; visibleRows * rowHeight < this.host.getStyle().getHeight() - this.host.getStyle().getPadding() - this.host.getStyle().getBottomPad(); ++visibleRows) {}
        if (visibleRows > selectableCount) {
            visibleRows = selectableCount;
        }
        // Bit 0x2 centres the block of rows vertically and bit 0x20 puts it at the bottom. For
        // example, 80 usable pixels and 4 rows of 15 add 40 − 30 = 10 to y.
        if ((this.host.getStyle().getAlign() & 0x2) != 0x0) {
            y += (this.host.getStyle().getHeight() - this.host.getStyle().getPadding() - this.host.getStyle().getBottomPad() >> 1) - (rowHeight * visibleRows >> 1);
        }
        else if ((this.host.getStyle().getAlign() & 0x20) != 0x0) {
            y += this.host.getStyle().getHeight() - this.host.getStyle().getPadding() - this.host.getStyle().getBottomPad() - rowHeight * visibleRows;
        }
        // Items are drawn half a row plus one pixel below each row's top, while the cursor is
        // centred at half a row.
        final int textOffset = (this.host.getStyle().getRowHeight() >> 1) + 1;
        int drawn = 0;
        int first = 0;
        final int align = this.host.getStyle().getAlign();
        // Bits 0x10 and 0x20 are cleared and 0x2 is set, so items keep the horizontal alignment
        // but are always anchored at 0x2 vertically.
        final int itemAlign = align & 0xFFFFFFCF | 0x2;
        // scroll so that the selected item is inside the visible rows
        while (true) {
            int before = 0;
            for (int k = first; k < this.selectedIndex && k < this.items.size(); ++k) {
                if (this.getItem(k).isSelectable(this.host)) {
                    ++before;
                }
            }
            if (before < visibleRows) {
                break;
            }
            ++first;
        }
        for (int index = first; index < this.items.size(); ++index) {
            final int id = ((MenuItem)this.items.elementAt(index)).getId();
            int width;
            // Animated items are measured by their current frame through host.frameIds; the others
            // are measured by id.
            if (((MenuItem)this.items.elementAt(index)).isAnimated) {
                width = this.host.animation.getWidth(this.host.frameIds[id]);
            }
            else {
                width = this.host.animation.getItemWidth(id);
            }
            int cursorX;
            // The cursor's left edge follows the same alignment as x, and its width is capped at
            // the style's maximum width when that is positive.
            if ((this.host.getStyle().getAlign() & 0x1) != 0x0) {
                if (this.host.getStyle().getMaxWidth() > 0 && width > this.host.getStyle().getMaxWidth()) {
                    cursorX = x - (this.host.getStyle().getMaxWidth() >> 1);
                }
                else {
                    cursorX = x - (width >> 1);
                }
            }
            else if ((this.host.getStyle().getAlign() & 0x8) != 0x0) {
                if (this.host.getStyle().getMaxWidth() > 0 && width > this.host.getStyle().getMaxWidth()) {
                    cursorX = x - this.host.getStyle().getMaxWidth();
                }
                else {
                    cursorX = x - width;
                }
            }
            else {
                cursorX = x;
            }
            // A hidable item that is expanded draws with its host flag as availability. One that
            // is not expanded draws only if its flag is set, and otherwise gives up its row.
            if (((MenuItem)this.items.elementAt(index)).isHidable) {
                if (((MenuItem)this.items.elementAt(index)).isExpanded) {
                    this.host.getStyle().drawCursor(graphics, cursorX, y + (rowHeight >> 1), width, index == this.selectedIndex);
                    this.paintItem(graphics, x, y + textOffset, (MenuItem)this.items.elementAt(index), this.host.flags[((MenuItem)this.items.elementAt(index)).getFlagIndex()], itemAlign, index == this.selectedIndex, width);
                }
                else if (this.host.flags[((MenuItem)this.items.elementAt(index)).getFlagIndex()]) {
                    this.host.getStyle().drawCursor(graphics, cursorX, y + (rowHeight >> 1), width, index == this.selectedIndex);
                    this.paintItem(graphics, x, y + textOffset, (MenuItem)this.items.elementAt(index), true, itemAlign, index == this.selectedIndex, width);
                }
                else {
                    // hidden item takes no row
                    y -= rowHeight;
                    --drawn;
                }
            }
            else {
                this.host.getStyle().drawCursor(graphics, cursorX, y + (rowHeight >> 1), width, index == this.selectedIndex);
                this.paintItem(graphics, x, y + textOffset, (MenuItem)this.items.elementAt(index), true, itemAlign, index == this.selectedIndex, width);
            }
            y += rowHeight;
            if (++drawn == visibleRows) {
                break;
            }
        }
    }
    
    /**
     * Saves the clip rectangle, narrows it for over-wide labels and scrolls them while they are
     * selected. It then draws the item through host.animation, outlines items that are not
     * available, and restores the clip only when it was changed.
     */
    private void paintItem(final Graphics graphics, int x, final int y, final MenuItem menuItem, final boolean available, final int anchor, final boolean selected, final int width) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // items wider than the maximum width are clipped and scrolled while selected
        if (this.host.getStyle().getMaxWidth() > 0 && width > this.host.getStyle().getMaxWidth()) {
            // Right-anchored over-wide labels are shifted right by the overflow, so the visible
            // part starts at the clip window.
            if ((anchor & 0x8) != 0x0) {
                x += width - this.host.getStyle().getMaxWidth();
            }
            int clipLeft;
            if ((anchor & 0x8) != 0x0) {
                clipLeft = x - width;
            }
            else if ((anchor & 0x1) != 0x0) {
                clipLeft = x - (this.host.getStyle().getMaxWidth() >> 1);
            }
            else {
                clipLeft = x;
            }
            // The clip is maxWidth wide and begins at y 0, so only the horizontal overflow is
            // hidden.
            graphics.setClip(clipLeft, 0, this.host.getStyle().getMaxWidth(), 297);
            if (selected) {
                int scrollOffset;
                // The scroll step per paint depends on the volume setting. At 100 or more it is 4.
                // Otherwise it is 4 × volume / 100 with a minimum of 1, so volume 60 gives 2 and
                // volume 20 or 0 gives 1.
                if (Game.getSettings().getVolume() >= 100) {
                    scrollOffset = 4;
                }
                else {
                    scrollOffset = 1;
                    if (Game.getSettings().getVolume() > 0) {
                        final int step = 4 * Game.getSettings().getVolume() / 100;
                        if ((scrollOffset = step) < 1) {
                            scrollOffset = 1;
                        }
                    }
                }
                // The offset moves left on each paint. Once it has moved past the whole label
                // width it restarts at maxWidth, so the text comes back in from the right. For
                // example, width 120 and step 2 wrap after the offset reaches −122.
                this.scrollOffset -= scrollOffset;
                if (0 - this.scrollOffset > width) {
                    this.scrollOffset = this.host.getStyle().getMaxWidth();
                }
                x += this.scrollOffset;
            }
        }
        if (selected) {
            this.host.getStyle().getOwner().getState().paintState.setMode(0);
        }
        else {
            this.host.getStyle().getOwner().getState().paintState.setMode(0);
        }
        if (menuItem.isAnimated) {
            this.host.animation.drawFrame(graphics, this.host.frameIds[menuItem.getId()], x, y, anchor);
        }
        else {
            this.host.animation.drawFrame(graphics, menuItem.getId(), x, y, anchor);
        }
        // Unavailable items are outlined in colour 0, with the item's width and the font height.
        if (!available) {
            graphics.setColor(0);
            final int height = this.host.animation.getFont().getHeight();
            if (menuItem.isAnimated) {
                graphics.drawRect(x, y, this.host.animation.getWidth(this.host.frameIds[menuItem.getId()]), height);
            }
            else {
                graphics.drawRect(x, y, this.host.animation.getItemWidth(menuItem.getId()), height);
            }
        }
        // This uses the same test as the narrowing above, so the saved clip is restored only when
        // it was changed.
        if (this.host.getStyle().getMaxWidth() > 0 && width > this.host.getStyle().getMaxWidth()) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    static {
        // The class starts enabled before any instance is created.
        ItemList.enabled = true;
    }
}
