/**
 * Static fields keep one shared copy of mode, score, difficulty, lives, timer and level, while
 * each instance holds its own tile bytes, tile attributes and visited flags.
 */
public final class WorldData {
	
	static byte mode;
	static byte subMode;
	
	public static int score = 0;

	public static byte difficulty;
	
	public static int lives;
	
	public static int timer;

	public static int level;

	byte[] tiles;

	byte[] tileAttributes;
	
	boolean[] visited;
}
