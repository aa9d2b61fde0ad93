/**
 * Plain data holder for an entity.
 */
public final class EntityData {

	/**
	 * Fields are package-private and set directly by other classes.
	 */
	byte type;
	short col;
	short row;
	int speed;
	int angle;
	int startX;
	int startY;	
	int endX;
	int endY;
	int width;
	int height;
	int timer;
}
