/*
 * Static helpers for a MIDP game: seeded random integers, a check for bundled resources, gradient
 * fills and partly filled gradient bars, image doubling, and time and number formatting. One
 * shared Random serves every getRandom call, so calling setRandomSeed with the same seed repeats
 * the later sequence. The gradient methods draw one-pixel strips and step the colour linearly per
 * strip. Only drawGradientBarH uses the static auxR, auxG and auxB fields, as scratch values for
 * each column's colour.
 */
package WelbeLia;

import TorbeRix.C;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Util{
	public static final String			N			= "";
	
	private static Random random = new Random();
	private static int					auxR, auxG, auxB;	
	
	public static void setRandomSeed(final int seed_){
		random.setSeed(seed_);
	}
	
	public static int getRandom(final int min_, final int max_){
		// Result lies in min_..max_ inclusive and expects max_ >= min_; with min 3 and max 5 the
		// remainder is 0..2, giving 3..5.
		return min_ +  (Math.abs(random.nextInt()) % (1+max_-min_));
	}
	
	public static boolean fileExists(final String fullPath_){
		// The path is resolved against the midlet's class, and a null stream means no such
		// resource. The stream is opened only to test that it exists, and an error on close is
		// ignored.
		final InputStream in = C.getMidlet().getClass().getResourceAsStream(fullPath_);
		if(in == null) return false;
		try{
			in.close();
		}catch(final IOException e){}
		return true;
	}
	
	public static void drawGradientV(final Graphics g_, final int x_, final int y_, final int width_, final int height_, final int color1_,
			final int color2_){
		int r1 = (color1_ & 0xFF0000) >> 16;
		int g1 = (color1_ & 0x00FF00) >> 8;
		int b1 = (color1_ & 0x0000FF);
		int r2 = (color2_ & 0xFF0000) >> 16;
		int g2 = (color2_ & 0x00FF00) >> 8;
		int b2 = (color2_ & 0x0000FF);
		
		// Row i takes i/height_ of the colour distance, with the multiply done before the divide,
		// so the first row is exactly color1_ and the last stops one step short of color2_. With
		// height 4 and red going from 0 to 100, the rows are 0, 25, 50, 75.
		for(int i =0; i < height_; i++){
			g_.setColor(r1 + ((r2 - r1) * i/height_), g1 + ((g2 - g1) * i/height_), b1 + ((b2 - b1) * i/height_));
			g_.fillRect(x_, y_ + i, width_, 1);
		}
	}
	
	public static void drawGradientH(final Graphics g_, final int x_, final int y_, final int width_, final int height_, final int color1_,
			final int color2_){
		int r1 = (color1_ & 0xFF0000) >> 16;
		int g1 = (color1_ & 0x00FF00) >> 8;
		int b1 = (color1_ & 0x0000FF);
		int r2 = (color2_ & 0xFF0000) >> 16;
		int g2 = (color2_ & 0x00FF00) >> 8;
		int b2 = (color2_ & 0x0000FF);
		
		for(int i =0; i < width_; i++){
			g_.setColor(r1 + ((r2 - r1) * i/width_), g1 + ((g2 - g1) * i/width_), b1 + ((b2 - b1) * i/width_));
			g_.fillRect(x_ + i, y_, 1, height_);
		}
	}
	
	public static void drawGradientBarH(final Graphics g_, final int x_, final int y_, final int width_, final int height_,
			final int color1_, final int color2_, int percentage_, final int alignement_){
		if(percentage_ > 100) percentage_ = 100;
		int r1 = (color1_ & 0xFF0000) >> 16;
		int g1 = (color1_ & 0x00FF00) >> 8;
		int b1 = (color1_ & 0x0000FF);
		final int r2 = (color2_ & 0xFF0000) >> 16;
		final int g2 = (color2_ & 0x00FF00) >> 8;
		final int b2 = (color2_ & 0x0000FF);
		if((alignement_ & 4) != 0 || (alignement_ & 8) != 0){ //Horizontal alignment flags
			// The bar starts at x_ with RIGHT (8) and ends at x_ otherwise; colours run from its
			// first column either way.
			final int end = (width_ * percentage_)/100;
			
			for(int i = 0; i < end; i++){
				// The step divides by width_, not by end, so a partial bar shows only the start of
				// the gradient. At 50% its last column is about halfway between the two colours.
				auxR = r1 + ((r2 - r1) * i/width_);
				auxG = g1 + ((g2 - g1) * i/width_);
				auxB = b1 + ((b2 - b1) * i/width_);
				// x ^ x is zero, so a negative component is clamped to 0.
				if(auxR < 0) auxR ^= auxR; //No neg
				if(auxG < 0) auxG ^= auxG;
				if(auxB < 0) auxB ^= auxB;
				g_.setColor(auxR, auxG, auxB);
				g_.fillRect(((alignement_ & 8) != 0) ? x_ + i : x_ - end + i, y_, 1, height_);
			}
		}
		else if((alignement_ & 0x10) != 0 ||  (alignement_ & 0x20) != 0){ //Vertical alignment flags
			// Each column spans the full width with the gradient running left to right. Its height
			// is scaled by the percentage and grows down from y_ with BOTTOM (0x20), otherwise up
			// to end at y_.
			for(int i = 0; i < width_; i++){
				g_.setColor(r1 + ((r2 - r1) * i/width_), g1 + ((g2 - g1) * i/width_), b1 + ((b2 - b1) * i/width_));
				if((alignement_ & 0x20) != 0){
					g_.fillRect(x_ + i, y_, 1, (height_ * percentage_)/100);
				}
				else{
					g_.fillRect(x_ + i, y_ - (height_ * percentage_)/100, 1, (height_ * percentage_)/100);
				}
			}
		}
	}
	
	public static void drawGradientBarV(final Graphics g_, final int x_, final int y_, final int width_, final int height_, final int color1_,
			final int color2_, int percentage_, final int alignement_){
		if(percentage_ > 100) percentage_ = 100;
		final int r1 = (color1_ & 0xFF0000) >> 16;
		final int g1 = (color1_ & 0x00FF00) >> 8;
		final int b1 = (color1_ & 0x0000FF);
		final int r2 = (color2_ & 0xFF0000) >> 16;
		final int g2 = (color2_ & 0x00FF00) >> 8;
		final int b2 = (color2_ & 0x0000FF);
		
		if((alignement_ & 0x20) != 0 || (alignement_ & 0x10) != 0){ //Vertical alignment flags
			// The bar starts at y_ with BOTTOM (0x20) and ends at y_ otherwise.
			final int end = (height_ * percentage_)/100;
			
			for(int i = 0; i < end; i++){
				g_.setColor(r1 + ((r2 - r1) * i/height_), g1 + ((g2 - g1) * i/height_), b1 + ((b2 - b1) * i/height_));
				g_.fillRect(x_, ((alignement_ & 0x20) != 0) ? y_ + i : y_ - end + i, width_, 1);
			}
		}
		else if((alignement_ & 4) != 0 ||  (alignement_ & 8) != 0){ //Horizontal alignment flags
			// Each row spans the full height with the gradient running top to bottom. Its width is
			// scaled, extending right from x_ with flag 8, otherwise leftward to end at x_.
			for(int i = 0; i < height_; i++){
				g_.setColor(r1 + ((r2 - r1) * i/height_), g1 + ((g2 - g1) * i/height_), b1 + ((b2 - b1) * i/height_));
				if((alignement_ & 8) != 0){
					g_.fillRect(x_, y_ + i, (width_ * percentage_)/100, 1);
				}
				else{
					g_.fillRect(x_ - (width_ * percentage_)/100, y_ + i, (width_ * percentage_)/100, 1);
				}
			}
		}
	}
	
	public static int getRGB(final int red_, final int green_, final int blue_){
		// Components are expected in 0..255, since larger values spill into the neighbouring byte.
		// The top byte is left zero.
		return 0 | (red_ << 16) | (green_ << 8) | (blue_);
	}
	
	public static Image doubleSizeImage(final Image image_){
		final int[] sourceRGB = new int[image_.getWidth() * image_.getHeight()]; 
		image_.getRGB(sourceRGB, 0, image_.getWidth(), 0, 0, image_.getWidth(), image_.getHeight());
		
		//x -> xx 	xx		x
		//     -> --	-- <- 	--
		final int[] newRGB = new int[(image_.getWidth() * image_.getHeight()) << 2];
		// currentLine is the width of a destination row (2w). Each source pixel fills two columns
		// in the current row and the same two in the row below. After a source row, the index
		// skips that duplicated row: with w = 3, row 0 fills 0..5 and 6..11, then currentIndex
		// moves from 6 to 12.
		int currentIndex = 0, sourceIndex = 0;
		int currentLine = image_.getWidth() << 1;
		
		for(int line_i =0; line_i < image_.getHeight(); line_i++){
			for(int pixel_i =0; pixel_i < image_.getWidth(); pixel_i++){
				final int sourceRGBValue = sourceRGB[sourceIndex++];
				newRGB[currentIndex] = sourceRGBValue;
				newRGB[currentIndex + currentLine] = sourceRGBValue;
				currentIndex++;
				newRGB[currentIndex] = sourceRGBValue;
				newRGB[currentIndex + currentLine] = sourceRGBValue;
				currentIndex++;
			}
			
			currentIndex += currentLine;
		}
		
		// Passing true keeps the source pixels' alpha.
		return Image.createRGBImage(newRGB, image_.getWidth() << 1, image_.getHeight() << 1, true);
	}
	
	/** Returns a time in the form 01:43 (for 1.43min) */
	public static String timeToString(final int milis_){ //0h0m <- the h is included in the minutes...
		// 103500 ms gives 103 s, so mins 1 and secs 43, which formats as "01:43". Minutes are not
		// wrapped at 60, so 3700000 ms gives "61:40".
		final int secs = milis_/1000;
		final int mins = secs/60;
		final int text_secs = secs%60;
		
		String newString = "";
		
		//0h0m -> Minutes
		if(mins < 10) newString += '0';
		newString += mins + ":";
		
		//0h0m -> Seconds
		if(text_secs  < 10) newString += '0';
		newString += text_secs;
		return newString;
	}
	
	/** Returns a string with a number formatted into a requested size */
	public static String numberToString(final int x_, int size_){
		// A '0' is prepended until the length reaches size_, so 7 with size 3 gives "007". A size_
		// shorter than the number leaves it unchanged.
		String out = N+x_;
		
		while(size_ > out.length()){
			out = 0 + out; //Left pads with a "0"
			size_--;
		}
		
		return out;
	}
	
}
