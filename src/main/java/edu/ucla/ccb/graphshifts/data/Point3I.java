/*
 * A mutable integer voxel position, set one coordinate at a time; each coordinate reads 0 until
 * its setter is called.
 */
package edu.ucla.ccb.graphshifts.data;

/**
 * An integer voxel position.
 */
public class Point3I {
	int x;
	int y;
	int z;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setZ(int z) {
		this.z = z;
	}
}
