package edu.ucla.ccb.graphshifts.image;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * An 8-bit volume laid out as z * wh + y * width + x; voxels read back unsigned, 0..255.
 */
public class ScalarImageB3 implements Image3PixelAccess {
	int width;
	int height;
	int depth;
	int wh;
	byte [] data;

	public ScalarImageB3(int w, int h, int d) {
		width = w;
		height = h;
		depth = d;
		wh = w * h;
		data = new byte[w * h * d];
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

	public int getPixelInt(int x, int y, int z) {
		// Masking makes stored bytes above 127 read as 128..255 instead of negative.
		return data[z * wh + y * width + x] & 0xff;
	}

	public byte getPixelByte(int x, int y, int z) {
		// The raw signed byte, so 200 reads as -56.
		return data[z * wh + y * width + x];
	}

	public float getPixelFloat(int x, int y, int z) {
		return getPixelInt(x, y, z);
	}

	/**
	 * Keeps only the low 8 bits of v, so 256 is stored as 0 and -1 as 255.
	 */
	public void setPixelAt(int x, int y, int z, int v) {
		data[z * wh + y * width + x] = (byte)v;
	}

	/**
	 * Writes a GZIP stream of width, height and depth as big-endian ints, then every voxel as a
	 * byte, x fastest, then y, then z. I/O errors are printed, not thrown.
	 */
	public void writeToGzipMatrix(String fn) {
		try {
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(fn))));

			dos.writeInt(width);
			dos.writeInt(height);
			dos.writeInt(depth);
			// The array is already in x, y, z order, so one write dumps it.
			dos.write(data);

			// Closing flushes the buffer and finishes the GZIP stream; without it the file ends
			// short.
			dos.close();
		} catch (IOException e) {
			System.err.println("error while writing the gzip matrix to " + fn);
			e.printStackTrace();
		}
	}
}
