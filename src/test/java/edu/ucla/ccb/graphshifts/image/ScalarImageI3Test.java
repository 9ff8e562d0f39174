/*
 * Tests ScalarImageI3, a three-dimensional volume of int voxels, mostly on the 4x3x2 counting
 * volume that counting() builds. The tests cover slices in three orientations, the mapping of
 * voxels to 8-bit samples by a stored or per-slice range, static images that ignore writes,
 * cloning and copying, bounds checks, and colormaps given as arrays or read from files. Each test
 * builds its own image, and the TemporaryFolder rule holds any colormap file.
 */
package edu.ucla.ccb.graphshifts.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucla.ccb.graphshifts.data.Point3D;

import java.awt.image.Raster;
import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScalarImageI3Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 4x3x2, voxel (x, y, z) = 1 + x + 4y + 12z. */
	static ScalarImageI3 counting() {
		int [] data = new int[24];
		for (int i = 0; i < 24; i++) {
			data[i] = i + 1;
		}
		ScalarImageI3 I = new ScalarImageI3(4, 3, 2);
		// The 24 values fill x first, then y, then z, so voxel (x, y, z) sits at index x + 4y +
		// 12z.
		I.setData(data);
		return I;
	}

	@Test
	public void slicesShowTheVoxelsOfEachOrientation() {
		ScalarImageI3 I = counting();
		// With 0..255 the mapping leaves values unchanged, so the loops below can compare samples
		// with raw voxels.
		I.setRange(0, 255);

		// Orientation 2, slice 1 is the xz plane at y = 1: 4 wide in x and 2 high in z, as the
		// next asserts show.
		I.setSliceOrientation(2);
		Raster xz = I.getSlice(1).getRaster();
		assertEquals(4, xz.getWidth());
		assertEquals(2, xz.getHeight());
		// Orientation 1, slice 2 is the plane at x = 2, laid out with z across and y down.
		I.setSliceOrientation(1);
		Raster zy = I.getSlice(2).getRaster();
		assertEquals(2, zy.getWidth());
		assertEquals(3, zy.getHeight());
		for (int z = 0; z < 2; z++) {
			for (int x = 0; x < 4; x++) {
				assertEquals(I.getPixelInt(x, 1, z), xz.getSample(x, z, 0));
			}
			for (int y = 0; y < 3; y++) {
				assertEquals(I.getPixelInt(2, y, z), zy.getSample(z, y, 0));
			}
		}

		// the stored range 13..24 maps 13 to 0 and 24 to 255 in every orientation
		I.setRange(13, 24);
		// Turned off so that the stored range 13..24 is used, not each slice's own span.
		I.scaleBySlice = false;
		I.setSliceOrientation(0);
		// Slice z = 1 starts at voxel 1 + 12 = 13, which maps to 0; its corner (3, 2) holds 1 + 3
		// + 8 + 12 = 24.
		assertEquals(0, I.getSlice(1).getRaster().getSample(0, 0, 0));
		assertEquals(255, I.getSlice(1).getRaster().getSample(3, 2, 0));
		I.setSliceOrientation(2);
		// Sample (3, 1) of the y = 2 plane is voxel (3, 2, 1) = 24, the top of the range.
		assertEquals(255, I.getSlice(2).getRaster().getSample(3, 1, 0));
		I.setSliceOrientation(1);
		// Sample (1, 2) of the x = 3 plane is z = 1, y = 2, again voxel 24.
		assertEquals(255, I.getSlice(3).getRaster().getSample(1, 2, 0));

		// 0..1000 maps 500 to 127; the clamp keeps the low 8 bits; slice norm spans 13..24
		I.setPixelAt(1, 0, 1, 500);
		I.setPixelAt(2, 0, 1, 300);
		I.setRange(0, 1000);
		// The 500 scales to 500 * 255 / 1000 = 127.5, which is cut to 127.
		assertEquals(127, I.getSliceToBuffer(1)[1]);
		// The 300 is not scaled but keeps its low byte: 300 - 256 = 44.
		assertEquals(44, I.getSliceClamp(1)[2]);
		byte [] norm = counting().getSliceToBufferSliceNorm(1);
		assertEquals(0, norm[0]);
		// The byte -1 is 255 read as unsigned, the top of the slice's span.
		assertEquals(-1, norm[11]);
	}

	@Test
	public void perSliceScalingBlacksZerosAndFlatSlices() {
		ScalarImageI3 I = counting();
		// A zero voxel is left out of the slice's span and drawn black.
		I.setPixelAt(0, 0, 0, 0);
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 4; x++) {
				I.setPixelAt(x, y, 1, 50);
			}
		}

		// slice 0 spans 2..12 once the zero is left out
		Raster xy = I.getSlice(0).getRaster();
		assertEquals(0, xy.getSample(0, 0, 0));
		assertEquals(0, xy.getSample(1, 0, 0));
		// Voxel (2, 1, 0) = 7 maps to (7 - 2) / (12 - 2) * 255 = 127.5, cut to 127.
		assertEquals(127, xy.getSample(2, 1, 0));
		assertEquals(255, xy.getSample(3, 2, 0));
		xy = I.getSlice(1).getRaster();
		// Slice 1 holds only 50s, so its span is empty and every voxel comes out black.
		assertEquals(0, xy.getSample(3, 2, 0));
	}

	@Test
	public void staticImagesIgnoreWritesAndCopiesKeepTheirVoxels() {
		ScalarImageI3 I = counting();
		I.makeImageStatic();
		assertEquals(1, I.getMinValue(), 0);
		assertEquals(24, I.getMaxValue(), 0);

		I.setPixelAt(0, 0, 0, 99);
		I.setData(new int[24]);
		assertEquals(1, I.getPixelInt(0, 0, 0));

		// The clone stays static, as the ignored write to it shows.
		ScalarImageI3 copy = (ScalarImageI3)I.clone();
		assertArrayEquals(I.getBuffer().getData(), copy.getBuffer().getData());
		copy.setPixelAt(1, 0, 0, 99);
		assertEquals(2, copy.getPixelInt(1, 0, 0));

		ScalarImageI3 J = new ScalarImageI3(4, 3, 2);
		J.copyFrom(I);
		J.setPixelAt(3, 2, 1, -5);
		J.computeMinMax();
		assertEquals(-5, J.getMinValue(), 0);
		// The old maximum 24 was just overwritten, so 23 is now the largest voxel.
		assertEquals(23, J.getMaxValue(), 0);
		assertEquals(24, I.getPixelInt(3, 2, 1));
	}

	@Test
	public void validVoxelsLieInsideTheVolume() {
		ScalarImageI3 I = counting();
		assertTrue(I.isValidVoxel(3, 2, 1));
		assertFalse(I.isValidVoxel(4, 0, 0));
		assertFalse(I.isValidVoxel(0, -1, 0));
		assertFalse(I.isValidVoxel(0, 0, 2));
		// The point counts as inside though x is -0.5 and z is 1.9, so it is not tested by
		// rounding 1.9 up to 2.
		assertTrue(I.isValidVoxel(new Point3D(-0.5, 0, 1.9)));
	}

	@Test
	public void colormapsColourTheVoxels() throws Exception {
		ScalarImageI3 I = new ScalarImageI3(2, 2, 1, new int[] {0, 1, -1, 1});
		// a static image is coloured too
		I.makeImageStatic();
		I.applyColormapARGB(new int[] {0x11223344, 0xff00ff00});
		// The -1 voxel lies outside the two-entry map and gets a colour of its own, unlike either
		// entry.
		assertArrayEquals(new int[] {0x11223344, 0xff00ff00, 0x11cccccc, 0xff00ff00}, I.getBuffer().getData());
		assertEquals(0xff00ff00, I.getSlice(0).getRGB(1, 1));

		File f = tmp.newFile("c.cmap");
		FileWriter fw = new FileWriter(f);
		// Each entry gives an index and then three colour values, split by spaces or tabs; index 3
		// here is 0, 0, 255.
		fw.write("3  0 0 255\n0 1\t2 3\n");
		fw.close();
		I = new ScalarImageI3(3, 1, 1, new int[] {3, 1, 0});
		I.applyColormap(Colormap.createFromFile(f.getPath()));
		// Voxel 1 has no entry in the file and comes out as 0.
		assertArrayEquals(new int[] {0xff0000ff, 0, 0xff010203}, I.getBuffer().getData());
	}

	@Test(expected = AssertionError.class)
	public void aMissingColormapFileIsAnError() {
		Colormap.createFromFile(new File(tmp.getRoot(), "none.cmap").getPath());
	}
}
