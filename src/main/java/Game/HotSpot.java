package Game;

import ZenvoRa.Trigger;

public class HotSpot {
	
	static final byte ARROW_TYPE_NONE = -1;
	static final byte ARROW_TYPE_PRIMARY = 0;
	static final byte ARROW_TYPE_SECONDARY = 1;
	
	static final byte MARKER_TYPE_NONE = -1;
	static final byte MARKER_TYPE_SPOT = 0;
	static final byte MARKER_TYPE_SHOP = 1;
	
	/* borders of spot */
	short positionLeft;
	short positionRight;
	short positionUp;
	short positionDown;
	
	/* type of marker used for determining sprite used for displaying */
	byte markerType;
	
	byte arrowType;
	
	/* position of marker (always in center of spot) */
	int markerPositionXf;
	int markerPositionYf;
	
	/* flag determining if spot should be treated as initial */
	boolean isActive;
	
	/* trigger which describes spot */
	Trigger trigger;

	/**
	 * Trigger parameters: 1 is the active flag (above zero), 2 the width, 3 the height, 4 the
	 * marker type and 7 the arrow type.
	 */
	HotSpot(Trigger trigger)
	{
		this.trigger = trigger;
		
		isActive = this.trigger.params[1] > 0;
		 
		this.positionLeft = this.trigger.posX;
		this.positionUp = this.trigger.posY;
		// Right and down edges are inclusive: left 4 with width 3 gives right 6.
		this.positionRight = (short) (this.positionLeft + this.trigger.params[2] - 1);
		this.positionDown = (short) (this.positionUp + this.trigger.params[3] - 1);
		
		// Fixed-point centre: 4 << 10 plus 3 << 9 is 5632 (5.5), the midpoint of 4.0 to 7.0.
		this.markerPositionXf = (this.positionLeft << 10) + (this.trigger.params[2] << 9);
		this.markerPositionYf = (this.positionUp << 10) + (this.trigger.params[3] << 9);
		
		arrowType = (byte) this.trigger.params[7];
		markerType = (byte) this.trigger.params[4];
	}
	
	/**
	 * Returns -1 for MARKER_TYPE_NONE and for any unknown marker type.
	 */
	byte getSequenceId()
	{
		switch(markerType)
		{
			case MARKER_TYPE_SPOT:
				return 18;
				
			case MARKER_TYPE_SHOP:
				return 39;
		}
		
		return -1;
	}
}
