/*
 * Runs a repeating traffic light cycle for a rectangular zone. Init sets the bounds and the shared
 * phase-length table, and addTrafficLight attaches lights. Each tick advances a counter until the
 * current phase has lasted its length, then moves to the next of eight phases and recolours every
 * attached light.
 */
package Game;

import java.util.Vector;

public class TrafficControlZone
{
	final static byte STATE_HORIZONTAL_PREPARE		=0x00;
	final static byte STATE_HORIZONTAL_DRIVE		=0x01;
	final static byte STATE_HORIZONTAL_STOP			=0x02;
	final static byte STATE_HORIZONTAL_END			=0x03;
	final static byte STATE_VERTICAL_PREPARE		=0x04;
	final static byte STATE_VERTICAL_DRIVE			=0x05;
	final static byte STATE_VERTICAL_STOP			=0x06;
	final static byte STATE_VERTICAL_END			=0x07;
	final static byte STATE_RESET					=0x08;
	//
	static byte[] ticks;
	byte tickCounter;
	byte state;
	short                	positionLeft;
	short                	positionRight;
	short                	positionUp;
	short                	positionDown;
	static TrafficLight auxTrafficLight;		
	Vector trafficLights;
		
	void Init(int left,int up,int right,int down)
	{
		// The phase-length table is static and is filled only by the first Init. One full cycle
		// lasts 2+20+2+1 ticks twice, which is 50 ticks.
		if(ticks==null)
		{
			ticks=new byte[8];
			ticks[STATE_HORIZONTAL_PREPARE]=2;
			ticks[STATE_HORIZONTAL_DRIVE  ]=20;
			ticks[STATE_HORIZONTAL_STOP   ]=2;
			ticks[STATE_HORIZONTAL_END    ]=1;
			//
			ticks[STATE_VERTICAL_PREPARE]=2;
			ticks[STATE_VERTICAL_DRIVE  ]=20;
			ticks[STATE_VERTICAL_STOP   ]=2;
			ticks[STATE_VERTICAL_END    ]=1;			
		}		
		tickCounter=0;
		trafficLights=new Vector();	
		positionLeft =(short)left;
		positionUp   =(short)up;
		// The third and fourth arguments act as width and height: left 3 with right 4 gives
		// positionRight 6, the last column inside the zone.
		positionRight=(short)(left+right-1);
		positionDown =(short)(up+down-1);
	}
	void addTrafficLight(TrafficLight trafficLight) 
	{
		trafficLights.addElement(trafficLight);
	}
	void tick()
	{
		tickCounter++;
		// Init must run before this, because ticks and trafficLights are null until it does. Init
		// resets tickCounter but not state.
		if(tickCounter>=ticks[state])
		{
			tickCounter^=tickCounter;
			state++;
			// Wrapping at 8 keeps state within the eight-entry ticks table.
			if(state==8)// wrap back to the first state
			{
				state^=state;	
			}
			for(int c=0;c<trafficLights.size();c++)
			{
				auxTrafficLight=(TrafficLight)trafficLights.elementAt(c);
				// directions 0 and 1 follow the horizontal phases
				if(auxTrafficLight.direction==0||auxTrafficLight.direction==1)
				{
					switch(state)
					{
						case STATE_HORIZONTAL_PREPARE:
						case STATE_HORIZONTAL_STOP:
							auxTrafficLight.state=TrafficLight.STATE_YELLOW;
						break;
						case STATE_HORIZONTAL_DRIVE:
							auxTrafficLight.state=TrafficLight.STATE_GREEN;
						break;
						default:
							auxTrafficLight.state=TrafficLight.STATE_RED;
						break;
					}	
				}
				else
				{
					switch(state)
					{
						case STATE_VERTICAL_PREPARE:
						case STATE_VERTICAL_STOP:
							auxTrafficLight.state=TrafficLight.STATE_YELLOW;
						break;
						case STATE_VERTICAL_DRIVE:
							auxTrafficLight.state=TrafficLight.STATE_GREEN;
						break;
						default:
							auxTrafficLight.state=TrafficLight.STATE_RED;
						break;
					}
				}					
			}
		}
	}
}
