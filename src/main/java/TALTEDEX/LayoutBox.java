package TALTEDEX;

import DorriZo.Application;

import TorbeRix.Anim;
import TorbeRix.C;
import TorbeRix.Txt;

import WelbeLia.Mat;
import WelbeLia.Util;

import javax.microedition.lcdui.Graphics;

/** Class used to store all data needed to draw box, which might consist of background,
 * border (image), texts, images etc.*/
public class LayoutBox {
    public static final String N = "";

    //coords (used for user input)
    public static final int COORD_LEFT =     0;
    public static final int COORD_RIGHT =    1;
    public static final int COORD_TOP =      2;
    public static final int COORD_BOTTOM =   3;
    public static final int COORD_PERCENT =  4;

    public static final int SIZE_FIXED =    0;
    public static final int SIZE_PERCENT =  1;

    //sequence ids of box graphics in gui Anim
    /**Top Left corner*/
    public static final int GUI_BORDER_TOP_LEFT     = 0x00;
    /**Top side*/
    public static final int GUI_BORDER_TOP          = 0x01;
    /**Top Right corner*/
    public static final int GUI_BORDER_TOP_RIGHT    = 0x02;
    /**Left side*/
    public static final int GUI_BORDER_LEFT         = 0x03;
    /**Right side*/
    public static final int GUI_BORDER_RIGHT        = 0x04;
    /**Bottom Left corner*/
    public static final int GUI_BORDER_BOTTOM_LEFT  = 0x05;
    /**Bottom side*/
    public static final int GUI_BORDER_BOTTOM       = 0x06;
    /**Bottom Right corner*/
    public static final int GUI_BORDER_BOTTOM_RIGHT = 0x07;

    public static final int GUI_ARROW_LEFT          = 0x08;
    public static final int GUI_ARROW_RIGHT         = 0x09;
    public static final int GUI_ARROW_TOP           = 0x0a;
    public static final int GUI_ARROW_BOTTOM        = 0x0b;

    public static final int GUI_SELECTED_ITEM_BACKGROUND_LEFT  = 0x0c;
    public static final int GUI_SELECTED_ITEM_BACKGROUND_RIGHT = 0x0d;
    public static final int GUI_UNSELECTED_ITEM_BACKGROUND = 0x0e;
    public static final int GUI_DISABLED_ITEM_MASK = 0x0f;

    //--------------------------------------------------------------
    //Border type
    public static final int BORDER_TYPE_NONE             = 0x00;
    public static final int BORDER_TYPE_BITMAP_UP_DOWN   = 0x01;
    public static final int BORDER_TYPE_BITMAP_LEFT_RIGHT= 0x02;
    public static final int BORDER_TYPE_BITMAP_FULL      = 0x03;
    public static final int BORDER_TYPE_LINE_FULL        = 0x04;

    //Background type
    public static final int BACKGROUND_TYPE_NONE                = 0x00;
    public static final int BACKGROUND_TYPE_BITMAP_SINGLE       = 0x01;
    public static final int BACKGROUND_TYPE_BITMAP_TEXTURE      = 0x02;
    public static final int BACKGROUND_TYPE_SOLID               = 0x03;
    public static final int BACKGROUND_TYPE_GRADIENT_VERTICAL   = 0x04;
    public static final int BACKGROUND_TYPE_GRADIENT_HORIZONTAL = 0x05;

    /**Item height of height dependent from selector frame height */
    public static final int ITEM_HEIGHT_TYPE_SELECTOR = -2;
    /**Item height of height dependent from current font */
    public static final int ITEM_HEIGHT_TYPE_FONT = -1;
    /**Item height of height has predefined, fixed value */
    public static final int ITEM_HEIGHT_TYPE_FIXED = 0;


    public static final int SELECTOR_TYPE_NONE              = 0;
    public static final int SELECTOR_TYPE_FULL_WIDTH        = 1;
    public static final int SELECTOR_TYPE_LEFT              = 2;
    public static final int SELECTOR_TYPE_RIGHT             = 3;
    public static final int SELECTOR_TYPE_TEXT_START        = 4;
    public static final int SELECTOR_TYPE_TEXT_END          = 5;
    public static final int SELECTOR_TYPE_CENTRAL           = 6;


    //other
    public static final int CFG_DEFAULT_HORIZONTAL_SCROLL_SPEED = 4;
    /**
     * Holds 400 shifted left by 8 bits, i.e. 102400.
     */
    public static final int CFG_DEFAULT_VERTICAL_SCROLL_SPEED_F = 400<<8;

    //position and size of box
    private int backgroundType;
    private int backgroundColor1;
    private int backgroundColor2;
    private int backgroundAdjust;   //anchor of background (Graphics anchor flags)
    private int backgroundSequenceId;

    private int borderType;
    private int borderColor;
    private int textAdjust;

    private int positionX,
                positionY,
                width,
                height;
    //inner margin (margin to text/item inside box)
    private int innerMarginLeft,
                innerMarginRight,
                innerMarginTop,
                innerMarginBottom;

    //current size of box
    //(after size calculation during auto sizing of box or set with setCurrentDimensions method)
    private int currentPositionX,
                currentPositionY,
                currentWidth,
                currentHeight;

    //items element of box;
    private int itemMaxWidth = 0;
    /**
     * Set by init from its itemHeight argument; getItemHeight turns it into pixels.
     */
    private int itemHeightType = ITEM_HEIGHT_TYPE_FIXED;
    private int itemHeight = 0;

    //Anim which conatins source graphics (frames) for box
    private Anim guiGfx = null;
    private int guiGfxPaletteId;

    //font attributes and drawing flags
    private Txt txt = null;
    private int fontPaletteId;
    private int fontHighlightPaletteId;

    private boolean isClipped = false;

    //selector type (uses frames from guiGfx Anim)
    private int selectorType;

    //positons of logo (art/logo. that appears in box)
    private int logoPosX;
    private int logoPosY;
    private int logoSequenceId;

    //should box resize to height of internal items/texts
    private boolean isAutoSized;

    /**
     * Written by ClipBox and read by ClipRestore; every clipped draw method of this box shares
     * them.
     */
    private int clipPosX;
    private int clipPosY;
    private int clipWidth;
    private int clipHeight;

    public int getPositionX() {
        return positionX;
    }

    void setPositionX(int positionX, int coordType) {
        // COORD_RIGHT measures from the right screen edge: screen 240 and value 30 give 210.
        // COORD_LEFT, COORD_TOP and any other value are taken as pixels.
        if (coordType == COORD_RIGHT) {
            this.positionX = C.getScreenWidth() - positionX;
        } else if (coordType == COORD_PERCENT) {
            this.positionX = Mat.percentOf(positionX, C.getScreenWidth());
        } else {
            this.positionX = positionX;
        }
    }

    int getPositionY() {
        return positionY;
    }

    void setPositionY(int positionY, int coordType) {
        // COORD_BOTTOM measures from the bottom screen edge; COORD_LEFT, COORD_TOP and any other
        // value are taken as pixels.
        if (coordType == COORD_BOTTOM) {
            this.positionY = C.getScreenHeight() - positionY;
        } else if (coordType == COORD_PERCENT) {
            this.positionY = Mat.percentOf(positionY, C.getScreenHeight());
        } else {
            this.positionY = positionY;
        }
    }

    int getWidth() {
        return width;
    }

    void setWidth(int width, int sizeType) {
        // Any type other than SIZE_FIXED is read as percent.
        if (sizeType == SIZE_FIXED){
            this.width = width;
        } else {
            this.width = Mat.percentOf(width,C.getScreenWidth());
        }
    }

    int getHeight() {
        return height;
    }

    void setHeight(int height, int sizeType) {
        if (sizeType == SIZE_FIXED) {
            this.height = height;
        } else {
            this.height = Mat.percentOf(height,C.getScreenHeight());
        }
    }

    int getCurrentPositionX() {
        return currentPositionX;
    }

    public int getCurrentPositionY() {
        return currentPositionY;
    }

    public int getCurrentWidth() {
        return currentWidth;
    }

    public int getCurrentHeight() {
        return currentHeight;
    }

    public int getInnerMarginleft() {
        return innerMarginLeft;
    }

    void setInnerMarignLeft(int innerMarignLeft) {
        this.innerMarginLeft = innerMarignLeft;
    }

    public int getInnerMarginRight() {
        return innerMarginRight;
    }

    void setInnerMarginRight(int innerMarginRight) {
        this.innerMarginRight = innerMarginRight;
    }

    public int getInnerMarginTop() {
        return innerMarginTop;
    }

    void setInnerMarginTop(int innerMarginTop) {
        this.innerMarginTop = innerMarginTop;
    }

    public int getInnerMarginBottom() {
        return innerMarginBottom;
    }

    void setInnerMarginBottom(int innerMarginBottom) {
        this.innerMarginBottom = innerMarginBottom;
    }

    public int getTextAdjust() {
        return textAdjust;
    }

    void setTextAdjust(int textAdjust) {
        this.textAdjust = textAdjust;
    }

    public Txt getText() {
        return txt;
    }

    public void setText(Txt txt) {
        this.txt = txt;
    }

    public int getFontPaletteId() {
        return fontPaletteId;
    }

    public void setFontPaletteId(int fontPaletteId) {
        this.fontPaletteId = fontPaletteId;
    }

     public int getFontHighlightedPaletteId() {
        return fontHighlightPaletteId;
    }

    public void setfontHightlightedPaleteId(int fontHighlightPaletteId ) {
        this.fontHighlightPaletteId = fontHighlightPaletteId;
    }

    public void setGuiGfx(Anim guiGfx) {
        this.guiGfx = guiGfx;
    }

    public Anim getGuiGfx() {
        return guiGfx;
    }

    public void setGuiGfxPaletteId(int guiGfxPaletteId) {
        this.guiGfxPaletteId = guiGfxPaletteId;
    }

    public int getGuiGfxPaletteId() {
        return guiGfxPaletteId;
    }

    public int getBackgroundType() {
        return backgroundType;
    }

    public void setBackgroundType(int backgroundType) {
        this.backgroundType = backgroundType;
    }

    /**
     * Returns only the first colour, the gradient start.
     */
    public int getBackgroundColor() {
        return backgroundColor1;
    }

    /**
     * The second colour is used only by the gradient types.
     */
    public void setBackgroundColor(int backgroundColor1, int backgroundColor2) {
        this.backgroundColor1 = backgroundColor1;
        this.backgroundColor2 = backgroundColor2;
    }

    public int getBackgroundSequenceId() {
        return backgroundSequenceId;
    }

    public void setBackgroundSequenceId(int backgroundSequenceId) {
        this.backgroundSequenceId = backgroundSequenceId;
    }

    public int getBorderType() {
        return borderType;
    }

    public void setBorderType(int borderType) {
        this.borderType = borderType;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public int getItemMaxWidth() {
        return itemMaxWidth;
    }

    /**
     * Returns 0 when the source is missing: no guiGfx or an empty selector sequence, or no Txt or
     * no font.
     */
    public int getItemHeight() {
        int itemHeightValue = 0;
        switch (itemHeightType){
            case ITEM_HEIGHT_TYPE_SELECTOR:
                if (guiGfx != null){
                    if (guiGfx.getFramesInSequenceCount(GUI_SELECTED_ITEM_BACKGROUND_LEFT) > 0) {
                        itemHeightValue = guiGfx.getFrameHeight(GUI_SELECTED_ITEM_BACKGROUND_LEFT, 0);
                    }
                }

                break;
            case ITEM_HEIGHT_TYPE_FONT:
                if (txt != null) {
                    if (txt.getFont() != null){
                        itemHeightValue = txt.getFont().getFontHeight();
                    }
                }
                break;
            default:
                itemHeightValue = this.itemHeight;
                
                break;

        }
        return itemHeightValue;
    }

    public void setItemMaxWidth(int itemMaxWidth) {
        this.itemMaxWidth = itemMaxWidth;
    }
    
    public boolean isClip() {
        return isClipped;
    }

    public void setClip(boolean isClipped) {
        this.isClipped = isClipped;
    }

    public void setCurrentDimensions(int currentPositionX, int currentPositionY, int currentWidth, int currentHeight) {
        this.currentPositionX = currentPositionX;
        this.currentPositionY = currentPositionY;
        this.currentWidth = currentWidth;
        this.currentHeight = currentHeight;
    }

    private void setCurrentDimensions() {
        this.currentPositionX = this.positionX;
        // Without auto sizing the current rectangle differs from the configured one: it starts 5
        // pixels higher and is 20 pixels taller. For example, y 100 and height 200 become y 95 and
        // height 220.
        this.currentPositionY = this.positionY - 5;
        this.currentWidth = this.width;
        this.currentHeight = this.height + 20;
    }
    
    /**Helper method, returns selector frame height (from guiGfx internal anim)*/
    public int getSelectorHeight(){
        // The sequence count is checked first, so an Anim with fewer than 13 sequences (the
        // selector is index 0x0c) gives 0.
        if ((guiGfx != null) && 
            (guiGfx.getSequencesCount() > GUI_SELECTED_ITEM_BACKGROUND_LEFT) && 
            (guiGfx.getFramesInSequenceCount(GUI_SELECTED_ITEM_BACKGROUND_LEFT) > 0)) {

            return guiGfx.getFrameHeight(GUI_SELECTED_ITEM_BACKGROUND_LEFT, 0);
        } else{
            return 0;
        }
    }

    /**Initialise box atributes form given parameters, user freindly names and coordiante system is used,
     * parameters are translated to internal coordinate system (box is ready to use after this call)
     * @param positionX position of box (horizontal coordinate)
     * @param positionXType 0 - pixels, otherwise percent of screen width
     * @param rightMargin distance from right side of screen
     * @param rightMarginType 0 - pixels, otherwise percent of screen width
     * @param positionY position of box (vertical coordinate)
     * @param positionYType 0 - pixels, otherwise percent of screen height
     * @param bottomMargin distance from bottom side of screen
     * @param bottomMarginType 0 - pixels, otherwise percent of screen height
     * @param innerMarginLeft margin of text/items from left side of box
     * @param innerMarginRight as above
     * @param innerMarginTop as above
     * @param innerMarginBottom as above
     * @param textHorizontal adjustment of text in horizontal axis (0 - center, 1 - left, 2 - right)
     * @param textVertical adjustment of text in vertical axis (0 - center, 1 - top, 2 - bottom)
     * @param borderType border type, (no border, graphics from Anim frames, color line etc.)
     * @param borderColorRed red component of border color (0..255), applied when border type is color line
     * @param borderColorGreen green component of border color (0..255)
     * @param borderColorBlue blue component of border color (0..255)
     * @param backgroundType background type (none, tile, and fill color)
     * @param backgroundColorFromRed red component of background color (0..255), gradient start component
     * @param backgroundColorFromGreen green component of background color (0..255), gradient satrt component
     * @param backgroundColorFromBlue blue component of background color (0..255), gradient start component
     * @param backgroundColorToRed red component of background color (0..255), gradient end component
     * @param backgroundColorToGreen green component of background color (0..255), gradient end component
     * @param backgroundColorToBlue blue component of background color (0..255), gradient end component
     * @param backgroundHorizontal horizontal anchor of background image (0 - center, 1 - left, 2 - right)
     * @param backgroundVertical vertical anchor of background image (0 - center, 1 - top, 2 - bottom)
     * @param backgroundSequenceId id of sequence with background image, applied when background type is bitmap
     * @param autoSize if box size should be calcuated based on amount of internal items
     * @param selectorType none or type of selector (whole selected item, arrow, text adjusted)
     * @param itemHeight height of each text item
     * @param itemMaxWidth width of box for each item (used for menu drawing and scrolling)
     * @param logoPosX horizontal coordinate position of logo (image) drawn in box
     * @param logoPosXType type of coordinates above
     * @param logoPosY vertical coordinate position of logo (image) drawn in box
     * @param logoPosYType type of coordinates above
     * @param logoSequenceId id of sequence in guiGfx Anim with logo (drawn in box)
     */
    public void init(int positionX, int positionXType, int rightMargin, int rightMarginType,
                     int positionY, int positionYType, int bottomMargin, int bottomMarginType,
                     int innerMarginLeft, int innerMarginRight, int innerMarginTop, int innerMarginBottom, 
                     int textHorizontal, int textVertical,
                     int borderType, int borderColorRed, int borderColorGreen, int borderColorBlue,
                     int backgroundType, int backgroundColorFromRed, int backgroundColorFromGreen, int backgroundColorFromBlue,
                     int backgroundColorToRed, int backgroundColorToGreen, int backgroundColorToBlue,
                     int backgroundHorizontal, int backgroundVertical,
                     int backgroundSequenceId,
                     int autoSize,
                     int selectorType, int itemHeight, int itemMaxWidth,
                     int logoPosX,int logoPosXType,int logoPosY,int logoPosYType,
                     int logoSequenceId) {
        //tranlate from user defined coordinates type to internal one
        if (positionXType == 0) {
            // positionX must be set before the width below, which is measured from it; the same
            // holds for positionY and the height.
            this.positionX = positionX;
        } else {
            this.positionX = Mat.percentOf(positionX, C.getScreenWidth());
        }

        if (rightMarginType == 0) {
            // The width is what lies between the box's left edge and the right margin. For
            // example, screen 240, x 10 and margin 20 give 210. Nothing clamps a negative result.
            this.width = C.getScreenWidth() - this.positionX - rightMargin;
        } else {
            this.width = C.getScreenWidth() - this.positionX - Mat.percentOf(rightMargin, C.getScreenWidth());
        }

        if (positionYType == 0) {
            this.positionY = positionY;
        } else {
            this.positionY = Mat.percentOf(positionY, C.getScreenHeight());
        }

        if (bottomMarginType == 0) {
            // Same for the height: screen 320, y 40 and bottom margin 40 give 240.
            this.height = C.getScreenHeight() - this.positionY - bottomMargin;
        } else {
            this.height = C.getScreenHeight() - this.positionY - Mat.percentOf(bottomMargin, C.getScreenHeight());
        }

        this.innerMarginLeft = innerMarginLeft;
        this.innerMarginRight = innerMarginRight;
        this.innerMarginTop = innerMarginTop;
        this.innerMarginBottom = innerMarginBottom;

        // Cleared first because both switches below OR into it; an out-of-range value adds no flag
        // for that axis.
        this.textAdjust = 0;
        switch (textHorizontal){
            case 0:
                this.textAdjust |= Graphics.HCENTER;
                break;
            case 1:
                this.textAdjust |= Graphics.LEFT;
                break ;
            case 2:
                this.textAdjust |= Graphics.RIGHT;
                break;
        }
        switch (textVertical) {
            case 0:
                this.textAdjust |= Graphics.VCENTER;
                break;
            case 1:
                this.textAdjust |= Graphics.TOP;
                break;
            case 2:
                this.textAdjust |= Graphics.BOTTOM;
                break ;
        }

        // Only -2 and -1 are sentinels; any other value, negative ones included, becomes a fixed
        // height. For a sentinel the stored itemHeight keeps its previous value.
        if (itemHeight == ITEM_HEIGHT_TYPE_SELECTOR ||
            itemHeight == ITEM_HEIGHT_TYPE_FONT){
            this.itemHeightType = itemHeight;
        } else {
            this.itemHeightType = ITEM_HEIGHT_TYPE_FIXED;
            this.itemHeight = itemHeight;
        }
        this.itemMaxWidth = itemMaxWidth;
        this.borderType = borderType;

        // This switch assigns rather than ORs, so an out-of-range horizontal value keeps the
        // previous bits, and the vertical flag is ORed onto them.
        switch (backgroundHorizontal){
            case 0:
                this.backgroundAdjust = Graphics.HCENTER;
                break;
            case 1:
                this.backgroundAdjust = Graphics.LEFT;
                break ;
            case 2:
                this.backgroundAdjust = Graphics.RIGHT;
                break;
        }
        switch (backgroundVertical) {
            case 0:
                this.backgroundAdjust |= Graphics.VCENTER;
                break;
            case 1:
                this.backgroundAdjust |= Graphics.TOP;
                break;
            case 2:
                this.backgroundAdjust |= Graphics.BOTTOM;
                break ;
        }

        this.borderColor = Util.getRGB(borderColorRed, borderColorGreen, borderColorBlue);
        this.backgroundType = backgroundType;
        this.backgroundColor1 = Util.getRGB(backgroundColorFromRed, backgroundColorFromGreen, backgroundColorFromBlue);
        this.backgroundColor2 = Util.getRGB(backgroundColorToRed, backgroundColorToGreen, backgroundColorToBlue);
        this.backgroundSequenceId = backgroundSequenceId;
        this.selectorType = selectorType;
        // Any nonzero value turns auto sizing on.
        this.isAutoSized = (autoSize != 0);

        //set logo position
        if (logoPosXType == 0) {
            // Logo coordinates are screen coordinates, not offsets inside the box; drawLogo uses
            // them as they are.
            this.logoPosX = logoPosX;
        } else {
            this.logoPosX = Mat.percentOf(logoPosX, C.getScreenWidth());
        }

        if (logoPosYType == 0) {
            this.logoPosY = logoPosY;
        } else {
            this.logoPosY = Mat.percentOf(logoPosY, C.getScreenHeight());
        }

        this.logoSequenceId = logoSequenceId;

    }

    /**Draw logo (image) specified for box.*/
    public void drawLogo(Graphics graphics) {
        // A negative sequence id disables the logo; otherwise guiGfx must be set. The logo is
        // passed the global anim counter, whereas background and border frames are passed 0.
        if (logoSequenceId >= 0) {
            guiGfx.drawFrame(graphics, logoSequenceId, Application.getSingleton().getAnimGlobalCounter(), guiGfxPaletteId, logoPosX, logoPosY, 0);
        }
    }

        /**Draw backgound using specified data for box.*/
    public void drawBackground(Graphics graphics){
        // Without guiGfx nothing is drawn, solid and gradient fills included.
        if (guiGfx == null) {
            return;
        }

        int px = currentPositionX;
        int py = currentPositionY;

        // px and py are the anchor point taken from backgroundAdjust, and only the bitmap types
        // use them; solid and gradient fills always cover the current rectangle. Halving rounds
        // down, so a width of 101 puts the centre 50 pixels in.
        if ((this.backgroundAdjust & Graphics.HCENTER) != 0){
            px += currentWidth>>1;
        } else if ((this.backgroundAdjust & Graphics.RIGHT) != 0) {
            px += currentWidth;
        }

        if ((this.backgroundAdjust & Graphics.VCENTER) != 0){
            py +=  currentHeight >>1;
        } else if ((this.backgroundAdjust & Graphics.BOTTOM) != 0) {
            py += currentHeight ;
        }

        switch (backgroundType) {
            case BACKGROUND_TYPE_NONE:
                break;
            case BACKGROUND_TYPE_BITMAP_SINGLE:
                if (backgroundSequenceId >= 0){
                    guiGfx.drawFrame(graphics, backgroundSequenceId, 0, getGuiGfxPaletteId(), px, py, 0);
                }
                break;
            case BACKGROUND_TYPE_BITMAP_TEXTURE:
                ClipBox(graphics);
                if (backgroundSequenceId >= 0){
                    int tileWidth = guiGfx.getFrameWidth(backgroundSequenceId, 0);
                    int tileHeight = guiGfx.getFrameHeight(backgroundSequenceId, 0);
                    // The loops run while the tile origin is within the box, far edge included, so
                    // an extra row and column may be drawn; the clip set by ClipBox cuts the
                    // overflow.
                    for(int iy = py; tileHeight > 0 && iy <= py + currentHeight; iy += tileHeight){
                        for (int ix = px; tileWidth > 0 && ix <= px + currentWidth; ix += tileWidth) {
                            guiGfx.drawFrame(graphics, backgroundSequenceId, 0, getGuiGfxPaletteId(), ix,iy, 0);
                        }
                    }
                }
                ClipRestore(graphics);
                break;
            case BACKGROUND_TYPE_SOLID:
                graphics.setColor(this.backgroundColor1);
                // Inset by one pixel on every side: with x 10 and width 100 the fill covers
                // columns 11 through 108.
                graphics.fillRect(currentPositionX + 1,
                                  currentPositionY + 1,
                                  currentWidth - 2,
                                  currentHeight - 2);
                break;
            case BACKGROUND_TYPE_GRADIENT_VERTICAL:
                Util.drawGradientV(graphics, currentPositionX, currentPositionY, currentWidth, currentHeight,
                        this.backgroundColor1, backgroundColor2);
                break;
            case BACKGROUND_TYPE_GRADIENT_HORIZONTAL:
                Util.drawGradientH(graphics, currentPositionX, currentPositionY, currentWidth, currentHeight,
                        this.backgroundColor1, backgroundColor2);
                break;
        }
    }

    /** Draw border of box using specified type.*/
    public void drawBorder(Graphics graphics){
        // BORDER_TYPE_NONE and unknown values draw nothing. The bitmap types read guiGfx without a
        // null check, so it must be set before drawing them.
        switch(borderType) {
            case BORDER_TYPE_BITMAP_FULL:
                drawBorderFull(graphics);
                break;
            case BORDER_TYPE_LINE_FULL:
                drawBorderLine(graphics);
                break;
            case BORDER_TYPE_BITMAP_LEFT_RIGHT:
                drawBorderLeftRight(graphics);
                break;
            case BORDER_TYPE_BITMAP_UP_DOWN:
                drawBorderUpDown(graphics);
                break;
        }
    }

    /** Draw selector of menu item across whole width of box*/
    public void drawMenuSelector(Graphics graphics, int py){
        // Needs guiGfx and a selector frame with nonzero width, since px advances by that width.
        // ClipBox keeps the tiles inside the box.
        ClipBox(graphics);
        int px = this.currentPositionX;
        while (px <= this.currentPositionX + this.currentWidth) {
            guiGfx.drawFrame(graphics, GUI_SELECTED_ITEM_BACKGROUND_LEFT,
                             Application.getSingleton().getAnimGlobalCounter(),
                             guiGfxPaletteId, px, py,  0);
            px += guiGfx.getFrameWidth(GUI_SELECTED_ITEM_BACKGROUND_LEFT,0);
        }
        ClipRestore(graphics);
    }

    /** Draw selector of menu item, placed according to selector type*/
    public void drawMenuSelector(Graphics graphics, int px, int py, int length, boolean isActive) {
        if ((selectorType != SELECTOR_TYPE_NONE) && (guiGfx != null)){
            // The old clip is held in locals rather than in the ClipBox fields, so this method can
            // run between ClipBox and ClipRestore without overwriting the saved clip.
            int oldClipX = graphics.getClipX();
            int oldClipY = graphics.getClipY();
            int oldClipWidth = graphics.getClipWidth();
            int oldClipHeight = graphics.getClipHeight();
            //widened clip, selector frames may reach outside of box
            graphics.setClip(currentPositionX - 20, currentPositionY - 5, currentWidth + 20, currentHeight + 20);

            // When inactive nothing is drawn, but the clip is still set and then restored.
            if ((isActive) && (guiGfx.getFramesInSequenceCount(GUI_SELECTED_ITEM_BACKGROUND_LEFT) > 0)) {
                switch (selectorType) {
                    case SELECTOR_TYPE_FULL_WIDTH:
                        // Both selector halves are drawn at each origin, stepping by the width of
                        // the left frame.
                        for (int ix = this.currentPositionX; ix <= this.currentPositionX + currentWidth;
                                ix += guiGfx.getFrameWidth(GUI_SELECTED_ITEM_BACKGROUND_LEFT, 0)) {
                            guiGfx.drawFrame(graphics, GUI_SELECTED_ITEM_BACKGROUND_LEFT,
                                    Application.getSingleton().getAnimGlobalCounter(),
                                    guiGfxPaletteId, ix, py, 0);
                            guiGfx.drawFrame(graphics, GUI_SELECTED_ITEM_BACKGROUND_RIGHT,
                                    Application.getSingleton().getAnimGlobalCounter(),
                                    guiGfxPaletteId, ix, py, 0);
                        }
                        break;
                    case SELECTOR_TYPE_LEFT:
                        //left/right selectors
                        guiGfx.drawFrame(graphics, GUI_SELECTED_ITEM_BACKGROUND_LEFT,
                                Application.getSingleton().getAnimGlobalCounter(),
                                guiGfxPaletteId, currentPositionX, py, 0);
                        guiGfx.drawFrame(graphics, GUI_SELECTED_ITEM_BACKGROUND_RIGHT,
                                Application.getSingleton().getAnimGlobalCounter(),
                                guiGfxPaletteId, currentPositionX, py, 0);
                        break;
                    case SELECTOR_TYPE_RIGHT:
                        guiGfx.drawFrame(graphics, GUI_SELECTED_ITEM_BACKGROUND_LEFT,
                                Application.getSingleton().getAnimGlobalCounter(),
                                guiGfxPaletteId, this.currentPositionX + currentWidth, py, 0);
                        guiGfx.drawFrame(graphics, GUI_SELECTED_ITEM_BACKGROUND_RIGHT,
                                Application.getSingleton().getAnimGlobalCounter(),
                                guiGfxPaletteId, this.currentPositionX + currentWidth, py, 0);
                        break;
                    case SELECTOR_TYPE_TEXT_START:
                        guiGfx.drawFrame(graphics, GUI_SELECTED_ITEM_BACKGROUND_LEFT,
                                Application.getSingleton().getAnimGlobalCounter(),
                                guiGfxPaletteId, px, py, 0);
                        guiGfx.drawFrame(graphics, GUI_SELECTED_ITEM_BACKGROUND_RIGHT,
                                Application.getSingleton().getAnimGlobalCounter(),
                                guiGfxPaletteId, px, py, 0);
                        break;
                    case SELECTOR_TYPE_TEXT_END:
                        // Placed at the end of the text, px + length.
                        guiGfx.drawFrame(graphics, GUI_SELECTED_ITEM_BACKGROUND_LEFT,
                                Application.getSingleton().getAnimGlobalCounter(),
                                guiGfxPaletteId, (px + length), py, 0);
                        guiGfx.drawFrame(graphics, GUI_SELECTED_ITEM_BACKGROUND_RIGHT,
                                Application.getSingleton().getAnimGlobalCounter(),
                                guiGfxPaletteId, (px + length), py, 0);
                        break;
                    case SELECTOR_TYPE_CENTRAL:
                        // Centre of the box, rounded down by the shift: a width of 101 puts it 50
                        // pixels in.
                        guiGfx.drawFrame(graphics, GUI_SELECTED_ITEM_BACKGROUND_LEFT,
                                Application.getSingleton().getAnimGlobalCounter(),
                                guiGfxPaletteId, this.currentPositionX + (currentWidth >>1) , py, 0);
                        guiGfx.drawFrame(graphics, GUI_SELECTED_ITEM_BACKGROUND_RIGHT,
                                Application.getSingleton().getAnimGlobalCounter(),
                                guiGfxPaletteId, this.currentPositionX + (currentWidth >>1), py, 0);
                        break;
                }
            }
            graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }
    }

    /**Translate given value (gui parameters) to valid coords type*/
    public static int getCoordXTypeFromParam(int param) {
        //default behaviour for "parent or real screen based"
        int coordsXtype = COORD_LEFT;

        // Param values are not the COORD_* constants: 2 maps to COORD_PERCENT (4). Any unknown
        // value falls back to COORD_LEFT.
        switch (param) {
            case 0: coordsXtype = COORD_LEFT; break;
            case 1: coordsXtype = COORD_RIGHT; break;
            case 2: coordsXtype = COORD_PERCENT; break;
        }
        return coordsXtype;
    }

    /**Translate given value (gui parameters) to valid coords type*/
    public static int getCoordYTypeFromParam(int param) {
        //default behaviour for "parent or real screen based",only top
        int coordsYtype = COORD_TOP;

        // 1 maps to COORD_BOTTOM (3). Passing 1 straight to setPositionY would be read as
        // COORD_RIGHT, i.e. plain pixels, so params must go through this method. Unknown values
        // fall back to COORD_TOP.
        switch (param) {
            case 0: coordsYtype = COORD_TOP; break;
            case 1: coordsYtype = COORD_BOTTOM; break;
            case 2: coordsYtype = COORD_PERCENT; break;
        }
        return coordsYtype;
    }

    /**Translate given value (gui parameters) to valid size type*/
    public static int getSizeTypeFromParam(int param) {
        int coordSizeType = SIZE_FIXED;

        // Unknown values fall back to SIZE_FIXED. Note that setWidth and setHeight read any
        // non-fixed value as percent.
        switch (param) {
            case 0: coordSizeType = SIZE_FIXED; break;
            case 1: coordSizeType = SIZE_PERCENT; break;
        }
        return coordSizeType;
    }

    /**Translate given value (gui parameters) to anchor mask (used in drawing directly)*/
    public static int getAnchorPointFromParam(int horizontal, int vertical) {
        int anchor = 0;
        // The order here is 0 left, 1 right, 2 centre, unlike init, where 0 is centre, 1 left and
        // 2 right. An unknown value adds no flag for that axis, and a result of 0 is read by MIDP
        // drawing as top-left.
        switch (horizontal) {
            case 0: anchor |= Graphics.LEFT; break;
            case 1: anchor |= Graphics.RIGHT; break;
            case 2: anchor |= Graphics.HCENTER; break;
        }
        switch (vertical) {
            case 0: anchor |= Graphics.TOP; break;
            case 1: anchor |= Graphics.BOTTOM; break;
            case 2: anchor |= Graphics.VCENTER; break;
        }
        return anchor;
    }

    /** Draw left/right border for box.*/
    private void drawBorderLeftRight(Graphics graphics){
        int ix, iy;
        ClipBox(graphics);
        int frameH = guiGfx.getFrameHeight(GUI_BORDER_LEFT,0);
        if (frameH > 0) {
            ix = currentPositionX;
            iy = currentPositionY;
            // Tiles start while below currentPositionY + currentHeight + frameH. With height 100
            // and frame height 30, tiles are drawn at 0, 30, 60, 90 and 120 pixels down, and the
            // clip hides what lies below the box.
            while (iy < currentPositionY + currentHeight + frameH){
                guiGfx.drawFrame(graphics, GUI_BORDER_LEFT,0,
                        guiGfxPaletteId,ix, iy,0);
                iy += frameH;
            }
        }

        frameH = guiGfx.getFrameHeight(GUI_BORDER_RIGHT,0);
        if (frameH > 0) {
            ix = currentPositionX + currentWidth;
            iy = currentPositionY;
            while (iy < currentPositionY + currentHeight + frameH){
                guiGfx.drawFrame(graphics, GUI_BORDER_RIGHT,0,
                        guiGfxPaletteId,ix, iy,0);
                iy += frameH;
            }
        }

        ClipRestore(graphics);
    }

    /** Draw top/bottom border for box.*/
    private void drawBorderUpDown(Graphics graphics){
        int ix, iy;
        ClipBox(graphics);
        int frameW = guiGfx.getFrameWidth(GUI_BORDER_TOP,0);
        if (frameW > 0) {
            ix = currentPositionX;
            iy = currentPositionY;
            // Same overrun as the vertical edges: the last tile may start past the right edge and
            // is cut by the clip.
            while (ix < currentPositionX + currentWidth + frameW){
                guiGfx.drawFrame(graphics, GUI_BORDER_TOP,0,
                        guiGfxPaletteId,ix, iy,0);
                ix += frameW;
            }

        }
        frameW = guiGfx.getFrameWidth(GUI_BORDER_BOTTOM,0);
        if (frameW > 0) {
            ix = currentPositionX;
            iy = currentPositionY + currentHeight;
            while (ix < currentPositionX + currentWidth + frameW){
                guiGfx.drawFrame(graphics, GUI_BORDER_BOTTOM,0,
                        guiGfxPaletteId,ix, iy,0);
                ix += frameW;
            }
        }
        ClipRestore(graphics);
    }

    /** Draw color line (wireframe) border for box.*/
    private void drawBorderLine(Graphics graphics){
        graphics.setColor(getBorderColor());
        // MIDP drawRect covers width + 1 by height + 1 pixels. With x 10 and width 100 the outline
        // spans columns 9 through 110, and rows currentPositionY through currentPositionY +
        // currentHeight.
        graphics.drawRect(currentPositionX - 1 , currentPositionY,
                          currentWidth  + 1 , currentHeight);
    }

    /** Draw full bitmap border for box.*/
    private void drawBorderFull(Graphics graphics){
        int ix, iy;
        int left, rigth, top, bottom;
        left = guiGfx.getFrameWidth(GUI_BORDER_TOP_LEFT,0);
        rigth = guiGfx.getFrameWidth(GUI_BORDER_TOP_RIGHT,0);
        int frameW = guiGfx.getFrameWidth(GUI_BORDER_TOP,0);
        if (frameW > 0) {
            ix = currentPositionX + left;
            iy = currentPositionY;
            // The limit subtracts both corner widths and adds one tile. With width 100, corners 8
            // and 8 and tile 10, tiles start at offsets 8, 18, ..., 88, since the limit is 100 - 8
            // - 8 + 10 = 94.
            while (ix <= currentPositionX + currentWidth - left - rigth + frameW){
                guiGfx.drawFrame(graphics, GUI_BORDER_TOP,0,
                        guiGfxPaletteId,ix, iy,0);
                ix += frameW;
            }
        }

        left = guiGfx.getFrameWidth(GUI_BORDER_BOTTOM_LEFT,0);
        rigth = guiGfx.getFrameWidth(GUI_BORDER_BOTTOM_RIGHT,0);
        frameW = guiGfx.getFrameWidth(GUI_BORDER_BOTTOM,0);
        if (frameW > 0) {
            ix = currentPositionX + left;
            iy = currentPositionY + currentHeight;
            while (ix <= currentPositionX + currentWidth - left - rigth + frameW){
                guiGfx.drawFrame(graphics, GUI_BORDER_BOTTOM,0,
                        guiGfxPaletteId,ix, iy,0);
                ix += frameW;
            }
        }
        top = guiGfx.getFrameHeight(GUI_BORDER_TOP_LEFT,0);
        bottom = guiGfx.getFrameHeight(GUI_BORDER_BOTTOM_LEFT,0);

        int frameH = guiGfx.getFrameHeight(GUI_BORDER_LEFT,0);
        if (frameH > 0) {
            ix = currentPositionX;
            iy = currentPositionY + top;
            // Left and right edges use the heights of their own corners, so top and bottom corners
            // of different sizes are allowed.
            while (iy <= currentPositionY + currentHeight - top - bottom + frameH){
                guiGfx.drawFrame(graphics, GUI_BORDER_LEFT,0,
                        guiGfxPaletteId,ix, iy,0);
                iy += frameH;
            }
        }

        top = guiGfx.getFrameHeight(GUI_BORDER_TOP_RIGHT,0);
        bottom = guiGfx.getFrameHeight(GUI_BORDER_BOTTOM_RIGHT,0);

        frameH = guiGfx.getFrameHeight(GUI_BORDER_RIGHT,0);
        if (frameH > 0) {
            ix = currentPositionX + currentWidth;
            iy = currentPositionY + top;
            while (iy <= currentPositionY + currentHeight - top - bottom + frameH){
                guiGfx.drawFrame(graphics, GUI_BORDER_RIGHT,0,
                        guiGfxPaletteId,ix, iy,0);
                iy += frameH;
            }
        }
        // Corners are drawn after the edges so they sit on top of edge tiles that run into them.
        // This method sets no clip, so nothing cuts the overflow.
        ix = currentPositionX;
        iy = currentPositionY;
        guiGfx.drawFrame(graphics, GUI_BORDER_TOP_LEFT,0,
                guiGfxPaletteId,ix, iy,0);
        ix = currentPositionX + currentWidth;
        iy = currentPositionY;
        guiGfx.drawFrame(graphics, GUI_BORDER_TOP_RIGHT,0,
                guiGfxPaletteId,ix, iy,0);
        ix = currentPositionX;
        iy = currentPositionY + currentHeight;
        guiGfx.drawFrame(graphics, GUI_BORDER_BOTTOM_LEFT,0,
                guiGfxPaletteId,ix, iy,0);
        ix = currentPositionX + currentWidth;
        iy = currentPositionY + currentHeight;
        guiGfx.drawFrame(graphics, GUI_BORDER_BOTTOM_RIGHT,0,
                guiGfxPaletteId,ix, iy,0);
    }

    /** Calculate dimensions of box during autosizing with given count items and their heights.*/
    public void calculateSize(int dataCount, int dataType){
        // One of the two branches has to run before drawing, because every draw method reads the
        // current rectangle, not the configured one.
        if (isAutoSized) {
            int newHeight =0;
            // dataType 0 counts items and 1 is a height in pixels; any other value leaves only the
            // inner margins.
            switch (dataType) {
                case 0:
                    //dataCount is number of items
                    newHeight = getItemHeight() * dataCount;
                    break;
                case 1:
                    //dataCount is height of text
                    newHeight = dataCount;
                    break;
            }
            newHeight += this.getInnerMarginTop() + this.getInnerMarginBottom();
            // Content taller than the configured height is clamped to it, so py here is never
            // negative.
            if (newHeight > this.getHeight()) {
                newHeight = this.getHeight();
            }
            // The shrunk box stays centred in the configured area. For example, height 200 with
            // three items of 20 and margins 10 and 10 gives newHeight 80, so py = (200 - 80) >> 1
            // = 60 and the box is placed at positionY + 60 with height 80.
            int py = (this.getHeight() - newHeight) >> 1;
            this.setCurrentDimensions(this.getPositionX(), this.getPositionY() + py,
                    this.getWidth(), newHeight);
        } else {
            this.setCurrentDimensions();
        }
    }

    /**Store clipping rectangle of graphic object and set it to current coordinates and size of box*/
    protected void ClipBox(Graphics graphics) {
        // The previous clip is kept in fields, not on a stack, so ClipBox calls must not nest.
        // Each one has to be followed by ClipRestore before the next ClipBox, or the outer clip is
        // lost.
        clipPosX     = graphics.getClipX();
        clipPosY     = graphics.getClipY();
        clipWidth    = graphics.getClipWidth();
        clipHeight   = graphics.getClipHeight();
        graphics.setClip(currentPositionX, currentPositionY, currentWidth, currentHeight);
    }

    /**Restore cliiping rectangle of graphic context to values before ClipBox method*/
    protected void ClipRestore(Graphics graphics) {
        graphics.setClip(clipPosX, clipPosY, clipWidth, clipHeight);
    }
}
