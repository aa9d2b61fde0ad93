/*
 * Mutable 2D integer vector whose operations change it in place and return it for chaining. The
 * dot product, squared length, mulByConstF, rotation and normalize treat values as fixed point
 * with 10 fractional bits, where 1024 means 1.0.
 */
package Game;

import WelbeLia.Mat;

public class Vect
{
	public static final String N="";
	public int x,y;
	public Vect()
	{
		x=y=0;
	}
	public Vect(int x,int y)
	{	
		this.x=x;
		this.y=y;
	}
	public int lengthSqr()
	{
		// Each square is shifted on its own: x and y of 1024 give 1024+1024 = 2048, which is 2.0.
		// The products are int, so components above 46340 in magnitude overflow.
		return ((x*x)>>10)+((y*y)>>10);
	}
	public int dotProduct(Vect v)
	{
		return ((v.x*x)>>10)+((v.y*y)>>10);
	}
	public boolean isZero()
	{
		return (x==0&&y==0);
	}
	public Vect add(int i)
	{
		x+=i;
		y+=i;
		return this;
	}
	public Vect add(Vect v)
	{
		x+=v.x;
		y+=v.y;
		return this;
	}
	public Vect sub(int i)
	{
		x-=i;
		y-=i;
		return this;
	}
	public Vect sub(Vect v)
	{
		x-=v.x;
		y-=v.y;
		return this;
	}
	public Vect set(Vect v)
	{
		x = v.x;
		y = v.y;
		return this;
	}
	public Vect mulByConst(int i)
	{
		x *= i;
		y *= i;
		return this;
	}
	public Vect mulByConstF(int f)
	{
		 x=(int)(((long)x*f)>>10);
		 y=(int)(((long)y*f)>>10);
		 return this;
	}
		
	public Vect divByConst(int i)
	{
		x /= i;
		y /= i;
		return this;
	}		
	public Vect divByConstF(int f)
	{
		// leaves the vector unchanged
		return this;
	}
	public Vect rotate(Vect point,int angle)
	{
		x=((point.x*Mat.cos10(angle))>>10)-((point.y*Mat.sin10(angle))>>10);
		y=((point.x*Mat.sin10(angle))>>10)+((point.y*Mat.cos10(angle))>>10);
		return this;
	}
	public Vect rotate(int angle)
	{
		// The new x is held in aux so that the y line still uses the old x.
		int aux=((x*Mat.cos10(angle))>>10)-((y*Mat.sin10(angle))>>10);
		y=((x*Mat.sin10(angle))>>10)+((y*Mat.cos10(angle))>>10);
		x=aux;
		return this;
	}
		
	public Vect normalize() 
	{
		long lx,ly;					
		int l =(int)(((lx = x) * lx >> 10) + ((ly = y)* ly >> 10));
		if (l== 0)
		{
			l = 1;
		}
		l= Mat.sqrtFixedInt(l);
		x= (x << 10) / l;
		y= (y << 10) / l;
		return this;
	}
}
