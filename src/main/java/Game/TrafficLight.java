/*
 * Sprite for a traffic light, whose drawn sequence depends on its direction and its red, yellow or
 * green state.
 */
package Game;

public class TrafficLight extends Sprite
{
	final static byte STATE_RED=0x00;
	final static byte STATE_YELLOW=0x01;
	final static byte STATE_GREEN=0x02;
	static final byte STATES_COUNT=3;
	byte state;
	void init() 
	{
		type=6;
	}
	void reset(){}
	void update(int ticks) {}
	byte getCurrentFrame() 
	{
		return 0;
	}
	byte getCurrentSequence()
	{
		// Each direction owns three sequences: direction 2 showing green gives 2*3+2 = 8.
		return (byte)(direction*STATES_COUNT+state);
	}
}
