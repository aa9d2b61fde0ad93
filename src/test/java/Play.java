import static org.junit.Assert.assertEquals;

/**
 * Playing level 0 with keys, as a user does: a new game from the main menu and walks to the
 * missions of the north-east area (the layout is described in the README: the
 * gap in the wall at column 23, rows 9-11, the corridor at column 24, one lane per mission).
 */
final class Play
{
    static final int LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT, UP = Emulator.UP, DOWN = Emulator.DOWN;
    static final String M = "Game.Mafia";

    final Emulator emu;

    Play(Emulator emu)
    {
        this.emu = emu;
    }

    /** From the main menu: New game, through the intro and the loading screen, to walking. */
    static Play newGame(Emulator emu) throws Exception
    {
        emu.newGame();
        return new Play(emu);
    }

    /** From a level's intro (map shown, press FIRE) to walking on it. */
    void enterLevel() throws Exception
    {
        emu.playFromIntro();
    }

    int state() throws Exception
    {
        return emu.getInt(M, "inGameState");
    }

    void waitState(final int s) throws Exception
    {
        Emulator.waitFor("in-game state " + s, 15000, () -> state() == s);
    }

    Object player() throws Exception
    {
        return emu.get(M, "player");
    }

    double x() throws Exception
    {
        return ((Integer) Emulator.read(player(), "positionXf")) / 1024.0;
    }

    double y() throws Exception
    {
        return ((Integer) Emulator.read(player(), "positionYf")) / 1024.0;
    }

    int stat(int i) throws Exception
    {
        return ((int[]) emu.get("Game.Player2", "stats"))[i];
    }

    int cash() throws Exception
    {
        return stat(3);
    }

    int health() throws Exception
    {
        return stat(0);
    }

    int items(int item) throws Exception
    {
        return (Integer) Emulator.invoke(player(), "inventoryGetAmount", (byte) item);
    }

    /**
     * Holds the key until the player's centre passes the coordinate (x for LEFT/RIGHT, y for
     * UP/DOWN), or until something other than walking takes over (a hotspot opened).
     */
    void walk(final int key, final double target) throws Exception
    {
        emu.keyDown(key);
        try
        {
            Emulator.waitFor("walking to " + target, 20000, () -> {
                if (state() != 1) return true;
                double v = key == LEFT || key == RIGHT ? x() : y();
                return key == LEFT || key == UP ? v <= target : v >= target;
            });
        }
        finally
        {
            emu.keyUp(key);
        }
        Thread.sleep(60);
    }

    /** From the spawn (6,12): up to row 10, right through the gap to the corridor at column 24. */
    void toCorridor() throws Exception
    {
        walk(UP, 10.7);
        walk(RIGHT, 24.3);
    }

    /** Along the corridor (column 24) to the row of a lane. */
    void toLane(int row) throws Exception
    {
        if (y() > row + 0.7) walk(UP, row + 0.7);
        else if (y() < row + 0.3) walk(DOWN, row + 0.3);
    }

    /** Right along the lane until the state changes or the tile column is reached. */
    void right(int column) throws Exception
    {
        walk(RIGHT, column + 0.3);
    }

    /** Back left to the corridor. */
    void backToCorridor() throws Exception
    {
        walk(LEFT, 24.7);
    }

    /** The running Game.Mafia. */
    Object game() throws Exception
    {
        return Emulator.read(emu.app(), "game");
    }

    /** A field of Game.Mafia, static or of the running instance. */
    Object v(String name) throws Exception
    {
        try
        {
            return emu.get(M, name);
        }
        catch (NullPointerException instanceField)
        {
            return field(name);
        }
    }

    int i(String name) throws Exception
    {
        return ((Number) v(name)).intValue();
    }

    /** An instance field of the running Game.Mafia. */
    Object field(String name) throws Exception
    {
        return Emulator.read(game(), name);
    }

    /** A hotspot of the level by its id (params[0]), or null. */
    Object hotspot(int id) throws Exception
    {
        java.util.Vector<?> v = (java.util.Vector<?>) Emulator.read(game(), "hotSpots");
        for (Object h : v)
        {
            short[] params = (short[]) Emulator.read(Emulator.read(h, "trigger"), "params");
            if (params[0] == id) return h;
        }
        return null;
    }

    boolean active(int id) throws Exception
    {
        return (Boolean) Emulator.read(hotspot(id), "isActive");
    }

    /** The text the open message box shows. */
    String message() throws Exception
    {
        return new String((char[]) Emulator.invoke(emu.get(M, "messageTextBox"), "getText"));
    }

    /** Closes the open message with a key and checks the state it returns to. */
    void close(int key, int back) throws Exception
    {
        assertEquals(4, state());
        emu.press(key);
        waitState(back);
    }

    /** Types keys one after another, as a user does. */
    void type(String keys) throws Exception
    {
        for (char c : keys.toCharArray()) emu.press(c);
    }
}
