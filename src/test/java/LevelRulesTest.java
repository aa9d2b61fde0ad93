/*
 * Starts the emulated game on level 0 and reads its objects through reflection to check what a
 * level rests on. The tests cover the spawn and level-end triggers with the background tiles, the
 * map's walk and shoot queries at chosen tile points, and the loader stopping at stage 52 until
 * FIRE. Each test keeps its emulator in emu, so the @After method stops it even when an assertion
 * fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The rules a level rests on: the .slf layers, the map's collision queries, the staged loader. */
public class LevelRulesTest
{
    /**
     * Positions are fixed-point with 1024 units a tile, so n * TILE + HALF is the centre of column
     * n; for example, 3 * TILE + HALF = 3584 lies in column 3.
     */
    private static final int TILE = 1024, HALF = 512;

    private Emulator emu;

    @After
    public void stop() throws Exception
    {
        if (emu != null) emu.stop();
    }

    @Test
    public void slfLayersPlaceTheTriggersAndTilesOfMapZero() throws Exception
    {
        emu = Emulator.startToMainMenu();
        emu.newGame();
        // The casts to short matter: assertEquals on objects compares a boxed Short with equals,
        // and an Integer 6 would not match.
        Object player = Emulator.invoke(emu.get("Game.Map", "layerTriggersSpawn"), "getTriggerByType", 5);
        assertEquals((short) 6, Emulator.read(player, "posX"));
        assertEquals((short) 12, Emulator.read(player, "posY"));
        Object end = Emulator.invoke(emu.get("Game.Map", "layerTriggersHotSpots"), "getTriggerByType", 8);
        short[] params = (short[]) Emulator.read(end, "params");
        assertEquals(13, params.length);
        // Column 11 is five tiles right of the spawn's column 6, the hotspot LevelTest reaches by
        // holding RIGHT.
        assertEquals((short) 11, Emulator.read(end, "posX"));
        assertEquals(1, params[2]); // width
        assertEquals(3, params[3]); // height
        Object background = emu.get("Game.Map", "layerBackground");
        byte[][][][] tiles = (byte[][][][]) Emulator.read(background, "tiles");
        assertNotNull(tiles[0][0]);
    }

    @Test
    public void walkAndShootCollisionsFollowTheMap() throws Exception
    {
        emu = Emulator.startToMainMenu();
        emu.newGame();
        Object map = emu.get("Game.Mafia", "map");
        // Points outside the map on either side count as blocked for walking left.
        assertTrue((Boolean) Emulator.invoke(map, "isColWalkL", -1, 5 * TILE));           // left of the map
        assertTrue((Boolean) Emulator.invoke(map, "isColWalkL", 48 * TILE, 5 * TILE));    // right of it
        assertTrue((Boolean) Emulator.invoke(map, "isColWalkL", 3 * TILE + HALF, 10 * TILE)); // the wall
        // One tile further right, at the centre of column 4, the same query is free, so the wall
        // at row 10 is column 3 alone.
        assertFalse((Boolean) Emulator.invoke(map, "isColWalkL", 4 * TILE + HALF, 10 * TILE));
        assertTrue((Boolean) Emulator.invoke(map, "isColWalk", 17 * TILE, 5 * TILE));     // the crate blocks walking
        assertFalse((Boolean) Emulator.invoke(map, "isColShoot", 17 * TILE, 5 * TILE));   // but not shots
        assertTrue((Boolean) Emulator.invoke(map, "isColShoot", 3 * TILE, 12 * TILE));
        // The shot along row 12 from column 1 to column 6 crosses column 3, where isColShoot
        // holds, so it is refused; from column 5 to column 9 nothing blocks it.
        assertFalse((Boolean) Emulator.invoke(map, "isShootPossible", 1 * TILE + HALF, 12 * TILE + HALF, 6 * TILE + HALF, 12 * TILE + HALF));
        assertTrue((Boolean) Emulator.invoke(map, "isShootPossible", 5 * TILE + HALF, 12 * TILE + HALF, 9 * TILE + HALF, 12 * TILE + HALF));
    }

    @Test
    public void theLoaderRunsItsStagesThenWaitsAtFiftyTwoForFire() throws Exception
    {
        emu = Emulator.startToMainMenu();
        // On a first start the selection rests on New game, so FIRE alone starts level 0.
        emu.press(Emulator.FIRE);
        Emulator.waitFor("level 0's intro", 15000, () -> emu.game("gameState") == 0 && emu.game("introState") == 1);
        emu.press(Emulator.FIRE);
        Emulator.waitFor("stage 52", 30000, () -> emu.game("gameState") == 1 && emu.game("levelLoadingStage") == 52);
        assertEquals(20, emu.game("levelLoadingReset")); // stage 51's levelReset ran every step
        Object[] sprites = (Object[]) Emulator.read(Emulator.read(emu.app(), "game"), "sprites");
        assertNotNull(sprites[0]); // the player
        assertNotNull(sprites[1]); // the items
        assertNull(sprites[29]);   // not used on this level
        // The stage and inGameState are checked again after a second, to show the loader does not
        // move past 52 without a key.
        Thread.sleep(1000);
        assertEquals(52, emu.game("levelLoadingStage"));
        assertEquals(0, emu.game("inGameState"));
        emu.press(Emulator.FIRE);
        Emulator.waitFor("walking", 5000, () -> emu.game("inGameState") == 1);
    }
}
