package Game;

/**
 * Citizen draws each min/max pair with Util.getRandom when a state starts. The busy range also
 * times standing.
 */
public class CitizenType 
{
	byte spriteId; 
	
	/* speed of citizen */
	short movementSpeedMin;
	short movementSpeedMax;
	
	/* time to go out from panic state */
	public int timeToGoOutFromPanicState;
	
	/* times in state walking*/
	int walkingTimeMin;
	int walkingTimeMax;
	
	/* times in state busy*/
	int busyTimeMin;	
	int busyTimeMax;
	
	/* times in state panic*/
	int panicTimeMin;	
	int panicTimeMax;
	
	/* radius in which citizen is aware of dynamite */
	int panicRadiusQf;

	/* speed of citizen in panic state */
	int panicSpeedMin;
	int panicSpeedMax;	
}
