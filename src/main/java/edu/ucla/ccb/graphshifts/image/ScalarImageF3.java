package edu.ucla.ccb.graphshifts.image;

/**
 * A float volume laid out as z * wh + y * width + x.
 */
public class ScalarImageF3 implements Image3PixelAccess {
	int width;
	int height;
	int depth;
	int wh;
	float [] data;

	public ScalarImageF3(int w, int h, int d) {
		width = w;
		height = h;
		depth = d;
		wh = w * h;
		data = new float[w * h * d];
	}

	/**
	 * The backing array itself, so writes to it change the volume.
	 */
	public float [] getBuffer() {
		return data;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getDepth() {
		return depth;
	}

	public float getPixelValueAt(int x, int y, int z) {
		return data[z * wh + y * width + x];
	}

	public int getPixelInt(int x, int y, int z) {
		// The cast truncates toward zero: 2.9 gives 2, -2.9 gives -2.
		return (int)getPixelValueAt(x, y, z);
	}

	public byte getPixelByte(int x, int y, int z) {
		// Goes through int, then keeps the low 8 bits: 300.7 gives 300, stored as 44.
		return (byte)getPixelValueAt(x, y, z);
	}

	public float getPixelFloat(int x, int y, int z) {
		return getPixelValueAt(x, y, z);
	}
}
