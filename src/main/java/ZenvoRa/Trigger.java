/*
 * One trigger's type, sector-local position and optional parameters, narrowed to byte and short;
 * getParamNum counts null params as zero.
 */
package ZenvoRa;

public class Trigger
{
	public byte		type;
	public short	posX;
	public short	posY;

	// Parameters.
	public short[]	params;

	public Trigger(int type, int x, int y, short[] params)
	{
		this.type = (byte) type;
		this.posX = (short) x;
		this.posY = (short) y;
		this.params = params;
	}

	public final int getParamNum()
	{
		return params == null ? 0 : params.length;
	}
}
