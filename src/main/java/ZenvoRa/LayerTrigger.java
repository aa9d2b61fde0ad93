/*
 * Trigger layer: init reads a table of parameter counts per trigger type, then sectors of triggers
 * whose positions are local to their sector. Lookups either turn a global cell position into a
 * sector and a local offset, or walk all sectors with tx outer and ty inner, counting matches
 * until they reach the requested index.
 */
package ZenvoRa;

import java.io.DataInputStream;

public class LayerTrigger extends Layer
{
	public static final String	N		= "";
	public static final byte[]	ID		= { 'L', 'T', 'G' };
	
	public Trigger[][][] triggers;
	/**
	 * Indexed by trigger type; each entry is the number of short parameters that every trigger of
	 * that type carries.
	 */
	private int[] triggersTypeInfo;

	public int getType()
	{
		return TYPE_TRIGGERS;
	}
	
	/**
	 * A sector without triggers is null here, so asking for one throws NullPointerException.
	 */
	public int getTriggersNumInSector(int tx, int ty)
	{
		return triggers[tx][ty].length;
	}
	
	/**
	 * Returns the index-th trigger on a global cell, e.g. with 16-cell sectors x = 37 falls in
	 * sector 2 at local 5; a cell outside the layer gives null.
	 */
	public Trigger getTrigger(int x, int y, int index)
	{
		if (x >= 0 && y >= 0 && x < layerSizeX*sectorSizeX && y < layerSizeY*sectorSizeY)
		{
			int tx = x / sectorSizeX;
			int ty = y / sectorSizeY;
			
			if (triggers[tx][ty] == null)
			{
				return null;
			}

			x -= tx*sectorSizeX;
			y -= ty*sectorSizeY;
			
			for (int i = 0; i < triggers[tx][ty].length; i++)
			{
				Trigger t = triggers[tx][ty][i];
				if (t.posX == x && t.posY == y)
				{
					if (index == 0)
					{
						return t;
					}
					index--;
				}
			}
		}
		return null;
	}
	
	public Trigger getTriggerByType(int type)
	{
		return getTriggerByType(type, 0);
	}
	
	public Trigger getTriggerByType(int type, int index)
	{
		int number = 0;
		
		for (int tx = 0; tx < layerSizeX; tx++)
		{
			for (int ty = 0; ty < layerSizeY; ty++)
			{
				if (triggers[tx][ty] == null)
				{
					continue;
				}
	
				for (int i = 0; i < triggers[tx][ty].length; i++)
				{
					// The stored type is a signed byte, so it is masked before comparing with
					// types 128 to 255.
					if ((triggers[tx][ty][i].type & 0xFF) == type)
					{
						if (number == index)
						{
							return triggers[tx][ty][i];
						}
						number++;
					}
				}
			}
		}
		
		return null;
	}

	public Trigger getTrigger(int index)
	{
		int number = 0;
		
		for (int tx = 0; tx < layerSizeX; tx++)
		{
			for (int ty = 0; ty < layerSizeY; ty++)
			{
				if (triggers[tx][ty] == null)
				{
					continue;
				}
	
				for (int i = 0; i < triggers[tx][ty].length; i++)
				{
					if (number == index)
					{
						return triggers[tx][ty][i];
					}
					number++;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * A negative type matches any trigger on the cell; otherwise the signed stored type is
	 * compared without masking.
	 */
	public Trigger getTriggerByType(int x, int y, int type)
	{
		if (x >= 0 && y >= 0 && x < layerSizeX*sectorSizeX && y < layerSizeY*sectorSizeY)
		{
			int tx = x / sectorSizeX;
			int ty = y / sectorSizeY;

			if (triggers[tx][ty] == null)
			{
				return null;
			}
			
			x -= tx*sectorSizeX;
			y -= ty*sectorSizeY;

			for (int i = 0; i < triggers[tx][ty].length; i++)
			{
				Trigger t = triggers[tx][ty][i];

				if (t.posX == x && t.posY == y)
				{
					if (type < 0)
					{
						return t;
					}
					else
					{
						if (t.type == type)
						{
							return t;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Layout after the header: a byte count of types with one byte per type, an unsigned short
	 * sector count, then for each sector tx, ty and a short trigger count, and for each trigger
	 * its type, x and y bytes followed by its parameter shorts.
	 */
	public void init(DataInputStream dis)
	{
		initGeneralParams(dis);
		
		try
		{
			int triggersNum = dis.readUnsignedByte();
			triggersTypeInfo = new int[triggersNum];
			for (int i = 0; i < triggersNum; i++)
			{
				triggersTypeInfo[i] = dis.readUnsignedByte();
			}
			
			// Number of sectors holding triggers
			triggersNum = dis.readUnsignedShort();

			triggers = new Trigger[layerSizeX][layerSizeY][];

			for (int ty = 0; ty < layerSizeY; ty++)
			{
				for (int tx = 0; tx < layerSizeX; tx++)
				{
					triggers[tx][ty] = null;
				}
			}

			for (int i = 0; i < triggersNum; i++)
			{
				int tx = dis.readUnsignedByte();
				int ty = dis.readUnsignedByte();
				
				int trNum = dis.readUnsignedShort();
				
				triggers[tx][ty] = new Trigger[trNum];
				for (int j = 0; j < trNum; j++)
				{
					int type = dis.readUnsignedByte();
					int x = dis.readUnsignedByte();
					int y = dis.readUnsignedByte();

					short[] params = null;
					// A type beyond the table throws, and the catch then leaves every sector null.
					if (triggersTypeInfo[type] > 0)
					{
						params = new short[triggersTypeInfo[type]];
					}
					// Params
					for (int p = 0; p < triggersTypeInfo[type]; p++)
					{
						params[p] = dis.readShort();
					}
					triggers[tx][ty][j] = new Trigger(type, x, y, params);
				}
			}
		}
		catch (Exception e)
		{
			// A read error clears every sector, so none is left partly filled.
			if (triggers != null)
			{
				for (int tx = 0; tx < layerSizeX; tx++)
				{
					for (int ty = 0; ty < layerSizeY; ty++)
					{
						triggers[tx][ty] = null;
					}
				}
			}
		}
	}

	public void dispose()
	{
		gfx = null;
		triggers = null;
		triggersTypeInfo = null;
	}
}
