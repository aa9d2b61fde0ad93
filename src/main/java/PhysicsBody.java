/**
 * Velocity and target are built from one heading and differ only in length.
 */
public final class PhysicsBody {
	
	public int startX;
	public int startY;
	public int x;
	public int y;
	public Vector2 position;
	public Vector2 velocity;
	public Vector2 target;
	public int mask;
	public int radius;
	public int density;
	private int baseX;
	private int baseY;
	public boolean initialized;
	public short flags;
	public short group;
	public int friction;
	public int index;
	
	public int tick;
	
	/**
	 * Set up a body with an initial velocity.
	 * 
	 * @param angle		Initial heading angle, used when no heading is given
	 * @param aMin		Length of the velocity vector
	 * @param aMax		Length of the target vector
	 * @param rad		Radius
	 * @param dens		Density
	 * @param tK	    Flags
	 * @param tW	    Group
	 * @param fr        Friction
	 * @param hx        Heading x, or 0 together with hy to use the angle
	 * @param hy        Heading y, or 0 together with hx to use the angle
	 * @param p			Range of the random turn applied to the heading
	 */
	public PhysicsBody(int posiX, int posiY, int angle, int aMin, int aMax, 
		int rad, int dens, short tK, short tW, int fr, int hx, int hy, int p) {
		
		this.baseX = posiX;
		this.baseY = posiY;
		
		if (hx == 0 && hy == 0) {
			// Base heading points up, one unit in 22.10 fixed point (1024).
			this.velocity = new Vector2(0, -1024);
			this.target = new Vector2(0, -1024);
			// Angles shift by 10 bits into the same fixed-point form as the vectors.
			this.velocity.rotate(angle << 10);
			this.target.rotate(angle << 10);
		} else {
			this.velocity = new Vector2(hx, hy);
			this.velocity.normalize();
			// Random turn is drawn from -p to p inclusive around the given heading.
			this.velocity.rotate(MathUtil.random(-p, p) << 10);
			this.target = new Vector2(this.velocity.x, this.velocity.y);
		}
		
		this.velocity.scale(aMin);
		this.target.scale(aMax);
		// Position starts equal to the scaled velocity, and velocity is then rebuilt from it as a
		// separate copy.
		this.position = new Vector2(this.velocity.x, this.velocity.y);
		this.radius = rad;
		this.density = dens;
		this.flags = tK;
		this.group = tW;
		this.friction = fr;
		// mask is still zero here, so this leaves it zero.
		this.mask ^= mask;
		this.x = this.startX = this.baseX;
		this.y = this.startY = this.baseY;
		this.tick = 0;
		this.velocity = new Vector2(this.position.x, this.position.y);
		this.initialized = true;
	}
	
}
