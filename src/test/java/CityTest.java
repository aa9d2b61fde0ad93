/*
 * Plays each city job of level 0 end to end. Every test starts a new game through City.newGame,
 * walks or drives with held and pressed keys, and then waits on or asserts game fields read by
 * reflection. Fields change while the test thread sleeps, so effects are polled with
 * Emulator.waitFor up to a timeout rather than read once after a key. Positions are compared in
 * fixed point, where tile t's centre is t x 1024 + 512. The After method stops the emulator of the
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The city jobs of level 0 (jobs 13, 18-25), each from the MIDlet's start with keys, on map 00
 * (README): items at (6,25)-(6,28), a closed car at (3,27), an abandoned car at (9,27), a car
 * with a driver at (12,34), enemies on row 28 (static 16, cop 20, fight 24, offensive 28,
 * defensive 32), citizens on rows 34-35 from x 17 to 31, the traffic on rows 37 and 42.
 */
public class CityTest
{
    private City c;

    @After
    public void stop() throws Exception
    {
        if (c != null) c.emu.stop();
    }

    private void press(int key) throws Exception
    {
        c.emu.press(key);
    }

    @Test
    public void walkingOntoItemsAddsThemWithAMessageAndSoft1SwapsTheWeapon() throws Exception
    {
        c = City.newGame();
        assertEquals(0, c.weapon());
        c.walkToY(25.3); // cash 10 at (6,25)
        assertEquals(10, c.stat(3));
        boolean cashMessage = false;
        // The message is picked out by textId 90 and an x of 6656, the centre of column 6, among
        // any other floating messages.
        for (Object m : c.list("itemMessages")) cashMessage |= City.i(m, "textId") == 90 && City.i(m, "positionX") == 6 * 1024 + 512;
        assertTrue("floating message of the cash", cashMessage);
        c.walkToY(26.3); // medkit
        assertEquals(1, c.inventory(2));
        c.walkToY(27.3); // magnum: the player takes it up
        Emulator.waitFor("the magnum in hand", 3000, () -> c.weapon() == 1);
        // After the first magnum, index 0 of its info holds 6 and index 2 holds 0; the second
        // pickup below raises only index 2.
        assertEquals(6, c.weaponInfo(1)[0]);
        assertEquals(0, c.weaponInfo(1)[2]);
        c.walkToY(28.3); // a magnum again: its ammo goes to the backpack
        assertEquals(6, c.weaponInfo(1)[2]);
        // All four item tiles are empty, so each pickup removed its item from the zone bucket that
        // itemsOn reads.
        assertEquals(0, c.itemsOn(6, 25) + c.itemsOn(6, 26) + c.itemsOn(6, 27) + c.itemsOn(6, 28));

        press(Emulator.SOFT1); // no other gun has ammo: back to the fist
        Emulator.waitFor("the fist", 3000, () -> c.weapon() == 0);
        // A second SOFT1 goes from the fist back to the magnum, the only gun with ammo.
        press(Emulator.SOFT1);
        Emulator.waitFor("the magnum", 3000, () -> c.weapon() == 1);
    }

    @Test
    public void punchesKillTheEnemyWhichDropsLoot() throws Exception
    {
        c = City.newGame();
        c.walkToY(24.6); // above the items
        c.walkToX(16.5);
        final Object enemy = c.enemies(4).get(0); // the static one, at (16,28)
        c.walkToY(27.6); // into its cell, facing it
        assertEquals(0, c.weapon());
        // The starting health is kept, so the punches can be shown to have landed even if the
        // enemy is already gone when the loop ends.
        final int max = City.i(enemy, "healthPoints");
        long end = System.currentTimeMillis() + 20000;
        // A punch every 300 ms until the enemy reaches state 11, leaves the enemies vector, or 20
        // s pass.
        while (City.state(enemy) != 11 && c.list("enemies").contains(enemy) && System.currentTimeMillis() < end)
        {
            press(Emulator.FIRE);
            Thread.sleep(300);
        }
        assertTrue("hurt", City.i(enemy, "healthPoints") < max);
        Emulator.waitFor("the enemy gone", 5000, () -> !c.list("enemies").contains(enemy));
        // Stat 4 counts one kill, and one item now lies on the enemy's tile (16,28).
        assertEquals(1, c.stat(4));
        assertEquals(1, c.itemsOn(16, 28));
    }

    @Test
    public void enemiesOfEachAiTypeActOnThePlayer() throws Exception
    {
        c = City.newGame();
        c.walkToY(27.3); // takes the magnum
        c.walkToY(24.6);
        final Object statik = c.enemies(4).get(0), cop = c.enemies(5).get(0), fight = c.enemies(1).get(0);
        // seen[t] gathers one bit per state observed for enemy type t, so bit 5 set means some
        // enemy of that type was in state 5.
        final int[] seen = new int[6];
        // The watch always returns false, so inside a walk condition it only records states and
        // the position test decides when to stop.
        final Emulator.Check watch = () -> {
            for (int t = 1; t <= 5; t++) for (Object e : c.enemies(t)) seen[t] |= 1 << City.state(e);
            return false;
        };
        c.walk(Emulator.RIGHT, "above the cop", 20000, () -> watch.test() || c.px() >= 20 * 1024 + 512);
        c.walk(Emulator.DOWN, "near the cop", 5000, () -> watch.test() || c.py() >= 25 * 1024 + 600);
        // 1 is bit 0 alone: every cop was seen only in state 0 while the player walked by without
        // a crime.
        assertEquals("no crime: the cop only stands", 1, seen[5]);
        press(Emulator.FIRE); // a shot near a cop is a crime; it aims at the cop and hurts it
        Emulator.waitFor("crime level 1", 3000, () -> c.mafia("crimeLevelInt") == 1);
        Emulator.waitFor("the cop hurt", 3000, () -> City.i(cop, "healthPoints") < 40);
        // States 5 to 7 are the range this test takes as the cop chasing or shooting.
        Emulator.waitFor("the cop chases and shoots", 5000, () -> City.state(cop) >= 5 && City.state(cop) <= 7);

        c.walkToY(24.6);
        c.walk(Emulator.RIGHT, "the enemies' corridor", 20000, () -> watch.test() || c.px() >= 33 * 1024);
        // Two more seconds of sampling record states the enemies reach after the walk has stopped.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) { watch.test(); Thread.sleep(20); }
        assertTrue("the fight enemy chases", (seen[1] & (1 << 5)) != 0);
        assertTrue("the fight enemy came after the player", City.i(fight, "positionYf") < 28 * 1024);
        // Bits 6 and 7 are the states counted as shooting for types 2 and 3.
        assertTrue("the offensive enemy shoots", (seen[2] & ((1 << 6) | (1 << 7))) != 0);
        assertTrue("the defensive enemy shoots", (seen[3] & ((1 << 6) | (1 << 7))) != 0);
        assertTrue("the player is hurt", c.health() < 100);
        // The static enemy must still be exactly at the centre of its spawn tile (16,28).
        assertEquals("the static enemy stays", 16 * 1024 + 512, City.i(statik, "positionXf"));
        assertEquals("the static enemy stays", 28 * 1024 + 512, City.i(statik, "positionYf"));
    }

    @Test
    public void theDefensiveEnemyBacksAwayFromTheFistButNotIntoTheWall() throws Exception
    {
        c = City.newGame();
        c.walkToY(24.6);
        final Object enemy = c.enemies(3).get(0); // in its stall: walls at x 30 and 34, row 32
        c.walkToX(32.5);
        c.walkToY(27.6); // within the fist's reach: it backs away, down into the stall's corner
        boolean retreated = false;
        int key = 0;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50))
        {
            final int ex = City.i(enemy, "positionXf"), ey = City.i(enemy, "positionYf");
            final int dx = ex - c.px(), dy = ey - c.py();
            retreated |= City.state(enemy) == 8;
            // The enemy's box reaches 256 below its position, so its bottom must stay above the
            // wall row 32, at 32768.
            assertTrue("in the wall at y " + ey, ey + 256 < 32 * 1024); // its box reaches 256 down
            // The player follows the enemy: within 700 units no key is held, otherwise the arrow
            // along the larger of dx and dy, so dx 2000 and dy -500 gives RIGHT.
            final int want = dx * dx + dy * dy < 700 * 700 ? 0 : Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Emulator.RIGHT : Emulator.LEFT) : (dy > 0 ? Emulator.DOWN : Emulator.UP);
            // The key changes only when the wanted one differs, releasing the old before holding
            // the new, so at most one arrow is down.
            if (want != key)
            {
                if (key != 0) c.emu.keyUp(key);
                if (want != 0) c.emu.keyDown(want);
                key = want;
            }
        }
        assertTrue(retreated);
        // 31.5 tiles is 32256: deeper than that is the last half-tile above the wall.
        assertTrue("in the corner", City.i(enemy, "positionYf") > 31 * 1024 + 512);
    }

    @Test
    public void aHijackRaisesTheCrimeLevelBringsCopsAndItFallsWithTime() throws Exception
    {
        c = City.newGame();
        c.walkToY(33.3);
        c.walkToX(12.5);
        final Object car = c.carSpawnedAt(12, 34);
        assertNotNull(car);
        // Citizens and type 0 enemies are counted before the hijack, so the changes it makes can
        // be compared.
        int citizens = c.list("citizens").size();
        int cops = c.enemies(0).size();
        press(Emulator.DOWN); // face the car
        press(City.ZERO);
        Emulator.waitFor("driving", 3000, () -> c.mafia("inGameState") == 2);
        // The hijack gives crime level 2 at once, where the single shot and the citizen kill in
        // the other tests give 1.
        assertEquals(2, c.mafia("crimeLevelInt"));
        assertEquals("the driver gets out", citizens + 1, c.list("citizens").size());
        // Type 0 is counted as the cops; two more appear when the level reaches 2.
        assertEquals("cops come at crime level 2", cops + 2, c.enemies(0).size());
        // Each drop has its own 8 s, so the level must fall step by step from 2 through 1 to 0.
        Emulator.waitFor("crime level 1", 8000, () -> c.mafia("crimeLevelInt") == 1);
        Emulator.waitFor("crime level 0", 8000, () -> c.mafia("crimeLevelInt") == 0);
    }

    @Test
    public void theAbandonedCarIsEnteredDrivenSteeredCrashedAndLeft() throws Exception
    {
        c = City.newGame();
        c.walkToY(27.5);
        final Object car = c.carSpawnedAt(9, 27);
        // The player stops 600 units into tile 8, next to the car on tile 9.
        c.walk(Emulator.RIGHT, "at the car", 5000, () -> c.px() >= 8 * 1024 + 600);
        press(City.ZERO);
        Emulator.waitFor("driving", 3000, () -> c.mafia("inGameState") == 2);
        assertEquals("an abandoned car is no crime", 0, c.mafia("crimeLevelInt"));
        final int y0 = City.i(car, "positionYf");
        final int energy = City.i(car, "energyPoints");
        final int angle = City.i(car, "bodyAngleF");
        c.emu.keyDown(Emulator.UP);
        // Holding UP must move this car more than half a tile towards larger y.
        Emulator.waitFor("moving", 3000, () -> City.i(car, "positionYf") > y0 + 512);
        c.emu.keyDown(Emulator.LEFT);
        Emulator.waitFor("turning", 3000, () -> City.i(car, "bodyAngleF") != angle);
        c.emu.keyUp(Emulator.LEFT);
        // UP stays held, so the car drives on until it hits something and loses energy points.
        Emulator.waitFor("a crash", 8000, () -> City.i(car, "energyPoints") < energy);
        c.emu.keyUp(Emulator.UP);
        // The car gets 1.5 s with no key down before the exit key is pressed.
        Thread.sleep(1500);
        press(City.ZERO);
        Emulator.waitFor("on foot", 5000, () -> c.mafia("inGameState") == 1);
        // The player must be shown again once back on foot.
        assertTrue((Boolean) Emulator.read(c.player(), "isVisible"));
    }

    @Test
    public void lockpickMissRaisesTheCrimeLevelAndAHitEnters() throws Exception
    {
        c = City.newGame();
        c.walkToY(27.5);
        c.walk(Emulator.LEFT, "at the closed car", 5000, () -> c.px() <= 4 * 1024 + 900);
        press(City.ZERO);
        // inGameState 14 with the initialization flag set is taken as the lockpick ready for a
        // press; the long timeout covers the time to get there.
        Emulator.waitFor("the lockpick", 180000, () -> c.mafia("inGameState") == 14 && (Boolean) c.field("lockpickInitializationFinished"));
        // a miss: the pointer far from the green zone
        Emulator.waitFor("the pointer off the zone", 5000, () -> Math.abs(c.num("lockpickPointerPos") - c.num("lockpickActiveAreaPosition")) > c.num("lockpickActiveAreaSizeFinal"));
        press(Emulator.FIRE);
        Emulator.waitFor("crime level 1", 3000, () -> c.mafia("crimeLevelInt") == 1);
        Emulator.waitFor("walking", 180000, () -> c.mafia("inGameState") == 1);
        // The car stays in state 0 after the miss; after the hit it is in state 5.
        assertEquals(0, City.state(c.carSpawnedAt(3, 27)));

        press(City.ZERO);
        Emulator.waitFor("the lockpick", 180000, () -> c.mafia("inGameState") == 14 && (Boolean) c.field("lockpickInitializationFinished"));
        Emulator.waitFor("the pointer entering the zone", 8000, () -> {
            // The press is timed for a pointer heading towards the zone's centre a: moving left it
            // must lie in [a, a + h], moving right in [a - h, a], where h is half the zone size.
            int p = c.num("lockpickPointerPos"), a = c.num("lockpickActiveAreaPosition"), h = c.num("lockpickActiveAreaSizeFinal") >> 1;
            boolean left = (Boolean) c.field("lockpickPointerMovingDirectionIsLeft");
            return left ? p <= a + h && p >= a : p >= a - h && p <= a;
        });
        press(Emulator.FIRE);
        Emulator.waitFor("driving", 180000, () -> c.mafia("inGameState") == 2);
        assertEquals(5, City.state(c.carSpawnedAt(3, 27)));
    }

    @Test
    public void aiCarsDriveAndStopAtARedLight() throws Exception
    {
        c = City.newGame();
        final Object car = c.carSpawnedAt(1, 37);
        final int x0 = City.i(car, "positionXf");
        // The car must cover more than one tile on x within 5 s.
        Emulator.waitFor("the car moves", 5000, () -> City.i(car, "positionXf") > x0 + 1024);
        // A one-slot array carries the stopped car out of the lambda.
        final Object[] stopped = new Object[1];
        Emulator.waitFor("a car at a red light", 45000, () -> {
            for (Object k : c.list("cars"))
            {
                // State 7 is counted only when the car's traffic control zone is in a state other
                // than 0 and 1, the case this test treats as a red light.
                if (City.state(k) == 7)
                {
                    Object zone = ((Object[]) c.field("trafficControlZones"))[City.i(k, "trafficControlZoneId")];
                    int s = City.i(zone, "state");
                    if (s != 0 && s != 1) { stopped[0] = k; return true; }
                }
            }
            return false;
        });
        Object k = stopped[0];
        int x = City.i(k, "positionXf"), y = City.i(k, "positionYf");
        // The car's x and y must not change at all over one second.
        Thread.sleep(1000);
        assertEquals(x, City.i(k, "positionXf"));
        assertEquals(y, City.i(k, "positionYf"));
        // Once the light changes, the same car must move more than a tile on x within 20 s.
        Emulator.waitFor("green, it drives on", 20000, () -> City.i(k, "positionXf") > x + 1024);
    }

    @Test
    public void citizensWalkPanicAtAShotAndDieWhenHit() throws Exception
    {
        c = City.newGame();
        c.walkToY(33.3); // picks up the magnum on the way
        c.walkToX(15.5);
        c.walkToY(34.5);
        // The game's own vector, read once; the snapshot below is taken by index from it.
        final List<Object> citizens = c.list("citizens");
        final int[] x0 = new int[citizens.size()];
        for (int k = 0; k < x0.length; k++) x0[k] = City.i(citizens.get(k), "positionXf");
        // Any citizen's x differing from the snapshot shows the citizens are walking before the
        // first shot.
        Emulator.waitFor("citizens walking", 5000, () -> {
            for (int k = 0; k < x0.length; k++) if (City.i(citizens.get(k), "positionXf") != x0[k]) return true;
            return false;
        });
        press(Emulator.RIGHT); // face the citizens
        Emulator.waitFor("a citizen near", 20000, () -> {
            // A citizen is near when on row 34 with x below 19 tiles, 19456, close to the player
            // at 15.5.
            for (Object o : c.list("citizens")) if (City.i(o, "positionYf") >> 10 == 34 && City.i(o, "positionXf") < 19 * 1024) return true;
            return false;
        });
        press(Emulator.FIRE);
        Emulator.waitFor("panic", 3000, () -> {
            // States 1 and 2 are both counted as a citizen panicking after the shot.
            for (Object o : c.list("citizens")) if (City.state(o) == 2 || City.state(o) == 1) return true;
            return false;
        });
        long end = System.currentTimeMillis() + 15000;
        // A shot every 300 ms until stat 5, citizens killed, is no longer 0, or 15 s pass.
        while (c.stat(5) == 0 && System.currentTimeMillis() < end)
        {
            press(Emulator.FIRE);
            Thread.sleep(300);
        }
        assertEquals("a citizen killed", 1, c.stat(5));
        assertEquals("a citizen kill is a crime", 1, c.mafia("crimeLevelInt"));
    }

    @Test
    public void dyingOnFootFailsTheLevelAndItStartsAgain() throws Exception
    {
        c = City.newGame();
        c.walkToY(24.6);
        c.walkToX(30.5);
        // inGameState 12 with HUD message type 1 shown is the fail text; standing at (30.5, 24.6),
        // the player may take up to 60 s to lose all health.
        Emulator.waitFor("the fail text", 60000, () -> c.mafia("inGameState") == 12
            && c.mafia("hudMessagetType") == 1 && (Boolean) c.field("hudMessageIsVisible"));
        assertTrue(c.health() <= 0);
        // The restart is seen as walking again with health back at 100.
        Emulator.waitFor("the level again", 10000, () -> c.mafia("inGameState") == 1 && c.health() == 100);
        // The player is back at the centre of tile (6,12) and the fight enemy at the centre of
        // (24,28), so the restart resets the enemies as well as the player.
        assertEquals(6 * 1024 + 512, c.px());
        assertEquals(12 * 1024 + 512, c.py());
        Object fight = c.enemies(1).get(0);
        assertEquals(24 * 1024 + 512, City.i(fight, "positionXf"));
        assertEquals(28 * 1024 + 512, City.i(fight, "positionYf"));
    }
}
