/*
 * Holds one page of a menu: an ordered list of MenuItem entries, a selected index, and a separate
 * MenuItem used only as a bag of page-wide commands. Selection moves cyclically and skips items
 * whose isAvailable(menuSystem) is false. Command lookups merge the selected item's commands with
 * the page's own. paint draws either a text-box page or a scrolling window of item rows inside the
 * menu system's current layout box, using the selected index to pick the window. The static key
 * fields are shared by every page, so whoever calls keyPress, keyRelease and the press-time
 * methods drives them for all pages at once.
 */
package TALTEDEX;

import DorriZo.Application;

import TorbeRix.C;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuPage {
	private Menu menuSystem;
	/**
	 * Selected row, or -1 for none; it starts at 0 as an int default, and only clearItems and
	 * selectionTest set -1, which addItem then turns back into 0.
	 */
	public int itemSelectedIndex;
	private Vector items;
	/**
	 * Not shown as a row; its commands apply whatever item is selected and are merged after the
	 * item's own.
	 */
	private MenuItem pageCommands;

	private int softLeft = -1;
	private int softRight = -1;

	public final static String N = "";
	public final static int TYPE_DEFAULT = 0;
	public final static int TYPE_TEXT = 1; // Page showing a text box instead of items
	public final static int TYPE_MULTILINE = 2;

	public final static int CONTROL_SINGLE_STEP = 0;
	public final static int CONTROL_CONTINOUS_DIRECTIONS = 1;
	public final static int CONTROL_CONTINOUS_DELAYED_DIRECTIONS = 2;

	private int type = TYPE_DEFAULT;
	private int controlType = CONTROL_SINGLE_STEP;

	public final static int CONTROL_KEY_DELAY_TIME_MS = 400;
	/**
	 * Static, so one press state and one accumulated press time serve all pages; the counter only
	 * grows through KeyAddPressTimeMs until keyResetPressTime zeroes it.
	 */
	private static boolean keyIsReleased = true;
	private static int keyPressTimeMs = 0;
	
	private int itemScrollOffset = 0; // horizontal scroll offset of the selected item's text
	
	
	
	public MenuPage(Menu menuSystem) {
		this.menuSystem = menuSystem;
		items = new Vector();
		pageCommands = new MenuItem();
	}

	public static void keyRelease() {
		keyIsReleased = true;
	}

	public static void keyPress() {
		keyIsReleased = false;
	}

	public static boolean keyWasReleased() {
		return keyIsReleased;
	}

	public static void keyResetPressTime() {
		keyPressTimeMs = 0;
	}

	public static void KeyAddPressTimeMs(int ms) {
		keyPressTimeMs += ms;
	}

	public static int keyGetPressTime() {
		return keyPressTimeMs;
	}

	public void addCommand(int key, int[] command) {
		pageCommands.addCommand(key, command);
	}

	public void removeCommand(int key, int target) {
		pageCommands.removeCommand(key, target);
	}

	public int[] getCommand(int key, int target) {
		return pageCommands.getCommand(key, target);
	}

	/**
	 * Page count plus selected item's count; when items exist, itemSelectedIndex must be below
	 * items.size() or elementAt throws.
	 */
	public int getCommandsCount(int key) {
		int count = pageCommands.getCommandsCount(key);
		if (itemSelectedIndex > -1 && items.size() > 0) {
			count += ((MenuItem) items.elementAt(itemSelectedIndex))
					.getCommandsCount(key);
		}

		return count;
	}
	
	public int getCommandsCountItemOnly(int key) {
		int count = 0;
		if (itemSelectedIndex > -1 && items.size() > 0) {
			count += ((MenuItem) items.elementAt(itemSelectedIndex))
					.getCommandsCount(key);
		}

		return count;
	}
	
	public int getCommandscountPageOnly(int key){
		return pageCommands.getCommandsCount(key);
	}

	/**
	 * The selected item's commands come first and page commands are appended to the same vector,
	 * e.g. item with 2 and page with 1 gives 3 entries, page command last.
	 */
	public Vector getCommands(int key) {
		Vector v;

		if (items.size() > 0 && itemSelectedIndex >= 0) {
			v = ((MenuItem) items.elementAt(itemSelectedIndex)).getCommands(key);
		} else {
			v = new Vector();
		}

		for (int i = 0; i < pageCommands.getCommandsCount(key); i++) {
			v.addElement(pageCommands.getCommand(key, i));
		}

		return v;
	}
	
	public Vector getCommandsPageOnly(int key) {
		Vector v = new Vector();
		for (int i = 0; i < pageCommands.getCommandsCount(key); i++) {
			v.addElement(pageCommands.getCommand(key, i));
		}
		return v;
	}
	
	public Vector getCommandsItemOnly(int key) {
		Vector v;
		if (items.size() > 0 && itemSelectedIndex >= 0) {
			v = ((MenuItem) items.elementAt(itemSelectedIndex)).getCommands(key);
		}else{
			v = new Vector();
		}
		return v;
	}

	public void setMenuSystem(Menu menuSystem) {
		this.menuSystem = menuSystem;
	}

	public Menu getMenuSystem() {
		return menuSystem;
	}

	public void setPageCommands(MenuItem pageCommands) {
		this.pageCommands = pageCommands;
	}

	public MenuItem getPageCommands() {
		return pageCommands;
	}

	/**
	 * Returns the new size; selects row 0 only when the selection was -1, so an existing selection
	 * is kept.
	 */
	public int addItem(MenuItem item) {
		items.addElement(item);
		if (itemSelectedIndex == -1) {
			itemSelectedIndex = 0;
		}
		return items.size();
	}

	/**
	 * Returns null for an index at or past the end; a negative index makes Vector.elementAt throw.
	 */
	public MenuItem getItem(int i) {
		if (i < items.size()) {
			return (MenuItem) items.elementAt(i);
		}
		return null;
	}
	
	public int getItemsCount(){
		return items.size();
	}

	/**
	 * Leaves itemSelectedIndex untouched, so it can point past the end until selectionTest
	 * re-checks it.
	 */
	public int removeItem(int i) {
		if (i < items.size()) {
			items.removeElementAt(i);
		}
		return items.size();
	}
	
	public void clearItems(){
		items.removeAllElements();
		itemSelectedIndex = -1;
	}
	
	public int removeItem(MenuItem item) {
		items.removeElement(item);
		return items.size();
	}

	/**
	 * Walks forward from the selection, wrapping to 0 (index ^= index zeroes it), and stops at the
	 * first available item or on coming back round. Example: 4 items, selected 2, item 3
	 * unavailable, item 0 available: 3 is skipped, 4 wraps to 0, 0 is selected, true returned. If
	 * no other item is available it returns false and the selection stays.
	 */
	public boolean nextItem() {
		boolean ret;
		if (itemSelectedIndex < 0 || items.size() == 0) return false;
		int index = itemSelectedIndex;

		while (true) {
			index++;
			if (index >= items.size()) {
				index ^= index;
			}
			if (index != itemSelectedIndex) {
				if (((MenuItem) items.elementAt(index)).isAvailable(menuSystem)) {
					itemSelectedIndex = index;
					ret = true;
					break;
				}
			} else {
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * Same forward walk as nextItem but only peeks: the selection is not changed, and when no
	 * other item is available the current item itself is returned.
	 */
	public MenuItem getNextItem() {
		MenuItem ret;
		if (itemSelectedIndex < 0 || items.size() == 0) return null;
		int index = itemSelectedIndex;

		while (true) {
			index++;
			if (index >= items.size()) {
				index ^= index;
			}
			if (index != itemSelectedIndex) {
				if (((MenuItem) items.elementAt(index)).isAvailable(menuSystem)) {
					ret = (MenuItem) items.elementAt(index);
					break;
				}
			} else {
				ret = (MenuItem) items.elementAt(itemSelectedIndex);
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Mirror of nextItem going backward, wrapping from 0 to the last index; returns false with the
	 * selection unchanged when no other item is available.
	 */
	public boolean prevItem() {
		int index;
		boolean ret;

		if (itemSelectedIndex < 0 || items.size() == 0) return false;
		index = itemSelectedIndex;
		while (true) {
			index--;
			if (index < 0) {
				index = items.size() - 1;
			}
			if (index != itemSelectedIndex) {
				if (((MenuItem) items.elementAt(index)).isAvailable(menuSystem)) {
					itemSelectedIndex = index;
					ret = true;
					break;
				}
			} else {
				ret = false;
				break;
			}
		}
		return ret;
	}
	
	public MenuItem getPrevItem() {
		int index;
		MenuItem ret;

		if (itemSelectedIndex < 0 || items.size() == 0) return null;
		index = itemSelectedIndex;
		while (true) {
			index--;
			if (index < 0) {
				index = items.size() - 1;
			}
			if (index != itemSelectedIndex) {
				if (((MenuItem) items.elementAt(index)).isAvailable(menuSystem)) {
					ret = (MenuItem) items.elementAt(index);
					break;
				}
			} else {
				ret = (MenuItem) items.elementAt(itemSelectedIndex);
				break;
			}
		}
		return ret;
	}

	/**
	 * index starts at 0, so the first decrement wraps to the last index and the scan runs backward
	 * from the end. Example: 5 items all available, selected 1: index 4 is selected. If the
	 * selection already is the last available item, the scan reaches it and returns false without
	 * change.
	 */
	public boolean lastItem() {
		int index = 0;
		boolean ret;

		if (itemSelectedIndex < 0 || items.size() == 0) return false;
		while (true) {
			index--;
			if (index < 0) {
				index = items.size() - 1;
			}
			if (index != itemSelectedIndex) {
				if (((MenuItem) items.elementAt(index)).isAvailable(menuSystem)) {
					itemSelectedIndex = index;
					ret = true;
					break;
				}
			} else {
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * Clears the text scroll, clamps a negative index to 0, then sets -1 if the index is past the
	 * end (always so for an empty list), or moves forward when the current item is unavailable,
	 * ending at -1 if nothing else is available.
	 */
	public void selectionTest() {
		itemScrollOffset ^= itemScrollOffset;
		if (itemSelectedIndex < 0) {
			itemSelectedIndex ^= itemSelectedIndex;
		}

		if (itemSelectedIndex >= items.size()) {
			itemSelectedIndex = -1;
		} else if (!((MenuItem) items.elementAt(itemSelectedIndex))
				.isAvailable(menuSystem)) {
			if (nextItem() == false) {
				itemSelectedIndex = -1;
			}
		}

	}

	/**
	 * Not range-checked and does not reset itemScrollOffset; selectionTest does both.
	 */
	public void selectItem(int i) {
		itemSelectedIndex = i;
	}
	
	public int getSelectedItemIndex(){
		return itemSelectedIndex;
	}
	
	public int getSoftLeft() {
		return softLeft;
	}

	public void setSoftLeft(int softLeft) {
		this.softLeft = softLeft;
	}

	public int getSoftRight() {
		return softRight;
	}

	public void setSoftRight(int softRight) {
		this.softRight = softRight;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setControlType(int controlType) {
		this.controlType = controlType;
	}

	public int getControlType() {
		return controlType;
	}

	/**
	 * TYPE_TEXT sizes the layout box to the text box height and fits the text box inside its inner
	 * margins; textBox.paint runs even with no layout box. Other types draw item rows.
	 */
	public void paint(Graphics g) {
		if (type == TYPE_TEXT) {
			if (menuSystem.getCurrentLayoutBox() != null) {
				menuSystem.getCurrentLayoutBox().drawLogo(g);
				menuSystem.getCurrentLayoutBox().calculateSize(
						menuSystem.textBox.getTextHeight(), 1);
				menuSystem.getCurrentLayoutBox().drawBackground(g);
				menuSystem.getCurrentLayoutBox().drawBorder(g);

				menuSystem.textBox.setFontPalette(menuSystem
						.getCurrentLayoutBox().getFontPaletteId());	
				menuSystem
						.textBox
						.setPositionY(menuSystem.getCurrentLayoutBox()
										.getCurrentPositionY()
										+ menuSystem.getCurrentLayoutBox()
												.getInnerMarginTop());
				menuSystem.textBox.setHeight(menuSystem.getCurrentLayoutBox()
						.getCurrentHeight()
						- menuSystem.getCurrentLayoutBox().getInnerMarginTop()
						- menuSystem.getCurrentLayoutBox().getInnerMarginBottom());
			}
			menuSystem.textBox.paint(g);
		} else {

			int itemHeight = menuSystem.getCurrentLayoutBox().getItemHeight();
			int itemX = menuSystem.getCurrentLayoutBox().getPositionX();
			int itemY;
			// This local shadows the field, hence this.items below; it holds the count of
			// available items, not all items.
			int items = getVisibleItemsCount();

			menuSystem.getCurrentLayoutBox().calculateSize(items, 0);

			menuSystem.getCurrentLayoutBox().drawBackground(g);
			menuSystem.getCurrentLayoutBox().drawBorder(g);

			// Calculate items X coord
			int textX;
			// Bit 1 centres text in the inner width, bit 8 puts it at the inner right edge,
			// otherwise the inner left edge. Example: x 10, width 100, margins 4 and 6: 10 + 4 +
			// (90 >> 1) = 59.
			if ((menuSystem.getCurrentLayoutBox().getTextAdjust() & 1) != 0) {
				textX = itemX
						+ menuSystem.getCurrentLayoutBox().getInnerMarginleft()
						+ (((menuSystem.getCurrentLayoutBox()
								.getCurrentWidth()
								- menuSystem.getCurrentLayoutBox()
										.getInnerMarginleft() - menuSystem
								.getCurrentLayoutBox().getInnerMarginRight())) >> 1);

			} else if ((menuSystem.getCurrentLayoutBox().getTextAdjust() & 8) != 0) {
				textX = itemX
						+ (menuSystem.getCurrentLayoutBox().getCurrentWidth() - menuSystem
								.getCurrentLayoutBox().getInnerMarginRight());

			} else {
				textX = itemX
						+ menuSystem.getCurrentLayoutBox().getInnerMarginleft();
			}

			// Calculate items y coord
			int texttOffsetY = (menuSystem.getCurrentLayoutBox().getItemHeight() >> 1) + 1;
			// Top of the first row, just below the top inner margin.
			itemY = menuSystem.getCurrentLayoutBox().getCurrentPositionY()
					+ menuSystem.getCurrentLayoutBox().getInnerMarginTop();

			menuSystem.getCurrentLayoutBox().drawLogo(g);

			// Calculate num of items to draw
			int total = 0;
			// Counts rows until they cover the inner height, so a partial row counts: inner height
			// 50, row 16 gives 4 (48 is still below 50). itemHeight must be positive or this never
			// ends.
			while (total * itemHeight < menuSystem.getCurrentLayoutBox()
					.getCurrentHeight()
					- menuSystem.getCurrentLayoutBox().getInnerMarginTop()
					- menuSystem.getCurrentLayoutBox().getInnerMarginBottom()) {
				total++;
			}
			if (total > items) {
				total = items;
			}

			// Bit 2 centres the block of rows vertically, bit 0x20 pushes it to the bottom.
			// Example: inner height 50, 3 rows of 16: offset (50 >> 1) - (48 >> 1) = 1.
			if ((menuSystem.getCurrentLayoutBox().getTextAdjust() & 2) != 0) {
				itemY += ((menuSystem.getCurrentLayoutBox().getCurrentHeight()
						- menuSystem.getCurrentLayoutBox().getInnerMarginTop()
						- menuSystem.getCurrentLayoutBox().getInnerMarginBottom()) >> 1) - ((itemHeight * total) >> 1);

			} else if ((menuSystem.getCurrentLayoutBox().getTextAdjust() & 0x20) != 0) {
				itemY += menuSystem.getCurrentLayoutBox().getCurrentHeight()
						- menuSystem.getCurrentLayoutBox().getInnerMarginTop()
						- menuSystem.getCurrentLayoutBox().getInnerMarginBottom()
						- itemHeight * total;
			}
			
			int index = 0;
			int cur = 0;
			int offset = 0;
			int textWidth;

			// Clears bits 0x10 and 0x20 and sets bit 2 before the value is passed to drawText for
			// each row.
			int angabs = (menuSystem.getCurrentLayoutBox().getTextAdjust() & ~0x30) | 2; // new text adjust for items

			// Skip leading items so that the selected item stays within the visible window
			while (index < itemSelectedIndex
					&& getVisibleItemsCount(itemSelectedIndex) - getVisibleItemsCount(index) >= total) {
				// Stops once fewer than total available items lie between index and the selection.
				// Example: total 4, all available, selected 6: stops at 3, drawing rows 3 to 6
				// with the selection last.
				index++;
			}

			for (; index < this.items
					.size(); index++) {
				// Dynamic items take their string from the text table; others are measured by text
				// id.
				if (((MenuItem) this.items.elementAt(index)).isTextDynamic) {
					textWidth = menuSystem.text
							.getTextWidth(menuSystem
									.getTextFromTable(((MenuItem) this.items
											.elementAt(index)).getTextId()));
				} else {
					textWidth = menuSystem.text
							.getTextWidth(((MenuItem) this.items
									.elementAt(index)).getTextId());
				}

				// itemX is the left edge of the selector: centred or right-aligned on textX, using
				// itemMaxWidth instead of the text width when the text is wider than a positive
				// maximum.
				if ((menuSystem.getCurrentLayoutBox().getTextAdjust() & 1) != 0) {
					if (menuSystem.getCurrentLayoutBox().getItemMaxWidth() > 0 && textWidth > menuSystem
							.getCurrentLayoutBox().getItemMaxWidth()) {
						itemX = textX
								- (menuSystem.getCurrentLayoutBox()
										.getItemMaxWidth() >> 1);
					} else {
						itemX = textX
								- (textWidth >> 1);
					}

				} else if ((menuSystem.getCurrentLayoutBox().getTextAdjust() & 8) != 0) {
					if (menuSystem.getCurrentLayoutBox().getItemMaxWidth() > 0 && textWidth > menuSystem
							.getCurrentLayoutBox().getItemMaxWidth()) {
						itemX = textX
								- menuSystem.getCurrentLayoutBox()
										.getItemMaxWidth();
					} else {
						itemX = textX - (textWidth);
					}

				} else {
					itemX = textX;
				}

				// Conditional-enabled items are always drawn, with the condition result passed as
				// isEnabled; plain conditional items are drawn only when the condition holds.
				if (((MenuItem) this.items.elementAt(index)).isConditional) {

					if (((MenuItem) this.items.elementAt(index)).isConditionalEnabled) {
						// Menu item with Condition checking
						// Draw selector
						menuSystem.getCurrentLayoutBox().drawMenuSelector(
								g,
								itemX,
								itemY + (itemHeight >> 1),
								textWidth,
								(index == itemSelectedIndex));
						// Paint text
						paintItem( g,
								textX,
								itemY + texttOffsetY,
								(MenuItem) this.items.elementAt(index),
								menuSystem
										.getCondition(((MenuItem) this.items
												.elementAt(index))
												.getConditionId()), angabs,
								(index == itemSelectedIndex), textWidth);

					} else {
						// Simple menu item with Condition
						if (menuSystem.getCondition(((MenuItem) this.items
								.elementAt(index)).getConditionId())) {
							// Draw selector
							menuSystem.getCurrentLayoutBox()
									.drawMenuSelector(
											g,
											itemX,
											itemY + (itemHeight >> 1),
											textWidth,
											(index == itemSelectedIndex));
							// Draw text
							paintItem( g,
									textX,
									itemY + texttOffsetY,
									(MenuItem) this.items.elementAt(index), true,
									angabs, (index == itemSelectedIndex), textWidth);

						} else {
							//Menu item not Available
							itemY -= itemHeight;
							// With the itemY step back above, this cancels the increments after
							// the branch, so a hidden row takes no space and does not count toward
							// total.
							cur--;
						}

					}

				} else {
					// Do not check condition. Item can be selected and
					// executed.
					menuSystem.getCurrentLayoutBox().drawMenuSelector(
							g,
							itemX,
							itemY + (itemHeight >> 1),
							textWidth,
							(index == itemSelectedIndex));
					// Paint text
					paintItem( g,
							textX,
							itemY + texttOffsetY,
							(MenuItem) this.items.elementAt(index), true, angabs,
							(index == itemSelectedIndex), textWidth);

				}
				itemY += itemHeight;
				cur++;
				// Ends after total rows, so rows past the window are not drawn.
				if (cur == total) {
					break;
				}
			}
		}

	}

	/**
	 * Saves the clip, and when the text is wider than a positive itemMaxWidth clips to a column of
	 * that width over the full screen height and scrolls the selected text leftward. Then it sets
	 * the highlighted or normal palette, draws the text, and outlines disabled items.
	 */
	private void paintItem(Graphics g, int x, int y, MenuItem item, boolean isEnabled, int adjustBitmap, boolean isSelected, int textWidth) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		if (menuSystem.getCurrentLayoutBox().getItemMaxWidth() > 0 && textWidth > menuSystem
				.getCurrentLayoutBox().getItemMaxWidth()) {
			// Right-aligned overflow: x moves right by the excess and ax = x - textWidth, so the
			// clip starts at textX - itemMaxWidth. Example: textX 100, width 80, max 50: x 130,
			// clip 50 to 100, the text's start on the clip's left edge.
			if ((adjustBitmap & 8) != 0) {
				x = x
						+ (textWidth - menuSystem.getCurrentLayoutBox()
								.getItemMaxWidth());
			}
			int ax=x;
			if ((adjustBitmap & 8) != 0) {
				ax = x - textWidth;
			} else if ((adjustBitmap & 1) != 0) {
				// Centred: the clip column is centred on x.
				ax = x - (menuSystem.getCurrentLayoutBox().getItemMaxWidth() >> 1);
			}
					
								
			g.setClip(ax, 0, menuSystem
					.getCurrentLayoutBox().getItemMaxWidth(),
					C.getScreenHeight());
			if (isSelected) {
				// scroll text
				int dTime = 0;
				// Step per frame in pixels: 4 at 100 ms or more, else 4 * frameTime / 100 with a
				// floor of 1 (60 ms gives 2, 20 ms gives 1), and 1 when frame time is 0 or
				// negative.
				if(Application.getSingleton().getFrameTime() >= 100){
					dTime = 4;
				}else if(Application.getSingleton().getFrameTime() > 0){
					dTime = (4*Application.getSingleton().getFrameTime())/100;
					if(dTime<1)
						dTime = 1;
				}else{
					dTime = 1;
				}
				
				itemScrollOffset-= dTime;
				// Once the text has scrolled fully past its own width, it restarts at
				// +itemMaxWidth so it re-enters from the right of the column.
				if(0-itemScrollOffset > textWidth)
					itemScrollOffset = menuSystem.getCurrentLayoutBox().getItemMaxWidth();
				x += itemScrollOffset;
			}
		}

		if (isSelected) {
			this.menuSystem.getCurrentLayoutBox().getText().getFont().gfx.
			setPalettesSetCurrent(menuSystem.getCurrentLayoutBox()
					.getFontHighlightedPaletteId());

		} else {
			this.menuSystem.getCurrentLayoutBox().getText().getFont().gfx.
			setPalettesSetCurrent(menuSystem.getCurrentLayoutBox()
					.getFontPaletteId());
		}
		if (item.isTextDynamic) {
			menuSystem.text.drawText(g, menuSystem.getTextFromTable(item
					.getTextId()), x, y, adjustBitmap);
		} else {
			menuSystem.text
					.drawText(g, item.getTextId(), x, y, adjustBitmap);
		}
		// Disabled items get a black rectangle at x, y sized to the text width and font height.
		if (isEnabled == false) {
			g.setColor(0);
			int textHeight = menuSystem.text.getFont().getFontHeight();
			if (item.isTextDynamic) {
				g.drawRect(x, y, menuSystem.text.getTextWidth(menuSystem
						.getTextFromTable(item.getTextId())), textHeight);
			} else {
				g.drawRect(x, y, menuSystem.text.getTextWidth(item
						.getTextId()), textHeight);
			}
		}
	
		
		// Same test as the one that changed the clip, so the clip is restored exactly when it was
		// replaced.
		if(menuSystem.getCurrentLayoutBox().getItemMaxWidth() > 0 && textWidth > menuSystem.getCurrentLayoutBox().getItemMaxWidth())
			{g.setClip(cx, cy, cw, ch);}

	}

	/**
	 * Counts items whose isAvailable is true; paint sizes the box with it.
	 */
	public int getVisibleItemsCount() {
		int ret = 0;
		for (int i = 0; i < items.size(); i++) {
			if (getItem(i).isAvailable(menuSystem)) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * Counts available items among the first toIndex; paint compares two such counts to choose the
	 * first row.
	 */
	public int getVisibleItemsCount(int toIndex) {
		int ret = 0;
		for (int i = 0; i < toIndex && i < items.size(); i++) {
			if (getItem(i).isAvailable(menuSystem)) {
				ret++;
			}
		}
		return ret;
	}
}
