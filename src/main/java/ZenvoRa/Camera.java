/*
 * Holds a two-coordinate view position that setPos clamps to the rectangle given to setBorders;
 * call setBorders first, because unset borders are zero and clamp every position to (0, 0).
 */
package ZenvoRa;

public class Camera
{
	public int						posXf;
	public int						posYf;

	private int						minPosXf;
	private int						maxPosXf;
	private int						minPosYf;
	private int						maxPosYf;

	public Camera(int initPosXf, int initPosYf)
	{
		posXf = initPosXf;
		posYf = initPosYf;
	}

	public void setBorders(int minPosXf, int maxPosXf, int minPosYf, int maxPosYf)
	{
		this.minPosXf = minPosXf;
		this.maxPosXf = maxPosXf;
		this.minPosYf = minPosYf;
		this.maxPosYf = maxPosYf;
	}

	public void setPos(int posXf, int posYf)
	{
		this.posXf = posXf;
		this.posYf = posYf;

		trimPosition();
	}
	
	/**
	 * Clamps each axis on its own, e.g. borders 0..100 on both axes turn (150, -5) into (100, 0).
	 */
	private void trimPosition()
	{
		if (posXf > maxPosXf)
		{
			posXf = maxPosXf;
		}
		else if (posXf < minPosXf)
		{
			posXf = minPosXf;
		}
		
		if (posYf > maxPosYf)
		{
			posYf = maxPosYf;
		}
		else if (posYf < minPosYf)
		{
			posYf = minPosYf;
		}
	}
}
