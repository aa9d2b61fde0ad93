/*
 * Pedestrian sprite of type 3 that runs a state machine. stateChange resets the animation and
 * zeroes stateTime, then calls stateInit, which draws the state's duration from the CitizenType
 * ranges and, when walking, a speed along one axis. directionChangeOnTrigger turns the citizen and
 * proposes a position at a cell centre, and positionAccept commits that position. damageTake
 * lowers health and switches to death at zero, and getCurrentSequence maps the state and direction
 * to an animation sequence.
 */
package Game;

import ZenvoRa.Trigger;

import WelbeLia.Util;

public class Citizen extends Sprite {
	static final byte STATE_WAITING_FOR_REMOVE = -2;
	static final byte STATE_UNDEFINED = -1;

	static final byte STATE_WALK = 0;
	static final byte STATE_DEATH = 1;
	static final byte STATE_PANIC = 2;
	static final byte STATE_PANIC_EXIT = 3;
	static final byte STATE_WAITING = 4;
	static final byte STATE_BUSY_BEGINNING = 5;
	static final byte STATE_STAND = 6;
	static final byte STATE_BUSY = 7;
	static final byte STATE_AFTER_CAR_HIJACK = 8;
	
	static final byte SEQUENCE_WALK = 0;
	static final byte SEQUENCE_DEATH = 4;
	static final byte SEQUENCE_STAND = 5;
	static final byte SEQUENCE_BUSY_BEGINNING = 6;
	static final byte SEQUENCE_BUSY = 7;
	
	static final byte CITIZEN_TYPE_RANDOM = -1;
	
	CitizenType citizenType;

	/**
	 * Starts as STATE_UNDEFINED so that the first stateChange to any real state runs stateInit.
	 */
	private byte state = STATE_UNDEFINED;
	long stateTime = 0; 
	int stateTimeOverall;	
	
	int speedXf;
	int speedYf;
	
	short spawnPositionX;
	short spawnPositionY;
	byte spawnDirection;
	byte spawnTypeId;
	
	int proposedPositionXf;
	int proposedPositionYf; 
	
	short healthPoints = 10;

	void init()
	{
		type = 3;
	}
	
	void reset() 
	{
		
	}
	
	void update(int updateTime)
	{
		
	}
	
	/**
	 * Switches on the field, so stateChange must assign this.state first. States without a case,
	 * such as PANIC or AFTER_CAR_HIJACK, keep the previous stateTimeOverall.
	 */
	private void stateInit()
	{
		switch(state)
		{
			case STATE_BUSY:
				stateTimeOverall = Util.getRandom(citizenType.busyTimeMin, citizenType.busyTimeMax);
				break;
		
			case STATE_BUSY_BEGINNING:
				stateTimeOverall = 200;
				break;
				
			case STATE_STAND:
				stateTimeOverall = Util.getRandom(citizenType.busyTimeMin, citizenType.busyTimeMax);
				break;
				
			case STATE_DEATH:
				stateTimeOverall = 500;
				break;		

			case STATE_WALK:
				stateTimeOverall = Util.getRandom(citizenType.walkingTimeMin, citizenType.walkingTimeMax);
				speedCalculate();
				break;			
				
			case STATE_WAITING:
				stateTimeOverall = 1000;
				break;

		    case STATE_PANIC_EXIT:	
		    	// The state is already PANIC_EXIT here, so setDirection also runs speedCalculate
		    	// and the exit uses the walking speed range.
		    	setDirection((byte) Util.getRandom(0, 3));	    	
		    	// Directions 0 and 1 move along X, so Y is snapped to the centre of its cell, e.g.
		    	// 5300 (about 5.18) masks to 5120 and becomes 5632 (5.5); otherwise X is snapped.
		    	if (direction == 0 || direction == 1)   		
		    		positionYf = (positionYf & 0x7FFFFC00) | 512; // 0.5f
		    	else
		    		positionXf = (positionXf & 0x7FFFFC00) | 512; // 0.5f    		    		
		    	break;
		}
	}
	
	void stateReset()
	{
		state = STATE_UNDEFINED;
	}		
	
	void stateChange(byte state)
	{
		// Asking for the current state changes nothing, so the running timer and animation are
		// kept.
		if (state != this.state)
		{	
			animationFrameCounterReset();			
			this.state = state;
			stateTime ^= stateTime;
			stateInit();
		}
	}
	
	byte getState()
	{
		return state;
	}
	
	/**
	 * Direction 0 gives negative X speed, 1 positive X, 2 negative Y, 3 positive Y; the other axis
	 * is zeroed by XOR with itself, and other directions leave both speeds unchanged.
	 */
	private void speedCalculate() 
	{
		switch (direction) 
		{
			case 0:
				speedXf = -Util.getRandom(citizenType.movementSpeedMin, citizenType.movementSpeedMax);
				speedYf ^= speedYf;
				break;
			case 1:
				speedXf = Util.getRandom(citizenType.movementSpeedMin, citizenType.movementSpeedMax);
				speedYf ^= speedYf;
				break;
			case 2:
				speedXf ^= speedXf;
				speedYf = -Util.getRandom(citizenType.movementSpeedMin, citizenType.movementSpeedMax);
				break;
			case 3:
				speedXf ^= speedXf;
				speedYf = Util.getRandom(citizenType.movementSpeedMin, citizenType.movementSpeedMax);
				break;
		}
	}	
	
	void setDirection(byte direction) 
	{
		this.direction = direction;
		if (state == STATE_WALK || state == STATE_PANIC_EXIT)
			speedCalculate();
	}	
	
	void directionChangeOnTrigger(Trigger trigger) 
	{
		setDirection(Sprite.directionRandomGenerate((byte) trigger.params[0], Sprite.getDirectionMask(Sprite.getDirectionOpposite(direction))));			
		// Only proposed: the centred position takes effect when positionAccept is called.
		proposedPositionXf = (positionXf & 0x7FFFFC00) | 512; // 0.5f
		proposedPositionYf = (positionYf & 0x7FFFFC00) | 512; // 0.5f
	}	
	
	void positionAccept() 
	{
		positionXf = proposedPositionXf;
		positionYf = proposedPositionYf;	
	}	
	

	/**
	 * Returns true only on the hit that kills, e.g. 10 health minus 4 leaves 6 (false), then minus
	 * 6 leaves 0 (true). Dead or removed citizens ignore damage.
	 */
	boolean damageTake(int damage) 
	{
		if ((state != STATE_DEATH) && (state != STATE_WAITING_FOR_REMOVE)) 
		{
			healthPoints -= damage;
			if (healthPoints <= 0) 
			{
				stateChange(STATE_DEATH);
				return true;
			}
		}
		return false;
	}

	byte getCurrentFrame() 
	{
		return animationFrameCounter;
	}
	
	byte getCurrentSequence() 
	{
		switch(state)
		{
		case STATE_DEATH:
			return SEQUENCE_DEATH;
			
		case STATE_STAND:
		case STATE_WAITING:	
		case STATE_AFTER_CAR_HIJACK:
			return SEQUENCE_STAND;	
			
		case STATE_BUSY_BEGINNING:
			return SEQUENCE_BUSY_BEGINNING;
			
		case STATE_BUSY:
			return SEQUENCE_BUSY;
		}

		// Other states pick sequences 0 to 3 by direction, e.g. direction 2 walking gives sequence
		// 2.
		return (byte) (SEQUENCE_WALK + direction);
	}
}
