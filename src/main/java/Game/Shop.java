package Game;

public class Shop
{
	public static final String N="";

	// Maximum numbers of shops
	static final byte SHOPS_MAXIMUM_COUNT=10;

	// Shop types indices
	static final byte BACKPACK_ID=0;

	// [Shop data]
	short[] textId;
	/**
	 * The status and layout fields are static, so all Shop instances share one selected item.
	 */
	byte[] itemId;
	short[] price;
	byte inferiorGraphicsId;
	byte portraitId;
	short upperTextId;
	byte inventoryOverlapId;
	byte colourSchemeId;

	// [Shop status]
	static byte itemSelected;
	static byte itemFirstVisible;

	// [Shop layout]
	static short upperLabelHeight;
	static boolean isArrowVisible;
}
