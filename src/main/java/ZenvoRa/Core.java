/*
 * Reads a level resource into an ordered list of layers: loadLevel skips four header bytes and
 * reads an unsigned layer count, then for each layer layerCreate picks a Layer subclass by its
 * three-byte ID and lets it parse its own data from the shared stream.
 */
package ZenvoRa;

import TorbeRix.C;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class Core
{
	public static final String		N		= "";

	// Extension
	public static final String		EXT		= ".slf";

	private Vector					layers	= new Vector();

	/**
	 * Returns null for an unrecognised ID or any exception; an unrecognised ID leaves the stream
	 * just past its three ID bytes.
	 */
	private Layer layerCreate(DataInputStream dis)
	{
		Layer l = null;
		try
		{
			byte[] layerHeader = new byte[3];
			layerHeader[0] = dis.readByte();
			layerHeader[1] = dis.readByte();
			layerHeader[2] = dis.readByte();

			switch (Layer.getLayerType(layerHeader))
			{
			case Layer.TYPE_TILES:
				l = new LayerTile();
				break;
			case Layer.TYPE_COLLISION:
				l = new LayerCollision();
				break;
			case Layer.TYPE_TRIGGERS:
				l = new LayerTrigger();
				break;
				
			case Layer.TYPE_TEMPLATES:
				l = new LayerTemplates();
				break;
			}
			if (l != null)
			{
				l.init(dis);
			}
		}
		catch (Exception e)
		{
			l = null;
		}
		return l;
	}
	
	public void loadLevel(String filename)
	{
		InputStream is = null;
		DataInputStream dis = null;
		try
		{
			is = C.getMidlet().getClass().getResourceAsStream(filename);
			dis = new DataInputStream(is);

			// Header bytes, skipped.
			dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readByte();

			// Layers num.
			int layersNum = dis.readUnsignedByte();

			for (int i = 0; i < layersNum; i++)
			{
				// A null layer is still appended, so the list keeps one element per layer record;
				// a read failure ends the loop and keeps the layers already added.
				addLayer(layerCreate(dis));
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (dis != null)
				{
					dis.close();
				}
				if (is != null)
				{
					is.close();
				}
			}
			catch (Exception e)
			{
			}
		}
		
	}


	public void addLayer(Layer layer)
	{
		layers.addElement(layer);
	}
	
	public void insertLayer(Layer layer, int pos)
	{
		layers.insertElementAt(layer, pos);
	}

	public Layer getLayer(int layer)
	{
		return (Layer) layers.elementAt(layer);
	}

	public void removeLayer(int layer)
	{
		try
		{
			layers.removeElementAt(layer);
		}
		catch (Exception e)
		{
		}
	}
}
