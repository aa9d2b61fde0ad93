/*
 * Base for level layers: getLayerType maps a three-byte ID to a type, and each subclass's init
 * reads a shared header through initGeneralParams or its extended form. A layer is layerSizeX by
 * layerSizeY sectors, each of sectorSizeX by sectorSizeY cells, e.g. 4 by 3 sectors of 16 by 16
 * cells cover 64 by 48 cells.
 */
package ZenvoRa;

import TorbeRix.Anim;

import java.io.DataInputStream;

public abstract class Layer
{
    // Layer types
	public static final byte	TYPE_UNKNOWN		= (byte)0xFF;
	public static final byte	TYPE_TILES			= (byte)0x00;
	
	
	public static final byte	TYPE_COLLISION		= (byte)0x02;
	public static final byte	TYPE_TRIGGERS		= (byte)0x03;
	
	public static final byte	TYPE_TEMPLATES		= (byte)0x04;
	
	protected int layerSizeX;
	protected int layerSizeY;
	protected int sectorSizeX;
	protected int sectorSizeY;
	protected int cellSizeX;
	protected int cellSizeY;

	protected Anim					gfx			= null;

	public void setGfx(Anim gfx)
	{
		this.gfx = gfx;
	}
	
	/**
	 * Checks the IDs in the order tiles, collision, triggers, templates; a header whose length is
	 * not three, or that matches none of them, gives TYPE_UNKNOWN, which is -1 as an int.
	 */
	public static int getLayerType(byte[] header)
	{
		if (header.length == 3)
		{
			if (header[0] == LayerTile.ID[0] && header[1] == LayerTile.ID[1] && header[2] == LayerTile.ID[2])
				return TYPE_TILES;
			if (header[0] == LayerCollision.ID[0] && header[1] == LayerCollision.ID[1] && header[2] == LayerCollision.ID[2])
				return TYPE_COLLISION;
			
			if (header[0] == LayerTrigger.ID[0] && header[1] == LayerTrigger.ID[1] && header[2] == LayerTrigger.ID[2])
				return TYPE_TRIGGERS;
			
			if (header[0] == LayerTemplates.ID[0] && header[1] == LayerTemplates.ID[1] && header[2] == LayerTemplates.ID[2])
				return TYPE_TEMPLATES;
		}
		
		return TYPE_UNKNOWN;
	}
	
	public abstract int getType();

	public abstract void init(DataInputStream dis);

	public abstract void dispose();
	
	public int getLayerSizeX()
	{
		return layerSizeX;
	}
	public int getLayerSizeY()
	{
		return layerSizeY;
	}
	
	public int getCellSizeX()
	{
		return cellSizeX;
	}
	public int getCellSizeY()
	{
		return cellSizeY;
}
	
	public int getSectorSizeX()
	{
		return sectorSizeX;
	}
	public int getSectorSizeY()
	{
		return sectorSizeY;
	}
	

	/**
	 * Reads 14 bytes: one unsigned byte each for cell width and height, sector width and height (0
	 * meaning 256), and layer width and height, then two ints that are discarded; returns false if
	 * any read fails.
	 */
	protected boolean initGeneralParams(DataInputStream dis)
	{
		try
		{
			cellSizeX = dis.readUnsignedByte();
			cellSizeY = dis.readUnsignedByte();
			
			sectorSizeX = dis.readUnsignedByte();
			if (sectorSizeX == 0)
			{
				sectorSizeX = 256;
			}
			sectorSizeY = dis.readUnsignedByte();
			if (sectorSizeY == 0)
			{
				sectorSizeY = 256;
			}
			layerSizeX = dis.readUnsignedByte();
			layerSizeY = dis.readUnsignedByte();

			dis.readInt();
			dis.readInt();
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Reads 16 bytes: unsigned-short cell sizes, then single-byte sector and layer sizes and two
	 * discarded ints; a zero sector size stays zero here.
	 */
	protected boolean initGeneralParamsExtended(DataInputStream dis)
	{
		try
		{
			cellSizeX = dis.readUnsignedShort();
			cellSizeY = dis.readUnsignedShort();
			
			sectorSizeX = dis.readUnsignedByte();
			sectorSizeY = dis.readUnsignedByte();

			layerSizeX = dis.readUnsignedByte();
			layerSizeY = dis.readUnsignedByte();
			

			dis.readInt();
			dis.readInt();
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
	
}
