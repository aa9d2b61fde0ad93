/*
 * Sprite of type 2 that does nothing on reset or update and always shows frame 0 of sequence 0.
 */
package Game;

public class Dummy extends Sprite {
	public byte dummyID;	
	void init()
	{
		type = 2;
	}
	void reset() 
	{
		
	}
	void update(int updateTime)
	{
		
	}
	byte getCurrentFrame() 
	{
		return 0;
	}
	byte getCurrentSequence() 
	{
		return 0;
	}
}
