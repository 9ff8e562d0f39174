package edu.ucla.ccb.graphshifts.image;

/**
 * The size of a 3D image.
 */
public interface Image3Protocol {
	/**
	 * Voxel counts along x, y and z; the 2D adaptor reports depth 1.
	 */
	public int getWidth();

	public int getHeight();

	public int getDepth();
}
