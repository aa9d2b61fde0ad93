package Game;

import WelbeLia.Util;

/**
 * Statistics shared by every enemy of one kind through Enemy.enemyType. Time fields are shorts, so
 * 32767 ms is the ceiling.
 */
public class EnemyType {
	
	/* type of AI */
	byte aiType;
	
	byte typeId;
	
	byte spriteId; 
	
	/* sound of shooting */
	byte soundShootId;
	
	/* sound of death */
	byte soundDeathId;
	
	/* damage caused by sprite */
	byte dmgMin;
	byte dmgMax;
	
	/* delay between shots */
	short shootDelayTimeMinMs;
	short shootDelayTimeMaxMs;

	/* range in which sprite is going to shoot */
	int shootRangeQf; 
	
	/* range in which sprite has eye on target */
	int eyeRangeQf;
	
	/* range in which sprite stops chasing */
	int lostRangeQf;
	
	/* health points inicially possessed by sprite */
	short healthPointsMax;
	
	/* speed of sprite */
	int movementSpeedMin;
	int movementSpeedMax;
	
	/* offset used for displaying health bar */
	short healthBarOffsetVertical;
	
	/* ofset of crosshair */
	short crosshairOffsetVerticalF;
	
	/* range in which sprite is aware of player position */
	int aggroRangeQf;

	/* time of staying in panic state */
	short panicTimeMinMs;
	short panicTimeMaxMs;
	
	/* chance of enetering panic state (in %) */
	byte panicChance;
	
	/* type of blood that should be displyed after grenade explosion */
	byte bloodType;
	
	/* time of aiming */
	short aimTimeMinMs;
	short aimTimeMaxMs;
	
	/**
	 * Damage per hit is drawn by Util.getRandom from dmgMin to dmgMax.
	 */
	int getDamage()
	{
		return Util.getRandom(dmgMin, dmgMax);
	}
}
