import java.util.Vector;

/**
 * Emits Particles into objects, with every random range read from
 * GameData.unitStats[dataIndex].values. Each spawn call draws a count from values 25 and 26 and
 * adds that many particles; nothing here removes earlier ones. Each particle starts at baseX/baseY
 * plus a random offset from values 7–10. That offset is rotated first once setRotation has been
 * called. The offsets from setOffset and the angle read from values 12 are passed unchanged to
 * every particle.
 */
public final class SpriteSpawner {
	
	public int baseX;
	public int baseY;
	public byte dataIndex;
	public Vector objects;
	int tag;
	public int spacing;
	private int angle;
	private boolean hasRotation;
	private short rotation;
	public boolean active;
	
	public SpriteSpawner(int x, int y, byte dataIdx)
	{
		dataIndex = dataIdx;
		baseX = x;
		baseY = y;
		objects = new Vector();
	}
	
	/**
	 * These offsets are handed to each new Particle; setOffset changes them for later spawns only.
	 */
	private int offsetX=0;
	private int offsetY=0;

	public final void spawn()
	{
		int emitCount = RandomUtil.range(GameData.unitStats[dataIndex].values[25], GameData.unitStats[dataIndex].values[26]);
		// values[12] serves both as this angle and as the spread around values[11] for the third
		// Particle argument.
		angle = GameData.unitStats[dataIndex].values[12];
		Offset o;
		// With a rotation, the (values 7..9, values 8..10) offset is turned by Offset.setAngle
		// before being added to the base. Without one, the offset is added directly.
		if(hasRotation)
		{
			for(int i=0; i<emitCount; i++)
			{
				o = new Offset(RandomUtil.range(GameData.unitStats[dataIndex].values[7], GameData.unitStats[dataIndex].values[9]), RandomUtil.range(GameData.unitStats[dataIndex].values[8], GameData.unitStats[dataIndex].values[10]));
				// The rotation is shifted left 10 bits, e.g. 3 becomes 3072.
				o.setAngle(rotation << 10);
				// The x and y components use the pairs 7/9 and 8/10. The two short arguments use
				// the pairs 21/23 and 22/24, not neighbouring indices.
				objects.addElement(new Particle(baseX + o.x, baseY + o.y, RandomUtil.range(GameData.unitStats[dataIndex].values[11] - GameData.unitStats[dataIndex].values[12], GameData.unitStats[dataIndex].values[11] + GameData.unitStats[dataIndex].values[12]), RandomUtil.range(GameData.unitStats[dataIndex].values[13], GameData.unitStats[dataIndex].values[14]), RandomUtil.range(GameData.unitStats[dataIndex].values[15], GameData.unitStats[dataIndex].values[16]), RandomUtil.range(GameData.unitStats[dataIndex].values[17], GameData.unitStats[dataIndex].values[18]), RandomUtil.range(GameData.unitStats[dataIndex].values[19], GameData.unitStats[dataIndex].values[20]), (short)RandomUtil.range(GameData.unitStats[dataIndex].values[21], GameData.unitStats[dataIndex].values[23]), (short)RandomUtil.range(GameData.unitStats[dataIndex].values[22], GameData.unitStats[dataIndex].values[24]), GameData.unitStats[dataIndex].values[29], offsetX, offsetY, angle));
			}
		}
		else
		{
			for(int i=0; i<emitCount; i++)
				objects.addElement(new Particle(baseX + RandomUtil.range(GameData.unitStats[dataIndex].values[7], GameData.unitStats[dataIndex].values[9]), baseY + RandomUtil.range(GameData.unitStats[dataIndex].values[8], GameData.unitStats[dataIndex].values[10]), RandomUtil.range(GameData.unitStats[dataIndex].values[11] - GameData.unitStats[dataIndex].values[12], GameData.unitStats[dataIndex].values[11] + GameData.unitStats[dataIndex].values[12]), RandomUtil.range(GameData.unitStats[dataIndex].values[13], GameData.unitStats[dataIndex].values[14]), RandomUtil.range(GameData.unitStats[dataIndex].values[15], GameData.unitStats[dataIndex].values[16]), RandomUtil.range(GameData.unitStats[dataIndex].values[17], GameData.unitStats[dataIndex].values[18]), RandomUtil.range(GameData.unitStats[dataIndex].values[19], GameData.unitStats[dataIndex].values[20]), (short)RandomUtil.range(GameData.unitStats[dataIndex].values[21], GameData.unitStats[dataIndex].values[23]), (short)RandomUtil.range(GameData.unitStats[dataIndex].values[22], GameData.unitStats[dataIndex].values[24]), GameData.unitStats[dataIndex].values[29], offsetX, offsetY, angle));
		}
		// When values[4] is 1, every particle in objects gets index values[28], including
		// particles from earlier spawns.
		if(GameData.unitStats[dataIndex].values[4] == 1)
			for(int i=0; i<objects.size(); i++)
				((Particle)objects.elementAt(i)).index = GameData.unitStats[dataIndex].values[28];
	}
	
	public final void setRotation(short rot)
	{
		// Once set, hasRotation stays true for all later spawns.
		hasRotation = true;
		rotation = rot;
	}

	public final void setOffset(int offX, int offY)
	{
		offsetX = offX;
		offsetY = offY;
	}

}
