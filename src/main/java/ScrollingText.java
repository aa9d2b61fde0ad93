import javax.microedition.lcdui.Graphics;

public final class ScrollingText {

	/**
	 * Font to use.
	 */
	private TextUtil font = null;

	/**
	 * Cached text lines.
	 */
	private char[][] lines;

	/**
	 * Scroll offset of the view port, in 22.10 fixed point.
	 */
	private int scrollOffset = 0;

	/**
	 * Number of cached text lines.
	 */
	private int lineCount;

	/**
	 * Height in pixels of the cached text lines.
	 */
	private int textHeight;

	/**
	 * View port align to use when text fits on the view port area.
	 */
	private int align;

	/**
	 * View port position.
	 */
	private int x;

	/**
	 * View port position.
	 */
	private int y;

	/**
	 * Size of the view port.
	 */
	private int width;

	/**
	 * Size of the view port.
	 */
	private int height;

	/**
	 * Flag to indicate whether the ScrollingText is scrolling or not
	 */
	private boolean scrolling;

	/**
	 * Flag to indicate whether the scroll bar is drawn or not
	 */
	private boolean visible;

	/**
	 * Scroll bar shown when the text doesn't fit the view port.
	 */
	private ScrollBar scroller;
	
	/**
	 * Set up the font to use.
	 * 	
	 */
	public final void setFont(TextUtil f) {
		// The scroll bar is created here, so setFont must be called before setY, paint, placeText,
		// configure or any scroll method.
		this.scroller = new ScrollBar();
		this.font = f;
	}

	/**
	 * Set up the text to show.
	 * 
	 */
	public final void setText(char[] buffer) {
		if (buffer == null) {
		return;
		}
		scrollOffset = 0;
		// Wrapping uses the current view port width, so setWidth must come first.
		this.lines = font.wrap(buffer, ' ', this.width);
		this.lineCount = this.lines.length;
		this.textHeight = this.lineCount * font.getFont().getHeight();
		// One extra pixel over the summed line heights.
		this.textHeight++;
	}

	/**
	 * Get the height of the cached text lines.
	 * 
	 * @return Height of the cached text lines.
	 */
	public final int getTextHeight() {
		return this.textHeight;
	}

	/**
	 * Set the horizontal position of the text view port.
	 * 	
	 * @param newX
	 */
	public final void setX(int newX) {
		this.x = newX;
	}

	/**
	 * Set the vertical position of the text view port.
	 * 
	 * @param newY
	 */
	public final void setY(int newY) {
		this.y = newY;
		if (this.scrolling) {
			this.scroller.setBounds(this.scroller.getX(), 
				this.y + this.scroller.getMargin() + this.scroller.getBorder(),
				this.scroller.getWidth(), this.scroller.getHeight());
		}
	}

	/**
	 * Set the width of the text view port;
	 * 
	 * @param newWidth
	 */
	public final void setWidth(int newWidth) {
		this.width = newWidth;
	}

	/**
	 * Set the height of the text view port;
	 * 
	 * @param newHeigth
	 */
	public final void setHeight(int newHeigth) {
		this.height = newHeigth;
	}

	/**
	 * Set the text view port text positioning align.
	 * 
	 * @param newAlign
	 */
	public final void setAlign(int newAlign) {
		this.align = newAlign;
	}

	/**
	 * Set the text view port visibility.
	 * 
	 * @param newIsVisible
	 */
	public final void setVisible(boolean newIsVisible) {
		this.visible = newIsVisible;
	}

	/**
	 * Set up the text scrolling speed
	 * 
	 * @param sp
	 */
	public final void setSpeed(int sp) {
		this.font.getFont().animation.setSpeed(sp);
	}

	/**
	 * Paint the text view port.
	 * 
	 * @param g
	 */
	public final void paint(Graphics g) {
		int startY = 0;
		if (this.scrolling) {
			if (this.visible) {
				this.scroller.paint(g);
			}
		} else {
			if ((this.align & Graphics.VCENTER) != 0) {
				// Centres text in the view port; if text is taller the offset turns negative.
				startY = (this.height - this.textHeight) >> 1;
			} else if ((this.align & Graphics.BOTTOM) != 0) {
				startY = this.height - this.textHeight;
			}
		}
		this.font.drawLines(g, this.lines, this.x, this.y + startY, this.width, 
			this.height, scrollOffset >> 10, this.align);
	}	
	
	/**
	 * ScrollsForward
	 * @param viewOffsetY	Pixel delta of the view port in the scrolling text.
	 * @param tkSpeed		Tick
	 */
	public final void scrollForward(int viewOffsetY, int tkSpeed) {
		
		int delta = 1;
		
		if (tkSpeed > 0) {
			// Speed is 22.10 fixed point; e.g. 4 pixels times 512 gives a delta of 2.
			delta = (viewOffsetY * tkSpeed) >> 10;
		} 
		
		if (this.scrolling) {
			this.scrollOffset += delta;
			// Offset runs from zero down to negative values; passing above zero snaps back to
			// zero, since x^x is 0.
			if (scrollOffset >> 10 > 0) {
				this.scrollOffset ^= this.scrollOffset;
			}
			this.scroller.setThumbPosition(ScrollBar.ratio(-this.scrollOffset >> 10, 
				this.textHeight));
		}
	}

	/**
	 * Scrolls Backward
	 * @param viewOffsetY	Pixel delta of the view port in the scrolling text.
	 * @param tkSpeed 		Tick
	 */
	public final void scrollBackward(int viewOffsetY, int tkSpeed) {
		
		int delta = 1;
		
		if (tkSpeed > 0) {
			delta = (viewOffsetY * tkSpeed) >> 10;
		}
		
		if (this.scrolling) {
			this.scrollOffset -= delta;
			// Lowest allowed offset scrolls the last text line to the bottom of the view port.
			if (scrollOffset >> 10 < -(this.textHeight - this.height)) {
				this.scrollOffset = -(this.textHeight - this.height) << 10;
			}
			this.scroller.setThumbPosition(ScrollBar.ratio(-(this.scrollOffset >> 10), this.textHeight));
		}
	}

	/**
	 * Scrolling update
	 * Turns scrolling on when the text doesn't fit the view port and
	 * updates the scroll bar.
	 */
	public final void updateScrolling() {
		// Scrolling only turns on when the text is taller than the view port, and turning it off
		// resets the offset.
		if (this.textHeight > this.height) {
			this.scrolling = true;
			this.scroller.setThumbSize(ScrollBar.ratio(this.height, this.textHeight));
			this.scroller.setThumbPosition(ScrollBar.ratio(-(this.scrollOffset >> 10), this.textHeight));
		} else {
			this.scrolling = false;
			this.scrollOffset = 0;
		}
	}

	/**
	 * Places the scroll bar to the right of the view port.
	 * @param barWidth	Not used.
	 * @param barHeight	Height of the scroll bar.
	 */
	public final void placeText(int barWidth, int barHeight) {
    	// Bar is fixed at 10 pixels wide and sits just right of the view port.
    	scroller.setBounds(x + width, y, 10, barHeight);
    }

	public final void configure(int animationFrames, int nodeFamilies, 
		int totalFrames, int maxNodeFamily, int baseX) {
		this.scroller.setBorder(2);
		this.scroller.setSpacing(1);
		this.scroller.setPadding(1);
		// Bar margin is taken from maxNodeFamily; the other arguments are ignored.
		this.scroller.setMargin(maxNodeFamily);
		this.scroller.setColor(0);
	}
}
