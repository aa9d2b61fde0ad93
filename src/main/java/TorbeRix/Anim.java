/*
 * Loads a sprite animation description from a MIDlet resource and draws its frames with MIDP
 * Graphics. Construction runs in a fixed order. First loadAnimationFile fills the per-frame layer
 * arrays, the per-sequence frame arrays and the font metrics, and marks which graphic ids the
 * chosen sequences reach. Next a Gfx is built from those marks, and then setFramesBoundingBox and
 * setFramesCenters derive each frame's box and center from the Gfx images. A sequence lists frame
 * ids with offsets and a frame lists layers (a graphic id plus an offset), so drawFrame adds the
 * caller's point, the frame offset and the layer offset for every image it draws.
 */
package TorbeRix;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Each instance owns the arrays parsed from one animations file and the Gfx holding its images;
 * only screenWidth and screenHeight are shared between instances.
 */
public class Anim
{
    public static final String N = "";
    public static final String EXT = ".sai"; // Sprites Animations File Extension
    
    /**
     * Modes for getNextFrameNumber: LOOP wraps past the last frame back to the start, ONCE holds
     * on the last frame, and any other value just returns the incremented number.
     */
    public static final int PLAY_ANIMATION_LOOP = 0;
    public static final int PLAY_ANIMATION_ONCE = 1;
    
    /**
     * clipType values for drawFrame: NONE draws every layer, BOUNDING_BOX skips the whole frame
     * when its box misses the screen, and EACH_LAYER applies that test and also skips single
     * layers whose image misses the screen. Any other value behaves like NONE.
     */
    public static final int CLIP_NONE 			= 0;
    public static final int CLIP_BOUNDING_BOX 	= 1;
    public static final int CLIP_EACH_LAYER 	= 2;
    
    /**
     * Static, so every Anim shares one screen size and the most recently constructed instance sets
     * it; the clip tests in drawFrame measure against it.
     */
    static public short     screenWidth;
    static public short     screenHeight;
    
    /**
     * Indexed [frame id][layer]: the graphic id of each layer and its offset from the frame
     * origin, already doubled when positions are doubled.
     */
    public short            layerGraphicId [][];
    public short            layerPositionX [][];
    public short            layerPositionY [][];
    
    /**
     * Indexed [sequence][position in sequence]: which frame id to show and that frame's offset
     * from the point passed to drawFrame.
     */
    public short            frameInSequenceId [][];
    public short            frameInSequencePositionX [][];
    public short            frameInSequencePositionY [][];
    
    /**
     * Indexed by frame id and relative to the frame origin: the smallest rectangle enclosing the
     * frame's layer images, filled by setFramesBoundingBox; all four stay 0 for a frame with no
     * layers.
     */
    public short            frameBoundLeft [];
    public short            frameBoundRight [];
    public short            frameBoundTop [];
    public short            frameBoundBottom [];
    
    /**
     * Indexed by frame id: the average of the layer image centers relative to the frame origin,
     * filled by setFramesCenters.
     */
    public short            frameCenterX [];
    public short            frameCenterY [];
    
    /**
     * Right minus left and bottom minus top of each frame's bounding box, per frame id.
     */
    public int      		frameWidth [];
    public int      		frameHeight [];
    
    public Gfx gfx      = null;
    
    /**
     * Read from the last three bytes of the animations file; they stay 0 if loading stops before
     * that point.
     */
    private short fontHeight        = 0;
    private short fontSpaceWidth    = 0;
    private short fontSpacing       = 0;
    
    /**
     * Scratch values overwritten by drawFrame and the layer getters; nothing is carried between
     * calls, so their contents only reflect the latest call.
     */
    private short aux_FrameId;
    private short aux_FramePositionX;
    private short aux_FramePositionY;
    private int   aux_FrameLayersNumber;
    
    private short aux_LayerId;
    private short aux_LayerPositionX;
    private short aux_LayerPositionY;
    
    /**
     * Palette set index taken from the Gfx once per drawFrame call and reused for every layer of
     * that frame.
     */
    private int aux_currentPaletteSet;
    
    /**
     * The file must be parsed before the Gfx is built, because graphicsUsed tells the Gfx which
     * graphics to load, and both the boxes and the centers read the Gfx images.
     * graphicsUsed2sequences selects the sequences whose graphics are needed, with null selecting
     * all; forceDouble doubles every position read from the file and is passed on to the Gfx.
     */
    public Anim (MIDlet midlet, final String animationsFilePath, final String spriteFilePath, int width, int height, int noPalettes, boolean graphicsUsed2sequences[], boolean forceDouble)
    {
        boolean     graphicsUsed[] = null;
        
        screenWidth     = (short)width;
	screenHeight    = (short)height;
        
        // One flag per graphic id; layer graphic ids are read as unsigned bytes, so ids 0 to 255
        // always fit.
        graphicsUsed  =  new boolean [256];
        
        // Loading Animation File
        this.loadAnimationFile( midlet, animationsFilePath, graphicsUsed2sequences, graphicsUsed, forceDouble ); // Animations File
        
        // Now we known what indexes of graphic we need to load.
        this.gfx = new Gfx( midlet, spriteFilePath, noPalettes, graphicsUsed, forceDouble ); // Sprite File
        
        // Create bounds box for each frame in animation file.
        this.setFramesBoundingBox();
        
        // Calculate the center of the frame
        this.setFramesCenters();
    }
    
    /**
     * Same steps as the other constructor; only the second argument handed to the Gfx differs, an
     * array named spritesDoubled instead of a palette count.
     */
    public Anim (MIDlet midlet, final String animationsFilePath, final String spriteFilePath, int width, int height, boolean spritesDoubled[], boolean graphicsUsed2sequences[], boolean forceDouble)
    {
        boolean     graphicsUsed[] = null;
        
        screenWidth     = (short)width;
	screenHeight    = (short)height;
        
        graphicsUsed  =  new boolean [256];
        
        // Loading Animation File
        this.loadAnimationFile( midlet, animationsFilePath, graphicsUsed2sequences, graphicsUsed, forceDouble ); // Animations File
        
        // Now we known what indexes of graphic we need to load.
        this.gfx = new Gfx( midlet, spriteFilePath, spritesDoubled, graphicsUsed, forceDouble ); // Sprite File
        
        // Create bounds box for each frame in animation file.
        this.setFramesBoundingBox();
        
        // Calculate the center of the frame
        this.setFramesCenters();
    }
    
    /**
     * Draws one frame of a sequence with the images of the given palette index. Layers are drawn
     * in file order, so later layers cover earlier ones.
     */
    public void drawFrame( Graphics g, int sequence, int frame, int noPalette, int x, int y, int clipType )
    {
        int limitedByCount = 0;
        
        // An out-of-range sequence falls back to sequence 0 rather than failing; negative values
        // are not checked.
        if( sequence >= this.frameInSequenceId.length )
        {
            sequence = 0;
        }
        
        // A single-frame sequence always shows its only frame, whatever frame number is passed, so
        // a still image works with any frame counter.
        if( this.frameInSequenceId[sequence].length == 1 )
        {
            frame = 0;
        }
        else if( frame >= this.frameInSequenceId[sequence].length )
        {
            // An empty sequence always reaches this branch for a non-negative frame, and it
            // returns before the modulo by zero. Otherwise a frame past the end wraps, so frame 7
            // of a 5-frame sequence shows frame 2.
            if( this.frameInSequenceId[sequence].length == 0 )
            {
                // This sequence has no frames... abort drawing.
                return;
            }
        
            // If the sequence ends then wrap the frame around
            frame = frame % this.frameInSequenceId[sequence].length;
        }
        
        // The frame id fetched here then indexes the layer arrays and the bounds arrays.
        this.aux_FrameId                    = this.frameInSequenceId[sequence][frame];
        this.aux_FramePositionX             = this.frameInSequencePositionX[sequence][frame];
        this.aux_FramePositionY             = this.frameInSequencePositionY[sequence][frame];
        // getting number of layers which frame consists
        this.aux_FrameLayersNumber          = this.layerGraphicId[this.aux_FrameId].length;
        
        if( clipType == Anim.CLIP_BOUNDING_BOX || clipType == Anim.CLIP_EACH_LAYER )
        {
            // Tests the frame box against the screen, edges inclusive: the left edge x + offset +
            // boundLeft must be at most screenWidth and the right edge must be at least 0, and
            // likewise vertically. Example: screenWidth 240, x 250, frame offset 0, boundLeft -20
            // and boundRight 30 give a left edge of 230 <= 240 and a right edge of 280 >= 0, so
            // the frame is drawn.
            if( ( ( ( x + this.aux_FramePositionX + ( this.frameBoundLeft[this.aux_FrameId] - Anim.screenWidth ) ) <= 0 ) &&
                ( ( x + this.aux_FramePositionX + this.frameBoundRight[this.aux_FrameId] ) >= 0 ) ) &&
                ( ( ( y + this.aux_FramePositionY + ( this.frameBoundTop[this.aux_FrameId] - Anim.screenHeight ) ) <= 0 ) &&
                ( ( y + this.aux_FramePositionY + this.frameBoundBottom[this.aux_FrameId] ) >= 0 ) ) )
            {
            
                // draw layers from first to last
                for ( limitedByCount = 0 ; limitedByCount < this.aux_FrameLayersNumber ; limitedByCount++ )
                {
                        this.aux_LayerId        = this.layerGraphicId[this.aux_FrameId][limitedByCount];
                        this.aux_LayerPositionX = this.layerPositionX[this.aux_FrameId][limitedByCount];
                        this.aux_LayerPositionY = this.layerPositionY[this.aux_FrameId][limitedByCount];

                        // With CLIP_EACH_LAYER each layer must also overlap the screen, judged by
                        // its own image size; with CLIP_BOUNDING_BOX the first operand is true, so
                        // every layer of a visible frame is drawn.
                        if( clipType != Anim.CLIP_EACH_LAYER || 
                            (  ( ( ( x + this.aux_LayerPositionX + this.aux_FramePositionX - Anim.screenWidth ) <= 0 ) && 
                            ( ( x + this.aux_LayerPositionX + this.aux_FramePositionX + this.gfx.images[noPalette][this.aux_LayerId].getWidth() ) >= 0 ) ) &&
                            ( ( ( y + this.aux_LayerPositionY + this.aux_FramePositionY - Anim.screenHeight ) <= 0 ) && 
                            ( ( y + this.aux_LayerPositionY + this.aux_FramePositionY+ this.gfx.images[noPalette][this.aux_LayerId].getHeight() ) >= 0 ) ) ) )
                        {
                            // MIDP treats anchor 0 as TOP|LEFT, so the summed offsets place the
                            // image's top-left corner.
                            g.drawImage( this.gfx.images[noPalette][this.aux_LayerId], 
                                x + this.aux_LayerPositionX + this.aux_FramePositionX, 
                                y + this.aux_LayerPositionY + this.aux_FramePositionY , 
                                0 );
                        }
                }
            }
        }
        else
        {
            // draw layers from first to last
            for ( limitedByCount = 0 ; limitedByCount < this.aux_FrameLayersNumber ; limitedByCount++ )
            {
                // Without clipping, every layer goes to Graphics, which limits drawing to its own
                // clip area.
                this.aux_LayerId        = this.layerGraphicId[this.aux_FrameId][limitedByCount];
                this.aux_LayerPositionX = this.layerPositionX[this.aux_FrameId][limitedByCount];
                this.aux_LayerPositionY = this.layerPositionY[this.aux_FrameId][limitedByCount];
                
                g.drawImage( this.gfx.images[noPalette][this.aux_LayerId], 
                    x + this.aux_LayerPositionX + this.aux_FramePositionX, 
                    y + this.aux_LayerPositionY + this.aux_FramePositionY, 
                    0 );
            }
        }
    }
    
    /**
     * Same as the other drawFrame, except that the palette comes from the Gfx's current palette
     * set instead of an argument.
     */
    public void drawFrame( Graphics g, int sequence, int frame, int x, int y, int clipType )
    {
        int limitedByCount = 0;
        
        if( sequence >= this.frameInSequenceId.length )
        {
            sequence = 0;
        }
        
        if( this.frameInSequenceId[sequence].length == 1 )
        {
            frame = 0;
        }
        else if( frame >= this.frameInSequenceId[sequence].length )
        {
            
            if( this.frameInSequenceId[sequence].length == 0 )
            {
                // This sequence has no frames... abort drawing.
                return;
            }
        
            // If the sequence ends then wrap the frame around
            frame = frame % this.frameInSequenceId[sequence].length;
        }
        
        this.aux_FrameId                    = this.frameInSequenceId[sequence][frame];
        this.aux_FramePositionX             = this.frameInSequencePositionX[sequence][frame];
        this.aux_FramePositionY             = this.frameInSequencePositionY[sequence][frame];
        // getting number of layers which frame consists
        this.aux_FrameLayersNumber          = this.layerGraphicId[this.aux_FrameId].length;
        
        if( clipType == Anim.CLIP_BOUNDING_BOX || clipType == Anim.CLIP_EACH_LAYER )
        {
            if( ( ( ( x + this.aux_FramePositionX + ( this.frameBoundLeft[this.aux_FrameId] - Anim.screenWidth ) ) <= 0 ) &&
                ( ( x + this.aux_FramePositionX + this.frameBoundRight[this.aux_FrameId] ) >= 0 ) ) &&
                ( ( ( y + this.aux_FramePositionY + ( this.frameBoundTop[this.aux_FrameId] - Anim.screenHeight ) ) <= 0 ) &&
                ( ( y + this.aux_FramePositionY + this.frameBoundBottom[this.aux_FrameId] ) >= 0 ) ) )
            {
                // Read once here so every layer of this frame uses the same palette set.
                this.aux_currentPaletteSet = this.gfx.getPalletesSetCurrent();

                // draw layers from first to last
                for (  limitedByCount = 0 ; limitedByCount < this.aux_FrameLayersNumber ; limitedByCount++ )
                {
                        this.aux_LayerId        = this.layerGraphicId[this.aux_FrameId][limitedByCount];
                        this.aux_LayerPositionX = this.layerPositionX[this.aux_FrameId][limitedByCount];
                        this.aux_LayerPositionY = this.layerPositionY[this.aux_FrameId][limitedByCount];
                
                        if( clipType != Anim.CLIP_EACH_LAYER || 
                            (  ( ( ( x + this.aux_LayerPositionX + this.aux_FramePositionX - Anim.screenWidth ) <= 0 ) && 
                            ( ( x + this.aux_LayerPositionX + this.aux_FramePositionX + this.gfx.images[this.aux_currentPaletteSet][this.aux_LayerId].getWidth() ) >= 0 ) ) &&
                            ( ( ( y + this.aux_LayerPositionY + this.aux_FramePositionY - Anim.screenHeight ) <= 0 ) && 
                            ( ( y + this.aux_LayerPositionY + this.aux_FramePositionY + this.gfx.images[this.aux_currentPaletteSet][this.aux_LayerId].getHeight() ) >= 0 ) ) ) )
                        {
                            g.drawImage( this.gfx.images[this.aux_currentPaletteSet][this.aux_LayerId], 
                                x + this.aux_LayerPositionX + this.aux_FramePositionX, 
                                y + this.aux_LayerPositionY + this.aux_FramePositionY , 
                                0 );
                        }
                }
            }
        }
        else
        {
            this.aux_currentPaletteSet = this.gfx.getPalletesSetCurrent();
            // draw layers from first to last
            for ( limitedByCount = 0 ; limitedByCount < this.aux_FrameLayersNumber ; limitedByCount++ )
            {
                this.aux_LayerId        = this.layerGraphicId[this.aux_FrameId][limitedByCount];
                this.aux_LayerPositionX = this.layerPositionX[this.aux_FrameId][limitedByCount];
                this.aux_LayerPositionY = this.layerPositionY[this.aux_FrameId][limitedByCount];
                
                g.drawImage( this.gfx.images[this.aux_currentPaletteSet][this.aux_LayerId], 
                    x + this.aux_LayerPositionX + this.aux_FramePositionX, 
                    y + this.aux_LayerPositionY + this.aux_FramePositionY, 
                    0 );
            }
        }
    }
    
    /**
     * Returns the bounding-box width of the frame shown at this sequence position, using the same
     * sequence fallback and frame wrap as drawFrame; an empty sequence yields 0. A single-frame
     * sequence needs no special case here, because wrapping any frame by a length of 1 gives 0.
     */
    public final int getFrameWidth( int sequence, int frame )
    {
        if( sequence >= this.frameInSequenceId.length )
        {
            sequence = 0;
        }
        
        if( frame >= this.frameInSequenceId[sequence].length )
        {
            if( this.frameInSequenceId[sequence].length == 0 )
            {
                // This sequence has no frames.
                return 0;
            }
            
            // If the sequence ends then wrap the frame around
            frame = frame % this.frameInSequenceId[sequence].length;
        }
        
        return this.frameWidth[this.frameInSequenceId[sequence][frame]];
    }
    
    /**
     * Height counterpart of getFrameWidth, with the same fallback and wrap.
     */
    public final int getFrameHeight( int sequence, int frame )
    {
        if( sequence >= this.frameInSequenceId.length )
        {
            sequence = 0;
        }
        
        if( frame >= this.frameInSequenceId[sequence].length )
        {
            if( this.frameInSequenceId[sequence].length == 0 )
            {
                // This sequence has no frames.
                return 0;
            }
            
            // If the sequence ends then wrap the frame around
            frame = frame % this.frameInSequenceId[sequence].length;
        }
        
        return this.frameHeight[this.frameInSequenceId[sequence][frame]];
    }
    
    /**
	* @return the maximal frame width of all animations
	*/
    public final int getMaxFrameWidth( )
    {
        int i;
        int maximalWidth;
        
        maximalWidth = 0;
        
        // Scans every frame id, not only those a sequence uses; frames with no layers have width
        // 0, and with no frames at all the result is 0.
        for( i = 0; i < this.frameBoundRight.length; i++ )
        {
            if( this.frameBoundRight[i] - this.frameBoundLeft[i] > maximalWidth )
            {
                maximalWidth = this.frameBoundRight[i] - this.frameBoundLeft[i];
            }
        }
        
        return maximalWidth;
    }
    
    /**
	* @return the maximal frame height of all animations
	*/
    public final int getMaxFrameHeight( )
    {
        int i;
        int maximalHeight;
        
        maximalHeight = 0;
        
        // The bound arrays all have one entry per frame id, so iterating over frameBoundTop's
        // length also covers frameBoundBottom.
        for( i = 0; i < this.frameBoundTop.length; i++ )
        {
            if( this.frameBoundBottom[i] - this.frameBoundTop[i] > maximalHeight )
            {
                maximalHeight = this.frameBoundBottom[i] - this.frameBoundTop[i];
            }
        }
        
        return maximalHeight;
    }
    
    /**
     * Number of sequences read from the file.
     */
    public final int getSequencesCount()
    {
        return this.frameInSequenceId.length;
    }
    
    /**
     * Unlike drawFrame, these accessors have no range fallback, so an out-of-range sequence or
     * frame throws ArrayIndexOutOfBoundsException.
     */
    public final int getFrameInSequencePositionX( int sequence, int frame )
    {
        return this.frameInSequencePositionX [sequence] [frame];
    }

    public final int getFrameInSequencePositionY( int sequence, int frame )
    {
        return this.frameInSequencePositionY [sequence] [frame];
    }
    
    public final int getFramesInSequenceCount( int sequence )
    {
        return this.frameInSequenceId [sequence].length;
    }
    
    /**
     * Advances a frame counter by one. Example for a 4-frame sequence: at frame 3, LOOP gives 4 %
     * 4 = 0 and ONCE clamps to 3; at frame 1 both modes give 2.
     */
    public int getNextFrameNumber( int sequence, int currentFrameInSequence, int modeOfAnim )
    {
        if( sequence >= this.frameInSequenceId.length )
        {
            sequence = 0;
        }
        
        currentFrameInSequence++;
        
        if( modeOfAnim == Anim.PLAY_ANIMATION_LOOP )
        {
            if( currentFrameInSequence >= this.frameInSequenceId[sequence].length )
            {
                // If the sequence ends than set frame to the first
                currentFrameInSequence = currentFrameInSequence % this.frameInSequenceId[sequence].length;
            }
        }
        else if( modeOfAnim == Anim.PLAY_ANIMATION_ONCE )
        {
            if( currentFrameInSequence >= this.frameInSequenceId[sequence].length )
            {
                currentFrameInSequence = this.frameInSequenceId[sequence].length - 1;
            }
        }
        
        return ( currentFrameInSequence );
    }
    
    /**
     * Returns the center of the shown frame relative to the drawFrame point, as the frame's offset
     * in the sequence plus the center computed from its layers; there is no range fallback.
     */
    public int getCenterX( int sequence, int currentFrameInSequence )
    {
        return ( this.frameInSequencePositionX [sequence] [currentFrameInSequence] + this.frameCenterX [frameInSequenceId [sequence] [currentFrameInSequence]] );
    }
    
    public int getCenterY( int sequence, int currentFrameInSequence )
    {
        return ( this.frameInSequencePositionY [sequence] [currentFrameInSequence] + this.frameCenterY [frameInSequenceId [sequence] [currentFrameInSequence]] );
    }
    
    /**
     * Font metrics read from the file trailer; only the spacing can be changed afterwards.
     */
    public int getFontHeight()              { return this.fontHeight;           }
    public int getFontSpacing()             { return this.fontSpacing;          }
    public void setFontSpacing(short sp)    { this.fontSpacing = sp;            }
    public int getFontSpaceWidth()          { return this.fontSpaceWidth;       }
    
    /**
     * Measures the layer's image in palette set 0, not the current one, which is the same set
     * setFramesCenters uses; the indexes are not range-checked.
     */
    public int getLayerHeigth(int sequence, int currentFrameInSequence, int layer)
    {
        this.aux_FrameId = this.frameInSequenceId[sequence][currentFrameInSequence];
        this.aux_LayerId = this.layerGraphicId[this.aux_FrameId][layer];
        
        return this.gfx.images[0][this.aux_LayerId].getHeight();
    }
    
    public int getLayerWidth(int sequence, int currentFrameInSequence, int layer)
    {
        this.aux_FrameId = this.frameInSequenceId[sequence][currentFrameInSequence];
        this.aux_LayerId = this.layerGraphicId[this.aux_FrameId][layer];
        
        return this.gfx.images[0][this.aux_LayerId].getWidth();
    }
    
    /**
     * Returns the layer's image in the current palette set, the set that the drawFrame without a
     * palette argument draws from.
     */
    public final Image getLayerImg(int sequence, int currentFrameInSequence, int layer)
    {
        this.aux_FrameId = this.frameInSequenceId[sequence][currentFrameInSequence];
        this.aux_LayerId = this.layerGraphicId[this.aux_FrameId][layer];
        
        return this.gfx.images[gfx.getPalletesSetCurrent()][this.aux_LayerId];
    }
    
    /**
     * Returns the stored layer offset relative to the frame origin, without the frame's offset in
     * the sequence.
     */
    public int getLayerOffsetX(int sequence, int currentFrameInSequence, int layer)
    {
        this.aux_FrameId = this.frameInSequenceId[sequence][currentFrameInSequence];
        this.aux_LayerId = this.layerGraphicId[this.aux_FrameId][layer];
        
        return this.layerPositionX[this.aux_FrameId][layer];
    }
    
    public int getLayerOffsetY(int sequence, int currentFrameInSequence, int layer)
    {
        this.aux_FrameId = this.frameInSequenceId[sequence][currentFrameInSequence];
        this.aux_LayerId = this.layerGraphicId[this.aux_FrameId][layer];
        
        return this.layerPositionY[this.aux_FrameId][layer];
    }

    /**
	 * Reads the animation file and marks the graphics used by the selected sequences.
	 */
    private void loadAnimationFile (MIDlet midlet, final String filePath, boolean graphicsUsed2sequences[], boolean graphicsUsed[], boolean doublePositions)
    {
        // The file is read in this order: a 7-byte header, the frame section (count, position
        // encoding, then each frame's layers), a 3-byte marker, the sequence section (count,
        // encoding byte, then each sequence's frames), another 3-byte marker and three font bytes.
        // Multi-byte values are big-endian, as DataInputStream reads them.
        int     sprites,layers;
        int		i, j, framesCount, positionDataSize;
        byte	layerFrameDataFlags, frameDataFlags;
        boolean layeredPositionDataXIsWide = false,
                layeredPositionDataYIsWide = false,
                playerPositionDataXIsWide = false,
                playerPositionDataYIsWide = false;
        Class classResourceLoader;
        InputStream is                      = null;
        DataInputStream dis         		= null;
        
	// Indexed by frame id, with room for ids 0 to 511.
	boolean[] graphicsUsed1sequence  =  new boolean [512];
        
	try
        {
            // The resource is looked up through the MIDlet's class, so filePath resolves the way
            // Class.getResourceAsStream resolves it inside the MIDlet JAR.
            classResourceLoader = midlet.getClass();
            
            is = classResourceLoader.getResourceAsStream( filePath );
            
            dis     = new DataInputStream( is );					

            // File Identifiers - strings (don't care about them)
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();        

            //
            // Loading info about frames' layers
            //
            sprites     = (int)dis.readShort();		                            // getting information about number of sprites (frames)
            // Position encoding used by both sections: 1 is a signed byte per axis, 2 a signed
            // short per axis, 3 a per-axis width chosen by flag bits, and 4 two signed 12-bit
            // values packed into three bytes. Any other value reads no position bytes and leaves
            // the offsets at 0.
            positionDataSize = (int)dis.readByte();		                        // getting information about how much bytes it cost to get position data

            if ( positionDataSize == 3 )                                        // per-axis offset width flags follow
            {
                layerFrameDataFlags = dis.readByte();	                        // * bit 0 - flag - layered frame X offset is wide
                                                                                // * bit 1 - flag - layered frame Y offset is wide
                layeredPositionDataXIsWide = ( layerFrameDataFlags & 01 ) == 1;
                layeredPositionDataYIsWide = ( ( layerFrameDataFlags >> 1 ) & 01 ) == 1;
                // Bits 2 and 3 preset the frame-offset widths; the sequence section may replace
                // them with its own flags byte.
                playerPositionDataXIsWide = ( ( layerFrameDataFlags >> 2 ) & 01 ) == 1;
                playerPositionDataYIsWide = ( ( layerFrameDataFlags >> 3 ) & 01 ) == 1;
            }

            this.layerGraphicId = new short [sprites][];
            this.layerPositionX = new short [sprites][];
            this.layerPositionY = new short [sprites][];

            for ( i = 0 ; i < sprites ;i++ )
            {

                // The layer count is an unsigned byte from 0 to 255; a frame with 0 layers gets
                // empty arrays and draws nothing.
                layers = dis.readUnsignedByte();

                this.layerGraphicId[i] = new short [ layers ];
                this.layerPositionX[i] = new short [ layers ];
                this.layerPositionY[i] = new short [ layers ];

                for ( j = 0 ; j < layers ; j++ )
                {
                    // Graphic ids are unsigned bytes, which matches the 256-entry graphicsUsed
                    // table and the image index used by drawFrame.
                    this.layerGraphicId[i][j]   = (short)dis.readUnsignedByte();

                    if ( positionDataSize == 1 )						// if 1 byte offsets this case
                    {
                        this.layerPositionX[i][j] = (short)dis.readByte();
                        this.layerPositionY[i][j] = (short)dis.readByte();
                    }
                    else if ( positionDataSize == 2 )					// if 2 bytes offsets this case
                    {
                        this.layerPositionX[i][j] = (short)dis.readShort();
                        this.layerPositionY[i][j] = (short)dis.readShort();
                    }
                    else if ( positionDataSize == 3 )                   // if per-axis offset widths this case
                    {
                        this.layerPositionX[i][j] = layeredPositionDataXIsWide ? dis.readShort(): (short)dis.readByte();
                        this.layerPositionY[i][j] = layeredPositionDataYIsWide ? dis.readShort(): (short)dis.readByte();
                    }
                    else if ( positionDataSize == 4 )                   // if 1.5 bytes offsets this case
                    {   
                        int ycpu, xcpu;
                            
                        int tmp, tmp1, tmp2;
                        // Example: bytes 0x12, 0x34 and 0x56 give X = 0x134 = 308 and Y = 0x256 =
                        // 598, because the first byte's high nibble holds X's top four bits and
                        // its low nibble holds Y's. The masks drop readByte's sign extension, so a
                        // first byte of 0xF0 still yields 0xF as X's nibble.
                        tmp = dis.readByte();   // one byte from both X & Y
                        tmp1= dis.readUnsignedByte();   // another one for X
                        tmp2= dis.readUnsignedByte();   // left one for Y
                            
                        // calculating the X position
                        xcpu = ((tmp >> 4) & 0x000F);
 
                        xcpu <<= 8;
                            
                        xcpu |= tmp1;
                            
                        this.layerPositionX[i][j] = (short)xcpu;

                        // here check for sign of value
                        if ( this.layerPositionX[i][j] >= 2048 )
                        {
                            // Raw values run from 0 to 4095, and those of 2048 and up are negative
                            // in 12-bit two's complement, so 4095 becomes -1 and 2048 becomes
                            // -2048.
                            this.layerPositionX[i][j] -= 4096;
                        }
                            
                        // calculating the Y position
                        ycpu = (tmp & 0x000F);
                            
                        ycpu <<= 8;
                            
                        ycpu |= tmp2;
                            
                        this.layerPositionY[i][j] = (short)ycpu;
                            
                        // here check for sign of value
                        if ( this.layerPositionY[i][j] >= 2048 )
                        {
                            this.layerPositionY[i][j] -= 4096;
                        }
                    }

                    // Doubling by shift happens after decoding, so an offset of -3 becomes -6.
                    if (doublePositions)
                    {
                        this.layerPositionX[i][j] <<= 1;
                        this.layerPositionY[i][j] <<= 1;
                    }
                }
            }

            //
            // Loading info about sequences' frames
            //

            dis.readByte();						// Sequences File identifier 1st character - don't care
            dis.readByte();						// Sequences File identifier 2nd character - don't care
            dis.readByte();						// Sequences File identifier 3rd character - don't care

            // The sprites variable is reused here for the sequence count.
            sprites = (int)dis.readShort();		// getting information about number of sequences

            // the position data size of the layers section stays in use for the frames
            if ( dis.readByte() == 3 )		// per-axis offset width flags follow
            {
                // Of this flags byte, only bits 2 and 3 decide the widths in the end, because the
                // later assignments overwrite the earlier ones. When the encoding byte is not 3,
                // bits 2 and 3 from the frame section stay in force.
                frameDataFlags = dis.readByte();// * bit 2 - flag - frame X offset is wide
                                                // * bit 3 - flag - frame Y offset is wide

                playerPositionDataXIsWide = ( frameDataFlags & 01 ) == 1;
                playerPositionDataYIsWide = ( ( frameDataFlags >> 1 ) & 01 ) == 1;
                playerPositionDataXIsWide = ( ( frameDataFlags >> 2 ) & 01 ) == 1;
                playerPositionDataYIsWide = ( ( frameDataFlags >> 3 ) & 01 ) == 1;
            }
            
            framesCount = 0;
                    
            this.frameInSequenceId = new short [sprites][];
            this.frameInSequencePositionX = new short [sprites][];
            this.frameInSequencePositionY = new short [sprites][];
            
            for ( i = 0 ; i < sprites ; i++ )
            {
                // The frame count per sequence is an unsigned byte; a sequence with 0 frames draws
                // nothing and gives 0 from the size getters.
                framesCount = (dis.readUnsignedByte());

                this.frameInSequenceId [i] = new short [framesCount];
                this.frameInSequencePositionX[i] = new short [framesCount];
                this.frameInSequencePositionY[i] = new short [framesCount];
                
                for ( j = 0 ; j < framesCount ; j++ )
                {
                    // Each entry is a signed short frame id, an index into the layer arrays. When
                    // the sequence is selected, the id is marked so that its layers' graphics get
                    // loaded.
                    this.frameInSequenceId[i][j] = (short)dis.readShort();	// getting information about which sprite id (frame id)

                    // no selection means every sequence is used
                    if ( graphicsUsed2sequences == null || graphicsUsed2sequences[i] )
                        graphicsUsed1sequence[this.frameInSequenceId[i][j]] = true;

                    if ( positionDataSize == 1 )						// if 1 bytes offset
                    {
                        this.frameInSequencePositionX[i][j] = (short)dis.readByte();
                        this.frameInSequencePositionY[i][j] = (short)dis.readByte();
                    }
                    else if ( positionDataSize == 2 )					// if 2 bytes offset
                    {
                        this.frameInSequencePositionX[i][j] = (short)dis.readShort();
                        this.frameInSequencePositionY[i][j] = (short)dis.readShort();
                    }
                    else if ( positionDataSize == 3 )					// if per-axis offset widths
                    {
                        this.frameInSequencePositionX[i][j] = playerPositionDataXIsWide ? dis.readShort(): (short)dis.readByte();
                        this.frameInSequencePositionY[i][j] = playerPositionDataYIsWide ? dis.readShort(): (short)dis.readByte();
                    }
                    else if ( positionDataSize == 4 )					// if 1.5 bytes offset
                    {                               
                        // Uses the same three-byte packing and 12-bit sign correction as the frame
                        // section.
                        int xcpu, ycpu;
                            
                        int tmp, tmp1, tmp2;
                        tmp = dis.readByte();   // one byte from both X & Y
                        tmp1= dis.readUnsignedByte();   // another one for X
                        tmp2= dis.readUnsignedByte();   // left one for Y
                            
                        // calculating the X position
                        xcpu = ((tmp >> 4) & 0x000F);

                        xcpu <<= 8;

                        xcpu |= tmp1;

                        this.frameInSequencePositionX[i][j] = (short)xcpu;                             
                            
                        // here checking for sign of value
                        if ( this.frameInSequencePositionX[i][j] >= 2048 )
                        {
                            this.frameInSequencePositionX[i][j] -= 4096;
                        }

                        // calculating the Y position
                        ycpu = (tmp & 0x000F);

                        ycpu <<= 8;

                        ycpu |= tmp2;

                        this.frameInSequencePositionY[i][j] = (short)ycpu;  
                            
                        // here checking for sign of value
                        if ( this.frameInSequencePositionY[i][j] >= 2048 )
                        {
                            this.frameInSequencePositionY[i][j] -= 4096;
                        }                           
                    }                                      
                    
                    // Doubling matches the doubling of the layer offsets, so a doubled frame keeps
                    // its layers in the same relative places.
                    if (doublePositions)
                    {
                        this.frameInSequencePositionX[i][j] <<= 1;
                        this.frameInSequencePositionY[i][j] <<= 1;
                    }
                }
            }

            dis.readByte();						// Sequences File identifier 1st character - don't care
            dis.readByte();						// Sequences File identifier 2nd character - don't care
            dis.readByte();						// Sequences File identifier 3rd character - don't care

            // Font metrics are signed bytes, so stored values above 127 come out negative.
            this.fontHeight     = (short)( dis.readByte () );
            this.fontSpacing    = (short)( dis.readByte () );
            this.fontSpaceWidth = (short)( dis.readByte () );

            // Closing the DataInputStream also closes the wrapped resource stream.
            dis.close();
            dis = null;
            is = null;
        }
        catch ( Exception e )
        {
            // Any exception ends parsing here and is not rethrown, including the failure from a
            // missing resource that leaves is null; the fields keep whatever had been read.
            if ( is != null )
            {
                try
                {
                    is.close();
                }
                catch (Exception e1)
                {
                }
                is = null;
            }
            
            if ( dis != null )
            {
                try
                {
                    dis.close();
                }
                catch (Exception e1)
                {
                }
                dis = null;
            }
        }
        
        // Turns frame marks into graphic marks: each frame reached by a selected sequence marks
        // every graphic id of its layers in the caller's graphicsUsed, which the Gfx constructor
        // receives next.
        for( i = 0; i <  this.layerGraphicId.length; i++ )
        {
            if( graphicsUsed1sequence[i] )
            {
                for( j = 0; j <  this.layerGraphicId[i].length; j++ )
                {
                    graphicsUsed[ this.layerGraphicId[i][j] ] = true;
                }
            }
        }

    }
    
    /**
     * Computes each frame's center as the integer average of its layer image centers, each being a
     * layer offset plus half its palette-0 image size. Example: two layers at x 0 and x 20, both
     * 10 wide, have centers 5 and 25, so frameCenterX is 15.
     */
    private void setFramesCenters()
    {
        int frames_number;
        int frame_center_x, frame_center_y;
        int frame_num, layer_num;
        
        frames_number = this.layerGraphicId.length;
        
        this.frameCenterX = new short [ frames_number ];
        this.frameCenterY = new short [ frames_number ];
        
        frame_center_x = 0;
        frame_center_y = 0;
        
        for ( frame_num = 0 ; frame_num < frames_number ; frame_num++ )
        {
            // XOR with itself resets both sums to 0 for this frame.
            frame_center_x ^= frame_center_x;
            frame_center_y ^= frame_center_y;
            
            for ( layer_num = 0 ; layer_num < this.layerGraphicId[frame_num].length ; layer_num++ )
            {   
                // skip graphics that were not loaded
                if ( this.gfx.images[0][this.layerGraphicId[frame_num][layer_num]] != null )
                {
                    // A layer whose image was not loaded adds nothing to the sums but is still
                    // counted in the divisor below.
                    frame_center_x += this.layerPositionX[frame_num][layer_num] + ( this.gfx.images[0][this.layerGraphicId[frame_num][layer_num]].getWidth() >> 1 );
                    frame_center_y += this.layerPositionY[frame_num][layer_num] + ( this.gfx.images[0][this.layerGraphicId[frame_num][layer_num]].getHeight() >> 1 );
                }
            }
            
            // Frames with no layers skip the division and keep a center of 0; integer division
            // truncates toward zero.
            if ( this.layerGraphicId[frame_num].length > 0 )
            {
                frame_center_x /= this.layerGraphicId[frame_num].length;
                frame_center_y /= this.layerGraphicId[frame_num].length;
            }
            
            this.frameCenterX[frame_num] = (short)frame_center_x;
            this.frameCenterY [frame_num] = (short)frame_center_y;
        }
    }
    
    /**
     * Computes bounds per frame id from the images of the current palette set, relative to the
     * frame origin. Example: layers at (-5, 0) sized 10x8 and (3, 2) sized 4x10 give left -5,
     * right max(5, 7) = 7, top 0 and bottom max(8, 12) = 12, so width and height are both 12.
     */
    private void setFramesBoundingBox()
    {
        int frames_number, frames_layers_number;
        int frame_num, layer_num, noPallette, imageWidth, imageHeight;
        
        frames_number = this.layerGraphicId.length;
        
        // A negative palette set index leaves every box at 0.
        noPallette = gfx.getPalletesSetCurrent();
        
        frame_num = 0;
        imageHeight = 0;
        imageWidth = 0;
        
        this.frameBoundLeft = new short [ frames_number ];
        this.frameBoundRight = new short [ frames_number ];
        this.frameBoundTop = new short [ frames_number ];
        this.frameBoundBottom = new short [ frames_number ];
        
        this.frameWidth = new int [ frames_number ];
        this.frameHeight = new int [ frames_number ];
        
        for (frame_num = 0; frame_num < frames_number; frame_num++)
        {
            frames_layers_number = this.layerGraphicId[frame_num].length;
            
            // Starts from an empty box, so frames skipped by the check below end with zero bounds
            // and zero size.
            this.frameBoundLeft[frame_num] = this.frameBoundRight[frame_num] = this.frameBoundBottom[frame_num] = this.frameBoundTop[frame_num] = 0;
            
            if (noPallette > -1 && frames_layers_number > 0)
            {
                imageWidth ^= imageWidth;
                imageHeight ^= imageHeight;
                
                // The first layer seeds all four edges; an unloaded image counts as zero size at
                // its offset, so it still affects the box.
                this.frameBoundLeft[frame_num] = this.layerPositionX[frame_num][0];
                
                if ( gfx.images[noPallette][this.layerGraphicId[frame_num][0]] != null )
                {
                    imageWidth = gfx.images[noPallette][this.layerGraphicId[frame_num][0]].getWidth();
                }
                
                this.frameBoundRight[frame_num] = (short)(this.layerPositionX[frame_num][0] + imageWidth);
                
                this.frameBoundTop[frame_num] = this.layerPositionY[frame_num][0];
                
                if ( gfx.images[noPallette][this.layerGraphicId[frame_num][0]] != null )
                {
                    imageHeight = gfx.images[noPallette][this.layerGraphicId[frame_num][0]].getHeight();
                }
                
                this.frameBoundBottom[frame_num] = (short)(this.layerPositionY[frame_num][0] + imageHeight);
                
                // Remaining layers can only widen the box; width and height are reset on each
                // pass, so an unloaded image never inherits the previous layer's size.
                for (layer_num = 1; layer_num < frames_layers_number; layer_num++)
                {
                    
                    imageWidth ^= imageWidth;
                    imageHeight ^= imageHeight;
                    
                    if (this.layerPositionX[frame_num][layer_num] < this.frameBoundLeft[frame_num])
                    {
                        this.frameBoundLeft[frame_num] = this.layerPositionX[frame_num][layer_num];
                    }
                    
                    if ( gfx.images[noPallette][this.layerGraphicId[frame_num][layer_num]] != null )
                    {
                        imageWidth = gfx.images[noPallette][this.layerGraphicId[frame_num][layer_num]].getWidth();
                    }
                    
                    if ((this.layerPositionX[frame_num][layer_num] + imageWidth) > this.frameBoundRight[frame_num])
                    {
                        this.frameBoundRight[frame_num] = (short)(this.layerPositionX[frame_num][layer_num] + imageWidth);
                    }
                    
                    if (this.layerPositionY[frame_num][layer_num] < this.frameBoundTop[frame_num])
                    {
                        this.frameBoundTop[frame_num] = this.layerPositionY[frame_num][layer_num];
                    }
                    
                    if ( gfx.images[noPallette][this.layerGraphicId[frame_num][layer_num]] != null )
                    {
                        imageHeight = gfx.images[noPallette][this.layerGraphicId[frame_num][layer_num]].getHeight();
                    }
                    
                    if ((this.layerPositionY[frame_num][layer_num] + imageHeight) > this.frameBoundBottom[frame_num])
                    {
                        this.frameBoundBottom[frame_num] = (short)(this.layerPositionY[frame_num][layer_num] + imageHeight);
                    }
                }
            }
            
            // The sizes are stored as int, so they are never truncated back into a short.
            this.frameWidth[frame_num]      = this.frameBoundRight[frame_num] - this.frameBoundLeft[frame_num];
            this.frameHeight[frame_num]     = this.frameBoundBottom[frame_num] - this.frameBoundTop[frame_num];
        }
    }
}
