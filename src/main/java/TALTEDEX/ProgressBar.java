/*
 * Draws a full-screen loading display with a progress indicator that moves forward in whole
 * stages. init turns the layout numbers into pixels and anchor flags and packs each colour triple,
 * and paint reads those fields on every frame. setNumberOfStages, resetStage and tickStage count
 * the progress, and paint turns that count into a percentage. When an Anim is attached through
 * setGfx, paint draws its frames instead of the rectangle bar. flushGfx drops the Anim, and the
 * rectangle path takes over again.
 */
package TALTEDEX;

import TorbeRix.Anim;
import TorbeRix.C;

import WelbeLia.Mat;
import WelbeLia.Util;

import javax.microedition.lcdui.Graphics;

public class ProgressBar {

	public static final String N = "";

	private int		positionX, positionY;		/* a pozícióra */
	private int		graphicsPositionX;			/* a grafikának */
	private int		graphicsPositionY;			/* a grafikához */
	private int		width, height;				/* méret */
	private int		anchorPoint;				/* anchor pont */
	private int		backgroundColor;			/* háttér szín */
	private boolean	isBackgroundVisible;		/* látszik-e a háttér */
	private int		borderColor;				/* határvonal szín */
	private boolean	isBorderVisible;			/* látszik-e a határvon */
	private int		gradientColor1;				/* szint átmenet */
	private int		gradientColor2;				/* szint átmenet */
	private boolean	isGradientHorizontal;		/* szint átmenet iránya */
	private int		screenColor;				/* a képernyőt kitöltő szín */
	/**
	 * When this is non-null, paint draws frames of the animation at the graphics position and
	 * ignores the rectangle layout, anchor and colour fields.
	 */
	private Anim	graphics;					/* ha van grafika */
	private boolean	isVisible;					/* a teljes progress bar megmutasása */

	/**
	 * paint divides by this value, so it must be set to a non-zero value before the first visible
	 * paint.
	 */
	private int		numberOfProgressStages;		/* a szakaszok száma */
	private int		progressStage;				/* melyik szakasznál tart */

	/* Inicializálás */
	public void init(	final int positionX_,		final int positionXType_,			/* a pozícióra */
						final int positionY_,		final int positionYType_,
						final int anchor_,			final int anchorType_,				/* anchor pont */
						final int width_,			final int widthType_,				/* méret */
						final int height_,			final int heightType_,
						final int backVisibility_,	final int backColorR_,				/* háttér szín */
													final int backColorG_,
													final int backColorB_,
						final int drawBorder_,		final int borderColorR_,			/* határvonal */
													final int borderColorG_,
													final int borderColorB_,
						final int colorGradient1R_,	final int colorGradient1G_,			/* szint átmenet */
													final int colorGradient1B_,
						final int colorGradient2R_,	final int colorGradient2G_,			/* szint átmenet */
													final int colorGradient2B_,
						final int isGradientHz_,																/* szint átmenet iránya */
						final int colorFullR_,		final int colorFullG_,				/* képernyőt kitöltő szín */
													final int colorFullB_,
						final int graphicsPositionX_,final int graphicsPositionXType_,	/* a grafika pozícióját meghatározza */
						final int graphicsPositionY_,final int graphicsPositionYType_)					/* fenti megfelélője de az Y-ra */
	{
		// Every init turns visibility on, even after an earlier visibilityToggle(false).
		isVisible = true;

		// Type 0 scales the raw value by C.twiceOnDoublePix(). Any other type takes it as a share
		// of the screen width through Mat.percentOf. The same rule is used for Y, width, height
		// and the graphics position.
		switch( positionXType_ )
		{
		case 0:
			this.positionX = positionX_ * C.twiceOnDoublePix();
			break;
		default:
			this.positionX = Mat.percentOf( positionX_, C.getScreenWidth() );
			break;
		}

		switch( positionYType_ )
		{
		case 0:
			this.positionY = positionY_ * C.twiceOnDoublePix();
			break;
		default:
			this.positionY = Mat.percentOf( positionY_, C.getScreenHeight() );
			break;
		}

		switch( widthType_ )
		{
		case 0:
			this.width = width_ * C.twiceOnDoublePix();
			break;
		default:
			this.width = Mat.percentOf( width_, C.getScreenWidth() );
			break;
		}

		switch( heightType_ )
		{
		case 0:
			this.height = height_ * C.twiceOnDoublePix();
			break;
		default:
			this.height = Mat.percentOf( height_, C.getScreenHeight() );
			break;
		}

		// Cleared first because the two switches below OR one horizontal and one vertical flag
		// into it. An unknown code adds no flag, and paint then treats the bar as left or top
		// anchored.
		this.anchorPoint = 0;
		switch( anchor_ )
		{
		case 0:
			this.anchorPoint |= Graphics.HCENTER;
			break;
		case 1:
			this.anchorPoint |= Graphics.LEFT;
			break;
		case 2:
			this.anchorPoint |= Graphics.RIGHT;
			break;
		default:	/* no action */
			break;
		}
		switch( anchorType_ )
		{
		case 0:
			this.anchorPoint |= Graphics.VCENTER;
			break;
		case 1:
			this.anchorPoint |= Graphics.TOP;
			break;
		case 2:
			this.anchorPoint |= Graphics.BOTTOM;
			break;
		default:	/* no action */
			break;
		}

		this.isBackgroundVisible = ( backVisibility_ != 0 );
		this.backgroundColor = Util.getRGB(backColorR_, backColorG_, backColorB_);

		this.isBorderVisible = ( drawBorder_ != 0 );
		this.borderColor = Util.getRGB(borderColorR_, borderColorG_, borderColorB_);

		// A value of 0 selects horizontal.
		this.isGradientHorizontal = ( isGradientHz_ == 0 );
		this.gradientColor1 = Util.getRGB(colorGradient1R_, colorGradient1G_, colorGradient1B_);
		this.gradientColor2 = Util.getRGB(colorGradient2R_, colorGradient2G_, colorGradient2B_);

		this.screenColor = Util.getRGB(colorFullR_, colorFullG_, colorFullB_);


		/* graphics, ha van */
		switch (graphicsPositionXType_)
		{
		case 0:
			graphicsPositionX = graphicsPositionX_ * C.twiceOnDoublePix();
			break;
		default:
			graphicsPositionX = Mat.percentOf(graphicsPositionX_,C.getScreenWidth());
			break;
		}
		switch ( graphicsPositionYType_)
		{
		case 0:
			graphicsPositionY = graphicsPositionY_ * C.twiceOnDoublePix();
			break;
		default:
			graphicsPositionY = Mat.percentOf(graphicsPositionY_, C.getScreenHeight());
			break;
		}
	}

	/*------------------------------------------------------------------------*/
	public void paint( 	final Graphics graphics_ )
	{
		// A hidden bar draws nothing, not even the screen fill.
		if ( !isVisible )	return;


		/* Képernyő háttér. */
		graphics_.setColor(this.screenColor);
		// Covers the whole screen before anything else is drawn. The percent computed next uses
		// integer division, so stage 3 of 8 gives 300 / 8 = 37.
		graphics_.fillRect( 0, 0, C.getScreenWidth(), C.getScreenHeight() );

		/* Folyamat 0-100 között. */
		final int percent = (progressStage * 100) / this.numberOfProgressStages;

		/* Rajzolás. */
		/*-----------------------------------------------------------------*/


		if (this.graphics != null)
		{
			/* háttér - grafika */
			this.graphics.drawFrame(graphics_, 0, 0,0, this.graphicsPositionX, this.graphicsPositionY,0);

			/* progressbar - grafika */
			/* Effektív kezdő pozíció a képernyőn. */
			final short frameId = this.graphics.frameInSequenceId[1][0];
			// The visible part of sequence 1 starts at the left edge of its first frame. That edge
			// is the graphics X, plus the frame's offset inside the sequence, plus the frame's
			// left bound.
			final short framePositionX = this.graphics.frameInSequencePositionX[1][0];
			final short frameBoundLeft = this.graphics.frameBoundLeft[frameId];
			/* Eltolás számítása. */
			final int percentOf = Mat.percentOf(percent, this.graphics.getFrameWidth(1,0));
			// The clip width is percent of the frame width, so sequence 1 is cut off on the right.
			// For example, 37 percent of a 200 pixel frame shows about 74 pixels.
			graphics_.setClip(	(this.graphicsPositionX + framePositionX + frameBoundLeft), 0,
										percentOf, C.getScreenHeight() );

			// Drawn after the clip is set, so only the filled share of the bar graphic appears
			// over the background frame from sequence 0.
			this.graphics.drawFrame(graphics_, 1, 0,0, this.graphicsPositionX, this.graphicsPositionY,0);
		}
		else
		{
			// Turns the anchor point into a top-left corner. With positionX 120 and width 100,
			// HCENTER starts the bar at 120 - 50 = 70, RIGHT starts it at 20, and LEFT keeps 120.
			int anchoredFromX = positionX;

			if ( (anchorPoint & Graphics.HCENTER) != 0)
			{
				anchoredFromX -= (width >> 1);
			}
			else if ( ( anchorPoint & Graphics.RIGHT ) != 0 )
			{
				anchoredFromX -= width;
			}

			// Same for Y: VCENTER subtracts half the height, BOTTOM subtracts the whole height,
			// and TOP leaves it unchanged.
			int anchoredFromY = positionY;

			if ( ( anchorPoint & Graphics.VCENTER ) != 0 )
			{
				anchoredFromY -= ( height >> 1 );
			}
			else if ( ( anchorPoint & Graphics.BOTTOM ) != 0 )
			{
				anchoredFromY -= height;
			}

			/* háttér */
			if (this.isBackgroundVisible)
			{
					graphics_.setColor(this.backgroundColor);
					graphics_.fillRect( anchoredFromX, anchoredFromY, width, height );
			}

			/* kitöltés */
			if (this.isGradientHorizontal)
			{
				// Fills the share given by percent, shading between the two gradient colours. The
				// last argument is passed straight to Util.
				Util.drawGradientBarH( graphics_, anchoredFromX, anchoredFromY, width, height, this.gradientColor1, this.gradientColor2, percent, 8 );
			}
			else
			{
				Util.drawGradientBarH( graphics_, anchoredFromX, anchoredFromY, width, height, this.gradientColor1, this.gradientColor2, percent, 8 );
			}

			/* határvonal rajzolása */
			if (this.isBorderVisible)
			{
				// The border is drawn after the fill so it stays on top. In MIDP, drawRect covers
				// width + 1 by height + 1 pixels.
				graphics_.setColor(this.borderColor);
				graphics_.drawRect( anchoredFromX, anchoredFromY, width, height );
			}
		}
	}

	/* Megmutatás vagy elrejtés. */
	public void visibilityToggle( final boolean isVisible_ )
	{
		this.isVisible = isVisible_;
	}

	/* Grafika beállítása */
	public void setGfx( final Anim graphics_ )
	{
		this.graphics = graphics_;
	}

	/* Grafika törlése -- Ezzel felszabadul. */
	public void flushGfx( )
	{
		this.graphics = null;
		// C.gc() runs right after the reference is dropped, so the animation can be reclaimed once
		// nothing else holds it.
		C.gc();
	}


	/* Beállítja hány szakaszból áll a progressbar. */
	public void setNumberOfStages	( final int numberOfProgressStages_ )
	{
		this.numberOfProgressStages = numberOfProgressStages_;
	}
	/* Visszaállít kezdőállapotba. */
	public void resetStage		( )
	{
		// A value XOR itself is zero, so this sets the stage back to 0.
		this.progressStage ^= this.progressStage;
	}

	/* Lépteti a folyamatot eggyel előre. */
	public void tickStage	( )
	{
		// There is no upper limit, so ticking past the stage count pushes percent above 100.
		++this.progressStage;
	}
}
