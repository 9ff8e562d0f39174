package edu.ucla.ccb.graphshifts.image;

import net.sourceforge.jiu.data.IntegerImage;

/**
 * Shows a 2D JIU image as a volume of depth 1: voxel (x, y, 0) is sample (x, y) of channel 0.
 */
public class JIUIntegerImage_Image3PixelAccess_Adaptor implements Image3PixelAccess {
	IntegerImage image;

	public JIUIntegerImage_Image3PixelAccess_Adaptor(IntegerImage image) {
		this.image = image;
	}

	public IntegerImage getUnderlyingImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public int getDepth() {
		return 1;
	}

	public int getPixelInt(int x, int y, int z) {
		// z is ignored. The JIU call takes the channel first, then x and y.
		return image.getSample(0, x, y);
	}

	public byte getPixelByte(int x, int y, int z) {
		// Keeps the low 8 bits, so sample 200 reads back as -56.
		return (byte)getPixelInt(x, y, z);
	}

	public float getPixelFloat(int x, int y, int z) {
		return getPixelInt(x, y, z);
	}
}
