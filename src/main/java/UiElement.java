/*
 * A rectangular screen element on a 240 by 320 surface. configure stores position, size, padding,
 * alignment, colours and drawing modes; layout turns them into the painted bounds; the paint
 * methods draw from those bounds. layout must run after configure and before any paint call,
 * because every painter reads boundsX, boundsY, boundsWidth and boundsHeight, and only layout sets
 * them. paintBackground, paintBorder and paintSelection choose what to draw by type, paintMode and
 * repeatMode, mostly by tiling frames of the SpriteSheet given to setStyle. beginClip and endClip
 * share the saved clip fields, so each begin is paired with an end before the next begin.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A rectangular UI element with an optional sprite background, border and
 * selection marker.
 */
public final class UiElement {

    /**
     * Outer rectangle set by configure, in pixels; width and height are what remains of the 240 by
     * 320 surface after the margins.
     */
    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * Padding from configure; layout adds only paddingTop and paddingBottom to the content height,
     * and all four are exposed through getters.
     */
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    /**
     * Painted rectangle computed by layout; every painter, plus getY, getWidth and getHeight,
     * reads these rather than x, y, width and height.
     */
    private int boundsX;
    private int boundsY;
    private int boundsWidth;
    private int boundsHeight;

    /**
     * Taken from configure's markerX and only read back through getAnchor.
     */
    private int anchor = 0;

    /** -2 or -1 select a computed line height, 0 uses {@link #value}. */
    private int mode = 0;

    /**
     * Line size returned by computeContentWidth when mode is 0; configure fills it from its
     * highlight argument.
     */
    private int value = 0;
    /**
     * Outline colour used only by border mode 4.
     */
    private int textColor;
    /**
     * Selects the paintBackground case, 1 to 5; any other value paints nothing.
     */
    private int type;

    /**
     * Fill colour for background types 3, 4 and 5.
     */
    private int fillColor;

    /**
     * Outline colour for background types 4 and 5.
     */
    private int borderColor;

    /**
     * Graphics anchor bits from configure's targetX and targetY; paintBackground moves the image
     * origin inside the bounds by them.
     */
    private int alignFlags;

    /**
     * Graphics anchor bits from paddingLeftName and paddingRightName; they are only returned by
     * getFlags.
     */
    private int paddingFlags;

    /**
     * Frame index for background types 1 and 2; a negative value skips the image.
     */
    private int imageIndex;

    /**
     * Selects the paintBorder case: 1 tiles top and bottom, 2 left and right, 3 all sides with
     * corners, 4 draws a plain rectangle.
     */
    private int paintMode;

    /**
     * paintImage with a non-negative backgroundIndex and paintBorder modes 1 to 3 require this to
     * be set; paintBackground and paintSelection return early without it.
     */
    private SpriteSheet style = null;

    /**
     * In mode -1 the total width of this bank's sheet is the line size.
     */
    private Font imageBank = null;

    /**
     * Selects where paintSelection places the marker; 0 turns the marker off.
     */
    private int repeatMode;

    /**
     * Absolute position for paintImage's frame, not relative to the bounds.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Frame drawn by paintImage; a negative value means none.
     */
    private int backgroundIndex;

    /** Whether the bounds are fitted to the content height. */
    private boolean autoSize;

    // Clip rectangle saved by beginClip.
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;

    /**
     * Returns x, which layout also copies into boundsX, so it equals the painted left edge.
     */
    public final int getX() {
        return x;
    }

    /**
     * Returns width, the horizontal room left after x and the right margin; with x 20 and a
     * 10-pixel margin this is 240 - 20 - 10 = 210.
     */
    final int getRightMargin() {
        return width;
    }

    /**
     * Returns the laid-out top, so it is only meaningful after layout.
     */
    public final int getY() {
        return boundsY;
    }

    /**
     * Width and height come from the laid-out bounds, which may differ from the outer rectangle.
     */
    public final int getWidth() {
        return boundsWidth;
    }

    public final int getHeight() {
        return boundsHeight;
    }

    public final int getPaddingLeft() {
        return paddingLeft;
    }

    public final int getPaddingRight() {
        return paddingRight;
    }

    public final int getPaddingTop() {
        return paddingTop;
    }

    public final int getPaddingBottom() {
        return paddingBottom;
    }

    /**
     * Returns the bits built from paddingLeftName and paddingRightName, not the padding amounts.
     */
    public final int getFlags() {
        return paddingFlags;
    }

    /** Returns the element's image bank. */
    public final Font getImageBank() {
        return imageBank;
    }

    public final void setImageBank(Font imageBank) {
        this.imageBank = imageBank;
    }

    public final void setStyle(SpriteSheet style) {
        this.style = style;
    }

    /** Returns this element's anchor. */
    public final int getAnchor() {
        return anchor;
    }

    /**
     * Returns the line size used by {@link #layout(int, int)}.
     */
    public final int computeContentWidth() {
        int width = 0;
        // Mode -2 measures frame 12 of the style and adds 10 pixels, so a 16-pixel frame gives 26.
        // Mode -1 uses the whole width of the image bank's sheet. Any other mode returns value. A
        // missing source gives 0, which shrinks layout's line-based height to the padding alone.
        switch (this.mode) {
            case -2:
                if (this.style != null) {
                    // Frame 12 must have at least one entry before getFrameHeight(12, 0) is
                    // called.
                    if (this.style.frames[12].length > 0) {
                        width = style.getFrameHeight(12, 0)
                                + 10;
                    }
                }
                break;
            case -1:
                if (this.imageBank != null
                        && this.imageBank.getSheet() != null) {
                    width = this.imageBank.getSheet()
                            .getTotalWidth();
                }
                break;
            default:
                width = this.value;
        }
        return width;
    }

    /** Sets position, size, padding, alignment, colours and images. */
    public final void configure(int x, int xUnit, int rightMargin, int xMargin,
            int y, int yUnit, int bottomMargin, int yMargin, int paddingLeft,
            int paddingRight, int paddingTop, int paddingBottom,
            int paddingLeftName, int paddingRightName, int mode,
            int markerRed, int markerGreen, int markerBlue,
            int widget, int fillRed, int fillGreen,
            int fillBlue, int borderRed, int borderGreen, int borderBlue,
            int targetX, int targetY, int value, int autoRedirect,
            int count, int highlight, int markerX, int tapOffsetX,
            int tapOffsetXUnit, int tapOffsetY, int tapOffsetYUnit,
            int index) {
        // A zero unit flag takes x as pixels; otherwise x is passed through Scale.toPixels with
        // the 240-pixel width.
        if (xUnit == 0) {
            this.x = x;
        } else {
            this.x = Scale.toPixels(x, 240);
        }

        // The right margin is taken from the 240-pixel edge after x, so x must be set first; x 20
        // with margin 10 leaves a width of 210.
        if (xMargin == 0) {
            this.width = 240 - this.x - rightMargin;
        } else {
            this.width = 240 - this.x
                    - Scale.toPixels(rightMargin, 240);
        }

        // y and the bottom margin follow the same unit rules against the 320-pixel height.
        if (yUnit == 0) {
            this.y = y;
        } else {
            this.y = Scale.toPixels(y, 320);
        }

        if (yMargin == 0) {
            this.height = 320 - this.y - bottomMargin;
        } else {
            this.height = 320 - this.y
                    - Scale.toPixels(bottomMargin, 320);
        }

        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        // paddingFlags is reset before the two switches OR in one horizontal and one vertical bit;
        // a code outside 0 to 2 leaves that axis without a bit.
        this.paddingFlags = 0;
        switch (paddingLeftName) {
            case 0:
                this.paddingFlags |= Graphics.HCENTER;
                break;
            case 1:
                this.paddingFlags |= Graphics.LEFT;
                break;
            case 2:
                this.paddingFlags |= Graphics.RIGHT;
                break;
            default:
        }
        switch (paddingRightName) {
            case 0:
                this.paddingFlags |= Graphics.VCENTER;
                break;
            case 1:
                this.paddingFlags |= Graphics.TOP;
                break;
            case 2:
                this.paddingFlags |= Graphics.BOTTOM;
                break;
            default:
        }

        // -2 and -1 select a computed line height; other values are used as is.
        if (highlight == -2
                || highlight == -1) {
            this.mode = highlight;
        } else {
            this.mode = 0;
            this.value = highlight;
        }

        // markerX is kept only as the anchor value.
        this.anchor = markerX;

        // The mode argument picks the border style; the line-size mode comes from highlight
        // instead.
        this.paintMode = mode;

        // The horizontal case assigns alignFlags and so clears earlier bits. A targetX outside 0
        // to 2 skips that step, and the vertical bit is then ORed into the previous value.
        switch (targetX) {
            case 0:
                this.alignFlags = Graphics.HCENTER;
                break;
            case 1:
                this.alignFlags = Graphics.LEFT;
                break;
            case 2:
                this.alignFlags = Graphics.RIGHT;
                break;
            default:
        }

        switch (targetY) {
            case 0:
                this.alignFlags |= Graphics.VCENTER;
                break;
            case 1:
                this.alignFlags |= Graphics.TOP;
                break;
            case 2:
                this.alignFlags |= Graphics.BOTTOM;
                break;
            default:
        }

        // Colours are packed by Shapes.rgb from three components; the marker colour becomes
        // textColor, which border mode 4 uses.
        this.textColor = Shapes.rgb(markerRed,
                markerGreen, markerBlue);

        this.type = widget;

        this.fillColor = Shapes.rgb(fillRed, fillGreen,
                fillBlue);
        this.borderColor = Shapes.rgb(
                borderRed, borderGreen, borderBlue);

        // The argument named value is the background frame index; the line size comes from
        // highlight.
        this.imageIndex = value;

        // count becomes repeatMode, which sets the selection marker placement.
        this.repeatMode = count;

        // Any non-zero autoRedirect makes layout fit the height to the content.
        this.autoSize = autoRedirect != 0;

        // The paintImage offsets follow the same unit rule as x and y.
        if (tapOffsetXUnit == 0) {
            this.offsetX = tapOffsetX;
        } else {
            this.offsetX = Scale.toPixels(tapOffsetX, 240);
        }

        if (tapOffsetYUnit == 0) {
            this.offsetY = tapOffsetY;
        } else {
            this.offsetY = Scale.toPixels(tapOffsetY,
                    320);
        }

        // A negative index makes paintImage draw nothing.
        this.backgroundIndex = index;
    }

    /**
     * Paints the element's image intended as the background.
     *
     * @param graphics Graphics context
     */
    public final void paintImage(Graphics graphics) {
        // Draws the frame at the stored offsets whatever the bounds are, and passes the count of
        // Assets.getFont() as the third argument, as paintSelection does.
        if (this.backgroundIndex >= 0) {
            this.style.paintFrame(graphics,
                    this.backgroundIndex,
                    Assets.getFont().getCount(), 0, this.offsetX,
                    this.offsetY,
                    0);
        }
    }

    /**
     * Fills the background of the element's bounds.
     */
    public final void paintBackground(Graphics graphics) {
        // Without a style nothing is drawn, even for the colour-only types 3 to 5.
        if (this.style == null) {
            return;
        }

        // Potentially offset by half the element width and height.
        int xCenter = this.boundsX;
        int yCenter = this.boundsY;

        // HCENTER adds half the width and RIGHT adds the whole width, and VCENTER and BOTTOM do
        // the same vertically. For bounds at x 10 with width 100 and HCENTER, the frame is drawn
        // at x 60.
        if ((this.alignFlags & Graphics.HCENTER) != 0) {
            xCenter += this.boundsWidth >> 1;
        } else if ((this.alignFlags & Graphics.RIGHT)
                != 0) {
            xCenter += this.boundsWidth;
        }
        if ((this.alignFlags & Graphics.VCENTER) != 0) {
            yCenter += this.boundsHeight >> 1;
        } else if ((this.alignFlags & Graphics.BOTTOM)
                != 0) {
            yCenter += this.boundsHeight;
        }

        switch (this.type) {
            // Type 1 draws a single frame at the aligned origin.
            case 1:
                if (this.imageIndex >= 0) {
                    this.style.paintFrame(
                            graphics, this.imageIndex, 0,
                            0, xCenter, yCenter,
                            0);
                }
                break;
            // Type 2 tiles the frame from the aligned origin, clipped to the bounds. The loops use
            // <=, so a column and a row reaching past the far edge are painted into the clip.
            case 2:
                beginClip(graphics);
                if (this.imageIndex >= 0) {
                    int incX =
                            this.style.getFrameWidth(this.imageIndex, 0);
                    int incY = this.style.getFrameHeight(
                            this.imageIndex, 0);
                    for (int j = yCenter; incY > 0 && j <= yCenter + this.boundsHeight;
                         j += incY) {
                        for (int k = xCenter; incX > 0 && k <= xCenter + this.boundsWidth;
                             k += incX) {
                            this.style.paintFrame(graphics,
                                    this.imageIndex, 0, 0, k, j, 0);
                        }
                    }
                }
                endClip(graphics);
                break;
            // Type 3 fills one pixel inside each edge, so bounds of 100 by 40 get a 98 by 38 fill
            // at boundsX+1, boundsY+1.
            case 3:
                graphics.setColor(this.fillColor);
                graphics.fillRect(this.boundsX + 1, this.boundsY + 1,
                        this.boundsWidth - 2, this.boundsHeight - 2);
                break;
            // Types 4 and 5 pass the bounds and both colours to Shapes helpers.
            case 4:
                Shapes.drawBox(graphics, this.boundsX,
                        this.boundsY, this.boundsWidth,
                        this.boundsHeight, this.fillColor, this.borderColor);
                break;
            case 5:
                Shapes.drawFramedBox(graphics, this.boundsX,
                        this.boundsY, this.boundsWidth,
                        this.boundsHeight, this.fillColor, this.borderColor);
                break;
            default:
        }
    }

    /**
     * Paints the element's border.
     */
    public final void paintBorder(Graphics graphics) {
        // Frame indices follow a fixed style layout: 0, 2, 5 and 7 are corners, 1 and 6 the top
        // and bottom edges, and 3 and 4 the left and right edges.
        switch (this.paintMode) {
            case 1:
                // Modes 1 and 2 clip to the bounds and tile one edge frame along each side. Tiling
                // starts at the bounds origin and steps by the frame size until it is one step
                // beyond the far end.
                beginClip(graphics);

                // Top side.
                int incX = this.style.getFrameWidth(
                        1, 0);
                // A zero-width frame skips its side, which also keeps the loop from stepping by
                // zero.
                if (incX > 0) {
                    int xCenter = this.boundsX;
                    int yCenter = this.boundsY;
                    int endX = this.boundsX + this.boundsWidth;
                    // With boundsX 0, width 100 and a 30-pixel frame, tiles go at 0, 30, 60, 90
                    // and 120, and the clip cuts off the last one.
                    for (int j = xCenter; j < endX + incX; j += incX) {
                        this.style.paintFrame(
                                graphics, 1, 0, 0, j, yCenter,
                                0);
                    }
                }

                // Bottom side.
                incX = this.style.getFrameWidth(
                        6, 0);
                if (incX > 0) {
                    int xCenter = this.boundsX;
                    int yCenter = this.boundsY
                            + this.boundsHeight;
                    int endX = this.boundsX + this.boundsWidth;
                    for (int j = xCenter;
                         j < endX + incX; j += incX) {
                        this.style.paintFrame(
                                graphics, 6, 0, 0, j,
                                yCenter,
                                0);
                    }
                }
                endClip(graphics);
                break;
            case 2:
                beginClip(graphics);

                // Left side.
                int incY = this.style.getFrameHeight(
                        3, 0);
                if (incY > 0) {
                    int xCenter = this.boundsX;
                    int yStart = this.boundsY;
                    int yEnd = this.boundsY
                            + this.boundsHeight;
                    for (int k = yStart;
                         k < yEnd + incY; k += incY) {
                        this.style.paintFrame(
                                graphics, 3, 0, 0, xCenter,
                                k,
                                0);
                    }
                }

                // Right side.
                incY = this.style.getFrameHeight(
                        4, 0);
                if (incY > 0) {
                    int xCenter = this.boundsX
                            + this.boundsWidth;
                    int yStart = this.boundsY;
                    int yEnd = this.boundsY
                            + this.boundsHeight;
                    for (int k = yStart;
                         k < yEnd + incY; k += incY) {
                        this.style.paintFrame(
                                graphics, 4, 0, 0, xCenter,
                                k,
                                0);
                    }
                }
                endClip(graphics);
                break;
            // Mode 3 draws without clipping. Each edge runs between its corners, starting one
            // corner size in, and the four corners are painted last so they cover the edge ends.
            case 3:
                // top
                incX = this.style.getFrameWidth(0, 0);
                int incX2 = this.style.getFrameWidth(
                        2, 0);
                // incY here holds the top edge frame's width and is the step along x. With boundsX
                // 0, width 100, 8-pixel corners and a 10-pixel edge, xEnd is 84 and tiles go at 8,
                // 18 and on up to 88.
                incY = this.style.getFrameWidth(1, 0);
                if (incY > 0) {
                    int xCenter = this.boundsX + incX;
                    int yCenter = this.boundsY;
                    int xEnd = this.boundsX + this.boundsWidth
                            - incX - incX2;
                    for (int j = xCenter;
                         j <= xEnd + incY; j += incY) {
                        this.style.paintFrame(
                                graphics, 1, 0, 0, j,
                                yCenter,
                                0);
                    }
                }

                // bottom
                incX = this.style.getFrameWidth(5, 0);
                incX2 = this.style.getFrameWidth(
                        7, 0);
                incY = this.style.getFrameWidth(6, 0);
                if (incY > 0) {
                    int xCenter = this.boundsX + incX;
                    int yEnd = this.boundsY + this.boundsHeight;
                    int xEnd = this.boundsX + this.boundsWidth
                            - incX - incX2;
                    for (int j = xCenter;
                         j <= xEnd + incY; j += incY) {
                        this.style.paintFrame(
                                graphics, 6, 0, 0, j, yEnd,
                                0);
                    }
                }

                // left
                incY = this.style.getFrameHeight(0, 0);
                // The side edges are inset by the corner frames' heights and stepped by the edge
                // frame's height.
                int incY2 = this.style.getFrameHeight(
                        5, 0);
                incX = this.style.getFrameHeight(3, 0);
                if (incX > 0) {
                    int xEnd = this.boundsX;
                    int yCenter = this.boundsY + incY;
                    int yEnd = this.boundsY + this.boundsHeight
                            - incY - incY2;
                    for (int k = yCenter;
                         k <= yEnd + incX; k += incX) {
                        this.style.paintFrame(
                                graphics, 3, 0, 0, xEnd,
                                k,
                                0);
                    }
                }

                // right
                incY = this.style.getFrameHeight(2, 0);
                incY2 = this.style.getFrameHeight(
                        7, 0);
                incX = this.style.getFrameHeight(4, 0);
                if (incX > 0) {
                    int xEnd = this.boundsX + this.boundsWidth;
                    int yCenter = this.boundsY + incY;
                    int yEnd = this.boundsY + this.boundsHeight
                            - incY - incY2;
                    for (int k = yCenter;
                         k <= yEnd + incX; k += incX) {
                        this.style.paintFrame(
                                graphics, 4, 0, 0, xEnd,
                                k,
                                0);
                    }
                }

                // top-left corner
                int xEnd = this.boundsX;
                int yEnd = this.boundsY;
                this.style.paintFrame(graphics,
                        0, 0, 0, xEnd, yEnd,
                        0);
                // top-right
                xEnd = this.boundsX + this.boundsWidth;
                yEnd = this.boundsY;

                this.style.paintFrame(graphics,
                        2, 0, 0, xEnd, yEnd,
                        0);
                // bottom-left
                xEnd = this.boundsX;
                yEnd = this.boundsY + this.boundsHeight;
                this.style.paintFrame(graphics,
                        5, 0, 0, xEnd, yEnd,
                        0);
                // bottom-right
                xEnd = this.boundsX + this.boundsWidth;
                yEnd = this.boundsY + this.boundsHeight;
                this.style.paintFrame(graphics,
                        7, 0, 0, xEnd, yEnd,
                        0);
                break;
            // Mode 4 outlines the bounds in textColor, one pixel further left. drawRect covers
            // width+1 pixels, so the outline spans boundsX-1 to boundsX+boundsWidth.
            case 4:
                graphics.setColor(this.textColor);
                graphics.drawRect(this.boundsX - 1,
                        this.boundsY, this.boundsWidth + 1, this.boundsHeight);
                break;
            default:
        }
    }

    /**
     * Paints the selection marker when the element is focused.
     */
    public final void paintSelection(Graphics graphics, int left,
            int top, int width,
                                     boolean focused) {
        // repeatMode 0 or a missing style paints nothing and leaves the clip untouched.
        if (this.repeatMode == 0 || this.style == null) {
            return;
        }

        // The clip is saved in locals rather than through beginClip. It is then widened 20 pixels
        // to the left, 55 up and 20 below the bounds so the marker can overhang them.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(this.boundsX - 20, this.boundsY
                        - 55, this.boundsWidth + 20, this.boundsHeight + 75);

        // Frames 12 and 13 are drawn at the same spot, 13 over 12, at the caller's top; frame 12
        // must have entries.
        if (focused && this.style.frames[12].length > 0) {
            switch (this.repeatMode) {
                // Case 1 repeats the pair across the bounds width, stepping by frame 12's width.
                // Cases 2, 3 and 6 use the left edge, right edge and centre of the bounds. Cases 4
                // and 5 use the caller's left and left plus width.
                case 1:
                    for (int j = this.boundsX; j <= this.boundsX
                            + this.boundsWidth; j += this.style.getFrameWidth(
                            12, 0)) {
                        this.style.paintFrame(
                                graphics, 12, Assets.getFont().getCount(), 0,
                                j, top,
                                0);
                        this.style.paintFrame(
                                graphics, 13, Assets.getFont().getCount(), 0,
                                j, top,
                                0);
                    }
                    break;
                case 2:
                    this.style.paintFrame(
                            graphics, 12, Assets.getFont().getCount(), 0,
                            this.boundsX, top,
                            0);
                    this.style.paintFrame(
                            graphics, 13, Assets.getFont().getCount(), 0,
                            this.boundsX, top,
                            0);
                    break;
                case 3:
                    this.style.paintFrame(
                            graphics, 12, Assets.getFont().getCount(), 0,
                            this.boundsX + this.boundsWidth, top,
                            0);
                    this.style.paintFrame(
                            graphics, 13, Assets.getFont().getCount(), 0,
                            this.boundsX + this.boundsWidth, top,
                            0);
                    break;
                case 4:
                    this.style.paintFrame(
                            graphics, 12, Assets.getFont().getCount(), 0,
                            left, top,
                            0);
                    this.style.paintFrame(
                            graphics, 13, Assets.getFont().getCount(), 0,
                            left, top,
                            0);
                    break;
                case 5:
                    this.style.paintFrame(
                            graphics, 12, Assets.getFont().getCount(), 0,
                            left + width, top,
                            0);
                    this.style.paintFrame(
                            graphics, 13, Assets.getFont().getCount(), 0,
                            left + width, top,
                            0);
                    break;
                case 6:
                    this.style.paintFrame(
                            graphics, 12, Assets.getFont().getCount(), 0,
                            this.boundsX
                                    + (this.boundsWidth >> 1), top,
                            0);
                    this.style.paintFrame(
                            graphics, 13, Assets.getFont().getCount(), 0,
                            this.boundsX
                                    + (this.boundsWidth >> 1), top,
                            0);
                    break;
                default:
            }
        }

        // The caller's clip is restored on every path that passed the early return.
        graphics.setClip(clipX, clipY, clipWidth,
                clipHeight);
    }

    /**
     * Calculates the bounds so they fit the content.
     *
     * @param height Number of lines, or a height in pixels when {@code lines} is 1
     * @param lines  0 to multiply {@code height} by the line size, 1 to use it as is
     */
    public final void layout(int height, int lines) {
        // Auto-size fits the height to the content and centres it vertically inside the outer
        // rectangle.
        if (this.autoSize) {
            int textHeight = 0;
            switch (lines) {
                case 0:
                    textHeight = this.computeContentWidth()
                            * height;
                    break;
                case 1:
                    textHeight = height;
                default:
            }

            textHeight = this.paddingTop + this.paddingBottom + textHeight;
            // Capping at the outer height keeps startY from going negative.
            if (textHeight > this.height) {
                textHeight = this.height;
            }

            // Center the content vertically.
            int startY = this.height - textHeight >> 1;
            // Shift binds looser than minus, so startY is half the spare height. An outer height
            // of 200, 3 lines of 20 and padding of 4 and 6 give 70 and a startY of 65.
            this.boundsX = this.x;
            this.boundsY = this.y + startY;
            this.boundsWidth = this.width;
            this.boundsHeight = textHeight;
        } else {
            // Without auto-size, the bounds reach 65 pixels above y (0x41 is 65) and 10 below the
            // outer bottom, since the height grows by 75.
            this.boundsX = this.x;
            this.boundsY = this.y - 0x41;
            this.boundsWidth = this.width;
            this.boundsHeight = this.height + 75;
        }
    }

    /** Saves the current clip rectangle and clips to the bounds. */
    private void beginClip(Graphics graphics) {
        // This overwrites the saved fields, so a second begin before endClip would lose the outer
        // clip.
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
        graphics.setClip(this.boundsX, this.boundsY,
                this.boundsWidth, this.boundsHeight);
    }

    /** Restores the clip rectangle saved by {@link #beginClip(Graphics)}. */
    private void endClip(Graphics graphics) {
        graphics.setClip(savedClipX, savedClipY,
                savedClipWidth, savedClipHeight);
    }
}
