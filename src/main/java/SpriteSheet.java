import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Loads sprite sheet images from a resource file.
 */
public final class SpriteSheet {
		
	/**
	 * The loaded images, indexed by frame and element.
	 */
	public Image[][] frames = null;
	
	/**
	 * Index to the frame within an animation that the element ID is rendering.
	 */
	private int frameIndex = -1;
	
	public SpriteSheet() {	}
	
	/**
	 * Creates SpriteSheet from file.
	 * 
	 * @param midlet	Reference to the MIDlet.
	 * @param filename	To the storage location.
	 * @param load		Mask for which frames to load.
	 * @param LSS		Mask for which elements to load.
	 * @param BW		Whether to scale the images up by two.
	 */
	public SpriteSheet(MIDlet midlet, String filename, boolean[] load, 
		boolean[] LSS, boolean BW) {
		load(midlet, filename, load, LSS, BW);
	}
	
	/**
	 * Creates SpriteSheet from file containing only the first frame.
	 * 
	 * @param midlet	Reference to the MIDlet.
	 * @param filename	To the storage location.
	 * @param frame		Not used; the first frame is loaded.
	 * @param LSS		Mask for which elements to load.
	 */
	public SpriteSheet(MIDlet midlet, String filename, int frame, 
		boolean[] LSS) {
		this(midlet, filename, 0, LSS, false);
		this.setFrameIndex(0);
	}
	
	/**
	 * Creates SpriteSheet from file containing only one frame.
	 * 
	 * @param midlet	Reference to the MIDlet.
	 * @param filename	To the storage location.
	 * @param frame		To load.
	 * @param LSS		Mask for which elements to load.
	 * @param BW		Whether to scale the images up by two.
	 */
	public SpriteSheet(MIDlet midlet, String filename, int frame, 
		boolean[] LSS, boolean BW) {
		boolean[] _tmp_ = new boolean[frame+1];
		_tmp_[frame] = true;
		this.load(midlet, filename, _tmp_, LSS, BW);
		this.setFrameIndex(frame);
	}
	
	/**
	 * Creates a SpriteSheet from a file.
	 * 
	 * @param filename	To the storage location.
	 * @param load		Mask for which frames to load.
	 * @param LSS		Mask for which elements to load.
	 */
	private void load(MIDlet midlet, String filename, boolean[] load, 
		boolean[] LSS, boolean BW) {
		InputStream inputStream = null;
		DataInputStream inputData = null;
		
		try {
			//	Container for palette index
			int maxpalidx = 0;
			
			//	Open SpriteSheet
			inputStream = midlet.getClass().getResourceAsStream(filename);
			// Resource lookup goes through the MIDlet's class, so the name resolves against that
			// class's resources; a missing file yields a null stream and the first read fails into
			// the catch block below, leaving frames null.
			inputData = new DataInputStream(inputStream);
			
			//---------------------------------------------------------------
			//	Read header
			//---------------------------------------------------------------
			//	Skip header bytes
			inputData.readByte(); inputData.readByte();
			inputData.readByte();
			
			//	Format Version
			int version = inputData.readByte();
			
			//	Skip header bytes
			inputData.readByte(); inputData.readByte();
			inputData.readByte();
			
			//	Number of animation frames in sprite sheet.
			int numframes = inputData.readUnsignedByte();
			// Frame mask sized to the file's frame count; a shorter caller mask leaves the
			// remaining frames false, a longer one has its extra entries ignored.
			boolean[] load_tmp = new boolean[numframes];
			if (load == null) {
				for (int i = 0; i < numframes; ++i) {
					load_tmp[i] = true;
				}
				// With no mask every frame is loaded and the last one becomes the frame drawn by
				// default.
				this.frameIndex = load_tmp.length-1;
			} else {
				// Ends on the highest loaded frame, so the last true entry in the mask sets
				// frameIndex.
				for (int i = 0; i < load.length; ++i) {
					if (i < load_tmp.length) {
						load_tmp[i] = load[i];
					}
					// Entries at or past numframes are ignored.
					if (i < load_tmp.length && load_tmp[i]) {
						this.frameIndex = i;
					}
				}
			}
			
			//	Number of unique sprite elements in sheet.
			int numelems = inputData.readUnsignedByte();
			
			//	Index to palette
			short[][] palidx = new short[numframes][];
			// Palette indices are read only for loaded frames; the rest are skipped so the stream
			// stays aligned with the next section.
			for (int i = 0; i < numframes; ++i) {
				if (load_tmp[i]) {
					palidx[i] = new short[numelems];
					for (int k = 0; k < numelems; ++k) {
						palidx[i][k] = (short) inputData.readUnsignedByte();
						if (palidx[i][k] > maxpalidx) {
							maxpalidx = palidx[i][k];
						}
					}
				} else {
					// Each skipped frame still has one palette byte per element in the file.
					inputData.skipBytes(numelems);
				}
			}
			
			//---------------------------------------------------------------
			//	Read palettes
			//---------------------------------------------------------------
			//	Skip section header bytes
			inputData.readByte(); inputData.readByte();
			inputData.readByte();

			// Turns the highest palette index in use into a count, so palettes[maxpalidx-1] is the
			// last slot needed; e.g. indices up to 4 give 5 slots.
			maxpalidx += 1;
			int[][] palettes = new int[maxpalidx][];

			//	Read palette
			int numpal = inputData.readUnsignedByte();
			// Every palette in the file must be consumed, loaded or skipped, or later sections
			// would be read from the wrong offset.
			for (int i = 0; i < numpal; ++i) {
				//	Skip all palette if not required
				boolean requires = false;
				// A palette is kept only if some loaded frame's element points at it; otherwise it
				// is skipped and its slot stays null.
				loop: for (int k = 0; k < numframes; ++k) {
					if (load_tmp[k]) {
						for (int m = 0; m < numelems; ++m) {
							if (palidx[k][m] == i) {
								requires = true;
								break loop;
							}
						}
					}
				}

				//	Extract required palette colours
				if (requires) {
					//	Colours
					int numcols = inputData.readUnsignedByte()+1;
					// Stored count is one less than the real count, so 0 means one colour and 255
					// means 256.
					palettes[i] = new int[numcols];
					for (int k = 0; k < numcols; ++k) {
						// Each entry starts fully opaque; the alpha table below may clear the
						// alpha byte.
						palettes[i][k] = 0xFF000000;
						// The mask drops the sign extension of readByte, so a byte of 0x80 gives
						// 0x00800000 and not a negative value.
						palettes[i][k] |= (inputData.readByte() << 16) & 0x00FF0000;
						palettes[i][k] |= (inputData.readByte() << 8 ) & 0x0000FF00;
						palettes[i][k] |= (inputData.readByte()    ) & 0x000000FF;
					}
					
					//	Alpha
					int totala = inputData.readUnsignedByte()+1;
					// A zero alpha byte makes the colour fully transparent; any other value leaves
					// it opaque. If totala exceeds numcols this indexes past the palette and the
					// load aborts.
					for (int k = 0; k < totala; ++k) {
						palettes[i][k] &= (inputData.readByte() == 0 ? 
							0x00FFFFFF : 0xFFFFFFFF);
					}
				} else {
					// Skip size mirrors the kept branch: (count+1) RGB triplets, then (count+1)
					// alpha bytes.
					inputData.skipBytes((inputData.readUnsignedByte()+1)*3);
					inputData.skipBytes(inputData.readUnsignedByte()+1);
				}
			}

			//---------------------------------------------------------------
			//	Read individual sprite elements
			//---------------------------------------------------------------
			//	Skip section header bytes
			inputData.readByte(); inputData.readByte();
			inputData.readByte();

			//	Read header descriptions
			//	Tiling, Palette, Sequence, Alpha
			short elements = (short) inputData.readUnsignedByte();
			// Every frame row is allocated even when frames were not loaded; unloaded slots stay
			// null.
			frames = new Image[numframes][elements];
			byte[] descTiling = new byte[elements];
			short[] descSeq = new short[elements];
			short[] descPal = new short[elements];
			short[] descMaxH = null;
			short[] descMaxW = null;
			byte[] descAlpha = new byte[elements];
			for (int i = 0; i < elements; ++i) {
				descTiling[i] = inputData.readByte();
				descPal[i] = (short) inputData.readUnsignedByte();
				descSeq[i] = (short) inputData.readUnsignedByte();
				descAlpha[i] = inputData.readByte();
			}

			//	Read sequence descriptions
			//	MaxWidth, MaxHeight, Bitdepth
			inputData.readByte(); inputData.readByte(); inputData.readByte();
			// The three bytes before the count are the section header, skipped like the others.
			short sequences = (short) inputData.readUnsignedByte();
			descMaxW = new short[sequences];
			descMaxH = new short[sequences];
			byte[] descDepth = new byte[sequences];
			for (int i = 0; i < sequences; ++i) {
				// Stored as short, so widths or heights above 32767 turn negative.
				descMaxW[i] = (short) inputData.readUnsignedShort();
				descMaxH[i] = (short) inputData.readUnsignedShort();
				descDepth[i] = inputData.readByte();
			}
			
			//	Read all tiled graphics
			for (int i = 0; i < sequences; ++i) {
				//	Container for graphics extraction
				int bpp = 0;
				int k = 0;
				int l = 0;
				byte[] byteData = null;
				int[] rgbData = null;
				
				//	Local variable for speed/code readability
				short depth = (short) descDepth[i];
				
				// Depth 0 is 8-bit palette indices, depth 1 packed RGB, anything else 32-bit ARGB
				// ints.
				switch (depth) {
				case 0x00:
					bpp = 1;
					break;
				case 0x01:
					bpp = 3;
					break;
				default:
					bpp = 4;
					break;
				}

				// Size of one sequence's pixel block; e.g. 16x8 at 3 bytes per pixel is 384 bytes.
				// For 32-bit data this equals the four bytes per int read by readInt.
				int databytes = descMaxW[i]*descMaxH[i]*bpp;
				boolean extracted = false;
				for (int j = 0; j < elements; ++j) {
					//	If the element is not required, continue.
					if (!(LSS == null || LSS[j])) {
						continue;
					}
					
					//	If the sequence is not the sequence the element 
					//	uses, continue.
					if (descSeq[j] != i) {
						continue;
					}

					//	Read data if necessary
					if (extracted == false) {
						switch (bpp) {
						//	8-bit
						case 1:
							byteData = new byte[databytes];
							// The whole block is read so the stream stays aligned.
							inputData.readFully(byteData);
							break;
						//	24-bit
						case 3:
							rgbData = new int[descMaxW[i]*descMaxH[i]];
							byteData = new byte[databytes];
							inputData.read(byteData);
							
							//	Extract ARGB
							k = 0;
							for (l = 0; l < rgbData.length; ++l) {
								//	Alpha blend mask at 0xFF000000
								rgbData[l] = 0xFF000000;
								// Each byte is masked after shifting to strip sign extension.
								rgbData[l] |= ((byteData[k++] << 16) & 0x00FF0000);
								rgbData[l] |= ((byteData[k++] << 8 ) & 0x0000FF00);
								rgbData[l] |= ((byteData[k++]    ) & 0x000000FF);
							}
							// Cleared so the 24-bit path carries only rgbData into
							// createFrameScaled.
							byteData = null;
							break;
						//	32-bit
						case 4:
							rgbData = new int[descMaxW[i]*descMaxH[i]];
							for (k = 0; k < rgbData.length; ++k) {
								rgbData[k] = inputData.readInt();
							}
							break;
						}
						extracted = true;
					}
					
					switch (bpp) {
					//	8-bit
					case 1:
						// Each loaded frame gets its own image, since the palette may differ per
						// frame.
						for (l = 0; l < numframes; ++l) {
							if (load_tmp[l] == false) {
								continue;
							}
							// From format version 2 on, bit l of the alpha byte says whether frame
							// l keeps transparency; only frames 0 to 7 can have a bit set.
							if (version >= 2) {
								//	One alpha bit per frame
								frames[l][j] = createFrame(descMaxW[i], 
									descMaxH[i], descTiling[j], byteData,
									palettes[palidx[l][descPal[j]]], 
									((descAlpha[j] & 0x000000FF) & (1 << l)) != 
										0x00000000, BW);
							} else {
								frames[l][j] = createFrame(descMaxW[i], 
									descMaxH[i], descTiling[j], byteData,
									palettes[palidx[l][descPal[j]]], true, BW);
							}
						}
						break;
					//	24-bit
					//	32-bit
					case 3:
					case 4:
						// True-colour images do not depend on the palette, so one image is built
						// and shared by all frames, loaded or not.
						frames[0][j] = createFrameScaled(descMaxW[i], descMaxH[i], 
							descDepth[i], descTiling[j], rgbData, BW);
						for (l = 1; l < numframes; ++l) {
							frames[l][j] = frames[0][j];
						}
						break;
					}
				}
				
				//	If the whole packet was not required for AU creation 
				//	then skip it.
				if ((!extracted) && extracted == false) {
					inputData.skipBytes(databytes);
				}
			}
			
			//	Close streams
			inputData.close();
			inputData = null;
		} catch (Exception e) {
			// Any read or format error leaves frames null; callers must check before drawing.
			frames = null;
			if (inputStream != null) {
				try { inputStream.close(); } catch (Exception suppress) { }
				inputStream = null;
			}
			if (inputData != null) {
				try { inputData.close(); } catch (Exception suppress) { }
				inputData = null;
			}
		}
	}
	
	/**
	 * Create a SpriteSheet image frame.
	 * 
	 * @param imageW	Image width.
	 * @param imageH	Image height.
	 * @param descTiling	Tiling information.
	 * @param byteData	Pixel data.
	 * @param palette	Colour palette.
	 * @param hasAlpha	Discard or not the alpha layer.
	 * @param BW		Whether to scale the image up by two.
	 */
	private static Image createFrame(int imageW, int imageH, byte descTiling,
			byte[] byteData, int[] palette, boolean hasAlpha, boolean BW) {
		//	Extract pixel data
		int[] rgbData = new int[imageW*imageH];
		int i = 0;
		int k = 0;
		// Bits 0 and 1 select rotation in 90 degree steps and bit 2 mirrors each row.
		switch (descTiling & 0x03) {
		//	Default encoding order
		case 0x00:
			//	Look at the buffer line by line
			for (i = 0; i < imageH; ++i) {
				//	Start position in the destination buffer
				k = ((descTiling & 0x04) == 0) ? 
					(i * imageW) : ((i+1) * imageW) - 1;
				//	Extract pixels for the line
				for (int j = 0; j < imageW; ++j) {
					// Palette indices past the palette length become fully transparent black.
					if ((byteData[i*imageW+j] & 0x000000FF) < palette.length) {
						rgbData[k] = palette[byteData[i*imageW+j] & 0x000000FF];
					} else {
					rgbData[k] = 0x00000000;
				}
					k = ((descTiling & 0x04) == 0) ? ++k : --k;
				}
			}
			break;
		//	Rotated by 90 degrees
		case 0x01:
			for (i = 0; i < imageH; ++i) {
				//	Start position in the destination buffer
				k = ((descTiling & 0x04) == 0) ? (imageH-i)-1 : i;
				//	Extract pixels for the line
				for (int j = 0; j < imageW; ++j) {
					// Palette indices past the palette length become fully transparent black.
					if ((byteData[i*imageW+j] & 0x000000FF) < palette.length) {
						rgbData[k] = palette[byteData[i*imageW+j] & 0x000000FF];
					} else {
						rgbData[k] = 0x00000000;
					}
					// Rotated output is imageH wide, so one source pixel step moves one
					// destination row down.
					k += imageH;
				}
			}
			break;
		//	Rotated by 180 degrees
		case 0x02:
			//	Fill the destination from bottom to the top
			for (i = imageH; i > 0; --i) {
				//	Start position in the destination buffer
				k = ((descTiling & 0x04) == 0) ? (i*imageW)-1 : (i-1)*imageW;
				//	Extract pixels for the line
				for (int j = 0; j < imageW; ++j) {
					if (byteData[(imageH-i)*imageW+j] < palette.length) {
						rgbData[k] = palette[byteData[(imageH-i)*imageW+j] & 0x000000FF];
					} else {
						rgbData[k] = 0x00000000;
					}
					k = ((descTiling & 0x04) == 0) ? --k : ++k;
				}
			}
			break;
		//	Rotated by 270 degrees
		case 0x03:
			for (i = imageH; i > 0; --i) {
				//	Start position in the destination buffer
				k = ((descTiling & 0x04) == 0) ? (imageH*imageW)-i : 
					(imageH*imageW)-((imageH-i))-1;
				//	Extract pixels for the line
				for (int j = 0; j < imageW; ++j) {
					if (byteData[(imageH-i)*imageW+j] < palette.length) {
						rgbData[k] = palette[byteData[(imageH-i)*imageW+j] & 0x000000FF];
					} else {
						rgbData[k] = 0x00000000;
					}
					k -= imageH;
				}
			}
			break;
		}
		
		//	Scale the image up by two
		if (BW) {
			// Four destination pixels per source pixel, each written as a 2x2 block.
			int[] scaled = new int[rgbData.length << 2];
			int rowW = ((descTiling & 0x01) == 0) ? imageW : imageH;
			int rows = rgbData.length / rowW;
			int src = 0;
			for (int row = 0; row < rows; ++row) {
				for (int col = 0; col < rowW; ++col) {
					// Destination rows are twice as wide and two are written per source row, so
					// one source row spans rowW<<2 entries.
					int dst = row * (rowW << 2) + (col << 1);
					scaled[dst] = rgbData[src];
					scaled[dst + 1] = rgbData[src];
					scaled[dst + (rowW << 1)] = rgbData[src];
					scaled[dst + (rowW << 1) + 1] = rgbData[src];
					++src;
				}
			}
			rgbData = scaled;
			imageW <<= 1;
			imageH <<= 1;
		}

		//	Create image
		if ((descTiling & 0x01) == 0) {
			// Odd rotations swap width and height.
			return Image.createRGBImage(rgbData, imageW, imageH, hasAlpha);
		} else {
			return Image.createRGBImage(rgbData, imageH, imageW, hasAlpha);
		}
	}

	/**
	 * Creates a SpriteSheet image frame.
	 * 
	 * @param imgW		Image width.
	 * @param imgH		Image height.
	 * @param bitDepth		Image bit depth.
	 * @param descTiling	Tiling information.
	 * @param byteData	Pixel data.
	 * @param BW		Whether to scale the image up by two.
	 */
	private static Image createFrameScaled(int imgW, int imgH, byte bitDepth, 
			byte descTiling, int[] byteData, boolean BW) {
		if (!BW) {
			// With no rotation or mirror the pixel array is passed through unchanged.
			if ((descTiling & 0x07) == 0) {
				// Only depth 2 keeps the alpha channel; 24-bit data is created opaque.
				if (bitDepth == 0x02) {
					return Image.createRGBImage(byteData, imgW, imgH, true);
				} else {
					return Image.createRGBImage(byteData, imgW, imgH, false);
				}
			} else {
				int[] rgbData = new int[imgW*imgH];
				int i = 0;
				int k = 0;
				switch (descTiling & 0x03) {
				//	Default encoding order
				case 0x00:
					//	Look at the buffer line by line
					for (i = 0; i < imgH; ++i) {
						//	Start position in the destination buffer
						k = ((descTiling & 0x04) == 0) ? (i * imgW) : 
							((i+1) * imgW) - 1;
						//	Extract pixels for the line
						for (int j = 0; j < imgW; ++j) {
							rgbData[k] = byteData[i*imgW+j];
							//	Not mirrored order
							if ((descTiling & 0x04) == 0) {
								k++;
							//	Mirrored order
							} else {
								k--;
							}
						}
					}
					break;
				//	Rotated by 90 degrees
				case 0x01:
					for (i = 0; i < imgH; ++i) {
						//	Start position in the destination buffer
						k = ((descTiling & 0x04) == 0) ? (imgH-i)-1 : i;
						//	Extract pixels for the line
						for (int j = 0; j < imgW; ++j) {
							rgbData[k] = byteData[i*imgW+j];
							k += imgH;
						}
					}
					break;
				//	Rotated by 180 degrees
				case 0x02:
					//	Fill the destination from bottom to the top
					for (i = imgH; i > 0; --i) {
						//	Start position in the destination buffer
						k = ((descTiling & 0x04) == 0) ? (i*imgW)-1 : 
							(i-1)*imgW;
						//	Extract pixels for the line
						for (int j = 0; j < imgW; ++j) {
							rgbData[k] = byteData[(imgH-i)*imgW+j];
							k = ((descTiling & 0x04) == 0) ? --k : ++k;
						}
					}
					break;
				//	Rotated by 270 degrees
				case 0x03:
					for (i = imgH; i > 0; --i) {
						//	Start position in the destination buffer
						k = ((descTiling & 0x04) == 0) ? 
							(imgH*imgW)-i : (imgH*imgW)-((imgH-i))-1;
						//	Extract pixels for the line
						for (int j = 0; j < imgW; ++j) {
							rgbData[k] = byteData[(imgH-i)*imgW+j];
							k -= imgH;
						}
					}
					break;
				}
				if ((descTiling & 0x01) == 0) {
					if (bitDepth == 0x02) {
						return Image.createRGBImage(rgbData, imgW, imgH, true);
					} else {
						return Image.createRGBImage(rgbData, imgW, imgH, false);
					}
				} else {
					if (bitDepth == 0x02) {
						return Image.createRGBImage(rgbData, imgH, imgW, true);
					} else {
						return Image.createRGBImage(rgbData, imgH, imgW, false);
					}
				}
			}
		} else {
			//	Buffer for scaled image
			int[] rgbData = null;
				
			//	Just scale the image
			if ((descTiling & 0x07) == 0) {
				//	Scaled image buffer
				rgbData = new int[(imgW*imgH)<<2];
				//	Scan horizontally
				for (int row = 0, col = 0, i = 0, j = 0, 
					myImgW2 = imgW<<1; row < imgH; row++) {
					for (col = 0, i = row*imgW+col; col < imgW; col++, 
						i = row*imgW+col) {
						// Doubled image row stride is imgW<<1, and each source row fills two rows,
						// hence row<<2 times imgW.
						j = ((row<<2)*imgW)+(col<<1);
						rgbData[j] = byteData[i];
						j++;
						rgbData[j] = byteData[i];
						// Moves from the top-right pixel of the 2x2 block to its bottom-left.
						j += myImgW2-1;
						rgbData[j] = byteData[i];
						j++;
						rgbData[j] = byteData[i];
					}
				}
				
				if ((descTiling & 0x01) == 0) {
					if (bitDepth == 0x02) {
						return Image.createRGBImage(rgbData, imgW<<1, imgH<<1,
							true);
					} else {
						return Image.createRGBImage(rgbData, imgW<<1, imgH<<1,
							false);
					}
				} else {
					if (bitDepth == 0x02) {
						return Image.createRGBImage(rgbData, imgH<<1, imgW<<1,
							true);
					} else {
						return Image.createRGBImage(rgbData, imgH<<1, imgW<<1,
							false);
					}
				}
			//	Mirror and scale the image
			} else {
				//	Extract pixel data
				//	Scaled image buffer
				rgbData = new int[(imgW*imgH)<<2];
				int i = 0;
				int k = 0;
				switch (descTiling & 0x3) {
				//	Default encoding order
				case 0x00:
					//	Look at the buffer line by line
					for (i = 0; i < imgH; ++i) {
						//	Start position in the destination buffer
						k = ((descTiling & 0x04) == 0) ? (i<<1)*imgW : 
							((i<<1)+1)*imgW-1;
						//	Extract pixels for the line
						for (int j = 0; j < imgW; ++j) {
							// k counts source-sized positions; shifting by one doubles it into the
							// scaled buffer, with the second row imgW<<1 further on.
							rgbData[k<<1] = byteData[i*imgW+j];
							rgbData[(k<<1)+1] = byteData[i*imgW+j];
							rgbData[(k<<1)+(imgW<<1)] = byteData[i*imgW+j];
							rgbData[(k<<1)+(imgW<<1)+1] = byteData[i*imgW+j];
							//	Not mirrored order
							if ((descTiling & 0x04) == 0) {
								k++;
							//	Mirrored order
							} else {
								k--;
							}
						}
					}
					break;
				//	Rotated by 90 degrees
				case 0x01:
					for (i = 0; i < imgH; ++i) {
						//	Start position in the destination buffer
						k = ((descTiling & 0x04) == 0) ? (imgH-i)-1 : i;
						//	Extract pixels for the line
						for (int j = 0; j < imgW; ++j) {
							rgbData[k<<1] = byteData[i*imgW+j];
							rgbData[(k<<1)+1] = byteData[i*imgW+j];
							rgbData[(k<<1)+(imgH<<1)] = byteData[i*imgW+j];
							rgbData[(k<<1)+(imgH<<1)+1] = byteData[i*imgW+j];
							k += imgH<<1;
						}
					}
					break;
				//	Rotated by 180 degrees
				case 0x02:
					//	Fill the destination from bottom to the top
					for (i = imgH; i > 0; --i) {
						//	Start position in the destination buffer
						k = ((descTiling & 0x04) == 0) ? ((i<<1)-1)*(imgW<<1)-2 
							: ((i-1)<<1)*(imgW<<1);
						//	Extract pixels for the line
						for (int j = 0; j < imgW; ++j) {
							rgbData[k] = byteData[(imgH-i)*imgW+j];
							rgbData[k+1] = byteData[(imgH-i)*imgW+j];
							rgbData[k+(imgW<<1)] = byteData[(imgH-i)*imgW+j];
							rgbData[k+(imgW<<1)+1] = byteData[(imgH-i)*imgW+j];
							k = ((descTiling & 0x04) == 0) ? k-2 : k+2;
						}
					}
					break;
				//	Rotated by 270 degrees
				case 0x03:
					for (i = imgH; i > 0; --i) {
						//	Start position in the destination buffer
						k = ((descTiling & 0x04) == 0) ? (imgW<<1)*(imgH<<1)-
							(i<<1) : (imgW<<1)*(imgH<<1)-(((imgH-i)<<1))-2;
						//	Extract pixels for the line
						for (int j = 0; j < imgW; ++j) {
							rgbData[k] = byteData[(imgH-i)*imgW+j];
							rgbData[k+1] = byteData[(imgH-i)*imgW+j];
							rgbData[k-(imgH<<1)] = byteData[(imgH-i)*imgW+j];
							rgbData[k-(imgH<<1)+1] = byteData[(imgH-i)*imgW+j];
							k -= imgH<<2;
						}
					}
					break;
				}
				if ((descTiling & 0x01) == 0) {
					if (bitDepth == 0x02) {
						return Image.createRGBImage(rgbData, imgW<<1, imgH<<1,
							true);
					} else {
						return Image.createRGBImage(rgbData, imgW<<1, imgH<<1,
							false);
					}
				} else {
					if (bitDepth == 0x02) {
						return Image.createRGBImage(rgbData, imgH<<1, imgW<<1, 
							true);
					} else {
						return Image.createRGBImage(rgbData, imgH<<1, imgW<<1,
							false);
					}
				}
			}
		}
	}
	
	/**
	 * Draw a frame of the animation.
	 * 
	 * @param g	Device.
	 * @param id	Of the element
	 * @param x	Position.
	 * @param y	Position.
	 */
	public final void drawFrame(Graphics g, int id, int x, int y) {
		// Anchor 20 is TOP|LEFT. Throws if frames is null after a failed load or frameIndex is
		// still -1.
		g.drawImage(frames[frameIndex][id], x, y, 20);
	}

	/**
	 * Get the frame the element ID is viewing.
	 * 
	 * @return Frame the ID is looking at.
	 */
	public final int getFrameIndex() {
		return this.frameIndex;
	}

	/**
	 * Set the frame the element id will use.
	 * 
	 * @param i	Frame index.
	 */
	public final void setFrameIndex(int i) {
		// No range check; the index must name a loaded frame or drawing fails.
		this.frameIndex = i;
	}
}
