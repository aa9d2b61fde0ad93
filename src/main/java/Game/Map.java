/*
 * Loads a level from two level files through Core, keeps its tile, collision and trigger layers in
 * static fields, and answers position queries and paints the visible area. Positions are
 * fixed-point ints: the low TS bits are the fraction of a tile, and the low CS bits the fraction
 * of a collision cell, which is half a tile. The map is a grid of 8 × 8-tile sectors. Each map
 * sector is mapped through templatesPosX/templatesPosY to a template sector stored in the tile and
 * collision layers, so several map sectors can share one template's data. load must run before any
 * query or paint, the graphics setters before painting, and dispose clears the shared state;
 * methods share static scratch fields, so calls must not overlap.
 */
package Game;

import TorbeRix.Anim;
import TorbeRix.Gfx;

import ZenvoRa.Core;
import ZenvoRa.LayerCollision;
import ZenvoRa.LayerTemplates;
import ZenvoRa.LayerTile;
import ZenvoRa.LayerTrigger;
import ZenvoRa.Trigger;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

//--------------------------- stores game level elements and enables to work with them
public class Map
{
    public static final String N = "";

    byte fileTemplatesId;
    byte fileMapId;

    byte fileBackgroundId;
    /**
     * A negative value makes paintBackgroundForegroundLayers draw the background only.
     */
    byte fileForegroundId;
    byte filePlaceablesId;

    /**
     * A tile sector is 8 × 8 tiles: _C masks the tile inside it and _S shifts to the sector, e.g.
     * tile 19 is sector 19 >> 3 = 2, local 19 & 7 = 3.
     */
    static final int TILES_SECTOR_WIDTH = 8;
    static final int TILES_SECTOR_WIDTH_C = TILES_SECTOR_WIDTH - 1;
    static final int TILES_SECTOR_WIDTH_S = 3;
    static final int TILES_SECTOR_HEIGHT = 8;
    static final int TILES_SECTOR_HEIGHT_C = TILES_SECTOR_HEIGHT - 1;
    static final int TILES_SECTOR_HEIGHT_S = 3;

    /**
     * A collision sector covers the same area as a tile sector with 16 × 16 half-tile cells, e.g.
     * cell 37 is sector 37 >> 4 = 2, local 37 & 15 = 5.
     */
    static final int COLL_SECTOR_WIDTH = 16;
    static final int COLL_SECTOR_WIDTH_C = COLL_SECTOR_WIDTH - 1;
    static final int COLL_SECTOR_WIDTH_S = 4;
    static final int COLL_SECTOR_HEIGHT = 16;
    static final int COLL_SECTOR_HEIGHT_C = COLL_SECTOR_HEIGHT - 1;
    static final int COLL_SECTOR_HEIGHT_S = 4;

    /**
     * Fixed-point layout for positions: TS fraction bits per tile, so one tile is TV = 1024 units,
     * TVH is half a tile and TC masks the fraction.
     */
    static final int TS = 10;
    static final int TSH = TS-1;
    static final int TV = 1 << TS;
    static final int TVH = 1 << TSH;
    static final int TC = (1 << TS) - 1;
    /**
     * Integer.MAX_VALUE with the low TS bits cleared, which keeps the whole-tile part of a
     * non-negative position.
     */
    static final int TF = 2147482624;

    /**
     * Collision cells use 9 fraction bits, 512 units, so one tile holds 2 × 2 cells.
     */
    static final int CS = 9;
    static final int CV = 1 << CS;
    static final int CVH = 1 << (CS-1);
    static final int CC = (1 << CS) - 1;
    /**
     * Integer.MAX_VALUE with the low CS bits cleared.
     */
    static final int CF = 2147483136;

    /**
     * 13 = TS + 3 = CS + 4, so a single shift takes a position straight to its sector index.
     */
    static final int POS_2_SECTOR_S = 13;

    /**
     * Static and set through the setters, so they are shared by every Map and must be set before
     * painting.
     */
    private static Gfx backgroundGfx;
    private static Gfx foregroundGfx;

    static Anim placeablesAnim;

    private Core map;

    /**
     * Tile columns and rows painted per frame, set in load from the display size; the placeables
     * area is larger.
     */
    static int tilesBackgroundOnScreenX;
    static int tilesBackgroundOnScreenY;
    static int tilesPlaceablesOnScreenX;
    static int tilesPlaceablesOnScreenY;

    static int tileWidth;
    static int tileHeight;

    static int collWidth;
    static int collHeight;

    /**
     * Indexed [map sector x][map sector y]; each entry holds the column or row of the template
     * sector in the tile and collision layers that supplies that map sector's data.
     */
    static byte[][] templatesPosX;
    static byte[][] templatesPosY;

    /**
     * Map size in tiles, in collision cells and in fixed-point units.
     */
    static int cellsOnMapTotalX;
    static int cellsOnMapTotalY;
    static int collisionCellsOnMapTotalX;
    static int collisionCellsOnMapTotalY;
    static int widthTotalF;
    static int heightTotalF;

    /**
     * Counts of map sectors, taken from the templates layer; the LastId values are the highest
     * valid sector indices.
     */
    static int sectorsX; // total sectors in map
    static int sectorsY;
    static int sectorsXLastId;
    static int sectorsYLastId;

    /**
     * Fixed-point units per pixel, rounded down.
     */
    static int pixux;
    static int pixuy;

    static LayerTile layerBackground;
    static LayerTile layerForeground;
    static LayerTile layerPlaceables;
    static LayerCollision layerCollisionWalk;
    static LayerCollision layerCollisionShoot;
    static LayerTrigger layerTriggersSpawn;
    static LayerTrigger layerTriggersNpcCtrl;
    static LayerTrigger layerTriggersHotSpots;

    /**
     * One flag per tile index 0..255, set by load for each index that a layer uses.
     */
    private boolean[] backgroundUsedTiles;
    private boolean[] foregroundUsedTiles;
    private boolean[] placeablesUsedTiles;

    /**
     * Shared static scratch values reused by the queries and paint methods; any call overwrites
     * them, so calls must not run concurrently.
     */
    private static int auxX;
    private static int auxY;
    private static int auxTile;
    private static int auxPosY;
    private static int auxPosX;
    private static int auxPosX2;
    private static int auxPosY2;
    private static int auxScreenPosX;
    private static int auxScreenPosY;
    private static int auxCamOffsetX;
    private static int auxCamOffsetY;

    /**
     * Filled by loadShadows with SHADOWS_NUMBER rows of one int per tile pixel.
     */
    private static int[][] shadows;

    private static final int SHADOWS_NUMBER = 3;
    private static final String FILE_SHADOWS = "sh.bin";

    public Map()
    {

    }

    /**
     * Must run before every other method, because it fills the static layers and sizes that the
     * queries and paint methods read. Both files are loaded into the same Core and the layers are
     * then taken by fixed index, so the files must supply templates at 0, three trigger layers at
     * 1 to 3, tile layers at 4 to 6 and collision layers at 7 and 8. Tile and collision cell sizes
     * are fixed here at 24 pixels.
     */
    public void load(String levelPathT, String levelPathU, int displayWidth, int displayHeight)
    {
        map = new Core();

        map.loadLevel(levelPathT + ".slf");
        map.loadLevel(levelPathU + ".slf");

        LayerTemplates layerTemplates = (LayerTemplates) map.getLayer(0);

        layerTriggersSpawn = (LayerTrigger) map.getLayer(1);
        layerTriggersNpcCtrl = (LayerTrigger) map.getLayer(2);
        layerTriggersHotSpots = (LayerTrigger) map.getLayer(3);

        // layerBackground must be set before the template loop below, because getTemplatePosX/Y
        // divide by its layer width.
        layerBackground = (LayerTile) map.getLayer(4);
        layerForeground = (LayerTile) map.getLayer(5);
        layerPlaceables = (LayerTile) map.getLayer(6);
        layerCollisionWalk = (LayerCollision) map.getLayer(7);
        layerCollisionShoot = (LayerCollision) map.getLayer(8);

        // The loops below mark each tile index that appears in a stored sector; the getters hand
        // these arrays to callers.
        backgroundUsedTiles = new boolean[256];
        foregroundUsedTiles = new boolean[256];
        placeablesUsedTiles = new boolean[256];

        short x = 0;
        short y = 0;
        short sectorX = 0;
        short sectorY = 0;
        short val;
        short index;

        // Walks every template sector of the layer (layer size) and every cell inside it (sector
        // size); the masks keep cell indices within 0..7, and null sectors hold no tiles.
        for (x = 0; x < layerBackground.getLayerSizeX(); x++)
        {
            for (y = 0; y < layerBackground.getLayerSizeY(); y++)
            {
                for (sectorX = 0; sectorX < layerBackground.getSectorSizeX(); sectorX++)
                {
                    for (sectorY = 0; sectorY < layerBackground.getSectorSizeY(); sectorY++)
                    {
                        if (layerBackground.tiles[x][y] != null)
                        {
                            val = (short) layerBackground.tiles[x][y][sectorX&TILES_SECTOR_WIDTH_C][sectorY&TILES_SECTOR_HEIGHT_C];
                            // Stored bytes 1..127 become 0..126 and -128..-1 become 127..254, e.g.
                            // 5 becomes 4 and -1 becomes 254.
                            if (val < 0) // converting byte to unsigned tile index
                            {
                                index = (short) (val + 0xFF);
                            }
                            else
                            {
                                index = (short) (val - 1);
                            }
                            backgroundUsedTiles[index] = true;
                        }
                    }
                }
            }
        }

        for (x = 0; x < layerForeground.getLayerSizeX(); x++)
        {
            for (y = 0; y < layerForeground.getLayerSizeY(); y++)
            {
                for (sectorX = 0; sectorX < layerForeground.getSectorSizeX(); sectorX++)
                {
                    for (sectorY = 0; sectorY < layerForeground.getSectorSizeY(); sectorY++)
                    {
                        if (layerForeground.tiles[x][y] != null)
                        {
                            val = (short) layerForeground.tiles[x][y][sectorX&TILES_SECTOR_WIDTH_C][sectorY&TILES_SECTOR_HEIGHT_C];
                            // Only non-zero bytes are converted; the same byte-to-index rule as
                            // the background applies.
                            if (val != 0)
                            {
                                if (val < 0) // converting byte to unsigned tile index
                                {
                                    val += 0xFF;
                                }
                                else
                                {
                                    val--;
                                }
                            }
                            foregroundUsedTiles[val] = true;
                        }
                    }
                }
            }
        }


        for (x = 0; x < layerPlaceables.getLayerSizeX(); x++)
        {
            for (y = 0; y < layerPlaceables.getLayerSizeY(); y++)
            {
                for (sectorX = 0; sectorX < layerPlaceables.getSectorSizeX(); sectorX++)
                {
                    for (sectorY = 0; sectorY < layerPlaceables.getSectorSizeY(); sectorY++)
                    {
                        if (layerPlaceables.tiles[x][y] != null)
                        {
                            val = (short) layerPlaceables.tiles[x][y][sectorX&TILES_SECTOR_WIDTH_C][sectorY&TILES_SECTOR_HEIGHT_C];
                            if (val != 0)
                            {
                                if (val < 0) // converting byte to unsigned tile index
                                {
                                    val += 0xFF;
                                }
                                else
                                {
                                    val--;
                                }
                            }
                            placeablesUsedTiles[val] = true;
                        }
                    }
                }
            }
        }

        // Built from the single sector of the templates layer: cell (j, i) holds the template id
        // for map sector (j, i), which is turned into that template's column and row in the tile
        // layers.
        templatesPosX = new byte[layerTemplates.getSectorSizeX()][layerTemplates.getSectorSizeY()];
        templatesPosY = new byte[layerTemplates.getSectorSizeX()][layerTemplates.getSectorSizeY()];

        for (int i = 0; i < layerTemplates.getSectorSizeY(); i++)
        {
            for (int j = 0; j < layerTemplates.getSectorSizeX(); j++)
            {
                templatesPosX[j][i] = getTemplatePosX((byte) layerTemplates.templates[0][0][j][i]);
                templatesPosY[j][i] = getTemplatePosY((byte) layerTemplates.templates[0][0][j][i]);
            }
        }

        collWidth = 24;
        collHeight = 24;

        tileWidth = 24;
        tileHeight = 24;

        // Integer division gives 1024 / 24 = 42.
        pixux = TV / tileWidth;
        pixuy = TV / tileHeight;

        // One column more than fits, plus one more when the width is not a multiple of the tile,
        // so partly scrolled tiles at both edges are covered; e.g. 240 px gives 10 + 1 = 11 and
        // 176 px gives 7 + 1 + 1 = 9.
        tilesBackgroundOnScreenX = displayWidth / tileWidth + 1;
        if ((displayWidth % tileWidth) > 0)
        {
            tilesBackgroundOnScreenX++;
        }

        tilesBackgroundOnScreenY = (displayHeight / tileHeight) + 1;
        if ((displayHeight % tileHeight) > 0)
        {
            tilesBackgroundOnScreenY++;
        }

        // extending the visible area for placeable tiles
        tilesPlaceablesOnScreenX = tilesBackgroundOnScreenX + 4 + 4;
        // Placeables get 8 extra columns and 4 extra rows beyond the background area.
        tilesPlaceablesOnScreenY = tilesBackgroundOnScreenY + 4;

        sectorsX = layerTemplates.getSectorSizeX();
        sectorsXLastId = sectorsX - 1;
        sectorsY = layerTemplates.getSectorSizeY();
        sectorsYLastId = sectorsY - 1;

        // Tiles per sector times sector count, then shifted by TS into fixed-point units; e.g. 10
        // sectors of 8 tiles give 80 tiles and 81920 units.
        cellsOnMapTotalX = layerBackground.getSectorSizeX() * sectorsX;
        cellsOnMapTotalY = layerBackground.getSectorSizeY() * sectorsY;
        widthTotalF = cellsOnMapTotalX << TS;
        heightTotalF = cellsOnMapTotalY << TS;

        // Taken from the walk layer's sector size; isColWalkL compares cell indices against these
        // totals.
        collisionCellsOnMapTotalX = layerCollisionWalk.getSectorSizeX() * sectorsX;
        collisionCellsOnMapTotalY = layerCollisionWalk.getSectorSizeY() * sectorsY;

        // Once the lookup tables are filled the templates layer is no longer read, so it is
        // disposed and removed from Core.
        layerTemplates.dispose();
        layerTemplates = null;

        map.removeLayer(0);
    }

    /**
     * Reads SHADOWS_NUMBER shadow images of one int per tile pixel (24 × 24 = 576 ints each) from
     * the sh.bin resource, located through the MIDlet's class. tileWidth and tileHeight must
     * already be set by load, or the arrays are empty. An IOException stops reading and is
     * ignored, so entries not yet read stay zero.
     */
    private void loadShadows(MIDlet midlet)
    {
        shadows = new int[SHADOWS_NUMBER][tileHeight * tileWidth];

        try
        {
            DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(FILE_SHADOWS));

            for (int i = 0; i < SHADOWS_NUMBER; i++)
            {
                for (int pos = 0; pos < (tileHeight * tileWidth); pos++)
                {
                    shadows[i][pos] = dis.readInt();
                }
            }

            dis.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Template ids start at 1 and count row by row across the layer's sector grid; id minus one
     * modulo the layer width gives the column, e.g. with width 4, id 6 gives 5 % 4 = 1.
     */
    private byte getTemplatePosX(byte templateId)
    {
        return (byte) ((byte) (templateId - 1) % layerBackground.getLayerSizeX());
    }

    /**
     * Row of the template: id minus one divided by the layer width, e.g. with width 4, id 6 gives
     * 5 / 4 = 1.
     */
    private byte getTemplatePosY(byte templateId)
    {
        return (byte) ((byte) (templateId - 1) / layerBackground.getLayerSizeX());
    }

    /**
     * The graphics field is static, so the value set here is used by every Map's paint methods.
     */
    public void setBackgroundGfx(Gfx gfx)
    {
        backgroundGfx = gfx;
    }

    public void setForegroundGfx(Gfx gfx)
    {
        foregroundGfx = gfx;
    }

    public void setPlaceablesAnimation(Anim placeablesGfx)
    {
        placeablesAnim = placeablesGfx;
    }

    /**
     * Flags filled by load and indexed by tile index; the field's own array is returned.
     */
    public boolean[] getBackgroundUsageInfo()
    {
        return backgroundUsedTiles;
    }

    public boolean[] getForegroundUsageInfo()
    {
        return foregroundUsedTiles;
    }

    public boolean[] getPlaceablesUsageInfo()
    {
        return placeablesUsedTiles;
    }

    /**
     * In whole tiles: map width in tiles minus the columns painted, e.g. 80 - 11 = 69.
     */
    public int getCameraMaxPosX()
    {
        return cellsOnMapTotalX - tilesBackgroundOnScreenX;
    }

    /**
     * Unlike the X bound, this is the whole map height in fixed-point units (tiles << TS).
     */
    public int getCameraMaxPosY()
    {
        return heightTotalF;
    }

    /**
     * Finds the NPC-control trigger on the tile under a fixed-point position, or null when the
     * position is outside the map or no trigger sits on that tile. Triggers are indexed by map
     * sector directly, without the template lookup, and each stores its tile position inside the
     * sector. E.g. posX = 20 × 1024 + 300 gives tile 20, sector 2, local column 4.
     */
    public Trigger getTriggerNpcCtrl(int posX, int posY)
    {
        if (posX < 0 || posY < 0)
        {
            return null;
        }

        auxPosX = posX >> TS;
        auxPosY = posY >> TS;

        if (auxPosX >= cellsOnMapTotalX || auxPosY >= cellsOnMapTotalY)
        {
            return null;
        }

        auxX = auxPosX >> TILES_SECTOR_WIDTH_S;
        auxY = auxPosY >> TILES_SECTOR_HEIGHT_S;

        if (layerTriggersNpcCtrl.triggers[auxX][auxY] != null)
        {
            // Scans from the end, so when two triggers share a tile, the one later in the array is
            // returned.
            for (int i = layerTriggersNpcCtrl.triggers[auxX][auxY].length - 1; i >= 0; i--)
            {
                if (layerTriggersNpcCtrl.triggers[auxX][auxY][i].posX == (auxPosX & TILES_SECTOR_WIDTH_C) &&
                        layerTriggersNpcCtrl.triggers[auxX][auxY][i].posY == (auxPosY & TILES_SECTOR_HEIGHT_C))
                {
                    return layerTriggersNpcCtrl.triggers[auxX][auxY][i];
                }
            }
        }
        return null;
    }

    /**
     * Walk collision with range checks: any position left of, above, right of or below the map
     * counts as blocked. Inside, the half-tile cell (pos >> CS) picks its map sector (cell >> 4),
     * the template lookup gives the stored collision sector, and the low four bits pick the cell
     * in it; a sector without collision data means free. E.g. posX = 5000 gives cell 9, sector 0,
     * local column 9.
     */
    public boolean isColWalkL(int posX, int posY)
    {
        if (posX < 0 || posY < 0)
        {
            return true;
        }

        auxPosX = posX >> CS;
        auxPosY = posY >> CS;

        if (auxPosX >= collisionCellsOnMapTotalX || auxPosY >= collisionCellsOnMapTotalY)
        {
            return true;
        }

        auxX = templatesPosX[auxPosX >> COLL_SECTOR_WIDTH_S][auxPosY >> COLL_SECTOR_HEIGHT_S];
        auxY = templatesPosY[auxPosX >> COLL_SECTOR_WIDTH_S][auxPosY >> COLL_SECTOR_HEIGHT_S];

        if (layerCollisionWalk.coll[auxX][auxY] != null)
        {
            return layerCollisionWalk.coll[auxX][auxY][auxPosX & COLL_SECTOR_WIDTH_C][auxPosY & COLL_SECTOR_HEIGHT_C];
        }
        return false;
    }

    /**
     * Same lookup as isColWalkL without the range checks, so the position must lie inside the map,
     * or the cell indices fall outside the arrays.
     */
    public boolean isColWalk(int posX, int posY)
    {
        auxPosX = posX >> CS;
        auxPosY = posY >> CS;

        auxX = templatesPosX[auxPosX >> COLL_SECTOR_WIDTH_S][auxPosY >> COLL_SECTOR_HEIGHT_S];
        auxY = templatesPosY[auxPosX >> COLL_SECTOR_WIDTH_S][auxPosY >> COLL_SECTOR_HEIGHT_S];

        if (layerCollisionWalk.coll[auxX][auxY] != null)
        {
            return layerCollisionWalk.coll[auxX][auxY][auxPosX & COLL_SECTOR_WIDTH_C][auxPosY & COLL_SECTOR_HEIGHT_C];
        }
        return false;
    }

    /**
     * Shoot collision is stored per whole tile rather than per half-tile cell, so this shifts by
     * TS and uses the 8 × 8 tile sector constants; e.g. posX = 5000 gives tile 4 in sector 0. No
     * range checks are made, so the position must lie inside the map.
     */
    public boolean isColShoot(int posX, int posY)
    {
        auxPosX = posX >> TS;
        auxPosY = posY >> TS;

        auxX = templatesPosX[auxPosX >> TILES_SECTOR_WIDTH_S][auxPosY >> TILES_SECTOR_HEIGHT_S];
        auxY = templatesPosY[auxPosX >> TILES_SECTOR_WIDTH_S][auxPosY >> TILES_SECTOR_HEIGHT_S];

        if (layerCollisionShoot.coll[auxX][auxY] != null)
        {
            return layerCollisionShoot.coll[auxX][auxY][auxPosX & TILES_SECTOR_WIDTH_C][auxPosY & TILES_SECTOR_HEIGHT_C];
        }
        return false;
    }

    /**
     * Checks line of sight between two fixed-point positions by stepping a Bresenham line across
     * half-tile collision cells and testing each cell against the per-tile shoot layer. The start
     * cell is tested first, then every cell the line steps into up to and including the end cell;
     * the first blocked one returns false. Both endpoints must lie inside the map, as no range
     * checks are made.
     */
    public boolean isShootPossible(int startPosX, int startPosY, int endPosX, int endPosY)
    {
        int deltaX;
        int deltaY;
        int xCoInc;
        int yCoInc;
        int incC;
        int incE;
        int inc;
        int err;

        // auxPosX/auxPosY first hold the start and end cells, then are reused for template
        // coordinates, while auxX/auxY carry the current cell.
        auxPosX = startPosX >> CS;
        auxPosX2 = endPosX >> CS;

        auxPosY = startPosY >> CS;
        auxPosY2 = endPosY >> CS;

        auxX = auxPosX;
        auxY = auxPosY;

        if (auxPosX < auxPosX2)
        {
            xCoInc = 1;
            deltaX = auxPosX2 - auxPosX;
        }
        else
        {
            xCoInc = -1;
            deltaX = auxPosX - auxPosX2;
        }

        if (auxPosY < auxPosY2)
        {
            yCoInc = 1;
            deltaY = auxPosY2 - auxPosY;
        }
        else
        {
            yCoInc = -1;
            deltaY = auxPosY - auxPosY2;
        }

        // A half-tile cell maps to its tile inside the sector by (cell >> 1) & 7; the map sector
        // is cell >> 4, which equals tile >> 3.
        auxPosX = templatesPosX[auxX >> COLL_SECTOR_WIDTH_S][auxY >> COLL_SECTOR_HEIGHT_S];
        auxPosY = templatesPosY[auxX >> COLL_SECTOR_WIDTH_S][auxY >> COLL_SECTOR_HEIGHT_S];

        if (layerCollisionShoot.coll[auxPosX][auxPosY] != null)
        {
            if (layerCollisionShoot.coll[auxPosX][auxPosY][(auxX >> 1) & 7][(auxY >> 1) & 7])
            {
                return false;
            }
        }

        // X-major line: x moves on every step and y moves too when the error term is non-negative.
        // E.g. from cell (0,0) to (4,2): incC = -4, inc = 4, err starts at 0, and the cells
        // visited are (1,1), (2,1), (3,2), (4,2).
        if (deltaX > deltaY)
        {
            incC = (deltaY - deltaX) << 1;
            incE = deltaY << 1;
            inc = incE;
            err = inc - deltaX;

            // Ends once x reaches the end column; by the Bresenham error rule the end row is
            // reached on the same step.
            while (auxX != auxPosX2)
            {
                if (err >= 0)
                {
                    auxX += xCoInc;
                    auxY += yCoInc;

                    err += incC;
                }
                else
                {
                    err += inc;
                    auxX += xCoInc;
                }

                auxPosX = templatesPosX[auxX >> COLL_SECTOR_WIDTH_S][auxY >> COLL_SECTOR_HEIGHT_S];
                auxPosY = templatesPosY[auxX >> COLL_SECTOR_WIDTH_S][auxY >> COLL_SECTOR_HEIGHT_S];

                if (layerCollisionShoot.coll[auxPosX][auxPosY] != null)
                {
                    if (layerCollisionShoot.coll[auxPosX][auxPosY][(auxX >> 1) & 7][(auxY >> 1) & 7])
                    {
                        return false;
                    }
                }
            }
        }
        else
        {
            // Y-major line, also taken when the deltas are equal; if both are zero the loop never
            // runs and only the start cell is tested.
            incC = (deltaX - deltaY) << 1;
            incE = deltaX << 1;
            inc = incE;
            err = inc - deltaY;

            while (auxY != auxPosY2)
            {
                if (err >= 0)
                {
                    auxX += xCoInc;
                    auxY += yCoInc;

                    err += incC;
                }
                else
                {
                    err += inc;
                    auxY += yCoInc;
                }

                auxPosX = templatesPosX[auxX >> COLL_SECTOR_WIDTH_S][auxY >> COLL_SECTOR_HEIGHT_S];
                auxPosY = templatesPosY[auxX >> COLL_SECTOR_WIDTH_S][auxY >> COLL_SECTOR_HEIGHT_S];

                if (layerCollisionShoot.coll[auxPosX][auxPosY] != null)
                {
                    if (layerCollisionShoot.coll[auxPosX][auxPosY][(auxX >> 1) & 7][(auxY >> 1) & 7])
                    {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Overlay of the collision data over the area the camera shows: fills each blocked walk cell
     * in purple, then outlines each blocked shoot tile in orange. Each pass starts at the camera's
     * cell or tile, shifts drawing left and up by the scrolled fraction, and stops after the map's
     * last row; columns are not checked, so the camera must keep them inside the map.
     */
    public void paintCollision(Graphics g, int cameraPosX, int cameraPosY)
    {
        // Walk cells are half a tile, so roughly twice as many per row and column are visited,
        // e.g. 11 tile columns give 21 cells.
        int tilesX = (tilesBackgroundOnScreenX << 1) - 1;
        int tilesY = (tilesBackgroundOnScreenY << 1) - 1;

        // The negation applies to the product before the arithmetic shift, so the offset rounds
        // down; e.g. a fraction of 256 out of 512 gives -(256 × 24) >> 9 = -12 pixels.
        auxCamOffsetX = -((cameraPosX & CC) * collWidth) >> CS;
        auxCamOffsetY = -((cameraPosY & CC) * collHeight) >> CS;


        auxPosY = cameraPosY >> CS;
        auxScreenPosY = auxCamOffsetY;

        g.setColor(0x40107F);

        for (int i = 0; i < tilesY; i++)
        {
            auxPosX = cameraPosX >> CS;
            auxScreenPosX = auxCamOffsetX;

            for (int j = 0; j < tilesX; j++)
            {
                auxX = templatesPosX[auxPosX >> COLL_SECTOR_WIDTH_S][auxPosY >> COLL_SECTOR_HEIGHT_S];
                auxY = templatesPosY[auxPosX >> COLL_SECTOR_WIDTH_S][auxPosY >> COLL_SECTOR_HEIGHT_S];

                if (layerCollisionWalk.coll[auxX][auxY] != null)
                {
                    if (layerCollisionWalk.coll[auxX][auxY][auxPosX & COLL_SECTOR_WIDTH_C][auxPosY & COLL_SECTOR_HEIGHT_C])
                    {
                        g.fillRect(auxScreenPosX, auxScreenPosY, collWidth, collHeight);
                    }
                }

                auxScreenPosX += collWidth;
                auxPosX++;
            }

            auxScreenPosY += collHeight;
            auxPosY++;

            if (auxPosY >= collisionCellsOnMapTotalY)
            {
                break;
            }
        }

        tilesX = tilesBackgroundOnScreenX;
        tilesY = tilesBackgroundOnScreenY;

        // Same offset rule at tile resolution, with TC and TS.
        auxCamOffsetX = -((cameraPosX & TC) * tileWidth) >> TS;
        auxCamOffsetY = -((cameraPosY & TC) * tileHeight) >> TS;

        auxPosY = cameraPosY >> TS;
        auxScreenPosY = auxCamOffsetY;

        g.setColor(0xFF9000);

        for (int i = 0; i < tilesY; i++)
        {
            auxPosX = cameraPosX >> TS;
            auxScreenPosX = auxCamOffsetX;

            for (int j = 0; j < tilesX; j++)
            {
                auxX = templatesPosX[auxPosX >> TILES_SECTOR_WIDTH_S][auxPosY >> TILES_SECTOR_HEIGHT_S];
                auxY = templatesPosY[auxPosX >> TILES_SECTOR_WIDTH_S][auxPosY >> TILES_SECTOR_HEIGHT_S];

                if (layerCollisionShoot.coll[auxX][auxY] != null)
                {
                    if (layerCollisionShoot.coll[auxX][auxY][auxPosX & TILES_SECTOR_WIDTH_C][auxPosY & TILES_SECTOR_HEIGHT_C])
                    {
                        g.drawRect(auxScreenPosX, auxScreenPosY, tileWidth - 1, tileHeight - 1);
                    }
                }

                auxScreenPosX += tileWidth;
                auxPosX++;
            }

            auxScreenPosY += tileHeight;
            auxPosY++;

            if (auxPosY >= cellsOnMapTotalY)
            {
                break;
            }
        }
    }

    /**
     * Paints the background tiles covering the screen, row by row, starting at the tile under the
     * camera's top-left position. Every template sector reached must have background data, as its
     * tiles are read without a null check, and the camera X must keep all tilesBackgroundOnScreenX
     * columns inside the map.
     */
    private void paintBackgroundLayer(Graphics g, int cameraPosX, int cameraPosY)
    {
        // Adding TVH, half a tile, before the shift rounds the pixel offset; e.g. a fraction of
        // 512 gives -(512 × 24 + 512) >> 10 = -13, and a fraction of 0 gives -1.
        auxCamOffsetX = -((cameraPosX & TC) * tileWidth + TVH) >> TS;
        auxCamOffsetY = -((cameraPosY & TC) * tileHeight + TVH) >> TS;

        auxPosY = cameraPosY >> TS;
        auxScreenPosY = auxCamOffsetY;

        for (int i = 0; i < tilesBackgroundOnScreenY; i++)
        {
            auxPosX = cameraPosX >> TS;
            auxScreenPosX = auxCamOffsetX;

            for (int j = 0; j < tilesBackgroundOnScreenX; j++)
            {
                auxX = templatesPosX[auxPosX >> TILES_SECTOR_WIDTH_S][auxPosY >> TILES_SECTOR_HEIGHT_S];
                auxY = templatesPosY[auxPosX >> TILES_SECTOR_WIDTH_S][auxPosY >> TILES_SECTOR_HEIGHT_S];

                auxTile = layerBackground.tiles[auxX][auxY][auxPosX & TILES_SECTOR_WIDTH_C][auxPosY & TILES_SECTOR_HEIGHT_C];

                if (auxTile < 0) // converting byte to unsigned tile index
                {
                    auxTile += 0xFF;
                }
                else
                {
                    auxTile--;
                }

                backgroundGfx.drawImage(g, auxTile, auxScreenPosX, auxScreenPosY);

                auxScreenPosX += tileWidth;
                auxPosX++;
            }

            auxScreenPosY += tileHeight;
            auxPosY++;

            // Stops after the map's last row has been painted.
            if (auxPosY == cellsOnMapTotalY)
            {
                return;
            }
        }
    }

    /**
     * Paints the background and, over each background tile, the foreground tile of the same cell,
     * in one pass over the visible tiles with the same offsets and limits as paintBackgroundLayer.
     * A negative fileForegroundId hands off to paintBackgroundLayer instead.
     */
    public void paintBackgroundForegroundLayers(Graphics g, int cameraPosX, int cameraPosY)
    {
        if (fileForegroundId < 0)
        {
            paintBackgroundLayer(g, cameraPosX, cameraPosY);
            return;
        }

        auxCamOffsetX = -((cameraPosX & TC) * tileWidth + TVH) >> TS;
        auxCamOffsetY = -((cameraPosY & TC) * tileHeight + TVH) >> TS;

        auxPosY = cameraPosY >> TS;
        auxScreenPosY = auxCamOffsetY;

        for (int i = 0; i < tilesBackgroundOnScreenY; i++)
        {
            auxPosX = cameraPosX >> TS;
            auxScreenPosX = auxCamOffsetX;

            for (int j = 0; j < tilesBackgroundOnScreenX; j++)
            {
                auxX = templatesPosX[auxPosX >> TILES_SECTOR_WIDTH_S][auxPosY >> TILES_SECTOR_HEIGHT_S];
                auxY = templatesPosY[auxPosX >> TILES_SECTOR_WIDTH_S][auxPosY >> TILES_SECTOR_HEIGHT_S];

                auxTile = layerBackground.tiles[auxX][auxY][auxPosX & TILES_SECTOR_WIDTH_C][auxPosY & TILES_SECTOR_HEIGHT_C];

                if (auxTile < 0) // converting byte to unsigned tile index
                {
                    auxTile += 0xFF;
                }
                else
                {
                    auxTile--;
                }

                backgroundGfx.drawImage(g, auxTile, auxScreenPosX, auxScreenPosY);

                // Foreground sectors may be null, and a zero byte marks an empty cell; only
                // non-empty cells are painted.
                if (layerForeground.tiles[auxX][auxY] != null)
                {
                    auxTile = layerForeground.tiles[auxX][auxY][auxPosX & TILES_SECTOR_WIDTH_C][auxPosY & TILES_SECTOR_HEIGHT_C];

                    if (auxTile != 0)
                    {
                        if (auxTile < 0) // converting byte to unsigned tile index
                        {
                            auxTile += 0xFF;
                        }
                        else
                        {
                            auxTile--;
                        }

                        foregroundGfx.drawImage(g, auxTile, auxScreenPosX, auxScreenPosY);
                    }
                }

                auxScreenPosX += tileWidth;
                auxPosX++;
            }

            auxScreenPosY += tileHeight;
            auxPosY++;

            if (auxPosY == cellsOnMapTotalY)
            {
                return;
            }
        }
    }

    /**
     * Drops references to the layers, tables, graphics and Core so they can be reclaimed. Most of
     * them are static, so every Map sees the cleared state, and load must run again before any
     * query or paint.
     */
    public void dispose()
    {
        backgroundGfx = null;
        foregroundGfx = null;

        placeablesAnim = null;

        templatesPosX = null;
        templatesPosY = null;

        layerBackground = null;
        layerForeground = null;
        layerPlaceables = null;

        layerCollisionWalk = null;
        layerCollisionShoot = null;

        layerTriggersSpawn = null;
        layerTriggersNpcCtrl = null;
        layerTriggersHotSpots = null;

        backgroundUsedTiles = null;
        foregroundUsedTiles = null;
        placeablesUsedTiles = null;

        map = null;
    }

}
