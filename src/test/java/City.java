/*
 * Reflective helpers for the city tests. newGame drives a fresh emulator from the main menu
 * through the options into walking on level 0, and the instance methods then read the live game
 * objects by field name through Emulator.read and Emulator.invoke. Positions are fixed point with
 * 10 fractional bits, so tile 6 starts at 6144 and its centre is 6656. The walk helpers hold an
 * arrow key until a polled coordinate passes a target.
 */
import java.util.Vector;

/** Helpers for the city tests: a new game walking on level 0, the player, the actors of the level. */
public final class City
{
    /**
     * Key code the tests press to enter and leave cars and to start the lockpick; 48 is the MIDP
     * key code of the 0 key.
     */
    public static final int ZERO = 48;

    public final Emulator emu;

    private City(Emulator emu)
    {
        this.emu = emu;
    }

    /** From the MIDlet's start: main menu, New game, the level intro and loading, walking. */
    public static City newGame() throws Exception
    {
        final Emulator emu = Emulator.startToMainMenu();
        // The index selected on arrival is kept, so the loop after the options page can move the
        // selection back to it.
        final int newGame = selected(emu);
        // Options: tutorial off, so no tutorial message stops the walk
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        emu.waitForPage(2);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        emu.press(Emulator.SOFT2);
        emu.waitForPage(1);
        // Reading the setting from the application object makes a toggle of the wrong entry fail
        // here, not as a stalled walk later.
        if (Boolean.TRUE.equals(Emulator.read(emu.app(), "mafiaSettingsTutorialIsEnabled"))) throw new AssertionError("tutorial still on");
        // At most ten UP presses, stopping as soon as the remembered index is selected; the check
        // after it fails if the menu never gets there.
        for (int k = 0; k < 10 && selected(emu) != newGame; k++) emu.press(Emulator.UP);
        if (selected(emu) != newGame) throw new AssertionError("New game not selected");
        emu.newGame();
        return new City(emu);
    }

    private static int selected(Emulator emu) throws Exception
    {
        // Both calls go through reflection because the game and emulator classes come from the
        // emulator's own class loader, not the test's.
        return ((Number) Emulator.invoke(Emulator.invoke(emu.menu(), "getCurrentPage"), "getSelectedItemIndex")).intValue();
    }

    public Object game() throws Exception
    {
        return emu.get("DorriZo.Application", "game");
    }

    public Object player() throws Exception
    {
        return emu.get("Game.Mafia", "player");
    }

    public int mafia(String field) throws Exception
    {
        return emu.getInt("Game.Mafia", field);
    }

    public int num(String name) throws Exception
    {
        return ((Number) field(name)).intValue();
    }

    public Object field(String name) throws Exception
    {
        return Emulator.read(game(), name);
    }

    @SuppressWarnings("unchecked")
    public Vector<Object> list(String name) throws Exception
    {
        return (Vector<Object>) field(name);
    }

    public static int i(Object o, String field) throws Exception
    {
        return ((Number) Emulator.read(o, field)).intValue();
    }

    public int px() throws Exception
    {
        return i(player(), "positionXf");
    }

    public int py() throws Exception
    {
        return i(player(), "positionYf");
    }

    public int health() throws Exception
    {
        return stat(0);
    }

    /** Player2.stats[i]: 0 health, 3 cash, 4 enemies killed, 5 citizens, 6 cars, 7 cops */
    public int stat(int i) throws Exception
    {
        return ((int[]) Emulator.read(player(), "stats"))[i];
    }

    /** Holds the key until the check holds (or fails after the timeout). */
    public void walk(int key, String what, long ms, Emulator.Check until) throws Exception
    {
        // The key is released in finally, so a timeout's AssertionError does not leave it held
        // into the next step; the 60 ms sleep gives the release time to reach the game before the
        // caller reads positions.
        emu.keyDown(key);
        try
        {
            Emulator.waitFor(what, ms, until);
        }
        finally
        {
            emu.keyUp(key);
        }
        Thread.sleep(60);
    }

    /** Walks on foot to the tile centre column / row with the arrow keys. */
    public void walkToX(final double x) throws Exception
    {
        // 23.5 tiles becomes 24064, the middle of tile 23. The direction is chosen once from the
        // current position, and the key is released when the coordinate reaches or passes the
        // target, so the player may end a little beyond it.
        final int target = (int) (x * 1024);
        if (px() < target) walk(Emulator.RIGHT, "x >= " + x, 20000, () -> px() >= target);
        else walk(Emulator.LEFT, "x <= " + x, 20000, () -> px() <= target);
    }

    public void walkToY(final double y) throws Exception
    {
        final int target = (int) (y * 1024);
        if (py() < target) walk(Emulator.DOWN, "y >= " + y, 20000, () -> py() >= target);
        else walk(Emulator.UP, "y <= " + y, 20000, () -> py() <= target);
    }

    public int weapon() throws Exception
    {
        return ((Number) Emulator.read(player(), "weapon")).intValue();
    }

    public int[] weaponInfo(int weapon) throws Exception
    {
        return ((int[][]) Emulator.read(player(), "weaponInfo"))[weapon];
    }

    public int inventory(int item) throws Exception
    {
        return ((Number) Emulator.invoke(player(), "inventoryGetAmount", (byte) item)).intValue();
    }

    public static int state(Object actor) throws Exception
    {
        return ((Number) Emulator.invoke(actor, "getState")).intValue();
    }

    /** The enemies of a type (Enemies.sse index). */
    public java.util.List<Object> enemies(int type) throws Exception
    {
        java.util.List<Object> l = new java.util.ArrayList<Object>();
        for (Object e : list("enemies")) if (i(Emulator.read(e, "enemyType"), "typeId") == type) l.add(e);
        return l;
    }

    /** The cars with their spawn tile. */
    public Object carSpawnedAt(int x, int y) throws Exception
    {
        // A car matches when its spawn point is the centre of the tile, so (12,34) needs 12800 and
        // 35328. Matching on spawn rather than current position still finds a car after it has
        // driven off; null if none matches.
        for (Object c : list("cars"))
            if (i(c, "spawnPositionXf") == (x << 10) + 512 && i(c, "spawnPositionYf") == (y << 10) + 512) return c;
        return null;
    }

    /** Items lying on the tile. */
    public int itemsOn(int x, int y) throws Exception
    {
        // Zones are 8 tiles a side, so tile (6,25) is looked up in bucket [0][3]; only the bucket
        // holding that tile is searched.
        Object[][] zones = (Object[][]) field("spatialZonesItems");
        int n = 0;
        for (Object o : (Vector<?>) zones[x >> 3][y >> 3])
            if (i(o, "positionXf") >> 10 == x && i(o, "positionYf") >> 10 == y) n++;
        return n;
    }

    public String state() throws Exception
    {
        StringBuilder b = new StringBuilder();
        // One line of Mafia statics, the player's position in tiles and health, then one line per
        // enemy, car and citizen with its getState value.
        b.append("reset=").append(mafia("levelLoadingReset")).append(" ig=").append(mafia("inGameState"))
            .append(" p=").append(px() / 1024.0).append(",").append(py() / 1024.0).append(" hp=").append(health())
            .append(" crime=").append(mafia("crimeLevelInt")).append("\n");
        for (String l : new String[] { "enemies", "cars", "citizens" })
        {
            for (Object o : list(l))
            {
                b.append(l).append(" ").append(i(o, "positionXf") / 1024.0).append(",").append(i(o, "positionYf") / 1024.0)
                    .append(" st=").append(Emulator.invoke(o, "getState")).append("\n");
            }
        }
        return b.toString();
    }
}
