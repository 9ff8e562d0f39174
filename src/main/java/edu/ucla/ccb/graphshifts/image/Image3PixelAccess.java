package edu.ucla.ccb.graphshifts.image;

/**
 * Reads the voxel at (x, y, z) of a 3D image as an int, a byte or a float.
 */
public interface Image3PixelAccess extends Image3Protocol {
	/**
	 * All three accessors read the same voxel; each implementation decides how to convert.
	 */
	public int getPixelInt(int x, int y, int z);

	public byte getPixelByte(int x, int y, int z);

	public float getPixelFloat(int x, int y, int z);
}
