/*
 * Pickup sprite of type 5 that never animates; its displayed sequence and pickup text are looked
 * up from itemId through two static tables.
 */
package Game;

public class Item extends Sprite {
	
	public static final byte ITEM_ID_NONE = -1;
	public static final byte ITEM_ID_MEDICAMENTS_1 = 0;
	public static final byte ITEM_ID_MEDICAMENTS_2 = 1;
	public static final byte ITEM_ID_MEDKIT_1 = 2;
	public static final byte ITEM_ID_MEDKIT_2 = 3;	
	public static final byte ITEM_ID_CASH_1 = 4;
	public static final byte ITEM_ID_CASH_2 = 5;
	public static final byte ITEM_ID_CASH_3 = 6;
	public static final byte ITEM_ID_CASH_4 = 7;
	public static final byte ITEM_ID_CASH_5 = 8;
	public static final byte ITEM_ID_WEAPON_MAGNUM = 9;
	public static final byte ITEM_ID_WEAPON_REMINGTON = 10;
	public static final byte ITEM_ID_WEAPON_TOMMY_GUN = 11;
	public static final byte ITEM_ID_WEAPON_SNIPER_RIFFLE = 12;
	public static final byte ITEM_ID_SKELETON_KEY = 13;
	public static final byte ITEM_ID_DYNAMITE = 14;
	public static final byte ITEM_ID_DRUGS = 15;
	public static final byte ITEM_ID_SUITCASE = 16;
	public static final byte ITEM_ID_LADY_1 = 17;
	public static final byte ITEM_ID_LADY_2 = 18;
	public static final byte ITEM_ID_LADY_3 = 19;
	public static final byte ITEM_ID_LADY_4 = 20;

	/**
	 * Number of real item ids, 0 through 20; ITEM_ID_NONE is not counted.
	 */
	public static final byte ITEMS_COUNT = 21;
	
	byte itemId;
	
	short textId;
	
	void init()
	{
		type = 5;
	}
	
	void reset() 
	{
		
	}
	
	void update(int updateTime)
	{
		
	}
	
	/**
	 * Always frame 0, so each item is shown as a single still image of its sequence.
	 */
	byte getCurrentFrame() 
	{
		return 0;
	}
	
	byte getCurrentSequence() 
	{
		return getItemSequence(itemId);
	}
	
	/**
	* Function gets item text during item pickup
	*/
	static short getItemCollectTextId(byte itemId) 
	{
        // Maps an item id to the id of its pickup text; the LADY ids, ITEM_ID_NONE and unknown ids
        // fall through to -1.
        switch(itemId)
        {
		case ITEM_ID_MEDICAMENTS_1: return 42;
		case ITEM_ID_MEDICAMENTS_2: return 43;
		case ITEM_ID_MEDKIT_1: return 44;
		case ITEM_ID_MEDKIT_2: return 45;
		case ITEM_ID_CASH_1: return 90;
		case ITEM_ID_CASH_2: return 91;
		case ITEM_ID_CASH_3: return 92;
		case ITEM_ID_CASH_4: return 93;
		case ITEM_ID_CASH_5: return 94;
		case ITEM_ID_WEAPON_MAGNUM: return 47;
		case ITEM_ID_WEAPON_REMINGTON: return 49;
		case ITEM_ID_WEAPON_TOMMY_GUN: return 51;
		case ITEM_ID_WEAPON_SNIPER_RIFFLE: return 53;
		case ITEM_ID_SKELETON_KEY: return 54;
		case ITEM_ID_DYNAMITE: return 55;
		case ITEM_ID_DRUGS: return 56;
		case ITEM_ID_SUITCASE: return 55;
        }
        return -1;
	}
	
	/**
	* Function gets sprite sequence id used to display sprite
	*/
	static byte getItemSequence(byte itemId) 
	{
        // Sequence ids do not follow item ids, e.g. magnum 9 shows sequence 11 and drugs 15 shows
        // sequence 22.
        switch(itemId)
        {
		case ITEM_ID_NONE: return -1;			
		case ITEM_ID_MEDICAMENTS_1: return 1;
		case ITEM_ID_MEDICAMENTS_2: return 2;
		case ITEM_ID_MEDKIT_1: return 3;
		case ITEM_ID_MEDKIT_2: return 4;
		case ITEM_ID_CASH_1: return 5;
		case ITEM_ID_CASH_2: return 6;
		case ITEM_ID_CASH_3: return 7;
		case ITEM_ID_CASH_4: return 8;
		case ITEM_ID_CASH_5: return 9;
		case ITEM_ID_WEAPON_MAGNUM: return 11;
		case ITEM_ID_WEAPON_REMINGTON: return 12;
		case ITEM_ID_WEAPON_TOMMY_GUN: return 13;
		case ITEM_ID_WEAPON_SNIPER_RIFFLE: return 14;
		case ITEM_ID_SKELETON_KEY: return 15;
		case ITEM_ID_DYNAMITE: return 16;
		case ITEM_ID_DRUGS: return 22;
		case ITEM_ID_SUITCASE: return 17;
		case ITEM_ID_LADY_1: return 18;
		case ITEM_ID_LADY_2: return 19;
		case ITEM_ID_LADY_3: return 20;
		case ITEM_ID_LADY_4: return 21;
        }
        
        // Ids outside the table get -1, the same as ITEM_ID_NONE.
        return -1;
	}
}
