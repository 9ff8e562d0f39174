package edu.ucla.ccb.graphshifts.data;

/**
 * A point in voxel space with double coordinates.
 */
public class Point3D {
	/**
	 * Set only by the constructor; there are no setters.
	 */
	double x;
	double y;
	double z;

	public Point3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}
}
