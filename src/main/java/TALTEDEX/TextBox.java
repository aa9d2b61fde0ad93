package TALTEDEX;

import TorbeRix.Txt;

import javax.microedition.lcdui.Graphics;

/**
 * Text area that takes pre-split lines or wraps a single array through Txt. It scrolls vertically
 * with a ScrollBar once the text is taller than the box.
 */
public class TextBox {

	public static final String N = "";

	/* saftext bázisa */
	private Txt			saftext = null;

	/* szöveg */
	private char[]		text;						/* teljes szöveg */
	private char[][]	txt;						/* tördelt szöveg */
	/**
	 * Never positive: 0 is the top, and scrolling down makes it more negative. Fixed point with
	 * ScrollBar.BIT_SHIFT fraction bits.
	 */
	public int		verticalOffsetF	 = 0;				/* szöveg függőleges eltolása, BIT_SHIFT bittel eltolva */
	private int			textRows;					/* szövegsorok száma */
	private int			textHeight;					/* javitott csúszkához */
	private int			textAlignment;				/* szöveg elhelyezkedése saften belül */

	/* Layout */
	private int			positionX;					/* x pozíció */
	private int			positionY;					/* y pozíció */
	private int			width;						/* szélessség saften belül */
	private int			height;						/* magasság saften belül */

	/* scroll */
	private boolean		isScrollBar;				/* a szöveg alapján kellett csuszka */
	private boolean		isScorllBarVisible;			/* csuszkát ki kell rajzolni, vagy nem */
	private ScrollBar	scrollBar;					/* ha szükséges az, akkor jobboldalt */


	/* szöveg rajzolási szélesség ráhagyása */
	private final int	TXT_WIDTH_OFFSET = 3;

	/*------------------------------------------------------------------------*/
	/*
	 * Saftext init
	 */
	public void init (final Txt saftext_) {

		// Must run before setText, the scroll calls and paint, since all of them use saftext or
		// scrollBar.
		this.scrollBar = new ScrollBar() ;
		this.saftext = saftext_;

	}

	/*------------------------------------------------------------------------*/

	/*
	 * Szöveg beállítása, mely 2D-s char tömbben érkezik.
	 *
	 * @param txt_ tördelt szöveg
	 */
	public void setText (final char[][] txt_) {

		/* scrollbar y offzet üritése */
		this.verticalOffsetF = 0;

		/* azonositók defaultba */
		this.text	= null;

		// getText returns null after this overload. textHeight is rows times font height plus 1,
		// so 5 rows of 12 px give 61. txt_ must not be null.
		this.txt = txt_;
		this.textRows = this.txt.length;										/* n db sor */
		this.textHeight = this.textRows * this.saftext.getFont().getFontHeight();	/* amekkora ennyi sor */
		this.textHeight++;
	}

	/*
	 * Szöveg beállítása, mely 1D-s char tömbben érkezik.
	 *
	 * @param text_ teljes szöveg
	 */
	public void setText (final char text_[]) {

		/* ha már null volt */
		if (text_ == null) return;

		/* scrollbar y offzet üritése */
		this.verticalOffsetF = 0;

		/* azonositók defaultba */
		this.text	= text_;

		/* szöveg feldarabolása */
		this.txt = saftext.splitText(this.text,' ',this.width);

		// The text was wrapped at the current width, so setWidth must come first. A null argument
		// returns early and keeps the previous text.
		this.textRows = this.txt.length;										/* n db sor */
		this.textHeight = this.textRows * saftext.getFont().getFontHeight();	/* amekkora ennyi sor */
		this.textHeight++;
	}

	/*------------------------------------------------------------------------*/

	/*
	 * Poziciok ellekrdezese.
	 *
	 * @return		effektiv poziciok
	 */
	public int getPosX(){return this.positionX;}
	public int getPosY(){return this.positionY;}

	/*
	 * Meret lekerdezes.
	 *
	 *@return		effektiv meret
	 */
	public int getWidth(){return this.width;}
	public int getHeight(){return this.height;}

	/*
	 * Az aktualis szoveg
	 *
	 *@return		szoveg
	 */
	public char[] getText(){return this.text;}

	/*
	 * Az aktualis szoveg magassaga
	 *
	 *@return		szoveg magassag
	 */
	public int getTextHeight(){return this.textHeight;}

	/*------------------------------------------------------------------------*/

	/*
	 * Beálítja a szoveg x poziciojat
	 *
	 * @param a beálítandó érték
	 */
	public void  setPositionX(int X_){this.positionX = X_;}
	public void  setPositionY(int Y_){
		this.positionY = Y_;
		// Keeps the bar's x and size and re-adds the internal offset and border to the new Y. This
		// only happens after calculateSlideSize has turned scrolling on.
		if (this.isScrollBar) this.scrollBar.setLayout(
					scrollBar.getPosX(),this.positionY + scrollBar.getInternalOffset() + scrollBar.getBordWidth(),
					scrollBar.getWidth(),scrollBar.getHeight());
		}

	/* Beállítja a saften méretét
	 *
	 * @param a beálítandó érték
	 */
	public void  setWidth (final int width_) {this.width = width_;}
	public void  setHeight(final int height_){this.height = height_;}

	/*
	 * Szoveg igazitasa
	 *
	 * @param		igazitas jelzobitjei
	 */
	public void  setTextAlignment(	int align_)	{ this.textAlignment = align_; }
	public void  setScrollBarVisibility(	final boolean visibility_) { this.isScorllBarVisible = visibility_ ; }

	/*------------------------------------------------------------------------*/
	/*
	 * A rajzolás.
	 *@param kontext graphics
	 */
	public void paint( Graphics graphicGFX_ ) {

		// Scrolling text always starts at the top. Alignment shifts only text that fits: height
		// 100, text 61 and VCENTER give 19.
		int anchoredFromY = 0;

		if (this.isScrollBar) {
			if (this.isScorllBarVisible) this.scrollBar.paint(graphicGFX_);

		}
		else {
			/* igazítás szoveg elhelyezkedése */
			if ((this.textAlignment & Graphics.VCENTER ) != 0)
				anchoredFromY = (this.height - this.textHeight) >> 1;
			else if ((this.textAlignment & Graphics.BOTTOM ) != 0)
				anchoredFromY = this.height - this.textHeight;

		}

		/* szöveg kirajzolás */
		saftext.drawTextInRegion(	graphicGFX_, this.txt,
									this.positionX,
									(this.positionY + anchoredFromY),
									this.width + TXT_WIDTH_OFFSET, this.height,
									this.verticalOffsetF >> ScrollBar.BIT_SHIFT,
									this.textAlignment);

	}

	/*------------------------------------------------------------------------*/
	/*
	 *
	 * Scroll text box
	 *
	 */

	/* Szöveg görgetése felfelé. */
	public void  scrollUp		( final int abs_		) {

		/* ha nincs görgetés */
		if (!this.isScrollBar)  return;

		/* Params */
		this.verticalOffsetF += abs_;

			/* felső határ */
		if (verticalOffsetF > 0)  this.verticalOffsetF ^= this.verticalOffsetF;

		/* csuszka pozíció állítása */
		this.scrollBar.setSlidePosition(ScrollBar.calculatePercentSHL(-(verticalOffsetF>>ScrollBar.BIT_SHIFT), this.textHeight));

	}

	/**
	 * The scroll step is abs_ times precision_ shifted right by BIT_SHIFT, so 4 * 2048 >> 10 = 8
	 * fixed-point units. A precision of 0 or less moves by 1 unit, which is 1/1024 pixel.
	 */
	public void  scrollUp		( final int abs_, final int precision_ ) {
		int p;
		if (precision_ > 0)	p = (abs_ *precision_) >> ScrollBar.BIT_SHIFT;
		else				p = 1; /* alap görgetés */

		scrollUp(p);
	}

	/**
	 * The offset bottoms out at -(textHeight - height) pixels, so the last row ends at the bottom
	 * edge. For example, text 61 in a box of 40 stops at -21 << 10.
	 */
	public void  scrollDown		( final int abs_		) {

		/* ha nincs görgetés */
		if (!this.isScrollBar) return;

		/* Params */
		this.verticalOffsetF -= abs_;

			/* alsó határ */
		if (verticalOffsetF >> ScrollBar.BIT_SHIFT < -(this.textHeight-this.height))
						this.verticalOffsetF = -(this.textHeight-this.height)<<ScrollBar.BIT_SHIFT;
		/* csuszka pozíció állítása */
		this.scrollBar.setSlidePosition(ScrollBar.calculatePercentSHL(-(verticalOffsetF>>ScrollBar.BIT_SHIFT), this.textHeight));
	}

	/**
	 * Same step conversion as the two-argument scrollUp.
	 */
	public void  scrollDown		( final int abs_, final int precision_ ) {
			int p;
			if (precision_ > 0)	p = (abs_ *precision_) >> ScrollBar.BIT_SHIFT;
			else				p = 1; /* alap görgetés */

			scrollDown(p);

	}
	/* Görgetés visszaállítása. */
	public void  scrollReset	( ) {
		this.verticalOffsetF = 0;
		if (this.isScrollBar) this.scrollBar.setSlidePosition(ScrollBar.calculatePercentSHL(0, this.textHeight));
	}

	/* Scrollbar aktiválódott */
	public boolean isScroll		( ) { return isScrollBar; }

	/* Lefelé még görgethető */
	public boolean isScrollDown ( ) { return isScrollBar && ((verticalOffsetF>>ScrollBar.BIT_SHIFT)>0-(this.textHeight-this.height)); }

	/* Felfelé még görgethető */
	public boolean isScrollUp	( ) { return isScrollBar && (verticalOffsetF<0); }

	/*------------------------------------------------------------------------*/
	/*
	 *
	 * ScrollBar
	 *
	 */

	/*
	 *	Megnézi, ha a szöveg magasabb mint a saften, szólunk a scrollbar-nak,
	 *	hogy magasabb a szöveg
	 */
	public void calculateSlideSize(){
		// Call this after setText and setHeight. Text taller than the box turns scrolling on with
		// slide size height/textHeight: 40 of 61 gives (4000 << 10) / 61 = 67147, about 65.6
		// percent.
		if (this.textHeight > this.height) {
			this.isScrollBar = true;
			this.scrollBar.setSlideSize(ScrollBar.calculatePercentSHL(this.height,this.textHeight));
			this.scrollBar.setSlidePosition(ScrollBar.calculatePercentSHL(-(verticalOffsetF>>ScrollBar.BIT_SHIFT), this.textHeight));
		}
		else {  this.isScrollBar = false; this.verticalOffsetF = 0;	}
	}

	/**
	 * Places the bar right after the text area, so positionX and width must be set first. Call
	 * this before setScrollBarParameters, whose offsets shift this layout.
	 */
	public void setScrollBarSize(int scrollW_, int scrollH_) {
		this.scrollBar.setLayout(this.positionX + this.width,
								 this.positionY, scrollW_, scrollH_);
	}

	/**
	 * Order matters, since each offset setter moves and shrinks the layout left by the previous
	 * one.
	 */
	public void setScrollBarParameters(int scrExtInt_, int scrInt_, int scrBord_, int colScroll_, int colBack_) {
		this.scrollBar.setExternalOffset(scrExtInt_);
		this.scrollBar.setInternalOffset(scrInt_);
		this.scrollBar.setBordWidth(scrBord_);
		this.scrollBar.setColorSlide(colScroll_);
		this.scrollBar.setColorBackground(colBack_);
	}
	/*
	 * Frissíti a fontot
	 */
	public void setFontPalette (final int primary_) {

		 this.saftext.getFont().gfx.setPalettesSetCurrent(primary_);

	}



}
