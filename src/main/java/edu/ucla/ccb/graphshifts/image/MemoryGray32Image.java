package edu.ucla.ccb.graphshifts.image;

import java.util.Arrays;

import net.sourceforge.jiu.data.IntegerImage;
import net.sourceforge.jiu.data.PixelImage;

/**
 * A JIU image of one channel of 32-bit int samples, stored row by row; JIU has none of its own.
 * The channel argument is ignored, since there is only channel 0.
 */
public class MemoryGray32Image implements IntegerImage {
	int width;
	int height;
	int [] data;

	public MemoryGray32Image(int w, int h) {
		width = w;
		height = h;
		// Row-major: sample (x, y) is data[y * width + x].
		data = new int[w * h];
	}

	public PixelImage createCompatibleImage(int w, int h) {
		return new MemoryGray32Image(w, h);
	}

	public PixelImage createCopy() {
		MemoryGray32Image copy = new MemoryGray32Image(width, height);
		// The copy gets its own array, so later writes to either do not reach the other.
		System.arraycopy(data, 0, copy.data, 0, data.length);
		return copy;
	}

	public long getAllocatedMemory() {
		// Four bytes per int sample.
		return 4L * data.length;
	}

	public int getBitsPerPixel() {
		return 32;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Class getImageType() {
		return MemoryGray32Image.class;
	}

	public int getNumChannels() {
		return 1;
	}

	public void clear(int value) {
		clear(0, value);
	}

	public void clear(int channel, int value) {
		// Fills every sample, whatever the channel.
		Arrays.fill(data, value);
	}

	public int getMaxSample(int channel) {
		return Integer.MAX_VALUE;
	}

	public int getSample(int x, int y) {
		return data[y * width + x];
	}

	public int getSample(int channel, int x, int y) {
		return getSample(x, y);
	}

	/**
	 * Copies the w x h area at (x, y) row by row into dest from destOffset on.
	 */
	public void getSamples(int channel, int x, int y, int w, int h, int [] dest, int destOffset) {
		for (int yy = 0; yy < h; yy++) {
			// The area must lie inside the image. Row yy lands at destOffset + yy * w, so a 2 x 2
			// area at (1, 1) of a width-4 image copies data[5..6] and data[9..10].
			System.arraycopy(data, (y + yy) * width + x, dest, destOffset + yy * w, w);
		}
	}

	public void putSample(int x, int y, int newValue) {
		data[y * width + x] = newValue;
	}

	public void putSample(int channel, int x, int y, int newValue) {
		putSample(x, y, newValue);
	}

	public void putSamples(int channel, int x, int y, int w, int h, int [] src, int srcOffset) {
		for (int yy = 0; yy < h; yy++) {
			System.arraycopy(src, srcOffset + yy * w, data, (y + yy) * width + x, w);
		}
	}
}
