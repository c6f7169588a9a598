package com.selverel.math;

import android.view.MotionEvent;

/**
 * A class for all kinds of 2D vector math. In-place operations (compared to those which return new copies) are
 * more efficient because they avoid allocating and initializing more objects in memory.
 *
 */
public class Vector2D {
	public float x = 0, y = 0;
	
	/**
	 * Vectors shorter than this are left unchanged by normalize(), so a zero vector stays zero
	 * instead of turning into NaN. It is public and not final, so changing it affects every
	 * caller.
	 */
	public static float EPSILON = (float) 1.0e-7;		// minimum length for normalizing
	
	/**
	 * Zero vector
	 */
	public Vector2D() {
	}

	/**
	 * Create and initialize a vector with another vector (that is, copy)
	 */
	public Vector2D(Vector2D a) {
		set(a);
	}
	
	
	/**
	 * Construct from values
	 */
	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * xy must hold at least two values. Only xy[0] and xy[1] are read; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Vector2D(float xy[]) {
		this(xy[0], xy[1]);
	}
	
	
	/**
	 * Return true if this vector and v have exactly the same components.
	 */
	public boolean equals(Vector2D v) {
		// This is exact float comparison. Because NaN == NaN is false, a vector with a NaN
		// component is not equal even to itself.
		return v.x == x && v.y == y;
	}
	
	/**
	 * Returns true if obj is equal to this vector.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Vector2D) {
			return equals((Vector2D) obj);
		} else {
			return false;
		}
	}
	
	/**
	 * Equal vectors hash alike; 0 and -0 are equal, so both hash as 0.
	 */
	@Override
	public int hashCode() {
		return 31 * Float.floatToIntBits(x == 0 ? 0 : x) + Float.floatToIntBits(y == 0 ? 0 : y);
	}
	
	public static boolean isFinite(float x) {
		return !Float.isInfinite(x) && !Float.isNaN(x);
	}
	
	public boolean isFinite() {
		return isFinite(x) && isFinite(y);
	}

	
	/**
	 * Determines whether the squared distance between this vector and v is at most epsilon.
	 * @param v The vector to compare to.
	 * @param epsilon The max squared distance allowed.
	 * @return True if squared distance between this vector and v is at most epsilon.
	 */
	public boolean equals(Vector2D v, float epsilon) {
		// epsilon bounds the squared distance. For a tolerance of 0.01 units, pass 1e-4: (0,0)
		// against (0.01,0) gives 0.0001 <= 1e-4.
		float dx = x - v.x, dy = y - v.y;
		return dx*dx + dy*dy <= epsilon;
	}
	
	/**
	 * Set the components of this vector to the specified x and y.
	 */
	public void set(float nx, float ny) {
		x = nx;
		y = ny;
	}
	
	/**
	 * Set the components of this vector to those of the specified vector.
	 * @param v The vector to copy.
	 */
	public void set(Vector2D v) {
		set(v.x, v.y);
	}
	
	/**
	 * Set all the vector's componentes to 0.
	 */
	public void zero() {
		x = y = 0;
	}
	
	/**
	 * Scale the vector so that its length is 1.
	 */
	public void normalize() {
		float l = length();
		// This guards against dividing by a length near zero, which would give Infinity or NaN.
		// For example, (3,4) has length 5 and becomes (0.6, 0.8).
		if(l < EPSILON) {
		} else {
			x /= l;
			y /= l;
		}
	}
	
	/**
	 * Dot product of this vector and v.
	 * @param v The other vector.
	 * @return The dot product of this vector and v.
	 */
	public float dot(Vector2D v) {
		return v.x*x + v.y*y;
	}
	
	/**
	 * Cross product of this vector and v.
	 * @param v The other vector.
	 * @return |this x v|.
	 */
	public float cross(Vector2D v) {
		// The result is signed, not a magnitude: (1,0) x (0,1) = 1, while (0,1) x (1,0) = -1.
		return x*v.y - y*v.x;
	}
	
	/**
	 * Copies a section ("len" elements starting from index "start") of one array of Vector2Ds to another.
	 * @param dst The array to copy the elements to.
	 * @param src The array to copy the elements from.
	 * @param start The index of the first element to copy from src.
	 * @param len The number of element to copy.
	 */
	public static void memcpy(Vector2D[] dst, Vector2D[] src, int start, int len) {
		// This copies src[start .. start+len-1] into dst[0 .. len-1]. Every dst slot must already
		// hold a vector, because components are copied rather than references.
		int end = start + len;
		for(int a = start; a < end; a++)
			dst[a-start].set(src[a]);
	}
	
	/**
	 * Set this' components to a - b.
	 */
	public void diff(Vector2D a, Vector2D b) {
		x = a.x - b.x;
		y = a.y - b.y;
	}
	/**
	 * Subtract a from this vector.
	 */
	public void sub(Vector2D a) {
		// Aliasing is harmless here: each component is read before it is written, so v.sub(v)
		// yields (0,0).
		diff(this, a);
	}
	
	/**
	 * Get the squared distance between this vector and the origin, given by x*x + y*y.
	 * @return Squared length of this vector.
	 */
	public float dis2() {
		return x*x + y*y;
	}

	/**
	 * Sets the vector to the position of e.
	 */
	public void event(MotionEvent e) {
		x = e.getX();
		y = e.getY();
	}

	/**
	 * Get the squared distance between this vector and v.
	 * @param v Other vector
	 * @return (v.x-this.x)^2 + (v.y-this.y)^2.
	 */
	public float dis2(Vector2D v) {
		float dx = v.x-x, dy = v.y-y;
		return dx*dx + dy*dy;
	}
	
	/**
	 * Get the vector's length (sqrt(x*x + y*y)).
	 * @return The vector's length.
	 */
	public float length() {
		return (float)Math.sqrt(dis2());
	}
	
	/**
	 * Set this vector's components to v - this's.
	 */
	public void to(Vector2D v) {
		set(v.x-x, v.y-y);
	}
	
	/**
	 * Add v to this vector.
	 */
	public void move(Vector2D v) {
		add(v);
	}
	
	/**
	 * Adds a, b to each component of this vector.
	 * @param a The value to add vector's x by.
	 * @param b The value to add vector's y by.
	 */
	public void move(float a, float b) {
		x += a;
		y += b;
	}

	/**
	 * Add to components v's components divided by scaleFactor
	 */
	public void move(Vector2D v, float scaleFactor) {
		set(x + v.x/scaleFactor, y + v.y/scaleFactor);
	}
	
	/**
	 * Add v's components to this vector's.
	 * @param v The vector to add to this one.
	 */
	public void add(Vector2D v) {
		set(v.x + x, v.y + y);
	}
	
	/**
	 * Scale both components by a. 
	 * @param a
	 */
	public void scale(float a) {
		x *= a;
		y *= a;
	}
	
	/**
	 * Divide both components by v.
	 */
	public void divide(float v) {
		// A zero divisor throws nothing. It yields Infinity components, or NaN for 0/0.
		x /= v;
		y /= v;
	}

	/**
	 * Multiply every element vecs by a.
	 * @param vecs Array of vectors to scale.
	 * @param a Number to scale vectors by.
	 */
	public static void scale(Vector2D[] vecs, float a) {
		// Every element must be non-null. The vectors are changed in place.
		for(int b = 0; b < vecs.length; b++) {
			vecs[b].x *= a;
			vecs[b].y *= a;
		}
	}
	
	public float[] toFloatArray() {
		float a[] = { x, y };
		return a;
	}

	/**
	 * Creates an array of floats from an array of vectors, so that the vector (x[0], y[0]) corresponds to floats[0], floats[1], etc.
	 * @param f Vectors to use converted to floats.
	 * @return Array of floats equivalent to the array of vectors.
	 */
	public static float[] toFloats(Vector2D f[]) {
		// An empty array gives end = -1 and so a zero-length result.
		return toFloats(f, 0, f.length-1);
	}
	
	/**
	 * end is inclusive. For example, start=1 and end=2 return 4 floats: f[1].x, f[1].y, f[2].x,
	 * f[2].y.
	 */
	public static float[] toFloats(Vector2D f[], int start, int end) {
		int count = end-start+1;
		float flist[] = new float[2*count];
		for(int a = start; a <= end; a++) {
			flist[2*(a-start)] = f[a].x;
			flist[2*(a-start)+1] = f[a].y;
		}
		return flist;
	}
	
	/**
	 * Creates an array of vectors from an array of floats, so that floats[0] and floats[1] become the first vector, etc.
	 * @param f Array of floats to convert to a vector.
	 * @return Array of vectors made up of the floats.
	 */
	public static Vector2D[] toVector2Ds(float f[]) {
		// f must have even length. f[a+1] is read for every even a, so an odd length throws on the
		// last element.
		Vector2D vects[] = new Vector2D[f.length/2];
		for(int a = 0; a < f.length; a += 2) {
			Vector2D temp = new Vector2D();
			temp.x = f[a];
			temp.y = f[a+1];
			vects[a/2] = temp;
		}
		return vects;
	}
	
	@Override
	public String toString() {
		return "Vector(" + x + ", " + y + ")";
	}
	
	/**
	 * Create a new vector which is a copy of this.
	 * @return A copy of this vector.
	 */
	@Override
	public Vector2D clone() {
		return new Vector2D(this);
	}
}
