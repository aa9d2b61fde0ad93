/*
 * A tile map stored as a grid of chunks, where each [column][row] cell holds a tile array, or null
 * when the chunk is empty. load reads a header, then a table of parameter counts per tile type,
 * then each chunk with its tiles. The finder methods walk the cells column by column with rows
 * inner and tiles in array order, so a tile's index depends on that order.
 */
import java.io.DataInputStream;

public final class TileMap extends TileGrid
{
  public final Tile findFirstOfType(int type)
  {
    return findNthOfType(5, 0);
  }

  /**
   * Counts matching tiles in the same column-major order as getNthTile; index 0 is the first
   * match, and null means there are fewer than index + 1 matches.
   */
  public final Tile findNthOfType(int type, int index)
  {
    int found = 0;
    for (int column = 0; column < this.gridWidth; column++) {
      for (int row = 0; row < this.gridHeight; row++) {
        if (this.cells[column][row] != null) {
          for (int k = 0; k < this.cells[column][row].length; k++) {
            if (this.cells[column][row][k].type == type) {
              if (found == index) {
                return this.cells[column][row][k];
              }
              found++;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the tile at this position in the column-major walk, counting across chunks; returns
   * null when index is past the total.
   */
  public final Tile getNthTile(int index)
  {
    int count = 0;
    for (int column = 0; column < this.gridWidth; column++)
      for (int row = 0; row < this.gridHeight; row++)
        if (this.cells[column][row] != null)
          for (int k = 0; k < this.cells[column][row].length; k++) {
            if (count == index) {
              return this.cells[column][row][k];
            }
            count++;
          }
    return null;
  }

  /**
   * x and y are map-wide positions split into a chunk and a local offset; for example, with
   * 16-wide chunks, x = 37 gives column 2 and localX 5. Only tiles of type 3 match, and layer is
   * not used.
   */
  public final Tile getTileAt(int x, int y, int layer)
  {
    if ((x < 0) || (y < 0) || (x >= this.gridWidth * this.chunkWidth) || (y >= this.gridHeight * this.chunkHeight)) {
      return null;
    }

    int column = x / this.chunkWidth;
    int row = y / this.chunkHeight;
    if (this.cells[column][row] == null) {
      return null;
    }
    int localX = x - column * this.chunkWidth;
    int localY = y - row * this.chunkHeight;
    for (int k = 0; k < this.cells[column][row].length; k++) {
      Tile tile;
      if (((tile = this.cells[column][row][k]).x == localX) && (tile.y == localY) && (tile.type == 3))
      {
        return tile;
      }
    }
    return null;
  }

  /**
   * Any read error is swallowed, and any chunks already read are cleared. Chunk column and row come
   * from the stream unchecked against the grid size.
   */
  public final void load(DataInputStream stream)
  {
    readHeader(stream);

    try {
      // Each tile type has a count of signed 16-bit parameters; a tile whose type lies beyond this
      // table throws, which ends the load through the catch.
      int typeCount = stream.readUnsignedByte();
      this.paramCounts = new int[typeCount];
      for (int k = 0; k < typeCount; k++) {
        this.paramCounts[k] = stream.readUnsignedByte();
      }

      int chunkCount = stream.readUnsignedShort();
      // Every cell starts null, so chunks absent from the stream stay empty.
      this.cells = new Tile[this.gridWidth][this.gridHeight][];
      for (int row = 0; row < this.gridHeight; row++) {
        for (int column = 0; column < this.gridWidth; column++) {
          this.cells[column][row] = null;
        }
      }
      for (int k = 0; k < chunkCount; k++) {
        int column = stream.readUnsignedByte();
        int row = stream.readUnsignedByte();
        int tileCount = stream.readUnsignedShort();
        this.cells[column][row] = new Tile[tileCount];
        for (int t = 0; t < tileCount; t++) {
          int type = stream.readUnsignedByte();
          int tileX = stream.readUnsignedByte();
          int tileY = stream.readUnsignedByte();
          short[] params;
          // Types with no parameters get a null array, and the loop below reads nothing for them.
          if (this.paramCounts[type] > 0) {
            params = new short[this.paramCounts[type]];
          }
          else {
            params = null;
          }
          for (int p = 0; p < this.paramCounts[type]; p++) {
            params[p] = stream.readShort();
          }
          this.cells[column][row][t] = new Tile(type, tileX, tileY, params);
        }
      }
    }
    catch (Exception e) {
      if (this.cells != null) {
        for (int column = 0; column < this.cells.length; column++) {
          for (int row = 0; row < this.cells[column].length; row++) {
            this.cells[column][row] = null;
          }
        }
      }
    }
  }

  public static final byte[] header = { 76, 84, 71 };
  /**
   * Indexed by tile type and filled by load.
   */
  private int[] paramCounts;
  /**
   * Indexed [column][row]; a null entry marks an empty chunk.
   */
  public Tile[][][] cells;
}
