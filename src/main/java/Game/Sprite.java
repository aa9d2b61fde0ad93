/*
 * Base type for game objects with a fixed-point position (10 fractional bits), a direction, a type
 * and a time-driven animation counter. Directions 0 to 3 each map to one bit of a 4-bit mask, with
 * LEFT the highest bit. The static helpers turn a target into a direction, reverse a direction,
 * convert a direction to its mask and pick a random direction from a mask. spatialIndicesCalculate
 * turns the position into grid cells 8 whole units wide, and subclasses supply init, update, frame
 * and sequence.
 */
package Game;

import WelbeLia.Mat;
import WelbeLia.Util;

abstract public class Sprite
{
	public static final String N="";

	// [Sprite types]
	static final byte TYPE_PLAYER=0;
	static final byte TYPE_ENEMY=1;
	static final byte TYPE_DUMMY=2;
	static final byte TYPE_CITIZEN=3;
	static final byte TYPE_CAR=4;
	static final byte TYPE_ITEM=5;
	static final byte TYPE_TRAFFIC_LIGHT=6;

	// [Mobile properties]
	// Directions
	static final byte DIRECTION_NONE=-1;
	static final byte DIRECTION_LEFT=0;
	static final byte DIRECTION_RIGHT=1;
	static final byte DIRECTION_UP=2;
	static final byte DIRECTION_DOWN=3;

	// [Directions mask]
	static final byte DIRECTION_MASK_NONE=0;
	static final byte DIRECTION_MASK_LEFT=8;			// 0b1000
	static final byte DIRECTION_MASK_RIGHT=4;			// 0b0100
	static final byte DIRECTION_MASK_UP=2;				// 0b0010
	static final byte DIRECTION_MASK_DOWN=1;			// 0b0001

	// [Geometry]
	// Corners
	static final byte GEOMETRY_FRONT_LEFT=0;
	static final byte GEOMETRY_FRONT_RIGHT=1;
	static final byte GEOMETRY_REAR_RIGHT=2;
	static final byte GEOMETRY_REAR_LEFT=3;
	static final byte GEOMETRY_CORNERS_COUNT=4;

	// [Game properties]
	int positionXf;
	int positionYf;
	byte direction;
	byte directionDest;
	byte type;
	boolean isVisible;

	// [Sector properties]
	int shX;
	int shY;
	int colCarMax;
	int colCarMin;

	// [Animation properties]
	// Frame duration
	private short animationLastFrameTime;
	// Frame counter
	// Counts up to 127, then restarts from 0
	byte animationFrameCounter;

	/**
	 * Increases animation frame counter
	 */
	private void animationFrameCounterTick()
	{
		// The counter stays between 0 and 126: on reaching 127 it is cleared at once, because x^=x
		// is always zero.
		animationFrameCounter++;
		if (animationFrameCounter==127) animationFrameCounter^=animationFrameCounter;
	}

	/**
	 * Method that makes the sprite's animation frame counter to start from 0
	 */
	protected void animationFrameCounterReset()
	{
		animationFrameCounter^=animationFrameCounter;
		animationLastFrameTime^=animationLastFrameTime;
	}

	/**
	 * Calculates the sprite's animation frame counter value
	 *
	 * @param time  elapsed time
	 */
	void animationFrameCounterUpdate(int time)
	{
		animationLastFrameTime+=time;

		// The counter ticks at most once per call, and only when more than 100 has built up, so
		// exactly 100 waits. Example: 90 stored plus 30 gives 120, which ticks and leaves 20.
		if (animationLastFrameTime>100)
		{
			animationLastFrameTime-=100;
			animationFrameCounterTick();
		}
	}

	void setDirection(byte direction)
	{
		this.direction=direction;
	}

	byte getDirectionToTarget(int positionDestXf,int positionDestYf)
	{
		int offsetX=Mat.abs(positionXf-positionDestXf);
		int offsetY=Mat.abs(positionYf-positionDestYf);

		// The larger offset picks the axis. A tie, equal positions included, takes the vertical
		// branch, so equal positions give DOWN. UP means the target has the smaller y.
		if (offsetX>offsetY)
		{
			if (positionXf>positionDestXf)
				return DIRECTION_LEFT;
			else
				return DIRECTION_RIGHT;
		}
		else
		{
			if (positionYf>positionDestYf)
				return DIRECTION_UP;
			else
				return DIRECTION_DOWN;
		}
	}

	/**
	 * Same rule as the instance version, but the start position is passed in.
	 */
	static byte getDirectionToTarget(int positionXf,int positionYf,int positionDestXf,int positionDestYf)
	{
		int offsetX=Mat.abs(positionXf-positionDestXf);
		int offsetY=Mat.abs(positionYf-positionDestYf);

		if (offsetX>offsetY)
		{
			if (positionXf>positionDestXf)
				return DIRECTION_LEFT;
			else
				return DIRECTION_RIGHT;
		}
		else
		{
			if (positionYf>positionDestYf)
				return DIRECTION_UP;
			else
				return DIRECTION_DOWN;
		}
	}

	static byte getDirectionOpposite(byte direction)
	{
		switch (direction)
		{
			case Sprite.DIRECTION_LEFT:return Sprite.DIRECTION_RIGHT;
			case Sprite.DIRECTION_RIGHT:return Sprite.DIRECTION_LEFT;
			case Sprite.DIRECTION_UP:return Sprite.DIRECTION_DOWN;
		}

		// DOWN and any other value, DIRECTION_NONE included, fall through to UP.
		return Sprite.DIRECTION_UP;
	}

	static byte getDirectionMask(byte direction)
	{
		// Maps LEFT 0 to 8, RIGHT 1 to 4, UP 2 to 2 and DOWN 3 to 1, matching the DIRECTION_MASK
		// constants; only these four inputs give one of them.
		return (byte)(1<<(3-direction));
	}

	static byte getDirectionsCountFromMask(byte additionalDirectionsMask)
	{
		byte directionsCount=0;

		if ((additionalDirectionsMask&DIRECTION_MASK_LEFT)!=0) directionsCount++;

		if ((additionalDirectionsMask&DIRECTION_MASK_RIGHT)!=0) directionsCount++;
		if ((additionalDirectionsMask&DIRECTION_MASK_UP)!=0) directionsCount++;
		if ((additionalDirectionsMask&DIRECTION_MASK_DOWN)!=0) directionsCount++;

		return directionsCount;
	}

	static byte directionRandomGenerate(byte directionsMask,byte directionToExcludeMask)
	{
		int directionsCount=getDirectionsCountFromMask(directionsMask);
		// The excluded direction is removed only when more than one direction is set, so a lone
		// direction is kept even if it is excluded.
		if ((directionsCount>1)&&(directionToExcludeMask!=DIRECTION_MASK_NONE))
		{
			directionsMask&=~directionToExcludeMask;
			directionsCount=getDirectionsCountFromMask(directionsMask);
		}

		int randomPosition;

		if (directionsCount>1)
		{
			randomPosition=Util.getRandom(1,directionsCount);

			// Set bits are walked in the order left, right, up, counting randomPosition down. Mask
			// 11 (left, up, down) with 2 skips left, finds right unset and returns UP. Anything
			// left after up gives DOWN.
			if ((directionsMask&DIRECTION_MASK_LEFT)!=0)
				if (randomPosition==1) return DIRECTION_LEFT;
				else randomPosition--;
			if ((directionsMask&DIRECTION_MASK_RIGHT)!=0)
				if (randomPosition==1) return DIRECTION_RIGHT;
				else randomPosition--;
			if ((directionsMask&DIRECTION_MASK_UP)!=0)
				if (randomPosition==1) return DIRECTION_UP;
				else randomPosition--;

			return DIRECTION_DOWN;
		}

		if (directionsCount==1)
		{
			if ((directionsMask&DIRECTION_MASK_LEFT)!=0) return DIRECTION_LEFT;
			if ((directionsMask&DIRECTION_MASK_RIGHT)!=0) return DIRECTION_RIGHT;
			if ((directionsMask&DIRECTION_MASK_UP)!=0) return DIRECTION_UP;

			return DIRECTION_DOWN;
		}

		// A mask with none of the four direction bits set gives DIRECTION_NONE.
		return DIRECTION_NONE;
	}

	void spatialIndicesCalculate()
	{
		// Drops the 10 fractional bits, then divides by 8, so positionXf 40960 (40.0) falls in
		// cell 5; the arithmetic shift rounds negative positions toward minus infinity.
		shX=(positionXf>>10)>>3;
		shY=(positionYf>>10)>>3;
	}

	abstract void init();
	abstract void update(int time);
	abstract byte getCurrentFrame();
	abstract byte getCurrentSequence();
}
