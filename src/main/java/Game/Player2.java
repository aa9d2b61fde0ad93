package Game;

import WelbeLia.Util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

/**
 * The player character: state machine, stats, inventory, weapons and crosshair. Fields ending in F
 * are 10-bit fixed point (1024 = 1.0), and fields ending in Q are squared distances.
 */
public class Player2 extends Sprite {

	public final static String N = "";
	//--- states (actions)
	static final byte STATE_IDLE_AND_WAITING_FOR_RELOAD_WEAPON = 0;
	static final byte STATE_IDLE = 1;

	static final byte STATE_RUN = 2;
	static final byte STATE_PREPARE_TO_SHOOT = 3; //end_state -> shoot
	static final byte STATE_SHOOT = 4; //end_state -> shoot and wait
	static final byte STATE_AFTER_SHOOT_WAITING = 5; //end_state -> idle_and_waiting_for_reload_weapon or try_to_shoot
	static final byte STATE_HOLDING_WEAPON = 6;
	static final byte STATE_RELOAD_WEAPON = 7;
	static final byte STATE_HIDE_WEAPON = 8;
	static final byte STATE_HIDEN_WEAPON = 9;
	static final byte STATE_SHOW_WEAPON = 10;
	static final byte STATE_SHOW_WEAPON_TO_RELOAD = 11;
	static final byte STATE_DEATH = 12;
	//======== CONSTS ========
	/**************************
	 * character stats indexes
	 */
	static final byte STATS_HEALTH = 0;
	static final byte STATS_HEALTH_MAX = 1;
	static final byte STATS_SCORE = 2;
	static final byte STATS_CURRENT_CASH = 3;
	static final byte STATS_CURRENT_ENEMIES = 4;
	static final byte STATS_CURRENT_NPC = 5;
	static final byte STATS_CURRENT_CARS = 6;
	static final byte STATS_CURRENT_COPS = 7;
	static final byte STATS_CURRENT_MISSION_TIME = 8;
	static final byte STATS_TOTAL_CASH = 9;
	static final byte STATS_TOTAL_ENEMIES = 10;
	static final byte STATS_TOTAL_NPC = 11;
	static final byte STATS_TOTAL_CARS = 12;
	static final byte STATS_TOTAL_COPS = 13;
	static final byte STATS_TOTAL_MISSION_TIME = 14;
	static final byte STATS_COUNT = 15;
	/**************************
	 * weapon types and weapons consts
	 */
	static final byte WEAPON_TYPE_FIST = 0;
	static final byte WEAPON_TYPE_MAGNUM = 1;
	static final byte WEAPON_TYPE_REMINGTON = 2;
	static final byte WEAPON_TYPE_TOMMY_GUN = 3;
	static final byte WEAPON_TYPE_SNIPER = 4;
	/**************************
	 * medicals
	 */
	static final byte MEDICAL_TYPE_MEDICAMENTS_1 = 0;
	static final byte MEDICAL_TYPE_MEDICAMENTS_2 = 1;
	static final byte MEDICAL_TYPE_MEDKIT_1 = 2;
	static final byte MEDICAL_TYPE_MEDKIT_2 = 3;
	static final byte MEDICAL_TYPES_NUMBER = 4;
	//** weapon info indexes
	static final byte WEAPON_INFO_AMMO_CLIP_CURRENT = 0;
	static final byte WEAPON_INFO_AMMO_CLIP_MAX = 1;
	static final byte WEAPON_INFO_AMMO_BACKPACK_CURRENT = 2;
	static final byte WEAPON_INFO_AMMO_BACKPACK_MAX = 3;
	static final byte WEAPON_INFO_CROSSHAIR_RANGE = 4;
	static final byte WEAPON_INFO_SHOOT_RANGE_Q = 5;
	static final byte WEAPON_INFO_RELOAD_TIME_MS = 6;
	static final byte WEAPON_INFO_NUMBER_OF_BULLETS = 7;
	static final byte WEAPON_INFO_SHOOT_TIME_MS = 8;
	static final byte WEAPON_INFO_DAMAGE_MIN = 9;
	static final byte WEAPON_INFO_DAMAGE_MAX = 10;
	/**************************
	 * inventory action results
	 */
	static final byte INVENTORY_ACTION_RESULT_OK = 0;
	static final byte INVENTORY_ACTION_RESULT_NOTUSEABLE = 1;
	static final byte INVENTORY_ACTION_RESULT_INSUFFICIENT = 2;

	/**
	 * sprite sequences (each sequence has one entry per direction)
	 */
	private static final byte SEQUENCE_IDLE = 0;

	private static final byte SEQUENCE_RUN = 4;
	private static final byte SEQUENCE_DEATH = 72;
	private static final byte SEQUENCE_FIST_TAKEUP = 8;
	private static final byte SEQUENCE_FIST_AIM = 12;
	private static final byte SEQUENCE_FIST_SHOOT = 16;
	private static final byte SEQUENCE_FIST_RELOAD = 20;
	private static final byte SEQUENCE_MAGNUM_TAKEUP = 24;
	private static final byte SEQUENCE_MAGNUM_AIM = 28;
	private static final byte SEQUENCE_MAGNUM_SHOOT = 32;
	private static final byte SEQUENCE_MAGNUM_RELOAD = 36;
	private static final byte SEQUENCE_REMINGTON_TAKEUP = 40;
	private static final byte SEQUENCE_REMINGTON_AIM = 44;
	private static final byte SEQUENCE_REMINGTON_SHOOT = 48;
	private static final byte SEQUENCE_REMINGTON_RELOAD = 52;
	private static final byte SEQUENCE_TOMMY_GUN_TAKEUP = 56;
	private static final byte SEQUENCE_TOMMY_GUN_AIM = 60;
	private static final byte SEQUENCE_TOMMY_GUN_SHOOT = 64;
	private static final byte SEQUENCE_TOMMY_GUN_RELOAD = 68;
	/**************************
	 * crosshair states
	 */
	private static final byte CROSSHAIR_STATE_FREE = 0;
	private static final byte CROSSHAIR_STATE_SEEK = 1;
	private static final byte CROSSHAIR_STATE_TARGET = 2;
	private static final byte CROSSHAIR_STATE_RELEASE = 3;

	//************** character stats and attributes *****************
	static int[] stats;

	private short[] inventory;
	int speedXf;
	int speedYf;
	int stateTimePrepareToShot;
	int stateTimeHoldingOutWeapon;
	int stateTimeHidingWeapon;
	int stateTimeHiddenWeaponOnSwap;
	int stateTimeShowingWeapon;
	int stateTimeReloadAfterIdle;
	int stateTimeDeath;
	int stateTimeDeathInCar;
	int carEnterRangeQF;
	boolean weaponChangeBlocked;
	short[] medicalHealPoints;
	boolean controlIsBlocked;

	private byte state;
	long stateTime;
	byte weapon;
	byte weaponBulletsShooted;
	int speedCurrentXf, speedCurrentYf;
	private byte crosshairState;
	//******************************************************
	//---- weapons stats array
	int[][] weaponInfo;
	//---- current car, null if not in car
	Car car;
	//---- is character in car flag
	boolean isInCar;
	boolean carExitIsBlocked;
	//---- current target info
	Enemy targetEnemy;
	int crosshairVerticalOffsetF, crosshairAngleSpeedF, crosshairRangeSpeedF, crosshairTargetSpeedF, crosshairAngleDestF, crosshairAngleCurrentF, crosshairRangeCurrentF;
	Vect crosshairPositionDefault, crosshairPosition, crosshairPositionTemp;
	int spatialZoneNearX1;
	int spatialZoneNearX2;
	int spatialZoneNearY1;
	int spatialZoneNearY2;
	HotSpot hotSpotBlocked;
	private static int auxX;
	private static int auxY;
	public static int statsEnemies;
	public static int statsNpc;
	public static int statsCars;
	public static int statsCups;
	public static int statsMissionTm;
	byte weaponNext;

	void init(MIDlet midlet, String resourcePath) {
		type = 0;

		//---- init static stats
		statsEnemies = 0;
		statsNpc = 0;
		statsCars = 0;
		statsCups = 0;
		statsMissionTm = 0;
		medicalHealPoints = new short[4];
		stats = new int[Player2.STATS_COUNT];
		for (int i = 0; i < stats.length; i++) {
			stats[i] = 0;
		}

		//---- load player config from file
		DataInputStream dis = null;
		// Fields are read in the exact order of the resource layout, so adding, removing or
		// reordering a read shifts every value after it. Any exception leaves the values read so
		// far and defaults for the rest.
		try {
			dis = new DataInputStream (midlet.getClass().getResourceAsStream (resourcePath));

			//---- skip dimension
			dis.readChar();
			dis.readChar();
			//--- skip bytes in stream (unused)
			dis.readChar();
			//---------- skip frames size X, Y and from[] and to[] values ------------
			dis.readByte();
			dis.readByte();
			dis.readByte();
			//--- skip dispositions
			dis.readShort();
			dis.readShort();
			dis.readShort();
			//--- read health
			setStatistic(Player2.STATS_HEALTH_MAX, dis.readShort());
			speedYf = speedXf = dis.readShort();
			// Turned into 10-bit fixed point here because crosshairUpdate multiplies by the frame
			// time and shifts back by 10. A read value of 90 becomes 92160, and a 16 ms step then
			// turns 16 * 92160 >> 10 = 1440 (about 1.4°).
			crosshairAngleSpeedF = (dis.readShort() << 10);
			crosshairRangeSpeedF = dis.readShort();
			crosshairTargetSpeedF = dis.readShort();
			crosshairVerticalOffsetF = dis.readShort();
			stateTimeHoldingOutWeapon = dis.readShort();
			stateTimePrepareToShot = dis.readShort();
			stateTimeHidingWeapon = dis.readShort();
			stateTimeHiddenWeaponOnSwap = dis.readShort();
			stateTimeShowingWeapon = dis.readShort();
			stateTimeReloadAfterIdle = dis.readShort();
			stateTimeDeath = dis.readShort();
			stateTimeDeathInCar = dis.readShort();
			carEnterRangeQF = dis.readShort();
			// Squared in the same way as the weapon shoot ranges: a read value of 1536 (1.5)
			// becomes 2304 (2.25).
			carEnterRangeQF *= carEnterRangeQF;
			carEnterRangeQF >>= 10;
			//--- read medikaments
			medicalHealPoints[MEDICAL_TYPE_MEDICAMENTS_1] = dis.readShort();
			medicalHealPoints[MEDICAL_TYPE_MEDICAMENTS_2] = dis.readShort();
			medicalHealPoints[MEDICAL_TYPE_MEDKIT_1] = dis.readShort();
			medicalHealPoints[MEDICAL_TYPE_MEDKIT_2] = dis.readShort();
			//---- read weapons count and skip max kits
			short weaponsNumber = dis.readShort();
			dis.readShort();
			//--- read each weapon
			weaponInfo = new int[weaponsNumber][11];
			for (int i = 0; i < weaponsNumber; i++) {
				//--- fist is unlimited
				if (i == WEAPON_TYPE_FIST) {
					weaponInfo[i][WEAPON_INFO_AMMO_CLIP_CURRENT] = -1;
					weaponInfo[i][WEAPON_INFO_AMMO_BACKPACK_CURRENT] = -1; // unlimited
				}
				//--- other weapons are unloaded
				else {
					weaponInfo[i][WEAPON_INFO_AMMO_CLIP_CURRENT] = 0;
					weaponInfo[i][WEAPON_INFO_AMMO_BACKPACK_CURRENT] = 0;
				}
				//--- clip max
				weaponInfo[i][WEAPON_INFO_AMMO_CLIP_MAX] = dis.readShort();
				//--- kit max
				weaponInfo[i][WEAPON_INFO_AMMO_BACKPACK_MAX] = dis.readShort();
				//--- crosshair 
				weaponInfo[i][WEAPON_INFO_CROSSHAIR_RANGE] = dis.readShort();
				//--- reload time
				weaponInfo[i][WEAPON_INFO_RELOAD_TIME_MS] = dis.readShort();
				//--- bullets number
				weaponInfo[i][WEAPON_INFO_NUMBER_OF_BULLETS] = dis.readShort();
				//--- shoot time
				weaponInfo[i][WEAPON_INFO_SHOOT_TIME_MS] = dis.readShort();
				//--- max distance
				weaponInfo[i][WEAPON_INFO_SHOOT_RANGE_Q] = dis.readShort();
				//--- quadratic distance (for player's inner calculation optimisations)
				weaponInfo[i][WEAPON_INFO_SHOOT_RANGE_Q] = (weaponInfo[i][WEAPON_INFO_SHOOT_RANGE_Q] * weaponInfo[i][WEAPON_INFO_SHOOT_RANGE_Q] >> 10);
				//--- damage
				weaponInfo[i][WEAPON_INFO_DAMAGE_MIN] = dis.readShort();
				weaponInfo[i][WEAPON_INFO_DAMAGE_MAX] = dis.readShort();
			}

			//---- close stream
			dis.close();
		} catch( Exception ex ) {
			if( dis != null ) {
				try {
					dis.close();
				} catch( IOException ioex ) {
				}
			}
		}

		weapon = WEAPON_TYPE_FIST;
		car = null;
		direction = 3;
		hotSpotBlocked = null;
		//---- set max health
		setStatistic(Player2.STATS_HEALTH, getStatistic(Player2.STATS_HEALTH_MAX));
		//---- clean inventory
		inventoryClear();
		//---- clear target
		crosshairState = CROSSHAIR_STATE_FREE;
		crosshairRangeCurrentF = 0;
		crosshairPosition = new Vect();
		crosshairPositionTemp = new Vect();
		crosshairInit();
	}

//========== CHARACTER MAIN BEHAVIOR ==================================

	private void stateInit() {
		switch( state ) {
			case STATE_IDLE_AND_WAITING_FOR_RELOAD_WEAPON:
				//--- stop moving
				speedCurrentXf = 0;
				speedCurrentYf = 0;
				break;

			case STATE_HOLDING_WEAPON:
				// XOR with itself zeroes the shot counter.
				weaponBulletsShooted ^= weaponBulletsShooted;
				break;

			case STATE_RELOAD_WEAPON:
				//--- clear target
				setTarget(null);
				weaponBulletsShooted ^= weaponBulletsShooted;
				break;

			case STATE_HIDEN_WEAPON:
				//--- clear target
				setTarget(null);
				break;
		}
	}

	/**
	 * change players state
	 */
	public void stateChange(byte state2) {
		//---- change is possible if not the same state
		if( state2 != state ) {
			// reset current animation
			animationFrameCounterReset();
			//--- set next state
			state = state2;
			//--- set current time to 0
			stateTime ^= stateTime;
			//--- state init
			stateInit();
			//--- control is blocked when setting new state
			controlBlock();
		}
	}

	public byte getState() {
		return state;
	}

	void reset() {
		//---- clear static stats
		statsEnemies = 0;
		statsNpc = 0;
		statsCars = 0;
		statsCups = 0;
		statsMissionTm = 0;
		//------- reset current stats, keep max health
		for (int i = 0; i <= Player2.STATS_CURRENT_MISSION_TIME; i++) {
			if (i != STATS_HEALTH_MAX) {
				stats[i] = 0;
			}
		}

		weapon = WEAPON_TYPE_FIST;
		//---- not in car and car is empty
		isInCar = false;
		car = null;
		direction = 3;
		hotSpotBlocked = null;
		//---- set max health
		setStatistic(Player2.STATS_HEALTH, getStatistic(Player2.STATS_HEALTH_MAX));
		//---- clean inventory
		inventoryClear();
		//---- clear target
		crosshairState = CROSSHAIR_STATE_FREE;
		crosshairRangeCurrentF = 0;
		crosshairPosition = new Vect();
		crosshairPositionTemp = new Vect();
		crosshairInit();

		//---- set idle state
		stateChange(Player2.STATE_IDLE);

		//---- do not block weapon change
		weaponChangeBlocked = false;
	}

	/**
	 * advance state time and animation by delta time
	 */
	void update(int deltaTime) {
		// Accumulates into a long so long-lived states do not overflow the timer.
		stateTime += (long) deltaTime;
		animationFrameCounterUpdate(deltaTime);
	}

	/**
	 * player damage deal while fighting for health and ammo
	 */
	int getDamageDeal() {
		return (Util.getRandom(weaponInfo[weapon][WEAPON_INFO_DAMAGE_MIN],weaponInfo[weapon][WEAPON_INFO_DAMAGE_MAX]));
	}

	/**
	 * player controls blocked while playing some kind of animation for doing some actions
	 */
	void controlBlock() {
		controlIsBlocked = true;
	}

	//********************************* INVENTORY ****************************************

	/**
	 * get character statistic
	 */
	int getStatistic(byte statType) {
		return (stats[statType]);
	}

	/**
	 * set character statistic, off limitations check
	 */
	void setStatistic(
		int statIndex,
		int statValue) {
		stats[statIndex] = statValue;
		// Health is only capped at its max and may be set to zero or below. Every other stat is
		// floored at zero.
		if( statIndex == STATS_HEALTH ) {
			//--- health cannot exceed max health
			if( stats[statIndex] > 0 && stats[statIndex] > stats[STATS_HEALTH_MAX] ) {
				stats[statIndex] = stats[STATS_HEALTH_MAX];
			}
		} //---- cannot set negative values for all other stats
		else {
			if( stats[statIndex] < 0 ) {
				stats[statIndex] = 0;
			}
		}
	}

	/**
	 * add to character statistic
	 */
	void statisticValueAdd(
		int statIndex,
		int statValue) {
		setStatistic(statIndex, stats[statIndex] + statValue);
	}

	/**
	 * return 'true' if the damage killed the player (or crashed the car)
	 */
	boolean damageTake(int damageQ) {
		// Once dead, further damage is ignored and false is returned. In a car, the car takes the
		// damage, and its crash kills the player.
		if (this.state != Player2.STATE_DEATH) {
			//--- if player in car check if car not crashed
			if (isInCar) {
				if (car.damageTake(damageQ)) {
					stateChange(Player2.STATE_DEATH);
					return (true);
				}
			} else {
				// Subtracts directly without going through setStatistic, so health can drop below
				// zero. Zero or below counts as death.
				stats[STATS_HEALTH] -= damageQ;
				if (stats[STATS_HEALTH] <= 0) {
					//---- player dead
					stateChange(Player2.STATE_DEATH);
					return (true);
				}
			}
			//--- damage dealed, but character is still alive
		}
		return (false);
	}

	/**
	 * clear inventory
	 */
	void inventoryClear() {
		inventory = new short[21];
		//--- clear bags
		for ( int i = 0; i < inventory.length; i++ ) {
			inventory[i] = 0;
		}
		//--- clear weapons
		for ( int i = 0; i < weaponInfo.length; i++ ) {
			// This also zeroes the fist's clip and backpack, replacing the -1 set while loading,
			// because init calls this after the load. It needs weaponInfo to exist already.
			weaponInfo[i][WEAPON_INFO_AMMO_BACKPACK_CURRENT] = 0;
			weaponInfo[i][WEAPON_INFO_AMMO_CLIP_CURRENT] = 0;
		}
	}

	/**
	 * set inventory item
	 */
	void inventorySet(
		byte inventoryType,
		int value) {
		//--- item
		if( value < 0 ) {
			value = 0;
		}
		switch( inventoryType ) {
			//---- set pistol ammo (will be switched to proper set weapon ammo
			case 9:
				weaponSetAmmo(WEAPON_TYPE_MAGNUM, value);
				break;
			//---- set remington ammo
			case 10:
				weaponSetAmmo(WEAPON_TYPE_REMINGTON, value);
				break;
			//---- set tommy gun ammo
			case 11:
				weaponSetAmmo(WEAPON_TYPE_TOMMY_GUN, value);
				break;
			//---- set sniper ammo
			case 12:
				weaponSetAmmo(WEAPON_TYPE_SNIPER, value);
				break;

			//---- simply set value
			default:
				//---- instant effect bonuses: only one is possible
				if( inventoryType == 13 || inventoryType == 14 ) {
					if( value > 1 ) {
						value = 1;
					}
				}
				inventory[inventoryType] = (short) value;
				break;
		}
	}

	/**
	 * add to inventory
	 */
	void inventoryAdd(
		byte inventoryType,
		int value) {
		// Positive ammo goes through weaponCollect, whose refusal when full is ignored here.
		// Negative ammo rewrites the clip/backpack split through inventorySet and weaponSetAmmo.
		if( value > 0 ) {
			switch( inventoryType ) {
				//---- ammo is collected into weapons
				case 9:
					weaponCollect(WEAPON_TYPE_MAGNUM, value);
					break;
				case 10:
					weaponCollect(WEAPON_TYPE_REMINGTON, value);
					break;
				case 11:
					weaponCollect(WEAPON_TYPE_TOMMY_GUN, value);
					break;
				case 12:
					weaponCollect(WEAPON_TYPE_SNIPER, value);
					break;

				//---- set as usual
				default:
					inventorySet(inventoryType, inventoryGetAmount(inventoryType) + value);
					break;
			}
		} else if( value < 0 ) {
			inventorySet(inventoryType, inventoryGetAmount(inventoryType) + value);
		}
	}

	/**
	 * get inventory item
	 */
	int inventoryGetAmount(byte inventoryType) {
		switch( inventoryType ) {
			// Ammo amounts are clip plus backpack for the matching weapon.
			case 9:
				return (weaponInfo[WEAPON_TYPE_MAGNUM][WEAPON_INFO_AMMO_BACKPACK_CURRENT] + weaponInfo[WEAPON_TYPE_MAGNUM][WEAPON_INFO_AMMO_CLIP_CURRENT]);
			case 10:
				return (weaponInfo[WEAPON_TYPE_REMINGTON][WEAPON_INFO_AMMO_BACKPACK_CURRENT] + weaponInfo[WEAPON_TYPE_REMINGTON][WEAPON_INFO_AMMO_CLIP_CURRENT]);
			case 11:
				return (weaponInfo[WEAPON_TYPE_TOMMY_GUN][WEAPON_INFO_AMMO_BACKPACK_CURRENT] + weaponInfo[WEAPON_TYPE_TOMMY_GUN][WEAPON_INFO_AMMO_CLIP_CURRENT]);
			case 12:
				return (weaponInfo[WEAPON_TYPE_SNIPER][WEAPON_INFO_AMMO_BACKPACK_CURRENT] + weaponInfo[WEAPON_TYPE_SNIPER][WEAPON_INFO_AMMO_CLIP_CURRENT]);
			default:
				return (inventory[inventoryType]);
		}
	}

	/**
	 * heal the player by one of the 4 medicals
	 */
	void heal(byte medicalType) {
		// Healing adds the medical's points and caps the result at max health.
		stats[STATS_HEALTH] += medicalHealPoints[medicalType];
		if(stats[STATS_HEALTH] > stats[STATS_HEALTH_MAX]) {
			stats[STATS_HEALTH] = stats[STATS_HEALTH_MAX];
		}
	}

	/**
	 *   use medkit or medicament
	 */
	byte inventoryItemUse(byte itemType) {
		// Item types 0 to 3 map one to one onto the four medical types. Each use consumes one item
		// and heals up to max health.
		int medicalType = -1;
		switch( itemType ) {
			case 0:
				medicalType = MEDICAL_TYPE_MEDICAMENTS_1;
				break;
			case 1:
				medicalType = MEDICAL_TYPE_MEDICAMENTS_2;
				break;
			case 2:
				medicalType = MEDICAL_TYPE_MEDKIT_1;
				break;
			case 3:
				medicalType = MEDICAL_TYPE_MEDKIT_2;
				break;
			default:
				break;
		}
		//------ heal possible for this item
		if( medicalType >= 0 ) {
			//--- check if some item available
			if( inventory[itemType] > 0 ) {
				heal((byte)medicalType);
				inventory[itemType]--;
				return (INVENTORY_ACTION_RESULT_OK);
			}
			return (INVENTORY_ACTION_RESULT_INSUFFICIENT);
		}
		//------ other inventory items do not heal player and must be used other ways
		return (INVENTORY_ACTION_RESULT_NOTUSEABLE);
	}

	//******************************************** WEAPONS *****************************************

	/**
	 * set target for crosshair and character, can set to null and reset target
	 */
	void setTarget(Enemy targetEnemy2) {
		// Setting the same target again does nothing. A new enemy starts seeking only with a
		// weapon drawn, while null always starts releasing.
		if( targetEnemy2 != targetEnemy ) {
			targetEnemy = targetEnemy2;
			//--- if new target is not null
			if( targetEnemy != null ) {
				//--- seek only when some wepoon has taken
				if( weapon != WEAPON_TYPE_FIST ) {
					crosshairState = CROSSHAIR_STATE_SEEK;
				}
			} //--- release target
			else {
				crosshairState = CROSSHAIR_STATE_RELEASE;
			}
		}
	}

	/**
	 * get if player have target or not
	 */
	boolean isTarget() {
		return (crosshairState == CROSSHAIR_STATE_TARGET);
	}

	/**
	 * true if the animation of the current state loops
	 */
	boolean isAnimLoop() {
		// Shooting, after-shot waiting and death play once; all other states loop.
		return (getState() != Player2.STATE_SHOOT && getState() != Player2.STATE_DEATH && getState() != Player2.STATE_AFTER_SHOOT_WAITING);
	}

	/**
	 * get current player sprite frame
	 */
	byte getCurrentFrame() {
		return (animationFrameCounter);
	}

	/**
	 * get current sequence for player drawing
	 */
	byte getCurrentSequence() {
		int sequence;
		switch( state ) {
			case Player2.STATE_IDLE:
			case Player2.STATE_IDLE_AND_WAITING_FOR_RELOAD_WEAPON:
				sequence = SEQUENCE_IDLE;
				break;
			case Player2.STATE_RUN:
				sequence = SEQUENCE_RUN;
				break;
			case Player2.STATE_SHOOT:
			case Player2.STATE_AFTER_SHOOT_WAITING:
				switch( weapon ) {
					case WEAPON_TYPE_FIST:
						sequence = SEQUENCE_FIST_SHOOT;
						break;
					case WEAPON_TYPE_MAGNUM:
						sequence = SEQUENCE_MAGNUM_SHOOT;
						break;
					case WEAPON_TYPE_REMINGTON:
						sequence = SEQUENCE_REMINGTON_SHOOT;
						break;
					case WEAPON_TYPE_TOMMY_GUN:
						sequence = SEQUENCE_TOMMY_GUN_SHOOT;
						break;
					default:
						sequence = SEQUENCE_IDLE;
						break;
				}
				break;
			case Player2.STATE_RELOAD_WEAPON:
				switch( weapon ) {
					case WEAPON_TYPE_FIST:
						sequence = SEQUENCE_FIST_RELOAD;
						break;
					case WEAPON_TYPE_MAGNUM:
						sequence = SEQUENCE_MAGNUM_RELOAD;
						break;
					case WEAPON_TYPE_REMINGTON:
						sequence = SEQUENCE_REMINGTON_RELOAD;
						break;
					case WEAPON_TYPE_TOMMY_GUN:
						sequence = SEQUENCE_TOMMY_GUN_RELOAD;
						break;
					default:
						sequence = SEQUENCE_IDLE;
						break;
				}
				break;
			case Player2.STATE_PREPARE_TO_SHOOT:
			case Player2.STATE_HIDE_WEAPON:
			case Player2.STATE_SHOW_WEAPON:
			case Player2.STATE_SHOW_WEAPON_TO_RELOAD:
				switch( weapon ) {
					case WEAPON_TYPE_FIST:
						sequence = SEQUENCE_FIST_TAKEUP;
						break;
					case WEAPON_TYPE_MAGNUM:
						sequence = SEQUENCE_MAGNUM_TAKEUP;
						break;
					case WEAPON_TYPE_REMINGTON:
						sequence = SEQUENCE_REMINGTON_TAKEUP;
						break;
					case WEAPON_TYPE_TOMMY_GUN:
						sequence = SEQUENCE_TOMMY_GUN_TAKEUP;
						break;
					default:
						sequence = SEQUENCE_IDLE;
						break;
				}
				break;
			case Player2.STATE_HOLDING_WEAPON:
				switch( weapon ) {
					case WEAPON_TYPE_FIST:
						sequence = SEQUENCE_FIST_AIM;
						break;
					case WEAPON_TYPE_MAGNUM:
						sequence = SEQUENCE_MAGNUM_AIM;
						break;
					case WEAPON_TYPE_REMINGTON:
						sequence = SEQUENCE_REMINGTON_AIM;
						break;
					case WEAPON_TYPE_TOMMY_GUN:
						sequence = SEQUENCE_TOMMY_GUN_AIM;
						break;
					default:
						sequence = SEQUENCE_IDLE;
						break;
				}
				break;
			case Player2.STATE_DEATH:
				return (SEQUENCE_DEATH);
			default:
				sequence = SEQUENCE_IDLE;
				break;
		}
		// Sequence ids step by 4 because each sequence has one entry per direction (0..3). For
		// example, magnum aim facing direction 3 gives 28 + 3 = 31. Death returns early and
		// ignores direction.
		return (byte)( sequence + direction );
	}

	/**
	 * weapon change process, goes up to best one
	 */
	public void weaponSwapNext() {
		weaponNext = (byte) (weapon + 1);
		// Scans upward from the next weapon as far as the tommy gun and takes the first with ammo
		// in clip or backpack. If none is found it wraps to the fist: from the magnum, with the
		// remington empty and the tommy gun loaded, it picks 3.
		while( weaponNext < WEAPON_TYPE_TOMMY_GUN + 1 ) {
			if( weaponInfo[weaponNext][WEAPON_INFO_AMMO_CLIP_CURRENT] > 0 || weaponInfo[weaponNext][WEAPON_INFO_AMMO_BACKPACK_CURRENT] > 0 ) {
				break;
			}
			weaponNext++;
		}
		//--- unlimited while at least fist
		if( weaponNext > WEAPON_TYPE_TOMMY_GUN ) {
			weaponNext ^= weaponNext;
		}
	}

	/**
	 * weapon change process, goes down to best one
	 */
	public void weaponSwapBest() {
		//--- unlimited while at least fist
		weaponNext = WEAPON_TYPE_TOMMY_GUN;
		// Scans down from the tommy gun and stops at the fist when no weapon has ammo.
		while( weaponNext > WEAPON_TYPE_FIST ) {
			if( weaponInfo[weaponNext][WEAPON_INFO_AMMO_CLIP_CURRENT] > 0 || weaponInfo[weaponNext][WEAPON_INFO_AMMO_BACKPACK_CURRENT] > 0 ) {
				break;
			}
			weaponNext--;
		}
	}

	/**
	 * weapon collect
	 *
	 * returns false when clip and backpack are already full
	 */
	public boolean weaponCollect(
		byte weaponType,
		int ammo) {
		//------ check if already full, and cannot collect
		if( weaponInfo[weaponType][WEAPON_INFO_AMMO_BACKPACK_CURRENT] == weaponInfo[weaponType][WEAPON_INFO_AMMO_BACKPACK_MAX] && weaponInfo[weaponType][WEAPON_INFO_AMMO_CLIP_CURRENT] == weaponInfo[weaponType][WEAPON_INFO_AMMO_CLIP_MAX] ) {
			//--- do not add, will return not valid
			return (false);
		}
		//--- some place is free
		else {
			//--- load clip at first
			weaponInfo[weaponType][WEAPON_INFO_AMMO_CLIP_CURRENT] += ammo;
			//--- overloading
			if( weaponInfo[weaponType][WEAPON_INFO_AMMO_CLIP_CURRENT] > weaponInfo[weaponType][WEAPON_INFO_AMMO_CLIP_MAX] ) {
				//--- put truncated to kit
				weaponInfo[weaponType][WEAPON_INFO_AMMO_BACKPACK_CURRENT] += weaponInfo[weaponType][WEAPON_INFO_AMMO_CLIP_CURRENT] - weaponInfo[weaponType][WEAPON_INFO_AMMO_CLIP_MAX];
				//--- limit clip by max
				weaponInfo[weaponType][WEAPON_INFO_AMMO_CLIP_CURRENT] = weaponInfo[weaponType][WEAPON_INFO_AMMO_CLIP_MAX];
				//--- limit kit by max
				if( weaponInfo[weaponType][WEAPON_INFO_AMMO_BACKPACK_CURRENT] > weaponInfo[weaponType][WEAPON_INFO_AMMO_BACKPACK_MAX] ) {
					weaponInfo[weaponType][WEAPON_INFO_AMMO_BACKPACK_CURRENT] = weaponInfo[weaponType][WEAPON_INFO_AMMO_BACKPACK_MAX];
				}
			}
			//------ collect can change weapon to one, that collecting
			if( weaponType > weapon ) {
				weaponNext = weaponType;
				if( getState() == Player2.STATE_HOLDING_WEAPON ) {
					stateChange(Player2.STATE_HIDE_WEAPON);
				} else {
					stateChange(Player2.STATE_HIDEN_WEAPON);
				}
			}
			return (true);
		}
	}

	/**
	 * set weapon ammo, filling the clip first and the rest into the backpack;
	 * may start a weapon change
	 */
	public void weaponSetAmmo(
		byte weaponType,
		int value) {
		//------ numbers for weapon change
		int clip = (value < weaponInfo[weaponType][WEAPON_INFO_AMMO_CLIP_MAX] ? value : weaponInfo[weaponType][WEAPON_INFO_AMMO_CLIP_MAX]);
		// Fills the clip first and counts the rest as backpack. With a clip max of 6 and a
		// backpack max of 30, a value of 10 gives clip 6 and kit 4, and a value of 40 gives clip 6
		// and kit 34, capped to 30.
		int kit = value - weaponInfo[weaponType][WEAPON_INFO_AMMO_CLIP_MAX];
		if( kit < 0 ) {
			kit = 0;
		}
		//--- clip limited by clip max, kit limited by kit max
		weaponInfo[weaponType][WEAPON_INFO_AMMO_CLIP_CURRENT] = clip;
		weaponInfo[weaponType][WEAPON_INFO_AMMO_BACKPACK_CURRENT] = (kit < weaponInfo[weaponType][WEAPON_INFO_AMMO_BACKPACK_MAX] ? kit : weaponInfo[weaponType][WEAPON_INFO_AMMO_BACKPACK_MAX]);
		//------ check for weapon change
		//--- at least something there
		if( kit > 0 ) {
			//------ check if weapon change possible when set
			if( weaponType > weapon ) {
				weaponNext = weaponType;
				if( getState() == Player2.STATE_HOLDING_WEAPON ) {
					stateChange(Player2.STATE_HIDE_WEAPON);
				} else {
					stateChange(Player2.STATE_HIDEN_WEAPON);
				}
			}
		} //--- and maybe would like to change weapon ?
		else if( kit == 0 ) {
			weaponSwapBest();
			if( getState() == Player2.STATE_HOLDING_WEAPON ) {
				stateChange(Player2.STATE_HIDE_WEAPON);
			} else {
				stateChange(Player2.STATE_HIDEN_WEAPON);
			}
		}
	}

	//=================CROSSHAIR==========================================================

	void crosshairInit() {
		// (0, 1024) is a unit vector in 10-bit fixed point, and the rotated result is scaled by
		// the range and shifted back by 10. crosshairPosition must already be allocated.
		crosshairPositionDefault = new Vect(0, 1024);
		crosshairCalculateDestinationAngle();
		crosshairAngleCurrentF = crosshairAngleDestF;
		crosshairPosition.rotate(crosshairPositionDefault, crosshairAngleCurrentF);
		crosshairPosition.x = crosshairPosition.x * crosshairRangeCurrentF >> 10;
		crosshairPosition.y = crosshairPosition.y * crosshairRangeCurrentF >> 10;
		//------ lift by the vertical offset
		crosshairPosition.y -= crosshairVerticalOffsetF;
	}

	/**
	 * get default crosshair angle (degrees, fixed point) based on current player direction
	 */
	public void crosshairCalculateDestinationAngle() {
		switch( direction ) {
			case 0:
				crosshairAngleDestF = 92160;
				break;
			case 1:
				crosshairAngleDestF = 276480;
				break;
			case 2:
				crosshairAngleDestF = 184320;
				break;
			default:
				crosshairAngleDestF = 0;
				break;
		}
		//------ align angles, if current and dest angles are very far away from each other
		if( crosshairAngleCurrentF - crosshairAngleDestF >= 184320 ) {
			crosshairAngleCurrentF -= 368640;
		} else if( crosshairAngleDestF - crosshairAngleCurrentF > 184320 ) {
			crosshairAngleCurrentF += 368640;
		}
	}

	void crosshairUpdate(int timeDelta) {
		switch( crosshairState ) {
			case CROSSHAIR_STATE_FREE:
				//------ angle move
				boolean dirty = false;
				// Angle and range move toward their destinations at fixed speeds and are clamped
				// so they never overshoot. The position is rebuilt only if something moved.
				if( crosshairAngleCurrentF < crosshairAngleDestF ) {
					crosshairAngleCurrentF += (timeDelta * crosshairAngleSpeedF) >> 10;
					if( crosshairAngleCurrentF > crosshairAngleDestF ) {
						crosshairAngleCurrentF = crosshairAngleDestF;
					}
					dirty = true;
				} else if( crosshairAngleCurrentF > crosshairAngleDestF ) {
					crosshairAngleCurrentF -= (timeDelta * crosshairAngleSpeedF) >> 10;
					if( crosshairAngleCurrentF < crosshairAngleDestF ) {
						crosshairAngleCurrentF = crosshairAngleDestF;
					}
					dirty = true;
				}
				//------ range move
				//------ first check if range change needed
				if( crosshairRangeCurrentF < weaponInfo[weapon][WEAPON_INFO_CROSSHAIR_RANGE] ) {
					crosshairRangeCurrentF += (timeDelta * crosshairRangeSpeedF) >> 10;
					if( crosshairRangeCurrentF > weaponInfo[weapon][WEAPON_INFO_CROSSHAIR_RANGE] ) {
						crosshairRangeCurrentF = weaponInfo[weapon][WEAPON_INFO_CROSSHAIR_RANGE];
					}
					dirty = true;
				} else if( crosshairRangeCurrentF > weaponInfo[weapon][WEAPON_INFO_CROSSHAIR_RANGE] ) {
					crosshairRangeCurrentF -= (timeDelta * crosshairRangeSpeedF) >> 10;
					if( crosshairRangeCurrentF < weaponInfo[weapon][WEAPON_INFO_CROSSHAIR_RANGE] ) {
						crosshairRangeCurrentF = weaponInfo[weapon][WEAPON_INFO_CROSSHAIR_RANGE];
					}
					dirty = true;
				}
				//------ rotation of crosshair if needed
				if( dirty ) {
					crosshairPosition.rotate(crosshairPositionDefault, crosshairAngleCurrentF);
					crosshairPosition.x = crosshairPosition.x * crosshairRangeCurrentF >> 10;
					crosshairPosition.y = crosshairPosition.y * crosshairRangeCurrentF >> 10;
					//------ lift by the vertical offset
					crosshairPosition.y -= crosshairVerticalOffsetF;
				}
				break;
			// Needs a non-null targetEnemy. Each axis moves toward the enemy offset on its own,
			// and the state becomes TARGET only when both axes match.
			case CROSSHAIR_STATE_SEEK:
				//------ check if crosshair at target
				auxX = this.targetEnemy.positionXf - this.positionXf;
				auxY = this.targetEnemy.positionYf + this.targetEnemy.enemyType.crosshairOffsetVerticalF - this.positionYf;
				if( crosshairPosition.x > auxX ) {
					crosshairPosition.x -= (crosshairTargetSpeedF * timeDelta) >> 10;
					if( crosshairPosition.x < auxX ) {
						crosshairPosition.x = auxX;
					}
				} else if( crosshairPosition.x < auxX ) {
					crosshairPosition.x += (crosshairTargetSpeedF * timeDelta) >> 10;
					if( crosshairPosition.x > auxX ) {
						crosshairPosition.x = auxX;
					}
				}
				if( crosshairPosition.y > auxY ) {
					crosshairPosition.y -= (crosshairTargetSpeedF * timeDelta) >> 10;
					if( crosshairPosition.y < auxY ) {
						crosshairPosition.y = auxY;
					}
				} else if( crosshairPosition.y < auxY ) {
					crosshairPosition.y += (crosshairTargetSpeedF * timeDelta) >> 10;
					if( crosshairPosition.y > auxY ) {
						crosshairPosition.y = auxY;
					}
				}
				if( crosshairPosition.x == auxX && crosshairPosition.y == auxY ) {
					crosshairState = CROSSHAIR_STATE_TARGET;
				}
				break;
			case CROSSHAIR_STATE_TARGET:
				//------ simply set crosshair with enemy position
				crosshairPosition.x = targetEnemy.positionXf - this.positionXf;
				crosshairPosition.y = targetEnemy.positionYf + this.targetEnemy.enemyType.crosshairOffsetVerticalF - this.positionYf;
				break;
			case CROSSHAIR_STATE_RELEASE:
				//------ move crosshair in its default position by direction and default angle and default range for current weapon
				//--- calculate dest point
				crosshairPositionTemp.rotate(crosshairPositionDefault, crosshairAngleDestF);
				crosshairPositionTemp.x = (crosshairPositionTemp.x * weaponInfo[weapon][WEAPON_INFO_CROSSHAIR_RANGE]) >> 10;
				crosshairPositionTemp.y = (crosshairPositionTemp.y * weaponInfo[weapon][WEAPON_INFO_CROSSHAIR_RANGE]) >> 10;
				//------ lift by the vertical offset
				auxX = crosshairPositionTemp.x;
				auxY = crosshairPositionTemp.y;
				auxY -= crosshairVerticalOffsetF;

				if( crosshairPosition.x > auxX ) {
					crosshairPosition.x -= (crosshairTargetSpeedF * timeDelta) >> 10;
					if( crosshairPosition.x < auxX ) {
						crosshairPosition.x = auxX;
					}
				} else if( crosshairPosition.x < auxX ) {
					crosshairPosition.x += (crosshairTargetSpeedF * timeDelta) >> 10;
					if( crosshairPosition.x > auxX ) {
						crosshairPosition.x = auxX;
					}
				}
				if( crosshairPosition.y > auxY ) {
					crosshairPosition.y -= (crosshairTargetSpeedF * timeDelta) >> 10;
					if( crosshairPosition.y < auxY ) {
						crosshairPosition.y = auxY;
					}
				} else if( crosshairPosition.y < auxY ) {
					crosshairPosition.y += (crosshairTargetSpeedF * timeDelta) >> 10;
					if( crosshairPosition.y > auxY ) {
						crosshairPosition.y = auxY;
					}
				}
				// On arrival, angle and range are snapped to their destination values so the FREE
				// state starts already settled.
				if( crosshairPosition.x == auxX && crosshairPosition.y == auxY ) {
					crosshairState = CROSSHAIR_STATE_FREE;
					crosshairAngleCurrentF = crosshairAngleDestF;
					crosshairRangeCurrentF = weaponInfo[weapon][WEAPON_INFO_CROSSHAIR_RANGE];
				}
				break;
		}
	}

	/**
	 * check if crosshair do  really exist onscreen or not (for example when simply standing and not shooting - doesn't)
	 */
	boolean isCrosshairVisible() {
		// The resting crosshair, at range 0, sits at (0, -crosshairVerticalOffsetF), which counts
		// as hidden. Any other position counts as shown.
		return (
			( crosshairPosition.x != 0 ) || ( crosshairPosition.y != -crosshairVerticalOffsetF ));
	}

	/**
	 * get current range for shoot
	 */
	int getShootRangeQ() {
		return (weaponInfo[weapon][WEAPON_INFO_SHOOT_RANGE_Q]);
	}

	/**
	 * return true if player can shoot
	 */
	boolean isShootPossible() {
		// The fist can always shoot, even while reloading or waiting after a shot, and it never
		// uses ammo.
		if( weapon == WEAPON_TYPE_FIST ) {
			return (true);
		} //------ no shooting while reloading or waiting after a shot
		else {
			if( state != STATE_RELOAD_WEAPON && state != STATE_AFTER_SHOOT_WAITING ) {
				return (weaponInfo[weapon][WEAPON_INFO_AMMO_CLIP_CURRENT] > 0);
			} else {
				return (false);
			}
		}
	}

	/**
	 * do perform shoot if possible
	 */
	public void shoot() {
		//------ check if shoot possible
		if( isShootPossible() ) {
			// prevent double shots while after-shoot waiting is active
			if( state == Player2.STATE_AFTER_SHOOT_WAITING ) {
				return;
			}
			//-- shoot directly if player is holding weapon
			if( state == Player2.STATE_HOLDING_WEAPON ) {
				stateChange(Player2.STATE_SHOOT);
			}
			//--- else go to aim mode at first
			else {
				stateChange(Player2.STATE_PREPARE_TO_SHOOT);
			}
		} //------ cannot shoot, try to take or reload weapon
		else {
			// When shooting is not possible, the weapon is held out instead.
			stateChange(Player2.STATE_HOLDING_WEAPON);
		}
	}

	/**
	 * count a shot; return true when the clip became empty
	 */
	boolean shotAmmoDecrease() {
		weaponBulletsShooted++;
		// With the ammo cheat on, the clip is not decremented. Returns true only when the clip is
		// exactly 0, and never for the fist.
		if( weapon != WEAPON_TYPE_FIST ) {
			if (!Mafia.cheatCodeAmmoFlag) {
				weaponInfo[weapon][WEAPON_INFO_AMMO_CLIP_CURRENT]--;
			}
			//--- clip out of bullets
			if( weaponInfo[weapon][WEAPON_INFO_AMMO_CLIP_CURRENT] == 0 ) {
				return (true);
			}
		}
		return (false);
	}

	void init() {
	}

	public void clearLevelStats() {
		stats[STATS_CURRENT_CARS] = 0;
		stats[STATS_CURRENT_COPS] = 0;
		stats[STATS_CURRENT_ENEMIES] = 0;
		stats[STATS_CURRENT_MISSION_TIME] = 0;
		stats[STATS_CURRENT_NPC] = 0;
		stats[STATS_CURRENT_CASH] = 0;
	}

	public void addStatsCurrentToTotal() {
		// Adds the mission values to the totals, then clears the mission values.
		stats[STATS_TOTAL_CARS] += stats[STATS_CURRENT_CARS];
		stats[STATS_TOTAL_COPS] += stats[STATS_CURRENT_COPS];
		stats[STATS_TOTAL_ENEMIES] += stats[STATS_CURRENT_ENEMIES];
		stats[STATS_TOTAL_MISSION_TIME] += stats[STATS_CURRENT_MISSION_TIME];
		stats[STATS_TOTAL_NPC] += stats[STATS_CURRENT_NPC];
		stats[STATS_TOTAL_CASH] += stats[STATS_CURRENT_CASH];
		clearLevelStats();
	}

	public int getTotalScore() {
		int score = stats[STATS_TOTAL_CASH] * 30 + stats[STATS_TOTAL_COPS] * 1
				+ stats[STATS_TOTAL_ENEMIES] * 20 + stats[STATS_TOTAL_MISSION_TIME] * 1
				+ stats[STATS_TOTAL_NPC] * 5 + stats[STATS_TOTAL_CARS] * 10
				+ (3600 - stats[STATS_TOTAL_MISSION_TIME]) * 1;
		return score;
	}
}
