import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The level scripts (job 27) in map 00's script area east of the missions (README): enemies of the
 * scripted types on rows 10-22 at x 39, 42 and 45, magnums on row 9, the scene-start spots at
 * (36,7) for event 0 and (38,7) for event 1, cars of types 3 and 4 at (35,16) and (35,20).
 */
public class ScriptTest
{
    private City c;

    @After
    public void stop() throws Exception
    {
        if (c != null) c.emu.stop();
    }

    /** From the spawn along row 9, picking up the magnums, to the column. */
    private void toRow9(double x) throws Exception
    {
        c.walkToY(9.5);
        c.walkToX(x);
    }

    /** Turns the player to face down without leaving the tile. */
    private void faceDown() throws Exception
    {
        c.walk(Emulator.DOWN, "facing down", 3000, () -> City.i(c.player(), "direction") == 3);
    }

    /** Shoots the enemy below until the check holds. */
    private void shoot(String what, Emulator.Check until) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!until.test() && System.currentTimeMillis() < end)
        {
            c.emu.press(Emulator.FIRE);
            Thread.sleep(250);
        }
        assertTrue(what, until.test());
    }

    @Test
    public void levelZerosScriptStopsTheWoundedTypeTenAndReleasesTriggerEightOnTheLastTypeEight() throws Exception
    {
        c = City.newGame();
        Play p = new Play(c.emu);
        toRow9(45.5);
        assertEquals(1, c.weapon());
        final Object boss = c.enemies(10).get(0);
        faceDown();
        shoot("wounded to a third", () -> City.i(boss, "healthPoints") <= 30);
        p.waitState(4);
        assertTrue(p.message(), p.message().startsWith("Scene trigger 15."));
        assertFalse((Boolean) Emulator.read(boss, "isActive"));
        assertEquals(0, City.state(boss));
        assertTrue(City.i(boss, "healthPoints") > 0);
        p.close(Emulator.FIRE, 1);

        final Object last = c.enemies(8).get(0);
        c.walkToX(42.5);
        faceDown();
        shoot("the type-8 enemy shot dead", () -> City.state(last) == 11 || c.mafia("inGameState") == 4);
        Emulator.waitFor("the message of trigger 8", 5000, () -> c.mafia("inGameState") == 4);
        assertTrue(p.message(), p.message().startsWith("Scene trigger 8."));
        assertFalse(c.list("enemies").contains(last));
    }

    @Test
    public void aSceneStartRunsTheEventOfItsOwnLevelOnly() throws Exception
    {
        c = City.newGame();
        Play p = new Play(c.emu);
        p.type("4264782" + "3605" + "#"); // level skip to level 4
        Emulator.waitFor("level 4", 10000, () -> p.i("levelCurrent") == 4 && p.i("gameState") == 0);
        p.enterLevel();
        int health = c.health();
        toRow9(36.5);
        c.walkToY(7.5); // event 0: level 4's explosion at camera point 1, three tiles off
        Emulator.waitFor("the camera shaking", 2000, () -> (Boolean) c.field("cameraIsShaking"));
        assertEquals(health, c.health());
        assertFalse("level 3's event: the car exit stays open", (Boolean) Emulator.read(c.player(), "carExitIsBlocked"));

        assertNotNull(c.carSpawnedAt(35, 20));
        c.walkToY(9.5);
        c.walkToX(38.5);
        c.walkToY(7.5); // event 1: the last car of type 4 is taken away
        Emulator.waitFor("the type-4 car gone", 2000, () -> c.carSpawnedAt(35, 20) == null);
        assertNotNull(c.carSpawnedAt(35, 16));
    }
}
