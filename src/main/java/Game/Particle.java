/*
 * Simulates one particle in fixed point with 10 fractional bits (BV = 1024 stands for 1.0). init
 * builds the speed and acceleration vectors from a direction, a speed and an acceleration. It
 * keeps a copy of the start speed, then calls reset to put the particle at its start. update
 * advances the clock each tick, waits out the delay, then integrates speed and position until
 * delay plus lifetime has passed. The constructor that takes only a type leaves the vectors null,
 * so init must run before reset or update.
 */
package Game;

import WelbeLia.Util;

public class Particle
{
	static final int BS = 10;//bit shift
	static final int BV = 1<<BS;//bit value
	public int positionXf;
	public int positionYf;
	public int previousPositionXf;
	public int previousPositionYf;
	public Vect speedVectf;
	public Vect initSpeedVectf;
	public int initSpeedf;
	public int initAccelerationf;
	public Vect accelerationVectf;
	public int timeMs;
	public int delayTimeMs;
	public int lifeTimeMs;
	public int initPositionXf;
	public int initPositionYf;
	public boolean isActive;
	public short sizeX;
	public short sizeY;
	public int color;
	public byte particleType;

	//------------animated particles
	public int totalNumberOfFrames;

	//------------GRAVITATION_SPEED_Y_ID
	public int gravitationSpeedY;

	public Particle(byte particleType)
	{
		this.particleType=particleType;
	}

	public Particle(int initPositionXf,int initPositionYf,int initAngle,int initSpeedf,int initAccelerationf,int delayTimeMs,int lifeTimeMs,short sizeX,short sizeY,int color,int moveVectorDirectionX,int moveVectorDirectionY,int initMoveAngleDeltaYf)
	{
		init(initPositionXf,initPositionYf,initAngle,initSpeedf,initAccelerationf,delayTimeMs,lifeTimeMs,sizeX,sizeY,color,moveVectorDirectionX,moveVectorDirectionY,initMoveAngleDeltaYf);
	}

	public void init(int initPositionXf,int initPositionYf,int initAngle,int initSpeedf,int initAccelerationf,int delayTimeMs,int lifeTimeMs,short sizeX,short sizeY,int color,int moveVectorDirectionX,int moveVectorDirectionY,int initMoveAngleDeltaYf)
	{
		this.initPositionXf=initPositionXf;
		this.initPositionYf=initPositionYf;
		this.initSpeedf=initSpeedf;
		this.initAccelerationf=initAccelerationf;

		// Move vector is not defined
		if (moveVectorDirectionX==0&&moveVectorDirectionY==0)
		{
			// With no move vector, both vectors start as one unit along negative y and are turned
			// by initAngle shifted left 10 bits, so speed and acceleration share one direction.
			speedVectf=new Vect(0,-BV);
			accelerationVectf=new Vect(0,-BV);
			speedVectf.rotate(initAngle<<10);
			accelerationVectf.rotate(initAngle<<10);
		}
		else
		{
			speedVectf=new Vect(moveVectorDirectionX,moveVectorDirectionY);
			speedVectf.normalize();
			// The unit direction is turned by a random angle between -initMoveAngleDeltaYf and
			// +initMoveAngleDeltaYf, shifted left 10 bits, and acceleration then copies that
			// direction.
			speedVectf.rotate(Util.getRandom(-initMoveAngleDeltaYf,initMoveAngleDeltaYf)<<10);
			accelerationVectf=new Vect(speedVectf.x,speedVectf.y);
		}
		speedVectf.mulByConstF(initSpeedf);
		accelerationVectf.mulByConstF(initAccelerationf);
		// A separate copy keeps the start speed, because update changes speedVectf in place and
		// reset restores it from this copy.
		initSpeedVectf=new Vect(speedVectf.x,speedVectf.y);
		this.delayTimeMs=delayTimeMs;
		this.lifeTimeMs=lifeTimeMs;
		this.sizeX=sizeX;
		this.sizeY=sizeY;
		this.color=color;

		reset();
	}

	public void reset()
	{
		timeMs=0;

		positionXf=initPositionXf;
		positionYf=initPositionYf;
		previousPositionXf=initPositionXf;
		previousPositionYf=initPositionYf;
		gravitationSpeedY=0;

		// A new Vect is built so that later updates leave initSpeedVectf unchanged.
		speedVectf=new Vect(initSpeedVectf.x,initSpeedVectf.y);

		isActive=true;
	}

	public boolean update(int deltaTimeMs)
	{
		// Time also builds up during the delay, so isSpawned and the delay check read the same
		// clock.
		timeMs+=deltaTimeMs;

		// Particle is active
		if (isActive&&(timeMs>=delayTimeMs))
		{
			// Particle life time has expired
			if (timeMs>=(delayTimeMs+lifeTimeMs))
				isActive=false;
			else
			{
				// Recalculate speed
				speedVectf.x+=(accelerationVectf.x*deltaTimeMs)>>BS;
				// Each product is scaled back by BS bits: acceleration x of 2048 (2.0) over a 16
				// ms step adds 2048*16>>10 = 32 to speed x.
				speedVectf.y+=(accelerationVectf.y*deltaTimeMs)>>BS;
				// The old position is saved before the move, and speed changes before position, so
				// the new speed moves the particle in this same tick.
				previousPositionXf=positionXf;
				previousPositionYf=positionYf;

				// Move particle by vector
				positionXf+=(speedVectf.x*deltaTimeMs)>>BS;
				positionYf+=(speedVectf.y*deltaTimeMs)>>BS;
			}
		}

		// Returns false only when the particle is inactive and time has reached delay plus
		// lifetime, so it still returns true during the delay.
		if ((!isActive)&&(timeMs>=(delayTimeMs+lifeTimeMs)))
			return false;

		return true;
	}

	public boolean isSpawned()
	{
		// Stays true after the lifetime has ended.
		return (timeMs>=delayTimeMs);
	}

	public int getCurrentFrame()
	{
		// lifeTimeMs must be nonzero. The delay is subtracted from timeMs. Example: 500 ms past
		// the delay, 8 frames, lifetime 1000 gives frame 4.
		return ((timeMs-delayTimeMs)*totalNumberOfFrames)/lifeTimeMs;
	}
}
