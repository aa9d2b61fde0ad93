/*
 * Loads a packed image resource into a grid of MIDP Images indexed by palette set and frame, and
 * draws entries of that grid. The loader reads the stream in one order: a header, palette-set
 * tables mapping local slots to shared RGB palettes, the RGB palettes, a per-frame table, a
 * per-block size table, then raw block pixels. Only selected palette sets and frames are decoded,
 * and the rest are skipped byte for byte so later sections stay aligned. Indexed blocks are
 * rendered once per selected palette set, while RGB and ARGB blocks are built once and the same
 * Image is stored in every palette-set row. Two helpers build each Image, applying orientation
 * flags and, in popup mode, pixel doubling.
 */
package TorbeRix;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Gfx{

    public static final String N = "";
    /**
     * Extension of the resources this loader reads; load_SGS uses the path exactly as given and
     * does not append it.
     */
    public static final String EXT = ".sgs";
    /**
     * Anchor for the drawImage overloads that take none, so x and y give the image's top-left
     * corner.
     */
    private static final int DEFAULT_ANCHOR = Graphics.TOP | Graphics.LEFT;
    
    /**
     * Indexed as images[paletteSet][frame]; null until a load succeeds, and set back to null by
     * any load error. Unselected frames stay null, and rows of unselected sets hold null for
     * indexed frames but share the true-colour Images.
     */
    public Image[][] images = null;
    /**
     * Row used by the three-argument drawImage; -1 until a load or a constructor sets it.
     */
    private int palettesSetCurrent = -1;

    /* -------------------------------------------------------------------------------- CONSTRUCTORS -------------------------------------------------------------------------------- */
    
    public Gfx() {}

    /**
     * Same as the popup constructor with popup off.
     */
    public Gfx(MIDlet m, String path, boolean[] palettes, boolean[] frames) {
        this(m, path, palettes, frames, false);
    }

    /**
     * palettes and frames are selection masks indexed by palette set and by frame, where null
     * selects all of them; popup doubles every image in both dimensions.
     */
    public Gfx(MIDlet m, String path, boolean[] palettes, boolean[] frames, boolean popup) {
        load_SGS(m, path, palettes, frames, popup);
    }

    /**
     * Loads only the single palette set given and makes it current.
     */
    public Gfx(MIDlet m, String path, int palette, boolean[] frames) {
        this(m, path, palette, frames, false);
        setPalettesSetCurrent(palette);
    }

    /**
     * Builds a mask with only that index true, e.g. palette 2 gives {false, false, true}; the
     * assignment below makes it current whatever load_SGS chose.
     */
    public Gfx(MIDlet m, String path, int palette, boolean[] frames, boolean popup) {
        boolean[] palettes = new boolean[palette + 1];
        palettes[palette] = true;
        load_SGS(m, path, palettes, frames, popup);
        
        setPalettesSetCurrent(palette);
    }

    /* ---------------------------------------------------------------------------------- METHODS ---------------------------------------------------------------------------------- */

    public void drawImage(Graphics g, int frame, int palette, int x, int y, int anchor) { g.drawImage(images[palette][frame], x, y, anchor); }
    /**
     * Overloads without an anchor draw from the top-left; the palette-less one uses the current
     * set, so it needs a successful load and a valid current row.
     */
    public void drawImage(Graphics g, int frame, int palette, int x, int y) { g.drawImage(images[palette][frame], x, y, DEFAULT_ANCHOR); }
    public void drawImage(Graphics g, int frame, int x, int y) { g.drawImage(images[palettesSetCurrent][frame], x, y, DEFAULT_ANCHOR); }
    public int getPalletesSetCurrent() { return palettesSetCurrent; }
    public void setPalettesSetCurrent(int palette) { palettesSetCurrent = palette; }
    
    /**
     * After a successful load every row from 0 to the file's set count exists, even for unselected
     * sets, so this only checks the index range and does not tell whether that set was decoded.
     */
    public boolean isPalettesSet(int palette) {
        return palette >= 0 && palette < images.length && images[palette] != null;
    }

    /**
     * Parses the stream in one forward pass, so each section must be read or skipped to its exact
     * length before the next starts. It also sets palettesSetCurrent. On any exception the partly
     * built grid is dropped by setting images to null.
     */
    private void load_SGS(MIDlet m, String path, boolean[] palettes, boolean[] frames, boolean popup) {

        InputStream in = null;
        DataInputStream dis = null;
        int i, j, k, n, count, palettesCount = 0;
        int palettesNeeded = 0;
        short[][] palettesSet;
        int[][] palettesRGB;
        byte alpha, version = 0;

        try {

            // inicializa
            in = m.getClass().getResourceAsStream(path);
            // getResourceAsStream finds the path relative to the MIDlet's class; a missing
            // resource makes the first read fail, which lands in the catch.
            dis = new DataInputStream(in);

            // cabecalho
            dis.readByte();
            dis.readByte();
            dis.readByte();
            version = dis.readByte();
            
            dis.readByte();
            dis.readByte();
            dis.readByte();

            // paletas set
            palettesCount = dis.readUnsignedByte();
            
            boolean[] usePalettesSet = new boolean[ palettesCount ];

            // With no mask every set is used and the last one becomes current. Otherwise mask
            // entries beyond the file's set count are ignored and the highest selected index
            // becomes current, e.g. {true, false, true} over three sets makes 2 current; if none
            // is selected, the current index is left as it was.
            if(palettes == null) {
                for(i=0; i < palettesCount; ++i) usePalettesSet[i] = true;
                palettesSetCurrent = palettesCount - 1;
            } else {
                for(i=0; i < palettes.length; ++i) {
                    if(i < palettesCount) usePalettesSet[i] = palettes[i];
                    if(i < palettesCount && usePalettesSet[i]) palettesSetCurrent = i;
                }
            }

            //
            // paletas
            //
            count = dis.readUnsignedByte();

            // Each palette set is a table of count bytes, and entry j of a set names the shared
            // RGB palette that local slot j uses.
            palettesSet = new short[palettesCount][];

            for(j=0; j < palettesCount; ++j) {

                if(usePalettesSet[j]) {
                    
                    palettesSet[j] = new short[count];
                    
                    for(k=0; k < count; ++k) {
                        palettesSet[j][k] = (short)dis.readUnsignedByte();
                        
                        // maior indice de paleta usado
                        if(palettesSet[j][k] > palettesNeeded) palettesNeeded = palettesSet[j][k];
                    }
                    
                } else {
                    // Tables of unselected sets are still skipped to keep the stream aligned.
                    dis.skipBytes(count);
                }
            }

            // Turns the highest referenced palette index into an array length, e.g. a highest
            // index of 4 gives 5 slots; shared palettes above it are never stored.
            palettesNeeded += 1;

            // Three separator bytes, discarded, as between each of the later sections.
            dis.readByte();
            dis.readByte();
            dis.readByte();

            palettesRGB = new int[palettesNeeded][];
            // Count of shared RGB palettes stored in the file, in index order.
            int palettesRGBCount = dis.readUnsignedByte();

            boolean readed = false;
            // Shared palette k is decoded only if a selected set references it. The nested loops
            // search for any such reference, and the readed flag stops both loops after one read,
            // so the palette's bytes are consumed exactly once.
            for(k=0; k < palettesRGBCount; ++k) { // readPalette

                readed = false;

                for(i=0; i < palettesCount; ++i) {

                    if(usePalettesSet[i]) {

                        for(j=0; j < count; ++j) {
                            
                            if(palettesSet[i][j] != k) continue;

                            // le a paleta
                            palettesRGB[k] = new int[ dis.readUnsignedByte() + 1 ];

                            // The colour count is stored minus one, so a stored 0 means one
                            // colour; each colour is three bytes R, G, B and starts fully opaque.
                            for(n=0; n < palettesRGB[k].length; ++n) {

                                // ARGB
                                palettesRGB[k][n] = 0xFF000000;
                                
                                // readByte sign-extends, so each mask keeps only the shifted byte,
                                // e.g. 0xC8 reads as -56, shifts to 0xFFC80000 and masks to
                                // 0x00C80000.
                                palettesRGB[k][n]  |= (dis.readByte() << 16) & 0x00FF0000;
                                palettesRGB[k][n]  |= (dis.readByte() << 8 ) & 0x0000FF00;
                                palettesRGB[k][n]  |= (dis.readByte() ) & 0x000000FF;
                            }

                            // The alpha table, also stored minus one, covers the first alphaCount
                            // colours. A zero byte clears that colour's alpha so it becomes fully
                            // transparent, and any other value leaves it opaque.
                            int alphaCount = dis.readUnsignedByte() + 1;

                            // le a alpha
                            for(n=0; n < alphaCount; ++n) {
                                alpha = dis.readByte();
                                
                                palettesRGB[k][n] &= ((alpha == 0) ? 0x00FFFFFF : 0xFFFFFFFF); 
                            }

                            readed = true;
                            break;
                        }
                    }

                    if(readed) break;
                }

                if(!readed) { // pula a paleta que nao eh necessaria
                    // Skips a palette with the same layout it would be read with, e.g. a stored
                    // count of 15 skips 48 RGB bytes and then the alpha table.
                    n = (dis.readUnsignedByte() + 1) * 3; // bytes de rgb
                    dis.skipBytes(n);
                    
                    // pula o alfa
                    n = dis.readUnsignedByte() + 1;
                    dis.skipBytes(n);
                }
            }

            dis.readByte();
            dis.readByte();
            dis.readByte();

            count = dis.readUnsignedByte(); // frames carregados

            // One row per palette set in the file, selected or not, and one column per frame.
            images = new Image[palettesCount][count];

            int image_index, block_index;
            byte[] image_data;
            int[] colors;
            
            int colorsPos = 0;
            
            int[] palettesFlags = new int[ count ];
            int[] imageBlocks     = new int[ count ];
            int[] imagePal      = new int[ count ];
            int[] imageAlpha    = new int[ count ];
            
            // Per frame: a signed orientation-flags byte, the local palette slot within a set, the
            // block that holds its pixels, and a bitmask of palette sets that use transparency,
            // consulted only from version 2 on.
            for(i=0; i < count; ++i) {
                palettesFlags[i] = dis.readByte();
                imagePal[i]  = dis.readUnsignedByte();
                imageBlocks[i]  = dis.readUnsignedByte();
                imageAlpha[i]= dis.readByte();
            }
            
            dis.readByte();
            dis.readByte();
            dis.readByte();

            // Blocks hold pixel data that several frames may share; each has an unsigned-short
            // width and height and a colour-type byte.
            int blocksCount = dis.readUnsignedByte();
            short[] blocksWidth = new short[blocksCount];
            short[] blocksHeight = new short[blocksCount];
            int[] blocksData = new int[blocksCount];

            for(j=0; j < blocksCount; ++j) { // le informações sobre blocos
                blocksWidth[j]  = (short) dis.readUnsignedShort();
                blocksHeight[j] = (short) dis.readUnsignedShort();
                blocksData[j]   = dis.readByte();
            }

            boolean readedData;
            int imageSize, typeColor;
            
            // Block pixels follow in block order, so each block is either decoded once or skipped
            // before the next block is reached.
            for(block_index=0; block_index < blocksCount; ++block_index) { // processa blocos

                // bytes por pixel: indexado, RGB ou ARGB
                switch( blocksData[block_index] ) {
                    // Type 0 is one palette index per pixel, type 1 is three RGB bytes, and any
                    // other type is a four-byte ARGB int.
                    case 0:
                        typeColor = 1;
                        break;
                        
                    case 1:
                        typeColor = 3;
                        break;
                        
                    default:
                        typeColor = 4;
                }
                
                // e.g. a 16x8 block of type 1 takes 16 * 8 * 3 = 384 bytes.
                imageSize = blocksWidth[block_index] * blocksHeight[block_index] * typeColor;
                
                readedData = false;
                
                image_data = null;
                colors = null;

                // Every selected frame that points at this block is built from the same decoded
                // data; readedData makes only the first such frame read it.
                for(image_index=0; image_index < count; ++image_index) {
                    
                    // The frames mask is indexed by frame number, and null selects every frame.
                    if(( frames != null && frames[image_index]==true ) || ( frames == null )) {
                        
                        if( imageBlocks[image_index] == block_index ) {
                            
                            if(readedData == false) {
                                
                                switch( typeColor ) {
                                    case 1:
                                        image_data = new byte[imageSize];
                                        dis.readFully(image_data);
                                        break;
                                        
                                    case 3:
                                        colors = new int[ blocksWidth[block_index] * blocksHeight[block_index] ];
                                        image_data = new byte[imageSize];
                                        dis.readFully(image_data);
                                        
                                        colorsPos = 0;
                                        for(i=0; i < colors.length; ++i) {
                                            colors[i] = 0xFF000000;
                                            // Masking with 0xFF undoes sign extension before the
                                            // shift, and each pixel becomes opaque ARGB.
                                            colors[i] |= (0x00FF0000 & ((image_data[colorsPos++] & 0xFF) << 16));
                                            colors[i] |= (0x0000FF00 & ((image_data[colorsPos++] & 0xFF) << 8 ));
                                            colors[i] |= (0x000000FF & ((image_data[colorsPos++] & 0xFF)      ));
                                        }
                                        
                                        // RGB blocks keep only the int array.
                                        image_data = null;
                                        break;
                                       
                                    case 4:
                                        // imageSize becomes the pixel count here; each pixel is
                                        // read as one big-endian int already in ARGB form.
                                        imageSize = blocksWidth[block_index] * blocksHeight[block_index];
                                        colors = new int[imageSize];
                                        
                                        for(i=0; i < imageSize; ++i) {
                                            colors[i] = dis.readInt();
                                        }
                                        break;
                                }
                                
                                readedData = true;
                            }

                            switch( typeColor ) {
                                case 1:
                                    // Indexed frames get a separate Image for each selected
                                    // palette set.
                                    for(k=0; k < palettesCount; ++k) {
                                        if(usePalettesSet[k]) {
                                            boolean hasAlpha = true;
                                            
                                            // Before version 2 transparency is always on; from
                                            // version 2 on, bit k of the frame's mask enables it
                                            // for set k, e.g. a mask of 0b101 enables it for sets
                                            // 0 and 2.
                                            if(version >= 2) {
                                                int maskAlpha = (1 << k);
                                                hasAlpha = (((int)((imageAlpha[image_index] & 0xFF) & maskAlpha)) != 0);
                                            }

                                            // The palette is found in two steps: the frame's local
                                            // slot indexes set k's table to get the shared palette
                                            // index, e.g. if set 1 maps slot 2 to 5,
                                            // palettesRGB[5] is used.
                                            images[k][image_index] = createImageRGBIndexed(
                                                    blocksWidth[block_index],
                                                    blocksHeight[block_index],
                                                    (byte) palettesFlags[image_index],
                                                    image_data,
                                                    palettesRGB[palettesSet[k][imagePal[image_index]]],
                                                    hasAlpha,
                                                    popup);
                                        }
                                    }
                                    break;
                                    
                                case 3:
                                case 4:
                                    // True-colour pixels ignore palettes, so one Image is built
                                    // and the same reference is stored in every row. The block
                                    // type is passed as type, and only type 2 turns on alpha
                                    // processing.
                                    images[0][image_index] = createImageRGBTrueColor(
                                            blocksWidth[block_index],
                                            blocksHeight[block_index],
                                            (byte)blocksData[block_index],
                                            (byte)palettesFlags[image_index],
                                            colors,
                                            popup);
                                    
                                    for(k=1; k < palettesCount; ++k) {
                                        images[k][image_index] = images[0][image_index];
                                    }
                                    break;
                            }
                        }
                    }
                }

                // No selected frame used this block, so its bytes are skipped; imageSize is still
                // the byte size computed for the block, because it is only changed once data has
                // been read.
                if(readedData == false) { // pula o bloco
                    dis.skipBytes(imageSize);
                }
            }

            //
            // fecha
            //
            dis.close();
            dis = null;
            in = null;

        } catch(Exception ex) {

            // Any failure, such as a missing resource or data ending early, discards the whole
            // grid; the streams are closed and close errors are ignored.
            images = null;
            if(in != null) { 
                try { in.close(); } 
                catch(Exception e){} 
                in = null;
            }
            
            if(dis != null) {
                try { dis.close(); } 
                catch(Exception e) {} 
                dis = null;
            }

        }
    }

    /**
     * Pixel-doubles an image: each source pixel becomes a 2x2 square in an output twice as wide
     * and twice as tall. Output row 2y starts at y*4*width, and the lower copy sits 2*width
     * further on. For width 3, source pixel (1,0) lands at indices 2, 3, 8 and 9.
     */
    private static int[] doubleImage(int[] imageData, int width) {

        // The height is derived from the array length, so width must be the row length of
        // imageData as it is laid out.
        int height = imageData.length / width;
        int[] stretch = new int[(imageData.length << 2)];

        int imageDataPos = 0;
        int streatchPos = 0;

        for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
                streatchPos = y * ((width << 1) << 1) + ((x << 1));
                stretch[streatchPos++] = imageData[imageDataPos];
                stretch[streatchPos--] = imageData[imageDataPos];
                int belowPos = streatchPos + (width << 1);
                stretch[belowPos++] = imageData[imageDataPos];
                stretch[belowPos  ] = imageData[imageDataPos++];
            }
        }

        return stretch;
    }

    /**
     * Maps palette indices to ARGB pixels while reorienting them. Bits 0-1 of data pick one of
     * four layouts and bit 2 changes direction within a layout; layouts 1 and 3 transpose, so
     * their result is height wide and width tall. Indices past the end of the palette become fully
     * transparent black.
     */
    private static Image createImageRGBIndexed(int width, int height, byte data, byte[] imageData, int[] palettes, boolean transparency, boolean popup) {

            int i, x, y;
            int[] rgb_data = new int[width * height];
            int data_off = 0;

            switch( data & 3 ) {

                    default:
                    case 0:
                            for(y=0; y < height; ++y) {

                                    // Layout 0 keeps the row order; with bit 2 each row is filled
                                    // right to left, mirroring horizontally, e.g. with width 4,
                                    // row 1 starts at index 7.
                                    i = ((data & 4) == 0) ? (y * width) : (((y + 1) * width) - 1);

                                    for(x=0; x < width; ++x) {
                                            if( (imageData[data_off] & 0xFF) < palettes.length)     rgb_data[i] = palettes[ imageData[data_off] & 0xFF ];
                                            else rgb_data[i] = 0x00000000;
                                            data_off++;
                                            if((data & 4) == 0) { i++; }
                                            else { i--; }
                                    }
                            }
                            break;

                    case 1:

                            for(y=0; y < height; ++y) {

                                    // Layout 1 writes source row y into output column height-1-y,
                                    // or column y with bit 2, moving down one output row of length
                                    // height per source pixel, e.g. with height 3, row 0 fills
                                    // indices 2, 5, 8 and so on.
                                    i = ((data & 4) == 0) ? ((height - y) - 1) : (y);

                                    for(x=0; x < width; ++x) {
                                            if( (imageData[data_off] & 0xFF) < palettes.length)  rgb_data[i] = palettes[ imageData[data_off] & 0xFF ];
                                            else rgb_data[i] = 0x00000000;
                                            data_off++;
                                            i += height;
                                    }
                            }
                            break;


                    case 2:

                            // Layout 2 fills output rows from the bottom up, so the first source
                            // row lands in the last output row; without bit 2 each row is also
                            // filled right to left.
                            for(y=height; y > 0; --y) {

                                    i = ((data & 4) == 0) ? ((y * width) - 1) : (((y - 1) * width));

                                    for(x=0; x < width; ++x) {
                                            if( (imageData[data_off] & 0xFF) < palettes.length)  rgb_data[i] = palettes[ imageData[data_off] & 0xFF ];
                                            else rgb_data[i] = 0x00000000;
                                            data_off++;

                                            if((data & 4) == 0) { i--; }
                                            else { i++; }
                                    }
                            }
                            break;

                    case 3:

                            for(y=height; y > 0; --y) {

                                    // Layout 3 is transposed and fills columns bottom to top:
                                    // source row r starts in the last output row at column r, or
                                    // at column height-1-r with bit 2, then steps up by height.
                                    i = ((data & 4) == 0) ? ((width * height) - y) : ((width * height) -((height - y)) - 1);

                                    for(x=0; x < width; ++x) {
                                            if( (imageData[data_off] & 0xFF) < palettes.length) rgb_data[i] = palettes[ imageData[data_off] & 0xFF ];
                                            else rgb_data[i] = 0x00000000;
                                            data_off++;
                                            i -= height;
                                    }
                            }
                            break;
            }

            // Doubling runs after reorientation, so it gets the output row length: width, or
            // height when the layout transposes.
            if(popup) {
                rgb_data = doubleImage(rgb_data, ((data & 1) == 0) ? width : height);
                width <<= 1;
                height<<= 1;
            }

            // Transposed layouts swap the dimensions passed to createRGBImage; transparency
            // decides whether the alpha channel is processed.
            if( (data & 1) == 0 ) return Image.createRGBImage( rgb_data, width, height, transparency );
            else return Image.createRGBImage(rgb_data, height, width, transparency);
    }

        /**
         * Reorients pixels that are already ARGB, using the same flag layouts as the indexed path.
         * In popup mode it places each pixel as a 2x2 square while reorienting, instead of
         * doubling afterward. Alpha is processed only when type is 2.
         */
        private static Image createImageRGBTrueColor(int width, int height, byte type, byte data, int[] rgb_data, boolean popup) {

                int y, x, i, data_off;
                int[] newData;

                if(popup) {

                        newData = new int[(width * height * 4)];
                        data_off = 0;

                        switch( data & 3 ) {
                                default:
                                case 0:

                                        for(y=0; y < height; ++y) {

                                                // i counts in source-width units on even output
                                                // rows, and a left shift turns it into the output
                                                // index, e.g. width 4 and y 1 give i 8 and index 16,
                                                // the start of output row 2.
                                                i = ((data & 4) == 0) ? ((y * 2) * width) : ((((y * 2) + 1) * width) - 1);

                                                for(x=0; x < width; ++x) {
                                                        newData[i << 1]                         = rgb_data[data_off];
                                                        newData[(i << 1)+1]                 = rgb_data[data_off];
                                                        newData[(i << 1)+(width << 1)]  	= rgb_data[data_off];
                                                        newData[(i << 1)+(width << 1)+1]        = rgb_data[data_off++];
                                                        if((data & 4) == 0) { i++; }
                                                        else { i--; }
                                                }
                                        }
                                        break;

                                case 1:

                                        for(y=0; y < height; ++y) {

                                                i = ((data & 4) == 0) ? ((height - y) - 1) : (y);

                                                for(x=0; x < width; ++x) {
                                                        newData[i << 1]                         = rgb_data[data_off];
                                                        newData[(i << 1)+1]                 = rgb_data[data_off];
                                                        // Output rows here are 2*height long, so adding
                                                        // height<<1 reaches the row below, and adding
                                                        // 2*height to i moves the shifted index down two
                                                        // output rows.
                                                        newData[(i << 1)+(height << 1)]         = rgb_data[data_off];
                                                        newData[(i << 1)+(height << 1)+1]       = rgb_data[data_off++];
                                                        i += (height << 1);
                                                }
                                        }
                                        break;

                                case 2:

                                        for(y=height; y > 0; --y) {

                                                // In this layout i is already an output index, and
                                                // row pairs are filled starting from the bottom
                                                // pair.
                                                i = ((data & 4) == 0) ? (((y * 2) - 1) * (width << 1)) - 2 : (((y * 2) - 2) * (width << 1));

                                                for(x=0; x < width; ++x) {
                                                        newData[i]                      = rgb_data[data_off];
                                                        newData[i+1]                 	= rgb_data[data_off];
                                                        newData[i+(width << 1)]         = rgb_data[data_off];
                                                        newData[i+(width << 1)+1]       = rgb_data[data_off++];
                                                        if((data & 4) == 0) { i -= 2; }
                                                        else { i += 2; }
                                                }
                                        }
                                        break;

                                case 3:

                                        for(y=height; y > 0; --y) {

                                                // Starts in the last output row; each pixel is also
                                                // copied into the row above, and i steps up two rows
                                                // of 2*height each.
                                                i = ((data & 4) == 0) ? (((width * 2) * (height * 2)) - ((y * 2))) : (((width * 2) * (height * 2)) - ((height - y) * 2) - 2);

                                                for(x=0; x < width; ++x) {
                                                        newData[i]                              = rgb_data[data_off];
									newData[i+1]                    = rgb_data[data_off];
									newData[i-(height << 1)]         = rgb_data[data_off];
									newData[i-(height << 1)+1]       = rgb_data[data_off++];
									i -= (height << 1) * 2;
								}
							}
							break;
					}

				// Popup output is doubled in both directions, with the dimensions swapped for
				// transposed layouts.
				if( (data & 1) == 0 ) {

                                    if(type == 2) {
                                        return Image.createRGBImage( newData, (width << 1), (height << 1), true );
                                    }
                                    return Image.createRGBImage( newData, (width << 1), (height << 1), false );
				} else {
                                    
                                    if(type == 2) {
                                        return Image.createRGBImage(newData, (height << 1), (width << 1), true);
                                    }
                                    return Image.createRGBImage(newData, (height << 1), (width << 1), false);
				}

			} else {

				// Without popup, data whose three flag bits are all clear needs no reordering and
				// is passed straight through.
				if((data & 7) == 0) {
                                    
					if(type == 2) {
						return Image.createRGBImage( rgb_data, width, height, true );
                                            } 
                                        
                                        return Image.createRGBImage( rgb_data, width, height, false);
				}

				data_off = 0;
				newData = new int[width * height];

				switch( data & 3 ) {
					default:
					case 0:
						for(y=0; y < height; ++y) {
							// Layout 0 is only reached here with bit 2 set, since all-clear flags
							// returned above, so each row starts at its right end and is filled
							// leftward.
							i = ((y + 1) * width) - 1;
							for(x=0; x < width; ++x) {
								newData[i] = rgb_data[data_off++];
								if((data & 4) == 0) { i++; }
								else { i--; }
							}
						}
						break;

					// The remaining layouts use the same index walks as createImageRGBIndexed,
					// copying pixels without a palette lookup.
					case 1:
						for(y=0; y < height; ++y) {
							i = ((data & 4) == 0) ? ((height - y) - 1) : (y);
							for(x=0; x < width; ++x) {
								newData[i] = rgb_data[data_off++];
								i += height;
							}
						}
						break;


					case 2:
						for(y=height; y > 0; --y) {
							i = ((data & 4) == 0) ? ((y * width) - 1) : ((y - 1) * width);
							for(x=0; x < width; ++x) {
								newData[i] = rgb_data[data_off++];
								if((data & 4) == 0) { i--; }
								else { i++; }
							}
						}
						break;

					case 3:

						for(y=height; y > 0; --y) {
							i = ((data & 4) == 0) ? ((width * height) - y) : ((width * height) -((height - y)) - 1);
							for(x=0; x < width; ++x) {
								newData[i] = rgb_data[data_off++];
								i -= height;
							}
						}
						break;
				}

				// Transposed layouts swap the width and height passed to createRGBImage.
				if( (data & 1) == 0 ) {

					if(type == 2) {
						return Image.createRGBImage( newData, width, height, true );
					}
                                        
                                        return Image.createRGBImage( newData, width, height, false );
				} else {
					if(type == 2) {
						return Image.createRGBImage(newData, height, width, true);
					}
                                        
                                        return Image.createRGBImage(newData, height, width, false);
				}
			}
        }
}
