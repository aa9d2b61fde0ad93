/*
 * Reads a grid of optional boolean blocks from a stream. After readHeader, one unsigned byte gives
 * the block count. Each block is a column byte, a row byte, then cellWidth × cellHeight booleans
 * stored row by row into cells[column][row].
 */
import java.io.DataInputStream;

public final class CollisionMapLoader extends TileGrid {
    public static final byte[] magicHeader = new byte[]{(byte) 76, (byte) 67, (byte) 79};
    public boolean[][][][] cells;

    public final void load(DataInputStream buf) {
        readHeader(buf);
        try {
            int cellAmount = buf.readUnsignedByte();
            // Every grid slot starts null, and only slots named in the stream get a block.
            this.cells = new boolean[this.width][this.height][][];
            for (int i = 0; i < this.height; i++) {
                for (int x = 0; x < this.width; x++) {
                    this.cells[x][i] = null;
                }
            }
            for (int cnt = 0; cnt < cellAmount; cnt++) {
                int cx = buf.readUnsignedByte();
                int cy = buf.readUnsignedByte();
                // A repeated column and row pair replaces the earlier block. Any exception ends
                // loading and keeps the blocks read so far.
                this.cells[cx][cy] = new boolean[this.cellWidth][this.cellHeight];
                for (int y = 0; y < this.cellHeight; y++) {
                    for (int x2 = 0; x2 < this.cellWidth; x2++) {
                        this.cells[cx][cy][x2][y] = buf.readBoolean();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
