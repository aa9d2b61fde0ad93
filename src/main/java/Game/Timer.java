/*
 * Holds a timer's id, its time in milliseconds, a visibility flag and the ids of the triggers that
 * activate and release it.
 */
package Game;

public class Timer
{
	public int id;
	public int timeMs;
	public boolean visible;

	public byte triggerToActivateId;
	public byte triggerToReleaseId;

	public Timer(int id,int timeMs,boolean visible,byte triggerToActivateId,byte triggerToReleaseId)
	{
		this.id=id;
		this.timeMs=timeMs;
		this.visible=visible;
		this.triggerToActivateId=triggerToActivateId;
		this.triggerToReleaseId=triggerToReleaseId;
	}
}
