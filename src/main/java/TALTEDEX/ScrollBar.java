package TALTEDEX;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical scroll bar drawn as nested rectangles: an outer background band, a slide-coloured
 * border, the inner background, then the slide. Slide position and size are percentages shifted
 * left by BIT_SHIFT.
 */
public class ScrollBar {

	public static final String N = "";

	/**
	 * Ten fraction bits, so 100 percent is stored as 102400.
	 */
	public final static int BIT_SHIFT = 10;


	private final int		SCROLLBAL_X_OFFSET = 1;

	private int		posX = 0, posY = 0;				/* pozíciója a képernyőn */
	private int		width = 0, height = 0;			/* mérete */
	private int		slidePositionPercentSHL;	/* csuszka pozíciója százalékban */
	private int		slideSizePercentSHL;		/* csuszka méret százalékban */
	private int		colorBackground;			/* háttér szín */
	private int		colorSlide;				/* scroll slide color */
	private int		externalOffset;				/* jobbra toljuk a pozíciót, megkeskenyitjük */
	private int		internalOffset;				/* belül a csuszkat kisebbre, keskenyebbre vesszük */
	private int		bordWidth;					/* csuszka kor köré legyen határvonal */

	/*------------------------------------------------------------------------*/
	public void paint( final Graphics graphicGFX ) {

		/* karima szinezése */
		graphicGFX.setColor(this.colorBackground);
		// In the width term, + binds tighter than <<, so the whole sum is doubled: internal 2,
		// external 1 and border 1 give width + 8.
		graphicGFX.fillRect(
			this.posX + SCROLLBAL_X_OFFSET - getInternalOffset() - getExternalOffset() - getBordWidth(),
			this.posY - getInternalOffset() - getBordWidth(),
			this.width + (getInternalOffset() + getExternalOffset() + getBordWidth() << 1),
			this.height + (getInternalOffset() + getBordWidth() << 1) );

		/* belső körvonal szinezése */
		graphicGFX.setColor(this.colorSlide);
		graphicGFX.fillRect(
			this.posX + SCROLLBAL_X_OFFSET - getInternalOffset() - getBordWidth(),
			this.posY - getInternalOffset() - getBordWidth(),
			this.width + (getInternalOffset() + getBordWidth()) * 2,
			this.height + (getInternalOffset() + getBordWidth()) * 2 );

		/* belső terület háttér szinezése */
		graphicGFX.setColor(this.colorBackground);
		graphicGFX.fillRect(
			posX + SCROLLBAL_X_OFFSET - getInternalOffset(),
			posY - getInternalOffset(),
			width + (getInternalOffset() << 1),
			height + (getInternalOffset() << 1) );

		/* csuszka kirajzolás */
		graphicGFX.setColor(this.colorSlide);
		// Shifted percent to pixels: 25 percent (25600) on a 200 px track gives 25600 * 200 / 100
		// >> 10 = 50. The + 1 keeps even a zero-size slide one pixel tall.
		graphicGFX.fillRect(
			posX + SCROLLBAL_X_OFFSET,
			posY + (this.slidePositionPercentSHL * this.height / 100 >> 10),
			this.width,
			(this.slideSizePercentSHL * this.height / 100 >> 10) + 1 );
	}

	/*------------------------------------------------------------------------*/
	/**
	 * Pozíció lekérdezése.
	 *
	 *@return		effektív X pozíció.
	 */
	public int getPosX		( ) {	return posX;			}

	/**
	 * Pozíció lekérdezése.
	 *
	 *@return		effektív Y pozíció.
	 */
	public int getPosY		( ) {	return posY;			}

	/**
	 * Szélesség lekérdezése.
	 *
	 *@return		effektív szélesség.
	 */
	public int getWidth		( ) {	return width;			}

	/**
	 * Magasság lekérdezése.
	 *
	 *@return		effektív magasság.
	 */
	public int getHeight	( ) {	return height;			}

	/*------------------------------------------------------------------------*/
	/**
	 * Csuszka méret beállítása.
	 *
	 *@param		slideSize_ A beállítandó méret
	 */
	public void setSlideSize	( final int slideSize_ ) {	slideSizePercentSHL = slideSize_;		}

	/**
	 * Egy értékből a teljes méret százalékát számolja, BIT_SHIFT bittel eltolva.
	 *
	 *@param		currentValue_ pozíció
	 *@param		tottal_ total méret
	 *
	 *@return		visszatér az értékkel!
	 */
	public static int calculatePercentSHL( final int currentValue_, final int tottal_ ) {
		// Example: 50 of 200 gives (5000 << 10) / 200 = 25600, which is 25 percent. tottal_ of 0
		// throws ArithmeticException. currentValue_ above 20971 overflows int before the division.
		return ((currentValue_ * 100) << BIT_SHIFT) / tottal_;
	}

	/**
	 * Csuszka pozíció beállítása.
	 *
	 *@param		slidePosition_ A beállítandó pozíció
	 */
	public void setSlidePosition( final int slidePosition_ ) {	slidePositionPercentSHL = slidePosition_;	}

	/**
	 * Csuszka pozíció lekérdezése
	 *
	 *@return		a beállított pozíciót kapod
	 */
	public int getSlidePosition()
	{
		return slidePositionPercentSHL;
	}

	/**
	 * Csuszka méret lekérdezése
	 *
	 *@return		a beállított méretet kapod
	 */
	public int getSlideSize	()
	{	return slideSizePercentSHL;	}

	/**
	 * Beállítja a Scrollbar méretét, pozícóját.
	 *
	 *@param		x_			pozíció
	 *@param		y_			pozíció
	 *@param		width_		méret
	 *@param		height_		méret
	 */
	public void setLayout( final int x_, final int y_, final int width_, final int height_ )
	{
		// Replaces the inner layout outright. Any shrink done earlier by the offset setters is
		// lost, while paint still adds the offsets outward.
		posX = x_;
		posY = y_;
		width = width_;
		height = height_;
	}

	/*------------------------------------------------------------------------*/
	/**
	 * Scrollbar háttér színének beállítása.
	 *
	 *@param		colorBackground_ A háttér hexa RGB kódja.
	 */
	public void setColorBackground	( final int colorBackground_ )
	{	colorBackground = colorBackground_;		}

	/**
	 * Csuszka színének beállítása.
	 *
	 *@param		colorSlide_ A csuszka hexa RGB kódja.
	 */
	public void setColorSlide		( final int colorSlide_ )
	{	colorSlide = colorSlide_;				}

	/**
	 * Külső offset beállítása
	 *
	 *@param		externalOffset_ pixelben.
	 */
	public void setExternalOffset	( final int externalOffset_ )
	{
		// Works on the current layout, so offsets must be set after setLayout, and repeated calls
		// add up. For example, x 100, width 10 and offset 2 give x 102 and width 6.
		externalOffset = externalOffset_;
		/* sáv jobbra tolása */
		posX += getExternalOffset();
		/* sáv méret kicsinsítése, hogy külsőleg a szélein ne lóghasson ki */
		width -= (getExternalOffset() << 1);
	}

	/**
	 * Belső offset beállítása
	 *
	 *@param		internalOffset_ pixelben.
	 */
	public void setInternalOffset	( final int internalOffset_ )
	{
		// Same pattern as the external offset, but on both axes.
		internalOffset = internalOffset_;
		posX += getInternalOffset();
		posY += getInternalOffset();
		width -= (getInternalOffset() << 1);
		height -= (getInternalOffset() << 1);
	}

	/**
	 * Határvonal szélesség beállítása
	 *
	 *@param		bordWidth_ pixelben.
	 */
	public void setBordWidth( final int bordWidth_ )
	{
		/* határvonal szélesség */
		bordWidth = bordWidth_;

		// Same pattern for the border. After all three setters, each side has moved in by the sum
		// of the three values.
		posX += getBordWidth();
		posY += getBordWidth();
		width -= (getBordWidth() << 1);
		height -= (getBordWidth() << 1);
	}

	/*------------------------------------------------------------------------*/
	/* self encapsulation */

	/**
	 * Get external offset.
	 *
	 *@return		A beállított érték.
	 */
	public int getExternalOffset( )
	{
		return this.externalOffset;
	}

	/**
	 * Get internal offset.
	 *
	 *@return		A beállított érték.
	 */
	public int getInternalOffset( )

	{
		return this.internalOffset;
	}

	/**
	 * Bord offset.
	 *
	 *@return		A beállított érték.
	 */
	public int getBordWidth( )
	{
		return bordWidth;
	}

	/*------------------------------------------------------------------------*/

}
