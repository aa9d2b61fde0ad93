/*
 * Plays level 0 from the main menu as a user would, holding and pressing keys and then reading the
 * game's fields. The tests check the spawn and music, walking, the camera and a wall, the HUD on
 * the drawn screen, and the pause page. They also check the level end with its save, which a new
 * emulator started from the stored records continues. x() and y() read the player's fixed-point
 * position, 1024 units a tile, so >> 10 gives the tile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** The level jobs (3, 4, 9, 11, 12, 14, 17, 26, 36): a new game from the main menu into play and on. */
public class LevelTest
{
    private Emulator emu;

    @After
    public void stop() throws Exception
    {
        if (emu != null) emu.stop();
    }

    private int x() throws Exception
    {
        return (Integer) Emulator.read(emu.get("Game.Mafia", "player"), "positionXf");
    }

    private int y() throws Exception
    {
        return (Integer) Emulator.read(emu.get("Game.Mafia", "player"), "positionYf");
    }

    /**
     * Sound slot 1 is the one polled once play starts, to confirm the in-game music runs.
     */
    private boolean playing(int slot) throws Exception
    {
        return (Boolean) Emulator.invoke(emu.call("TorbeRix.Sound", "getSingleton"), "isPlaying", slot);
    }

    @Test
    public void newGameShowsLevelZerosIntroAndLoadsIntoPlay() throws Exception
    {
        emu = Emulator.startToMainMenu();
        emu.press(Emulator.FIRE);
        Emulator.waitFor("level 0's intro", 15000, () -> emu.game("gameState") == 0 && emu.game("introState") == 1);
        assertEquals(0, emu.game("levelCurrent"));
        emu.playFromIntro();
        // (6 << 10) + 512 = 6656, the centre of column 6; row 12 gives 12800 the same way.
        assertEquals((6 << 10) + 512, x()); // the player spawn of map 00
        assertEquals((12 << 10) + 512, y());
        Emulator.waitFor("the in-game music", 5000, () -> playing(1));
    }

    @Test
    public void arrowsWalkTheCameraFollowsAndAWallStops() throws Exception
    {
        emu = Emulator.startToMainMenu();
        emu.newGame();
        Object camera = emu.get("Game.Mafia", "camera");
        int x0 = x(), y0 = y(), camera0 = (Integer) Emulator.read(camera, "posXf");
        // Each hold is long enough for a visible move, and only the direction of the change is
        // checked, not its size.
        emu.hold(Emulator.DOWN, 400);
        assertTrue(y() > y0);
        emu.hold(Emulator.RIGHT, 600);
        assertTrue(x() > x0);
        Emulator.waitFor("the camera to follow", 3000, () -> (Integer) Emulator.read(camera, "posXf") > camera0);
        emu.hold(Emulator.LEFT, 3000); // the wall at column 3 stops the player on tile 4, a quarter tile off it
        // Tile 4 starts at 4096, so x must be at least 4352, a quarter tile in, after three
        // seconds of pushing left.
        assertEquals(4, x() >> 10);
        assertTrue(x() >= 4 * 1024 + 256);
    }

    /**
     * Scans every pixel and drops the alpha byte, since guiColour returns 24-bit colours; it
     * returns on the first match.
     */
    private static boolean hasColour(BufferedImage screen, int rgb)
    {
        for (int y = 0; y < screen.getHeight(); y++)
            for (int x = 0; x < screen.getWidth(); x++)
                if ((screen.getRGB(x, y) & 0xFFFFFF) == rgb) return true;
        return false;
    }

    /** The colour of the HUD graphic's frame, as loaded from Gui.sgs. */
    private int guiColour(int frame) throws Exception
    {
        // Only the top-left pixel of the frame's image in row 0 is read, and its colour stands for
        // the whole graphic.
        Object[][] images = (Object[][]) Emulator.read(Emulator.read(emu.get("Game.Mafia", "hudAnimation"), "gfx"), "images");
        int[] pixel = new int[1];
        Emulator.invoke(images[0][frame], "getRGB", pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void theHudShowsCashAndHealthInPlay() throws Exception
    {
        emu = Emulator.startToMainMenu();
        emu.newGame();
        Thread.sleep(1500); // the level's opening transition ends
        BufferedImage screen = emu.screen();
        // Matching by colour shows the graphic is drawn somewhere on the screen, not where it is.
        assertTrue("health bar", hasColour(screen, guiColour(27)));
        assertTrue("cash icon", hasColour(screen, guiColour(19)));
    }

    @Test
    public void pauseOpensPageNineWhichResumesAndQuitsToTheMainMenu() throws Exception
    {
        emu = Emulator.startToMainMenu();
        emu.newGame();
        emu.press(Emulator.SOFT2);
        emu.waitForPage(9);
        emu.press(Emulator.FIRE); // Resume
        Emulator.waitFor("play again", 5000, () -> Boolean.FALSE.equals(Emulator.read(emu.app(), "appIsPaused")));
        int x0 = x();
        emu.hold(Emulator.RIGHT, 400);
        assertTrue(x() > x0);
        emu.press(Emulator.SOFT2);
        emu.waitForPage(9);
        emu.press(Emulator.UP); // wraps to the last item, Quit
        emu.press(Emulator.FIRE);
        emu.waitForPage(1);
        // Quit leaves the application without a game object.
        assertEquals(null, Emulator.read(emu.app(), "game"));
    }

    @Test
    public void levelEndSavesAndContinueStartsTheNextLevelAfterARestart() throws Exception
    {
        emu = Emulator.startToMainMenu();
        emu.newGame();
        // RIGHT is held until the question shows rather than for a fixed time, so slow frames do
        // not stop short of the hotspot.
        emu.keyDown(Emulator.RIGHT); // the level-end hotspot lies five tiles to the right
        Emulator.waitFor("the level-end question", 8000, () -> emu.game("inGameState") == 4);
        emu.keyUp(Emulator.RIGHT);
        emu.press(Emulator.SOFT1); // yes
        // inGameStatePrevious 11 marks the level summary after the yes.
        Emulator.waitFor("the summary", 5000, () -> emu.game("inGameStatePrevious") == 11);
        emu.press(Emulator.FIRE);
        Emulator.waitFor("the info screen", 8000, () -> emu.game("gameState") == 0 && emu.game("introState") == 3);
        assertEquals(1, emu.game("levelCurrent"));
        // The records are taken after the summary, when the save holds byte 0 = 1, the next level.
        Map<String, List<byte[]>> records = emu.records();
        assertEquals(1, records.get("CityGameGame").get(0)[0]);
        emu.press(Emulator.FIRE);
        Emulator.waitFor("level 1's intro", 8000, () -> emu.game("introState") == 1);
        emu.stop();

        // The second emulator starts from the saved records, shows page 8, which FIRE closes, and
        // only then reaches the main menu.
        emu = Emulator.start(records);
        emu.waitForPage(8);
        emu.press(Emulator.FIRE);
        emu.waitForPage(1);
        // With a save, Continue is item 1 under New game, so one DOWN selects it.
        emu.press(Emulator.DOWN); // Continue is listed now
        emu.press(Emulator.FIRE);
        emu.playFromIntro();
        assertEquals(1, emu.game("levelCurrent"));
    }
}
