/*
 * Collision layer: after the common header it reads a sector count, then for each sector its grid
 * position and sectorSizeX times sectorSizeY booleans, stored as coll[tx][ty][x][y]; sectors that
 * are not listed stay null.
 */
package ZenvoRa;

import java.io.DataInputStream;

public class LayerCollision extends Layer
{
	public static final String	N		= "";
	public static final byte[]	ID		= { 'L', 'C', 'O' };
	
	public boolean[][][][] coll;

	public int getType()
	{
		return TYPE_COLLISION;
	}

	public void init(DataInputStream dis)
	{
		initGeneralParams(dis);
		
		try
		{
			int nSectors = dis.readUnsignedByte();

			coll = new boolean[layerSizeX][layerSizeY][][];
			
			for(int y = 0; y < layerSizeY; y++){
				for(int x = 0; x < layerSizeX; x++){
					coll[x][y] = null;
				}
			}

			for(int s = 0; s < nSectors; s++){
				int tx = dis.readUnsignedByte();
				int ty = dis.readUnsignedByte();
				coll[tx][ty] = new boolean[sectorSizeX][sectorSizeY];

				// Data comes row by row with y outer, e.g. a 16 by 16 sector takes 256 bytes.
				for(int y = 0; y < sectorSizeY; y++){
					for(int x = 0; x < sectorSizeX; x++){
						coll[tx][ty][x][y] = dis.readBoolean();
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	public void dispose()
	{
		coll = null;
		gfx = null;
	}
}
