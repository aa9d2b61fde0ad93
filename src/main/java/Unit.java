/**
 * A unit with a state machine and fixed-point positions, where clearing the low 10 bits and adding
 * 512 snaps a coordinate to a cell centre. setState resets motion and the timer and draws the new
 * state's duration from stats. takeDamage lowers health, enters state 11 at zero, and may enter
 * fleeing state 9. moveToward and moveAway set targetX/targetY one speed-scaled step away from the
 * current position, and snapToTarget commits that step. The static scratch fields are shared by
 * all instances.
 */
public final class Unit extends Actor {

	UnitStats stats;
	byte hitTimer;
	boolean active;
	private byte state;
	long timer;
	int moveDelay;	//duration of the current state
	short health;
	int reward;
	int lastX;
	int spawnX;
	int spawnY;
	short width;
	short height;
	short frameWidth;
	short frameHeight;
	byte tier;
	int targetX;
	int targetY;
	int speed;
	int dx;
	int dy;
	boolean finished = false;
	boolean flagged;
	/**
	 * Set on entering state 9 and cleared only by reset, so a unit rolls for fleeing again only
	 * after a reset.
	 */
	private boolean fleeing;
	private static long distSq;
	private static long deltaX;
	private static long deltaY;
	private static int diffX;
	private static int diffY;
	private static int dist;
	
	final void reset(){
		phase = 1;
		fleeing = false;
	}
	
	final void clearState(){
		state = (byte)-1;
	}
	
	/**
	 * Returning early on the same state keeps the running timer and moveDelay from restarting.
	 */
	public final void setState(byte ns){
		if(ns == state) {
			return;
		}
		resetMotion();
		this.state = ns;
		// XOR with itself zeroes the timer.
		this.timer ^= this.timer;
		Unit e = this;
		switch(state){
			case 1:
				e.spawnX = e.x;
				e.spawnY = e.y;
				break;
			case 2:
				e.applyDirectionVelocity();
				e.moveDelay = RandomUtil.range(10000, 30000);
				break;
			case 4:
				e.moveDelay = RandomUtil.range(2000, 2000);
				break;
			case 6:
				e.moveDelay = RandomUtil.range(e.stats.minChaseDelay, e.stats.maxChaseDelay);
				break;
			case 7:
				e.moveDelay = RandomUtil.range(e.stats.minIdleDelay, e.stats.maxIdleDelay);
				break;
			case 9:
				e.fleeing = true;
				e.moveDelay = RandomUtil.range(e.stats.minFleeTime, e.stats.maxFleeTime);
				break;
			// Falls through to default; state 11 only marks the unit inactive.
			case 11:
				e.active = false;
			default:
				break;
			}
	}

	public final byte getState(){
		return this.state;
	}
	
	final boolean takeDamage(int pwr){
		// States -2 and 11 ignore hits. The method returns true only on the hit that takes health
		// to zero or below.
		if(state == -2 || state == 11) {
			return false;
		}
		this.hitTimer = (byte)1;
		this.health -= pwr;
		if(health <= 0) {
			setState((byte)11);
			return true;
		}
		if(!fleeing && stats.kind != (byte)1 && stats.kind != (byte)4){
			// With maxHealth 90 the threshold is 90*33/100 = 29, so health 28 qualifies if the
			// roll from range(0, 100) is at most fleeChance. Kinds 1 and 4 never flee.
			if(health < stats.maxHealth*33/100 && RandomUtil.range(0, 100) <= stats.fleeChance) {
				setState((byte)9);
			}
		}
		return false;
	}

	/**
	 * Directions 0–3 give left, right, up and down at speed. Any other direction leaves dx and dy
	 * as they were.
	 */
	private void applyDirectionVelocity() {
		switch(direction){
			case 0:
				dx = -speed;
				dy ^= dy;
				break;
			case 1:
				dx = speed;
				dy ^= dy;
				break;
			case 2:
				dx ^= dx;
				dy = -speed;
				break;
			case 3:
				dx ^= dx;
				dy = speed;
				break;
		}
	}
	
	final void loadFromData(Tile tile){
		// Shift binds looser than minus, so the bit is 1 << (3 - toBits(direction)).
		this.setMask(Actor.combine((byte)tile.data[0], (byte)(1<<3-toBits(direction))));
		applyDirectionVelocity();
		// Masking clears the low 10 bits and the sign bit, then adds half a cell: x = 3000 becomes
		// 2048 + 512 = 2560. target equals the position, so snapToTarget does not move the unit
		// until a move sets a new target.
		this.x = this.targetX = (this.x&0x7ffffc00)+512;
		this.y = this.targetY = (this.y&0x7ffffc00)+512;
	}
	
	final byte getFrameIndex(){
		switch(state){
			case 1:
			case 2:
			case 5:
			case 8:
			case 9:
				return 4;
			case 6:
				return 8;
			case 7:
				return 12;
			case 11:
				return 16;
			default:
				return 0;
		}
	}

	final void chooseSpeed() {
		speed = RandomUtil.range(stats.minSpeed, stats.maxSpeed);
	}

	/**
	 * The squared distance is divided by 1024 per axis: diffX = 2048 and diffY = 0 give 4096,
	 * which is compared to stats.range in the same units.
	 */
	final boolean isInRange(int x, int y){
		diffX = this.x - x;
		diffY = this.y - y;
		distSq = ( ( (long)diffX * diffX ) >> 10 ) + ( ( (long)diffY * diffY ) >> 10 );
		return distSq <= stats.range;
	}

	final void moveToward(int tx, int ty, int multiplier){
		int diffX = tx - x;
		int diffY = ty - y;
		long diffXl = diffX;
		long diffYl = diffY;
		// When either axis differs by 10240 or more, the differences are reduced to whole units
		// before squaring, keeping the int sum from overflowing; the result is shifted back up
		// afterwards.
		if(FixedMath.abs(diffX) >= 10240 || FixedMath.abs(diffY) >= 10240){
			diffX >>= 10;
			diffY >>= 10;
			dist = (diffX*diffX)+(diffY*diffY);
			dist = FixedMath.clampSquared(dist, 0, dist);
			dist <<= 10;
		}
		else {
			distSq = ( ( diffXl * diffXl ) >> 10 ) + ( ( diffYl * diffYl ) >> 10 );
			dist = (int)distSq;
			dist = FixedMath.clamp(dist, 0, dist > 1024 ? dist : 1024);
		}

		// A zero distance leaves the target unchanged, so the division below never sees zero.
		if(dist > 0){
			// Example: diffX 2048 and diffY 0 give dist 4096 if the clamp keeps it. Then
			// (2048<<10)/4096 = 512, ×speed 100 >> 10 = 50, ×multiplier 1024 >> 10 = 50, so
			// targetX = x + 50.
			this.targetX = this.x + (((((int)((diffXl<<10))/dist*this.speed)>>10)*multiplier)>>10);
			this.targetY = this.y + (((((int)((diffYl<<10))/dist*this.speed)>>10)*multiplier)>>10);
		}
	}

	final void moveAway(int tx, int ty, int multiplier){
		deltaX = tx - x;
		deltaY = ty - y;
		distSq = ( ( deltaX * deltaX ) >> 10 ) + ( ( deltaY * deltaY ) >> 10 );
		dist = (int)distSq;
		dist = FixedMath.clamp(dist, 0, dist > 1024 ? dist : 1024);
		if(dist > 0){
			// Same arithmetic as moveToward, but subtracted so the step points away. There is no
			// large-distance branch here, only the long squares.
			this.targetX = this.x - (((((int)((deltaX<<10))/dist*this.speed)>>10)*multiplier)>>10);
			this.targetY = this.y - (((((int)((deltaY<<10))/dist*this.speed)>>10)*multiplier)>>10);
		}
	}
	
	public final void snapToTarget(){
		this.x = this.targetX;
		this.y = this.targetY;
	}

}
