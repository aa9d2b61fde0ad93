package Game;

/**
 * Plain data holder with package-private fields and no defaults beyond zero or null. Names ending
 * in F hold fixed-point values with 10 fractional bits.
 */
public class CarType {
	byte spriteId; 
	int energyPointsMax;
	
	/* maximum speed */
	int vMaxF;
	int vMaxRearF;
	
	/* maximum speed in direction, when car have reduced energy */
	int vClamped75;
	int vClamped50;
	int vClamped25;
	
	int energyPoints75;
	int energyPoints50;
	int energyPoints25;
	
	/* acceleration */
	int accelerationF;
	
	/* break - deceleration */
	int breakRetardationF;
	
	/* acceleration in backward direction */
	int accelerationRearF;
	
	/* speed of turnig */
	int turnRetardatiionF;
	int turnSpeedMinF;
	int turnSpeedMaxF;
	int turnSpeedRearMinF;
	int turnSpeedRearMaxF;
	int turnSpeedMultiplierF;
	
	Vect []geometryBody; 
	Vect []geometryWheels;
	Vect []geometryShadow;
	Vect geometryExitPoint;
	
	/* points in which from which smoke is emited */
	Vect geometrySmokeEmiterLeft;
	Vect geometrySmokeEmiterRight;
	
	/* shadow parameters used for sprite representation */
	int geometryVerticalMultipier;
	int geometryVerticalOffset;
	short geometryShadowOffsetXf;
	short geometryShadowOffsetYf;
	
	/* sensor used for collision detection with trigers */
	Vect movingSensor;
	int movingSensorRadiusQf;
	
	/* radius of invisible circle around car */
	int boundingCircleRadiusQf;
	
	/**
	 * Allocates four slots for each geometry outline, but every Vect entry stays null until
	 * assigned.
	 */
	void init()
	{
		geometryBody = new Vect[4];
		geometryWheels = new Vect[4];
		geometryShadow = new Vect[4];
	}
}
