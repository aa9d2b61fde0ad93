/*
 * Hostile character sprite of type 1 run by a state machine whose durations come from its
 * EnemyType. stateChange resets the animation and stateTime, then calls stateInit, which sets the
 * state's timer, walking speed, patrol start or isActive flag. damageTake lowers health, makes the
 * enemy aggressive, and may switch it to death or, once, to panic. The range tests and
 * moveTo/moveFrom use fixed point with 10 fractional bits and write proposed positions that
 * positionAccept commits; all of them share static scratch fields.
 */
package Game;

import ZenvoRa.Trigger;

import WelbeLia.Mat;
import WelbeLia.Util;

public class Enemy extends Sprite {

	static final byte AI_TYPE_FIGHTING = 0;
	static final byte AI_TYPE_POLICEMAN = 1;
	static final byte AI_TYPE_SHOOTING_OFFENSIVE = 2;
	static final byte AI_TYPE_SHOOTING_DEFENSIVE = 3;
	static final byte AI_TYPE_STATIC = 4;	
	
	static final byte AGGRO_LEVEL_NEUTRAL = 0;
	static final byte AGGRO_LEVEL_AGGRESIVE = 1;
	
	static final byte BLOOD_TYPE_NONE = -1;
	static final byte BLOOD_TYPE_RED = 0;	
	
	static final byte STATE_WAITING_FOR_REMOVE = -2;
	static final byte STATE_UNDEFINED = -1;

	static final byte STATE_IDLE = 0;
	static final byte STATE_PATROL = 1;
	static final byte STATE_WALKING = 2;
	static final byte STATE_WALKING_WAITING = 3;
	static final byte STATE_WALKING_REST = 4;	
	static final byte STATE_CHASING = 5;
	static final byte STATE_CHASING_STEP_BACK = 6;
	static final byte STATE_AIM = 6;
	static final byte STATE_SHOOT = 7;
	static final byte STATE_RETREAT = 8;
	static final byte STATE_PANIC = 9;	
	static final byte STATE_LOST = 10;
	static final byte STATE_DEATH = 11;
	
	static final byte SEQUENCE_IDLE = 0;
	static final byte SEQUENCE_WALK = 4;
	static final byte SEQUENCE_AIM = 8;
	static final byte SEQUENCE_SHOOT = 12;
	static final byte SEQUENCE_DEATH = 16;
	
	// enemy type is basic enemy statistics
	EnemyType enemyType;
	
	// in general two versions of enemy: neutral and aggresive
	byte aggroLevel;
	
	/**
	 * Cleared by stateInit when the state becomes STATE_DEATH.
	 */
	boolean isActive;
	
	private byte state;
	long stateTime;
	int stateTimeOverall;
	
	// current health points of enemy
	short healthPoints;
	
	// location where sprite should go when patroling
	int patrolDestXf;	
	int patrolDestYf;
	
	// location where sprite has started patroling
	int patrolStartXf;	
	int patrolStartYf;
	
	// start values for enemy further used when reseting sprite
	short spawnPositionX;
	short spawnPositionY;
	short spawnPatrolDestX;
	short spawnPatrolDestY;
	byte spawnState;
	byte spawnDirection;
	
	/* proposed position of sprite */
	int proposedPositionXf;
	int proposedPositionYf;	
	
	/* current speed of enemy */
	int speedF;
	int speedAlternativeXf;
	int speedAlternativeYf;
	
	/* variables for sliding when enemy will hit obstacle */
	boolean isSlide = false;
	boolean isSlideReverse;
	
	
	
	/**
	 * Set on entering STATE_PANIC and, in this class, cleared only by init, so damageTake can
	 * start at most one panic between inits.
	 */
	boolean panicIsAfter;
	void init()
	{
		type = 1;
		panicIsAfter = false;
	}
	
	void reset() 
	{
		
	}
	
	void update(int updateTime)
	{
		
	}
	
	/**
	 * Reads this.state, so stateChange assigns the new state before calling it; CHASING and states
	 * without a case keep the previous timer.
	 */
	private void stateInit()
	{
		switch(state)
		{
			case STATE_CHASING:
				break;
				
			case STATE_PATROL:
				// Remembers where patrolling began, taken from the position at the moment of the
				// switch.
				patrolStartXf = positionXf;
				patrolStartYf = positionYf;
				break;
				
			case STATE_WALKING:
				// Builds the walking velocity from speedF, so speedEstablish must have run first
				// or the enemy walks at speed 0.
				speedWalkingCalculate();
				stateTimeOverall = Util.getRandom(10000, 30000);
				break;
				
			case STATE_DEATH:
				isActive = false;
				break;	
				
			case STATE_WALKING_REST:
				stateTimeOverall = Util.getRandom(2000, 2000);
				break;
				
			case STATE_AIM:
				stateTimeOverall = Util.getRandom(enemyType.aimTimeMinMs, enemyType.aimTimeMaxMs);
				break;

			case STATE_SHOOT:
				stateTimeOverall = Util.getRandom(enemyType.shootDelayTimeMinMs, enemyType.shootDelayTimeMaxMs);
				break;
				
			case STATE_PANIC:
				panicIsAfter = true;
				stateTimeOverall = Util.getRandom(enemyType.panicTimeMinMs, enemyType.panicTimeMaxMs);
				break;
		}
	}
	
	/**
	 * Forces the next stateChange to run stateInit even for the state the enemy was in.
	 */
	void stateReset()
	{
		state = STATE_UNDEFINED;
	}
	
	public void stateChange(byte state)
	{
		if (state != this.state)
		{	
			animationFrameCounterReset();
			this.state = state;
			stateTime ^= stateTime;
			stateInit();
		}
	}
	
	public byte getState()
	{
		return state;
	}
	
	public long getStateTime()
	{
		return stateTime;
	}
	
	boolean damageTake(int damage) 
	{
		if ((state != STATE_WAITING_FOR_REMOVE)&& (state != STATE_DEATH)) 
		{
			// Any non-lethal or lethal hit on a living enemy makes it aggressive before health is
			// checked.
			aggroLevel = AGGRO_LEVEL_AGGRESIVE;
			
			healthPoints -= damage;
			if (healthPoints <= 0) 
			{
				stateChange(STATE_DEATH);
				return true;
			}
			else
			{
				if ((!panicIsAfter) && (enemyType.aiType != AI_TYPE_POLICEMAN) && (enemyType.aiType != AI_TYPE_STATIC))
				{
					// Integer threshold of 33% of max health, e.g. max 100 gives 33, so health 32
					// may panic; max 10 gives 3. Policemen, static enemies and enemies that
					// already panicked skip this.
					if (healthPoints < ((enemyType.healthPointsMax * 33) / 100))
					{
						if (Util.getRandom(0, 100) <= enemyType.panicChance)
							stateChange(STATE_PANIC);
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Same axis mapping as the citizen: direction 0 is negative X, 1 positive X, 2 negative Y, 3
	 * positive Y, each at speedF.
	 */
	private void speedWalkingCalculate() 
	{
		switch (direction) 
		{
			case 0:
				speedAlternativeXf = -speedF;
				speedAlternativeYf ^= speedAlternativeYf;
				break;
			case 1:
				speedAlternativeXf = speedF;
				speedAlternativeYf ^= speedAlternativeYf;				
				break;
			case 2:
				speedAlternativeXf ^= speedAlternativeXf;
				speedAlternativeYf = -speedF;							
				break;
			case 3:
				speedAlternativeXf ^= speedAlternativeXf;
				speedAlternativeYf = speedF;					
				break;
		}
	}	
	
	void directionChangeOnTrigger(Trigger trigger) 
	{
		setDirection(Sprite.directionRandomGenerate((byte) trigger.params[0], Sprite.getDirectionMask(Sprite.getDirectionOpposite(direction))));			
		speedWalkingCalculate();	
		
		proposedPositionXf = (positionXf & 0x7FFFFC00) | 512; // 0.5f
		proposedPositionYf = (positionYf & 0x7FFFFC00) | 512; // 0.5f	
		// Unlike Citizen, the centred position is committed immediately rather than waiting for
		// positionAccept.
		positionXf = proposedPositionXf;
		positionYf = proposedPositionYf;			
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
			
		case STATE_AIM:
			return SEQUENCE_AIM;
		
		case STATE_SHOOT:
			return SEQUENCE_SHOOT;	
			
		case STATE_CHASING:
		case STATE_PATROL:
		case STATE_WALKING:
		case STATE_PANIC:
		case STATE_RETREAT:
			return SEQUENCE_WALK;
		}

		return SEQUENCE_IDLE;
	}

	void speedEstablish()
	{
		speedF = Util.getRandom(enemyType.movementSpeedMin, enemyType.movementSpeedMax);
	}
	
	/* function for range checking */
	
	private static long auxRange;
	
	/**
	 * Static scratch values shared by every Enemy and overwritten on each call; they carry no
	 * meaning between calls.
	 */
	private static long auxLx;
	private static long auxLy;
	
	private static int auxX;
	private static int auxY;
	
	private static int auxR;
	
	/**
	 * Squares are shifted back to 10 fractional bits and compared with a squared range: dx 2048
	 * (2.0) adds 4096 (4.0). The products are computed in long so far targets do not overflow.
	 */
	boolean isTartgetInEyeRange(int x, int y)
	{
		auxX = positionXf - x;
		auxY = positionYf - y;
		auxRange = ((((long) auxX * auxX) >> 10) + (((long) auxY * auxY) >> 10));
		
		return (auxRange <= enemyType.eyeRangeQf);
	}
	
	/**
	 * Same squared-distance test as the eye check, compared against shootRangeQf.
	 */
	boolean isTargetInShootRange(int x, int y)
	{
		auxX = positionXf - x;
		auxY = positionYf - y;
		auxRange = ((((long) auxX * auxX) >> 10) + (((long) auxY * auxY) >> 10));
		
		return (auxRange <= enemyType.shootRangeQf);
	}
	
	void moveTo(int x, int y, int frameTime)
	{
		int dx = x - positionXf;
		int dy = y - positionYf;
		long dxLong = dx;
		long dyLong = dy;
		
		// Below 10.0 units on both axes the squared distance is built in fixed point for
		// precision, with a square-root bound of at least 1024 (1.0).
		if ((Mat.abs(dx) < 10240) && (Mat.abs(dy) < 10240))
		{
			auxRange = (((dxLong * dxLong) >> 10) + ((dyLong * dyLong) >> 10));			
			auxR = (int) auxRange; 
			auxR = Mat.sqrtFixedInt(auxR, 0, auxR > 1024 ? auxR : 1024); // 1.0f		
		}
		else
		{
			// Farther targets drop fractions and take an integer root, e.g. dx 20480 (20.0), dy 0
			// gives 400, root 20, shifted back to 20480.
			int dxShifted = dx >> 10;
			int dyShifted = dy >> 10;
			auxR = dxShifted * dxShifted + dyShifted * dyShifted;
			auxR = Mat.sqrtInt(auxR,0,auxR);
			auxR = auxR << 10;
		}

		// At zero distance the proposed position is left as it was.
		if (auxR > 0) 
		{
			// The delta is divided by the distance to get a unit direction, then scaled by speed
			// and time, e.g. dx 3072, distance 5120 gives 614 (0.6); with speedF 1024 and
			// frameTime 1024 the step is 614.
			proposedPositionXf = positionXf + ((((((int) (dxLong <<10) / auxR)* speedF) >> 10) * frameTime) >> 10);
			proposedPositionYf = positionYf + ((((((int) (dyLong <<10) / auxR)* speedF) >> 10) * frameTime) >> 10);
		}		
	}	
	
	/**
	 * Mirrors moveTo but subtracts the step to move away, and always uses the fixed-point distance
	 * path.
	 */
	void moveFrom(int x, int y, int frameTime)
	{
		auxLx = x - positionXf;
		auxLy = y - positionYf;	
		auxRange = (((auxLx * auxLx) >> 10) + ((auxLy * auxLy) >> 10));
		
		auxR = (int) auxRange;
		auxR = Mat.sqrtFixedInt(auxR, 0, auxR > 1024 ? auxR : 1024); // 1.0f
		
		if (auxR > 0)
		{
			proposedPositionXf = positionXf - ((((((int) (auxLx << 10) / auxR)* speedF) >> 10) * frameTime) >> 10);
			proposedPositionYf = positionYf - ((((((int) (auxLy << 10) / auxR)* speedF) >> 10) * frameTime) >> 10);		
		}
	}	
	
	void positionAccept() 
	{
		positionXf = proposedPositionXf;
		positionYf = proposedPositionYf;	
	}	
}
