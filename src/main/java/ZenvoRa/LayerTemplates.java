/*
 * Template layer read with the extended header (two-byte cell sizes): one byte is skipped, then a
 * sector count, then for each listed sector its position and one signed byte per cell in
 * templates[tx][ty][x][y]; unlisted sectors stay null.
 */
package ZenvoRa;

import java.io.DataInputStream;

public class LayerTemplates extends Layer
{
	public static final String	N		= "";
	public static final char[]	ID		= { 'L', 'T', 'M' };
	
	public byte[][][][] templates;

	public int getType()
	{
		return TYPE_TEMPLATES;
	}

	public void init(DataInputStream dis)
	{
		initGeneralParamsExtended(dis);
		
		try
		{
			dis.readUnsignedByte();
			int nSectors = dis.readUnsignedByte();

			templates = new byte[layerSizeX][layerSizeY][][];
			

			for(int y = 0; y < layerSizeY; y++){
				for(int x = 0; x < layerSizeX; x++){
					templates[x][y] = null;
				}
			}

			// A read failure ends parsing silently and keeps the sectors already filled.
			for(int s = 0; s < nSectors; s++){
				int tx = dis.readUnsignedByte();
				int ty = dis.readUnsignedByte();
				templates[tx][ty] = new byte[sectorSizeX][sectorSizeY];

				for(int y = 0; y < sectorSizeY; y++){
					for(int x = 0; x < sectorSizeX; x++){
						templates[tx][ty][x][y] = dis.readByte();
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
		templates = null;
		gfx = null;
	}
}
