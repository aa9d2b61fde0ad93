/*
 * Checks three low-level rules of the game by reflection. The first is the polygon overlap test
 * and the push vector it leaves in a static. The second is the cosine and sine tables and Vect
 * rotation in degrees times 1024. The third is the bucketing of actors into spatial zones after
 * they move. The first two tests need only Emulator.start; the zone test plays into level 0 with
 * City.newGame and walks the player to stir the enemy, a car and the citizens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the city jobs rest on: the separating-axis test of car bodies (Polygon.isCollide), the
 * fixed-point rotation of Vect and WelbeLia.Mat, and the spatial zones that every actor moves
 * between (the buckets the target, collision and panic searches read).
 */
public class CityRulesTest
{
    private Emulator emu;
    private City c;

    @After
    public void stop() throws Exception
    {
        // Each test sets only one of c and emu, so whichever was made gets stopped.
        if (c != null) c.emu.stop();
        else if (emu != null) emu.stop();
    }

    private Object polygon(int... xy) throws Exception
    {
        // The int constructor takes the vertex count and creates the vertex objects, which are
        // then filled in place from the pairs (x0,y0,x1,y1,...); an odd trailing value is dropped
        // by the halving.
        Constructor<?> k = emu.cls("Game.Polygon").getDeclaredConstructor(int.class);
        k.setAccessible(true);
        Object p = k.newInstance(xy.length / 2);
        Object[] vertices = (Object[]) Emulator.read(p, "vertices");
        for (int i = 0; i < vertices.length; i++)
        {
            vertices[i].getClass().getField("x").setInt(vertices[i], xy[2 * i]);
            vertices[i].getClass().getField("y").setInt(vertices[i], xy[2 * i + 1]);
        }
        return p;
    }

    private boolean collide(Object a, Object b, int cx, int cy) throws Exception
    {
        // The last two arguments are the centre offset that gives the push its sign; the push
        // itself is left in a static, so mtd is read right after the call it belongs to.
        return (Boolean) emu.call("Game.Polygon", "isCollide", a, b, cx, cy);
    }

    private int[] mtd() throws Exception
    {
        Object v = emu.get("Game.Polygon", "mtd");
        return new int[] { v.getClass().getField("x").getInt(v), v.getClass().getField("y").getInt(v) };
    }

    private static Object square(CityRulesTest t, int x, int y, int half) throws Exception
    {
        // The four corners lie half away from the centre on each axis, so half 512 gives a square
        // one tile wide.
        return t.polygon(x - half, y - half, x + half, y - half, x + half, y + half, x - half, y + half);
    }

    @Test
    public void polygonsCollideOnlyWhenNoAxisSeparatesThemAndTheMtdPushesApart() throws Exception
    {
        emu = Emulator.start();
        Object a = square(this, 0, 0, 512);
        // overlap of 256 along x: the push is 256 along x, signed towards the given centre vector
        assertTrue(collide(a, square(this, 768, 0, 512), -768, 0));
        assertEquals(-256, mtd()[0]);
        assertEquals(0, mtd()[1]);
        // Squares 900 apart on y overlap by 1024 - 900 = 124, and with a positive centre vector
        // the push is +124 on y.
        assertTrue(collide(a, square(this, 0, 900, 512), 0, 900));
        assertEquals(0, mtd()[0]);
        assertEquals(124, mtd()[1]);
        // apart on x, apart on y
        assertFalse(collide(a, square(this, 1100, 0, 512), -1100, 0));
        // At 1100 the x ranges leave a gap of 76. Here the x ranges overlap, but y misses by 6,
        // and one separating axis is enough for no collision.
        assertFalse(collide(a, square(this, 300, -1030, 512), 300, -1030));
        // a diamond whose bounding box overlaps the square's corner but whose edge axis separates
        assertFalse(collide(a, polygon(1000, 300, 1700, 1000, 1000, 1700, 300, 1000), 1000, 1000));
        // Moved 200 towards the square, the diamond's lower edge is the line x + y = 900, and the
        // square's corner (512,512) with x + y = 1024 lies past it; the diamond above had its edge
        // at 1300.
        assertTrue(collide(a, polygon(800, 100, 1500, 800, 800, 1500, 100, 800), 800, 800));
    }

    private int[] rotate(int x, int y, int angleDeg10) throws Exception
    {
        // One Vect is rotated in place and a second is set from a fresh Vect of the same
        // coordinates by the two-argument rotate, so every expected value below checks both forms.
        Object v = emu.cls("Game.Vect").getConstructor(int.class, int.class).newInstance(x, y);
        Emulator.invoke(v, "rotate", angleDeg10);
        int[] r = { v.getClass().getField("x").getInt(v), v.getClass().getField("y").getInt(v) };
        Object w = emu.cls("Game.Vect").getConstructor().newInstance();
        Emulator.invoke(w, "rotate", emu.cls("Game.Vect").getConstructor(int.class, int.class).newInstance(x, y), angleDeg10);
        assertEquals("both rotations agree", r[0], w.getClass().getField("x").getInt(w));
        assertEquals("both rotations agree", r[1], w.getClass().getField("y").getInt(w));
        return r;
    }

    private int cos10(int a) throws Exception
    {
        return (Integer) emu.call("WelbeLia.Mat", "cos10", a);
    }

    private int sin10(int a) throws Exception
    {
        return (Integer) emu.call("WelbeLia.Mat", "sin10", a);
    }

    @Test
    public void fixedPointRotationTurnsByDegreesTimes1024() throws Exception
    {
        emu = Emulator.start();
        int deg = 1024;
        assertEquals(1024, cos10(0));
        assertEquals(0, cos10(90 * deg));
        assertEquals(-1024, cos10(180 * deg));
        assertEquals(0, cos10(270 * deg));
        // Even symmetry, the 360-degree wrap and cos(180 - a) = -cos(a) are asserted as equal
        // ints, with no tolerance.
        assertEquals(cos10(30 * deg), cos10(-30 * deg));
        assertEquals(cos10(30 * deg), cos10(390 * deg));
        assertEquals(-cos10(60 * deg), cos10(120 * deg));
        // 1024 x cos 30 degrees is 886.8, so 887 within 2.
        assertEquals(887, cos10(30 * deg), 2); // the table holds quarter degrees, to a unit or two
        assertEquals(1024, sin10(90 * deg));
        assertEquals(-1024, sin10(270 * deg));
        assertEquals(512, sin10(30 * deg), 2);
        assertEquals(-sin10(30 * deg), sin10(-30 * deg));

        // the car's axis (0, 1024) is turned by its body angle: 90 degrees points it to -x (left)
        assertEquals(-1024, rotate(0, 1024, 90 * deg)[0]);
        assertEquals(0, rotate(0, 1024, 90 * deg)[1]);
        assertEquals(1024, rotate(0, 1024, 270 * deg)[0]);
        assertEquals(-1024, rotate(0, 1024, 180 * deg)[1]);
        // 2048 x cos 45 degrees is 1448.2 on each axis.
        int[] r = rotate(2048, 0, 45 * deg);
        assertEquals(1448, r[0], 2);
        assertEquals(1448, r[1], 2);
        // Expected x is 3072 x 0.866 - 4096 x 0.5 = 612 and y is 3072 x 0.5 + 4096 x 0.866 = 5083;
        // the tolerance of 12 covers table error scaled up by coordinates in the thousands.
        r = rotate(3072, 4096, 30 * deg);
        assertEquals((int) Math.round(3072 * Math.cos(Math.PI / 6) - 4096 * 0.5), r[0], 12); // table units off by 2 at most
        assertEquals((int) Math.round(3072 * 0.5 + 4096 * Math.cos(Math.PI / 6)), r[1], 12);
    }

    /** Each actor sits in exactly one bucket: the zone of its position (8 tiles a side). */
    private void assertBuckets(String listName, String zonesName) throws Exception
    {
        Object[][] zones = (Object[][]) c.field(zonesName);
        for (Object o : c.list(listName))
        {
            // Shifting by 13 is the tile divided by 8: x 24.5 tiles is 25088, zone 3.
            int zx = City.i(o, "positionXf") >> 13, zy = City.i(o, "positionYf") >> 13;
            // Every bucket is checked, not only the expected one, so an actor left in its old
            // bucket after a move fails as well as one missing from its new one.
            for (int x = 0; x < zones.length; x++)
                for (int y = 0; y < zones[x].length; y++)
                    assertEquals(listName + " at " + zx + "," + zy + ", bucket " + x + "," + y,
                        x == zx && y == zy, ((Vector<?>) zones[x][y]).contains(o));
        }
    }

    @Test
    public void actorsMoveBetweenTheSpatialZonesBuckets() throws Exception
    {
        c = City.newGame();
        final Object car = c.carSpawnedAt(4, 37);
        int carZone = City.i(car, "positionXf") >> 13;
        // A copy, so index k keeps naming the same citizen even if the game changes its own
        // vector.
        final java.util.List<Object> citizens = new java.util.ArrayList<Object>(c.list("citizens"));
        final int[] citizenZone = new int[citizens.size()];
        for (int k = 0; k < citizenZone.length; k++) citizenZone[k] = City.i(citizens.get(k), "positionXf") >> 13;
        c.walkToY(24.6); // the fight enemy comes out of its cell after the player
        c.walkToX(23.5);
        Emulator.waitFor("the fight enemy chasing", 10000, () -> City.state(c.enemies(1).get(0)) == 5);
        c.walkToX(18.5);
        // The car counts as moved once either coordinate leaves its spawn zone; 37 >> 3 is zone 4
        // on y.
        Emulator.waitFor("the car in another zone", 10000, () -> City.i(car, "positionXf") >> 13 != carZone
            || City.i(car, "positionYf") >> 13 != 37 >> 3);
        Emulator.waitFor("the fight enemy out of its zone", 10000,
            () -> City.i(c.enemies(1).get(0), "positionXf") >> 13 != 24 >> 3);
        // The buckets are checked only after the moves, so each actor must have been taken out of
        // its old bucket and put into the new one as it crossed.
        assertBuckets("cars", "spatialZonesCars");
        assertBuckets("enemies", "spatialZonesEnemies");
        assertBuckets("citizens", "spatialZonesCitizens");
        // Citizens may take up to 30 s to cross a zone edge on their own, after which citizens and
        // cars are checked again.
        Emulator.waitFor("a citizen in another zone", 30000, () -> {
            for (int k = 0; k < citizenZone.length; k++) if (City.i(citizens.get(k), "positionXf") >> 13 != citizenZone[k]) return true;
            return false;
        });
        assertBuckets("citizens", "spatialZonesCitizens");
        assertBuckets("cars", "spatialZonesCars");
    }
}
