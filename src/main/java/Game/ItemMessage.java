/*
 * Holds a text id shown at a screen position, with an end time and a counter that starts at 0.
 */
package Game;

public class ItemMessage {

	int positionX;
	int positionY;
	
	int textId;
	
	int endTime;
	int timerCurrent;
	
	public ItemMessage(int positionX, int positionY, int textId, int endTime)
	{
		this.positionX = positionX;
		this.positionY = positionY;
		this.textId = textId;
		this.endTime = endTime; 
		this.timerCurrent = 0;
	}	
}
