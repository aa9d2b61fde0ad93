/**
 * Shared constant tables.
 */
public final class GameConfig {
    /**
     * Public table of twelve short values, read by position.
     */
    public static final short[] keyCodes = {
            61, 62, 63,
            64, 65,
            66, 67,
            68, 69,
            70, 71,
            97
    };

    private static int[] categories1 = {5};
    private static int[] categories2 = {5, 5};
    private static int[] categories3 = {2, 2, 2};
    private static int[] categories4 = {3, 3, 3};
    private static int[] categories5 = {4, 4, 4};
    private static int[] categories6 = {1, 1, 1};
    private static int[] categories7 = {0, 0, 0};
    private static int[] categories8 = {6, 6, 6};
    private static int[] categories9 = {5, 5, 5};

    /**
     * groups lists the category arrays in order, so groups[0] is {5} and groups[2] is {2, 2, 2}.
     * The rows are the same array objects, so writing through groups changes them.
     */
    public static final int[][] groups =
            {categories1, categories2, categories3,
                    categories4, categories5,
                    categories6, categories7,
                    categories8, categories9};

    public static final int[] sizes = {5, 10, 25, 50, 100, 200, 250, 300, 500};

    /**
     * data is public and not final, so any class can change its 31 entries at run time.
     */
    public static byte[] data = {
            1, 1, 3, 3, 3, 3, 3, 3, 3, 3,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            3, 3, 3, 3,
            1, 1, 1, 1, 1
    };

    /**
     * These are compile-time constants, so classes that read them must be rebuilt when one
     * changes.
     */
    static final int bannerHeight = 180;
    static final int screenHeight = 240;
    public static final int thirdWidth = 381;
    public static final int smallWidth = 108;
    static final short widthA = 196;
    static final short widthB = 206;
    static final short widthC = 302;
    static final short widthD = 296;
    static final short widthE = 120;
    static final short widthF = 320;
    static final short widthG = 144;
    static final short widthH = 176;

    public static final int[][] colorPairs = {
            {3342387, 6710988},
            {6900302, 13015969},
            {2703179, 8165029},
            {5719609, 11245962}
    };

    /**
     * cellWidth is half the 240-pixel width and cellHeight a quarter of the 320-pixel height.
     */
    public static final int cellWidth = 120;
    public static final int cellHeight = 80;

    static {
        // Not referenced.
        short[] values = {1200, 1000, 900, 500, 3000, 500, 500, 1200, 500, 800, 1600};
    }
}
