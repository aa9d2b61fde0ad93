package Game;

/**
 * Separating-axis collision between convex vertex lists. Results go to static fields, which every
 * isCollide call overwrites.
 */
public class Polygon
{
	Vect[] vertices;

    // [Math]
	private static final int SUPPORT_POINTS_THRESHOLD=4;
	/**
	 * Scratch values shared by all calls, so two collision tests must never run at the same time.
	 */
	private static int intervalMin,intervalMax;
	private static int aux;
    public static Vect mtd=new Vect();
    public static Vect collisionAxis=new Vect();

    // [Contact point]
    public static int contactPointsNumber;
    /**
     * Two slots each, and contactPointsNumber never exceeds 2. Only the first contactPointsNumber
     * entries are valid.
     */
    public static Vect [] contactPointsA={new Vect(),new Vect()},contactPointsB={new Vect(),new Vect()};

	private static Vect[] supportPoints={new Vect(),new Vect()};
	private static int supportPointsANumber;
	private static Vect[] supportPointsA={new Vect(),new Vect()};
	private static int supportPointsBNumber;
	private static Vect[] supportPointsB={new Vect(),new Vect()};

	Polygon(int length)
	{
		init(length);
	}

	Polygon(Polygon toClone)
	{
		init(toClone.verticesCount());

		for (int i=0;i<verticesCount();i++)
		{
			vertices[i].x=toClone.vertices[i].x;
			vertices[i].y=toClone.vertices[i].y;
		}
	}

	private void init(int length)
	{
		vertices=new Vect[length];

		int i=length-1;
		while (i>=0)
		{
			vertices[i]=new Vect();
			i--;
		}
	}

	int verticesCount()
	{
		return vertices.length;
	}

	/**
	 * Returns false at the first separating axis. Only on true are mtd and the contact points
	 * updated.
	 */
	public static boolean isCollide(Polygon a,Polygon b,int centerAx,int centerAy)
	{
		Vect[] axes=new Vect[a.verticesCount()+b.verticesCount()];
		int k=0;

		// [Find axes]
		int j,i;

		// Iterate over edges of the first polygon
		for (i=0,j=a.verticesCount()-1;i<a.verticesCount();j=i,i++)
		{
			Vect vertA=a.vertices[j];
			Vect vertB=a.vertices[i];

			Vect edge=new Vect();
			edge.x=vertB.x-vertA.x;
			edge.y=vertB.y-vertA.y;

		   	// This is the edge normal and is not normalized. intervalIntersect rescales it in
		   	// place to the overlap vector.
		   	axes[k]=new Vect(-edge.y,edge.x);
		   	if (!intervalIntersect(a,b,axes[k])) return false;

		   	// Для хранения оси коллизии
		   	k++;
		}

		// Iterate over edges of the second polygon
		for (i=0,j=b.verticesCount()-1;i<b.verticesCount();j=i,i++)
		{
			Vect vertA=b.vertices[j];
			Vect vertB=b.vertices[i];

			Vect edge=new Vect();
			edge.x=vertB.x-vertA.x;
			edge.y=vertB.y-vertA.y;

		   	axes[k]=new Vect(-edge.y,edge.x);
		   	if (!intervalIntersect(b,a,axes[k])) return false;

		   	// Для хранения оси коллизии
		   	k++;
		}

		// Response vector = minimum translator distance (the minimum distance needed to separate)
		mtd=findMtd(axes);

		// Swap, so that the response vector is going in the right direction
        Vect centerB=new Vect(centerAx,centerAy);
        // The sign of mtd is flipped so its dot product with (centerAx, centerAy) is non-negative.
        if (centerB.dotProduct(mtd)<0)
        {
        	mtd.x=-mtd.x;
        	mtd.y=-mtd.y;
        }

        findContactPoints(a,b,mtd);

		return true;
	}

	/**
	 * The polygon needs at least one vertex. Because both bounds start at vertex 0, the else-if
	 * cannot miss a value.
	 */
	private static void getInterval(Polygon polygon,Vect axis)
	{
		intervalMin=intervalMax=polygon.vertices[0].dotProduct(axis);

		int dotProduct;
		for (int i=1;i<polygon.verticesCount();i++)
		{
			dotProduct=polygon.vertices[i].dotProduct(axis);

			if (dotProduct<intervalMin)
				intervalMin=dotProduct;
			else
				if (dotProduct>intervalMax)
				intervalMax=dotProduct;
		}
	}

	/**
	 * depth is measured on the unnormalized axis, so it equals the real overlap times |axis|.
	 * Dividing by |axis|² gives a vector whose length is the real overlap.
	 */
	private static boolean intervalIntersect(Polygon polygonA,Polygon polygonB,Vect axis)
	{
		getInterval(polygonA,axis);
		int aMin=intervalMin;
		int aMax=intervalMax;

		getInterval(polygonB,axis);
		int bMin=intervalMin;
		int bMax=intervalMax;

		// One-dimensional intersection test between a and b
		if (aMin<=bMax&&bMin<=aMax)
		{
			// Find the overlap
			int d0=aMax-bMin;
			int d1=bMax-aMin;
			int depth=(d0<d1)?d0:d1;

			// The vector for that axis
			int divisor=axis.dotProduct(axis);
			// Example: axis (0,2) with real overlap 3 gives depth 6, and 6*(0,2)/4 = (0,3).
			// Repeated consecutive vertices make divisor zero.
			long dividend=(long)axis.x*depth;
			axis.x=(int)(dividend/divisor);
			dividend=(long)axis.y*depth;
			axis.y=(int)(dividend/divisor);

			return true;
		}
		else return false;
	}

	/**
	 * Every axis has already been scaled to its overlap, so the shortest one is the smallest
	 * separation. It returns the array element itself, not a copy.
	 */
	private static Vect findMtd(Vect[] axes)
	{
		// Compute mtd with smallest penetration depth
		Vect mtd=axes[0];
		int min=axes[0].dotProduct(axes[0]);
		int length;

		for (int i=1;i<axes.length;i++)
		{
			length=axes[i].dotProduct(axes[i]);
			if (length<min)
			{
				min=length;
				mtd=axes[i];
			}
		}

		return mtd;
	}

	/**
	 * Keeps up to two vertices within 4 dot-product units of the lowest projection, in array
	 * order. When 1 is returned, slot 1 holds an earlier result.
	 */
	private static int FindSupportPoints(Vect normal,Polygon polygon)
	{
		// Relative distances
		int[] relativeDistances=new int[polygon.verticesCount()];

		// Compute minimum along normal
		relativeDistances[0]=polygon.vertices[0].dotProduct(normal);
		int min=relativeDistances[0];

		for (int i=1;i<polygon.verticesCount();i++)
		{
			relativeDistances[i]=polygon.vertices[i].dotProduct(normal);
			if (relativeDistances[i]<min) min=relativeDistances[i];
		}

		// Find support points, up to SUPPORT_POINTS_THRESHOLD distance to minimum relative vector
		int k=0;
		for (int i=0;i<polygon.verticesCount();i++)
		{
			if (relativeDistances[i]<=(min+SUPPORT_POINTS_THRESHOLD))
			{
				supportPoints[k].set(polygon.vertices[i]);

				// If two values found - we finished the process
				k++;
				if (k==2)
					break;
			}
		}

		return k;
	}

	private static void findContactPoints(Polygon polygonA,Polygon polygonB,Vect normal)
	{
		supportPointsANumber=FindSupportPoints(normal,polygonA);
		supportPointsA[0].set(supportPoints[0]);
		supportPointsA[1].set(supportPoints[1]);

		// B faces the opposite way, so it is searched along the negated normal. supportPoints is
		// shared, so A's results are copied out first.
		supportPointsBNumber=FindSupportPoints(new Vect(-normal.x,-normal.y),polygonB);
		supportPointsB[0].set(supportPoints[0]);
		supportPointsB[1].set(supportPoints[1]);

		convertSupportToContactPoints(normal);
	}

	private static void convertSupportToContactPoints(Vect normal)
	{
		// [HSK+GRV]: VERTEX-VERTEX or VERTEX-EDGE contact (one or two contact points)
		contactPointsNumber=0;

		if ((supportPointsANumber==0)||(supportPointsBNumber==0))
			return;

		// [HSK]: VERTEX-VERTEX contact (punto-punto de dos puntos soporte (es como si dijéramos en ambos cuerpos está marcado su punto de impacto))
		if ((supportPointsANumber==1)&&(supportPointsBNumber==1))
		{
		   	contactPointsA[contactPointsNumber].set(supportPointsA[0]);
		   	contactPointsB[contactPointsNumber].set(supportPointsB[0]);
		   	contactPointsNumber++;

		   	return;
		}

		int minA,maxA,minB,maxB;

		// Compute the projection for segment A
		Vect perpToNormal=new Vect(-normal.y,normal.x);
		// Projections run along the contact edge. After the swaps, index 0 has the smaller
		// projection in each pair.
		minA=maxA=supportPointsA[0].dotProduct(perpToNormal);

		if (supportPointsANumber==2)
		{
		   	maxA=supportPointsA[1].dotProduct(perpToNormal);

		   	if (maxA<minA)
		   	{
		   		aux=minA;
		   		minA=maxA;
		   		maxA=aux;

		   		// Swap points, now is: A0<--->A1
				aux=supportPointsA[0].x;
				supportPointsA[0].x=supportPointsA[1].x;
				supportPointsA[1].x=aux;

		   		aux=supportPointsA[0].y;
				supportPointsA[0].y=supportPointsA[1].y;
				supportPointsA[1].y=aux;
		   	}
		}

		// Compute the projection for segment B
		minB=maxB=supportPointsB[0].dotProduct(perpToNormal);
		if (supportPointsBNumber==2)
		{
			maxB=supportPointsB[1].dotProduct(perpToNormal);

		   	if (maxB<minB)
		   	{
		   		aux=minB;
		   		minB=maxB;
		   		maxB=aux;

		   		// Swap points, now is: B0<--->B1
				aux=supportPointsB[0].x;
				supportPointsB[0].x=supportPointsB[1].x;
				supportPointsB[1].x=aux;

		   		aux=supportPointsB[0].y;
				supportPointsB[0].y=supportPointsB[1].y;
				supportPointsB[1].y=aux;
		   	}
		}

		// No intersection
		if ((maxA<minB)||(maxB<minA)) return;

		// Compute AB contact	(?!)
		if (minA>minB)
		{
			// [VERTEX-EDGE contact]:
			// Project A0 over edge B0-B1
			Vect vertex=projectPointOnSegment(supportPointsA[0],supportPointsB[0],supportPointsB[1]);
			if (vertex!=null)
			{
				// If projection is valid
				contactPointsA[contactPointsNumber].set(supportPointsA[0]);
				contactPointsB[contactPointsNumber].set(vertex);
				contactPointsNumber++;
			}
		}
		else
		{
			// [VERTEX-EDGE contact]:
			// Project B0 over edge A0-A1
			Vect vertex=projectPointOnSegment(supportPointsB[0],supportPointsA[0],supportPointsA[1]);
			if (vertex!=null)
			{
				// If projection is valid
				contactPointsA[contactPointsNumber].set(vertex);
				contactPointsB[contactPointsNumber].set(supportPointsB[0]);
				contactPointsNumber++;
			}
		}

		// Compute AB contact	(?!)
		// If both supports are segments
		if ((maxA!=minA)&&(maxB!=minB))
		{
			if (maxA<maxB)
			{
				// [VERTEX-EDGE contact]:
				// Project A1 over edge B0-B1
				Vect vect=projectPointOnSegment(supportPointsA[1],supportPointsB[0],supportPointsB[1]);
				if (vect!=null)
				{
					// If projection is valid
					contactPointsA[contactPointsNumber].set(supportPointsA[1]);
					contactPointsB[contactPointsNumber].set(vect);
					contactPointsNumber++;
				}
			}
			else
			{
				// [VERTEX-EDGE CONTACT]:
				// Project B1 over edge A0-A1
				Vect vect=projectPointOnSegment(supportPointsB[1],supportPointsA[0],supportPointsA[1]);
				if (vect!=null)
				{
					// If projection is valid
					contactPointsA[contactPointsNumber].set(vect);
					contactPointsB[contactPointsNumber].set(supportPointsB[1]);
					contactPointsNumber++;
				}
			}
		}
	}

	/**
	 * t is fixed point from 0 to 1024 and is clamped, so the result always lies on segment a–b. a
	 * and b must differ, or divisor is zero.
	 */
	private static Vect projectPointOnSegment(Vect point,Vect a,Vect b)
	{
		Vect result=new Vect();
		Vect ab=new Vect(point.x,point.y);
		ab.sub(a);
		Vect segment=new Vect(b.x,b.y);
		segment.sub(a);

		long dividend=((long)ab.dotProduct(segment)<<10);
		int divisor=segment.dotProduct(segment);
		int t=(int)(dividend/divisor);

        // The t of the projection is outside the segment
        if (t<0)
			t=0;
		else
			if (t>1024)
			t=1024;

       	// Compute the projected point
	    result.set(a);
	    // Example: t 512 moves halfway from a toward b.
	    result.x+=(t*segment.x)>>10;
	    result.y+=(t*segment.y)>>10;

		return result;
	}
}
