/**
 * Holds static lookup tables and layout numbers shared across the game; centerX is the only value
 * derived at class load, from Display.width.
 */
public final class GameConstants {
    public static final short[] keyCodes = new short[]{61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 97};
    private static int[] groupCounts1 = new int[]{5};
    private static int[] groupCounts2 = new int[]{5, 5};
    private static int[] groupCounts3 = new int[]{2, 2, 2};
    private static int[] groupCounts4 = new int[]{3, 3, 3};
    private static int[] groupCounts5 = new int[]{4, 4, 4};
    private static int[] groupCounts6 = new int[]{1, 1, 1};
    private static int[] groupCounts7 = new int[]{0, 0, 0};
    private static int[] groupCounts8 = new int[]{6, 6, 6};
    private static int[] groupCounts9 = new int[]{5, 5, 5};
    /**
     * Rows are the groupCounts arrays themselves, not copies, with one to three entries each; the
     * table is final but its contents can still be written.
     */
    public static final int[][] groupTable = new int[][]{groupCounts1, groupCounts2, groupCounts3, groupCounts4, groupCounts5, groupCounts6, groupCounts7, groupCounts8, groupCounts9};
    public static final int[] stepValues = new int[]{5, 10, 25, 50, 100, 200, 250, 300, 500};
    /**
     * Public and not final, so any code can replace or edit these bytes.
     */
    public static byte[] stepFlags = new byte[]{1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 1, 1, 1, 1, 1};
    static final int panelWidth = 180;
    static final int panelHeight = 222;
    public static final int boardHeight = 358;
    /**
     * Half the display width minus 12, worked out once when the class loads; a 240-wide display
     * gives 108.
     */
    public static final int centerX = (Display.width >> 1) - 12;
    static final short cellWidth = 196;
    static final short cellHeight = 206;
    static final short gridWidth = 279;
    static final short gridHeight = 273;
    static final short marginX = 120;
    static final short screenHeight = 297;
    static final short topOffset = 133;
    static final short bottomOffset = 163;
    public static final int[][] colorPairs = new int[][]{{3342387, 6710988}, {6900302, 13015969}, {2703179, 8165029}, {5719609, 11245962}};
    public static final int lineSpacing = 120;
    public static final int lineHeight = 74;

    static {
        // built but never stored
        short[] durations = {1000, 1000, 1200, 1000, 900, 500, 3000, 500, 500, 1200, 500, 800, 1600};
    }
}
