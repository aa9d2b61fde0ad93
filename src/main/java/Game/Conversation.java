/*
 * Holds one conversation's text, portrait and portrait-direction arrays; static fields track file
 * ids, current conversation and counters.
 */
package Game;

public class Conversation {
	
	static byte fileConversationId;
	static byte fileConversationTxtId;	
	
	public static int idCurrent;
	public static byte direcionOfTextAndPortrait;
	
	public static int mainCounter;
	public static int textCounter;
	public static int portraitCounter;	
	
	byte []textId;
	byte []portraitId;
	boolean []portraitDirection;
}
