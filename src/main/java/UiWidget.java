/*
 * Lays out and paints one rectangular UI element in a 240-wide, 297-tall design area, taking its
 * images from a TileSheet. configure sets the design box, margins, colours, styles and mode flags.
 * layout then turns that box into the screen rectangle that every draw method reads, so layout
 * must run before any drawing. The background, frame, edge decorations and icon are painted by
 * separate methods, so the caller chooses their order. saveClip and restoreClip share one set of
 * saved-clip fields, so each save is paired with a restore inside the same draw call.
 */
import javax.microedition.lcdui.Graphics;

public final class UiWidget {
    /**
     * Design-space box set by configure: posX and posY are the top-left corner, and width and
     * height are what remains of the 240 by 297 area after the right and bottom margins.
     */
    private int posX;
    private int posY;
    private int width;
    private int height;
    private int marginLeft;
    private int marginTop;
    private int paddingLeft;
    private int paddingTop;
    /**
     * Bitwise OR of MIDP Graphics anchor constants: 1 HCENTER, 4 LEFT or 8 RIGHT, combined with 2
     * VCENTER, 16 TOP or 32 BOTTOM.
     */
    private int anchorFlags;
    /**
     * Rectangle actually used for drawing and clipping; only layout writes it, so it stays zero
     * until layout runs.
     */
    private int screenX;
    private int screenY;
    private int screenWidth;
    private int screenHeight;
    private int valueMode;
    private int fixedValue;
    private int itemId;
    private TileSheet sheet;
    private Animation sprite;
    private int frameStyle;
    private int outlineColor;
    private int fillMode;
    private int fillColor;
    private int borderColor;
    private int imageIndex;
    private int iconX;
    private int iconY;
    private int iconIndex;
    private int clipMode;
    private boolean autoSize;
    /**
     * Single slot for the clip captured by saveClip; a second saveClip before restoreClip would
     * overwrite it.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipW;
    private int savedClipH;
    private int alignFlags;

    public UiWidget() {
        itemId = 0;
        valueMode = 0;
        fixedValue = 0;
        sheet = null;
        sprite = null;
    }

    public final int getPosX() {
        return posX;
    }

    final int getWidth() {
        return width;
    }

    public final int getScreenY() {
        return screenY;
    }

    public final int getScreenWidth() {
        return screenWidth;
    }

    public final int getScreenHeight() {
        return screenHeight;
    }

    public final int getMarginLeft() {
        return marginLeft;
    }

    public final int getMarginTop() {
        return marginTop;
    }

    public final int getPaddingLeft() {
        return paddingLeft;
    }

    public final int getPaddingTop() {
        return paddingTop;
    }

    public final int getAnchorFlags() {
        return anchorFlags;
    }

    public final Animation getSprite() {
        return sprite;
    }

    public final void setSprite(Animation animation) {
        sprite = animation;
    }

    public final void setSheet(TileSheet sheet) {
        this.sheet = sheet;
    }

    public final int getItemId() {
        return itemId;
    }

    // -2: height of sheet frame 12, -1: height taken from the sprite, otherwise the fixed value
    public final int computeValue() {
        // Starts at 0, so a missing sheet, an empty frame-12 list or a sprite without a current
        // frame all yield 0 instead of failing.
        int result = 0;
        switch (valueMode) {
            case -2:
                if (sheet != null
                        && sheet.frames[12].length > 0) {
                    result = sheet.getFrameHeight(12, 0);
                }
                break;
            case -1:
                if (sprite != null
                        && sprite.getCurrentFrame() != null) {
                    result = sprite.getCurrentFrame().getHeight();
                }
                break;
            case 0:
            default:
                result = fixedValue;
                break;
        }
        return result;
    }

    public final void configure(int posX, int posXMode, int rightMargin, int rightMode,
                                 int posY, int posYMode, int bottomMargin, int bottomMode,
                                 int marginLeft, int marginTop, int paddingLeft, int paddingTop,
                                 int anchorX, int anchorY, int frameStyle, int outlineR,
                                 int outlineG, int outlineB, int fillMode, int fillR,
                                 int fillG, int fillB, int borderR, int borderG,
                                 int borderB, int alignX, int alignY, int imageIndex,
                                 int autoSize, int clipMode, int fixedValue, int itemId,
                                 int iconX, int iconXMode, int iconY, int iconYMode,
                                 int iconIndex) {

        // Each coordinate has a mode flag: 0 takes the number as given, and any other value passes
        // it through Scale.scale with the 240 width or the 297 height.
        if (posXMode == 0) this.posX = posX;
        else this.posX = Scale.scale(posX, 240);

        // Uses the already-resolved this.posX, so posX must be set first; posX 10 and rightMargin
        // 20 in mode 0 give 240 - 10 - 20 = 210.
        if (rightMode == 0) this.width = 240 - this.posX - rightMargin;
        else this.width = 240 - this.posX - Scale.scale(rightMargin, 240);

        if (posYMode == 0) this.posY = posY;
        else this.posY = Scale.scale(posY, 297);

        if (bottomMode == 0) this.height = 297 - this.posY - bottomMargin;
        else this.height = 297 - this.posY - Scale.scale(bottomMargin, 297);

        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;

        // Cleared first so a reconfigure keeps no old bits; an anchorX or anchorY outside 0 to 2
        // adds nothing for that axis.
        this.anchorFlags = 0;
        switch (anchorX) {
            case 0: this.anchorFlags |= 1; break;
            case 1: this.anchorFlags |= 4; break;
            case 2: this.anchorFlags |= 8; break;
        }
        switch (anchorY) {
            case 0: this.anchorFlags |= 2; break;
            case 1: this.anchorFlags |= 16; break;
            case 2: this.anchorFlags |= 32; break;
        }

        // The value argument doubles as a mode selector: -2 and -1 make computeValue measure and
        // leave the stored fixedValue as it was, while any other number becomes the fixed result.
        if (fixedValue == -2 || fixedValue == -1) {
            this.valueMode = fixedValue;
        } else {
            this.valueMode = 0;
            this.fixedValue = fixedValue;
        }

        this.itemId = itemId;
        this.frameStyle = frameStyle;

        // The horizontal bit is assigned and the vertical bit ORed on top; alignX 0 with alignY 2
        // gives 1 | 32 = 33.
        switch (alignX) {
            case 0: this.alignFlags = 1; break;
            case 1: this.alignFlags = 4; break;
            case 2: this.alignFlags = 8; break;
        }
        switch (alignY) {
            case 0: this.alignFlags |= 2; break;
            case 1: this.alignFlags |= 16; break;
            case 2: this.alignFlags |= 32; break;
        }

        this.outlineColor = Draw.rgb(outlineR, outlineG, outlineB);
        this.fillMode = fillMode;
        this.fillColor = Draw.rgb(fillR, fillG, fillB);
        this.borderColor = Draw.rgb(borderR, borderG, borderB);
        this.imageIndex = imageIndex;
        this.clipMode = clipMode;
        this.autoSize = autoSize != 0;

        // The icon uses the same mode rule as the box but is never moved by layout, so drawIcon
        // paints at these design coordinates.
        if (iconXMode == 0) this.iconX = iconX;
        else this.iconX = Scale.scale(iconX, 240);
        if (iconYMode == 0) this.iconY = iconY;
        else this.iconY = Scale.scale(iconY, 297);
        this.iconIndex = iconIndex;
    }

    public final void drawIcon(Graphics g) {
        // A negative iconIndex turns the icon off; otherwise the sheet must already be set. The
        // game frame index makes the icon animate with the other sheet drawings.
        if (iconIndex >= 0)
            sheet.draw(g, iconIndex, Game.getInstance().getFrameIndex(), 0, iconX, iconY, 0);
    }

    public final void drawBackground(Graphics g) {
        // With no sheet nothing is drawn, not even the colour fills of modes 3 to 5.
        if (sheet == null) return;
        int x = screenX;
        int y = screenY;
        // Turns the alignment bits into a point: HCENTER moves x to the middle and RIGHT to the
        // right edge, and VCENTER and BOTTOM do the same for y. A 100 by 40 rectangle at (10, 20)
        // with flags 1 | 2 gives (60, 40).
        if ((alignFlags & 1) != 0) x += screenWidth >> 1;
        else if ((alignFlags & 8) != 0) x += screenWidth;
        if ((alignFlags & 2) != 0) y += screenHeight >> 1;
        else if ((alignFlags & 32) != 0) y += screenHeight;
        switch (fillMode) {
            case 1:
                if (imageIndex >= 0)
                    sheet.draw(g, imageIndex, 0, 0, x, y, 0);
                break;
            case 2:
                // Clipping to the widget rectangle trims the tiles that run past the right and
                // bottom edges.
                saveClip(g);
                if (imageIndex >= 0) {
                    int dx = sheet.getFrameWidth(imageIndex, 0);
                    int dy = sheet.getFrameHeight(imageIndex, 0);
                    // The <= bounds let the last tile start at or just before the far edge, so the
                    // final strip is covered; a 100-wide area with 32-wide tiles starting at 0
                    // places tiles at 0, 32, 64 and 96.
                    if (dx > 0 && dy > 0)
                        for (int ty = y; ty <= y + screenHeight; ty += dy)
                            for (int tx = x; tx <= x + screenWidth; tx += dx)
                                sheet.draw(g, imageIndex, 0, 0, tx, ty, 0);
                }
                restoreClip(g);
                break;
            case 3:
                g.setColor(fillColor);
                // Inset by one pixel on every side, so a 100 by 40 rectangle fills 98 by 38.
                g.fillRect(screenX + 1, screenY + 1, screenWidth - 2, screenHeight - 2);
                break;
            case 4:
                Draw.fillPanel(g, screenX, screenY, screenWidth, screenHeight, fillColor, borderColor);
                break;
            case 5:
                Draw.fillRoundPanel(g, screenX, screenY, screenWidth, screenHeight, fillColor, borderColor);
                break;
        }
    }

    // Sheet frames 0-7 are the border pieces: 0/2/5/7 corners, 1/6 top and bottom, 3/4 left and right
    public final void drawFrame(Graphics g) {
        // Style 1 tiles only the top and bottom edges, 2 only the left and right, 3 draws all
        // edges plus corners and 4 a plain outline; any other value draws nothing. Styles 1 to 3
        // need the sheet to be set.
        switch (frameStyle) {
            case 1: {
                saveClip(g);
                int topW;
                if ((topW = sheet.getFrameWidth(1, 0)) > 0) {
                    int startX = screenX;
                    int top = screenY;
                    int endX = screenX + screenWidth;
                    // Runs one tile width past the far edge so the strip is always covered, and
                    // the clip from saveClip trims the overshoot.
                    for (int x = startX; x < endX + topW; x += topW)
                        sheet.draw(g, 1, 0, 0, x, top, 0);
                }
                int bottomW;
                if ((bottomW = sheet.getFrameWidth(6, 0)) > 0) {
                    int startX = screenX;
                    int bottom = screenY + screenHeight;
                    int endX = screenX + screenWidth;
                    for (int x = startX; x < endX + bottomW; x += bottomW)
                        sheet.draw(g, 6, 0, 0, x, bottom, 0);
                }
                restoreClip(g);
                break;
            }
            case 2: {
                saveClip(g);
                int leftH;
                if ((leftH = sheet.getFrameHeight(3, 0)) > 0) {
                    int left = screenX, startY = screenY, endY = screenY + screenHeight;
                    for (int y = startY; y < endY + leftH; y += leftH)
                        sheet.draw(g, 3, 0, 0, left, y, 0);
                }
                int rightH;
                if ((rightH = sheet.getFrameHeight(4, 0)) > 0) {
                    int right = screenX + screenWidth, startY = screenY, endY = screenY + screenHeight;
                    for (int y = startY; y < endY + rightH; y += rightH)
                        sheet.draw(g, 4, 0, 0, right, y, 0);
                }
                restoreClip(g);
                break;
            }
            case 3: {
                // Style 3 sets no clip, and its edges start after the near corner's size. With
                // screenX 0, screenWidth 100, 8-wide corners and a 10-wide top piece, startX is 8
                // and endX is 84, so tiles go at 8, 18 and so on up to 88.
                int topLeftW = sheet.getFrameWidth(0, 0);
                int topRightW = sheet.getFrameWidth(2, 0);
                int topW;
                if ((topW = sheet.getFrameWidth(1, 0)) > 0) {
                    int startX = screenX + topLeftW, top = screenY;
                    int endX = screenX + screenWidth - topLeftW - topRightW;
                    for (int x = startX; x <= endX + topW; x += topW)
                        sheet.draw(g, 1, 0, 0, x, top, 0);
                }
                int bottomLeftW = sheet.getFrameWidth(5, 0);
                int bottomRightW = sheet.getFrameWidth(7, 0);
                int bottomW;
                if ((bottomW = sheet.getFrameWidth(6, 0)) > 0) {
                    int startX = screenX + bottomLeftW, bottom = screenY + screenHeight;
                    int endX = screenX + screenWidth - bottomLeftW - bottomRightW;
                    for (int x = startX; x <= endX + bottomW; x += bottomW)
                        sheet.draw(g, 6, 0, 0, x, bottom, 0);
                }
                int topLeftH = sheet.getFrameHeight(0, 0);
                int bottomLeftH = sheet.getFrameHeight(5, 0);
                int leftH;
                if ((leftH = sheet.getFrameHeight(3, 0)) > 0) {
                    int left = screenX, startY = screenY + topLeftH;
                    int endY = screenY + screenHeight - topLeftH - bottomLeftH;
                    for (int y = startY; y <= endY + leftH; y += leftH)
                        sheet.draw(g, 3, 0, 0, left, y, 0);
                }
                int topRightH = sheet.getFrameHeight(2, 0);
                int bottomRightH = sheet.getFrameHeight(7, 0);
                int rightH;
                if ((rightH = sheet.getFrameHeight(4, 0)) > 0) {
                    int right = screenX + screenWidth, startY = screenY + topRightH;
                    int endY = screenY + screenHeight - topRightH - bottomRightH;
                    for (int y = startY; y <= endY + rightH; y += rightH)
                        sheet.draw(g, 4, 0, 0, right, y, 0);
                }
                // Corners are drawn after the edges so they cover any edge tile that ran into a
                // corner.
                sheet.draw(g, 0, 0, 0, screenX, screenY, 0);
                sheet.draw(g, 2, 0, 0, screenX + screenWidth, screenY, 0);
                sheet.draw(g, 5, 0, 0, screenX, screenY + screenHeight, 0);
                sheet.draw(g, 7, 0, 0, screenX + screenWidth, screenY + screenHeight, 0);
                break;
            }
            case 4:
                g.setColor(outlineColor);
                // Graphics.drawRect covers width + 1 pixels, so this outline spans from screenX -
                // 1 to screenX + screenWidth.
                g.drawRect(screenX - 1, screenY, screenWidth + 1, screenHeight);
                break;
        }
    }

    public final void drawEdges(Graphics g, int baseX, int baseY, int offset, boolean ignoreUiWidth) {
        // The clip is saved in locals, not the shared saved-clip fields, so a pending saveClip is
        // not overwritten.
        if (clipMode != 0 && sheet != null) {
            int savedX = g.getClipX();
            int savedY = g.getClipY();
            int savedW = g.getClipWidth();
            int savedH = g.getClipHeight();
            // The clip grows 20 pixels left and up, but because width and height grow by the same
            // 20, its right and bottom edges stay at the rectangle's edges. It replaces the
            // caller's clip rather than intersecting it.
            g.setClip(screenX - 20, screenY - 20, screenWidth + 20, screenHeight + 20);
            // Frames 12 and 13 are drawn together at y baseY. clipMode picks x: 1 tiles across the
            // width by frame 12's width, 2 the left edge, 3 the right edge, 4 baseX, 5 baseX plus
            // offset, 6 the centre. Otherwise only the clip is set and restored.
            if (ignoreUiWidth && sheet.frames[12].length > 0) {
                switch (clipMode) {
                    case 1:
                        for (int x = screenX; x <= screenX + screenWidth; x += sheet.getFrameWidth(12, 0)) {
                            sheet.draw(g, 12, Game.getInstance().getFrameIndex(), 0, x, baseY, 0);
                            sheet.draw(g, 13, Game.getInstance().getFrameIndex(), 0, x, baseY, 0);
                        }
                        break;
                    case 2:
                        sheet.draw(g, 12, Game.getInstance().getFrameIndex(), 0, screenX, baseY, 0);
                        sheet.draw(g, 13, Game.getInstance().getFrameIndex(), 0, screenX, baseY, 0);
                        break;
                    case 3:
                        sheet.draw(g, 12, Game.getInstance().getFrameIndex(), 0, screenX + screenWidth, baseY, 0);
                        sheet.draw(g, 13, Game.getInstance().getFrameIndex(), 0, screenX + screenWidth, baseY, 0);
                        break;
                    case 4:
                        sheet.draw(g, 12, Game.getInstance().getFrameIndex(), 0, baseX, baseY, 0);
                        sheet.draw(g, 13, Game.getInstance().getFrameIndex(), 0, baseX, baseY, 0);
                        break;
                    case 5:
                        sheet.draw(g, 12, Game.getInstance().getFrameIndex(), 0, baseX + offset, baseY, 0);
                        sheet.draw(g, 13, Game.getInstance().getFrameIndex(), 0, baseX + offset, baseY, 0);
                        break;
                    case 6:
                        sheet.draw(g, 12, Game.getInstance().getFrameIndex(), 0, screenX + (screenWidth >> 1), baseY, 0);
                        sheet.draw(g, 13, Game.getInstance().getFrameIndex(), 0, screenX + (screenWidth >> 1), baseY, 0);
                        break;
                }
            }
            g.setClip(savedX, savedY, savedW, savedH);
        }
    }

    public final void layout(int scale, int mode) {
        // With autoSize the box keeps the design left edge and width but shrinks to fit its
        // content and is centred in the design height. Mode 0 uses computeValue times scale, mode
        // 1 uses scale itself, and other modes leave only the padding.
        if (autoSize) {
            int content = 0;
            switch (mode) {
                case 0:
                    content = computeValue() * scale;
                    break;
                case 1:
                    content = scale;
                    break;
            }
            int boxHeight;
            // Both paddings add to the height, and the total is capped so the box never exceeds
            // the design height.
            if ((boxHeight = content + (paddingLeft + paddingTop)) > height)
                boxHeight = height;
            // Subtraction binds tighter than the shift, so this is (height - boxHeight) halved;
            // height 100, content 40 and padding 5 + 5 give box 50 and offset 25.
            int offsetY = height - boxHeight >> 1;
            int top = posY + offsetY;
            int boxWidth = width;
            int newHeight = boxHeight;
            int newTop = top;
            int left = posX;
            screenX = left;
            screenY = newTop;
            screenWidth = boxWidth;
            screenHeight = newHeight;
        } else {
            // The design box is moved 5 pixels up and made 20 taller, so it ends 15 pixels below
            // the design bottom.
            screenX = posX;
            screenY = posY - 5;
            screenWidth = width;
            screenHeight = height + 20;
        }
    }

    private void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipW = g.getClipWidth();
        savedClipH = g.getClipHeight();
        g.setClip(screenX, screenY, screenWidth, screenHeight);
    }

    private void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }
}
