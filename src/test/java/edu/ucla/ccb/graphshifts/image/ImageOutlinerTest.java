/*
 * Checks ImageOutliner on a 6x5x4 volume whose labels are all 1 except voxel (3,2,1), which is
 * labelled 2. Each outline slice through that voxel is compared pixel by pixel, in both the
 * written image and the edge image, with colours worked out from the label map. Fill is checked
 * with two label lists in turn, and both calls must return null once the labels are gone.
 */
package edu.ucla.ccb.graphshifts.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.ucla.ccb.graphshifts.image.ImageOutliner.Orientation;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageOutlinerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final int GREEN = 0x00ff00;
	static final int BLUE = 0x0000ff;

	ScalarImageI3 raw = new ScalarImageI3(6, 5, 4);
	ScalarImageB3 labels = new ScalarImageB3(6, 5, 4);
	/**
	 * Label 0 maps to 0, label 1 to opaque green and label 2 to opaque blue.
	 */
	ImageOutliner io = new ImageOutliner(raw, labels, Colormap.createFromMap(new int[] {0, 0xff000000 | GREEN, 0xff000000 | BLUE}));

	public ImageOutlinerTest() {
		for (int z = 0; z < 4; z++) {
			for (int y = 0; y < 5; y++) {
				for (int x = 0; x < 6; x++) {
					// 10x + y + 60z gives each voxel its own gray value, at most 234, so it fits
					// one byte per channel in gray().
					raw.setPixelAt(x, y, z, 10*x + y + 60*z);
					labels.setPixelAt(x, y, z, 1);
				}
			}
		}
		labels.setPixelAt(3, 2, 1, 2);
	}

	/** Voxel (x, y, z) of image pixel (u, v) in the slice through (3, 2, 1) of each orientation. */
	static int [] voxel(Orientation o, int u, int v) {
		// XZ runs u along x and v along z at y = 2; ZY runs u along z and v along y at x = 3; XY
		// is the plane z = 1.
		if (o == Orientation.XZ) {
			return new int[] {u, 2, v};
		}
		if (o == Orientation.ZY) {
			return new int[] {3, v, u};
		}
		return new int[] {u, v, 1};
	}

	int gray(int [] p) {
		int g = raw.getPixelInt(p[0], p[1], p[2]);
		return (g << 16) | (g << 8) | g;
	}

	@Test
	public void outlineColoursTheBordersInEachOrientationAndWritesPNGs() throws Exception {
		// Each row is the slice index, width and height for XY, XZ and ZY in turn: z = 1 gives
		// 6x5, y = 2 gives 6x4 and x = 3 gives 4x5.
		int [][] slices = {{1, 6, 5}, {2, 6, 4}, {3, 4, 5}};
		for (Orientation o : new Orientation[] {Orientation.XY, Orientation.XZ, Orientation.ZY}) {
			int [] s = slices[o.ordinal()];
			io.outline(s[0], o, new int[] {1, 2});
			File png = tmp.newFile(o + ".png");
			File edge = tmp.newFile(o + "-edge.png");
			io.writeLastOutlineImage(png.getPath());
			io.writeLastEdgeImage(edge.getPath());

			BufferedImage out = ImageIO.read(png);
			BufferedImage edges = ImageIO.read(edge);
			assertEquals(s[1], out.getWidth());
			assertEquals(s[2], out.getHeight());
			for (int v = 0; v < s[2]; v++) {
				for (int u = 0; u < s[1]; u++) {
					int [] p = voxel(o, u, v);
					// only the odd voxel and its 8 neighbours in the plane differ from a neighbour;
					// the image edge alone makes no border
					boolean near = Math.abs(p[0] - 3) <= 1 && Math.abs(p[1] - 2) <= 1 && Math.abs(p[2] - 1) <= 1;
					int expected = labels.getPixelInt(p[0], p[1], p[2]) == 2 ? BLUE : near ? GREEN : gray(p);
					assertEquals(o + " " + u + "," + v, expected, out.getRGB(u, v) & 0xffffff);
					// The edge image is white exactly where an outline or label colour replaced
					// the gray value, and black elsewhere.
					assertEquals(expected == gray(p) ? 0 : 0xffffff, edges.getRGB(u, v) & 0xffffff);
				}
			}
		}
	}

	@Test
	public void fillColoursListedLabelsAndKeepsEarlierOnes() throws Exception {
		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 6; x++) {
				labels.setPixelAt(x, y, 1, x < 3 ? 1 : 2);
			}
		}
		io.fill(1, Orientation.XY, new int[] {2, 1});
		File png = tmp.newFile("fill.png");
		io.writeLastOutlineImage(png.getPath());
		BufferedImage both = ImageIO.read(png);

		// A second fill that lists only label 2 leaves the label-1 half gray.
		io.fill(1, Orientation.XY, new int[] {2});
		File only2 = tmp.newFile("fill2.png");
		io.writeLastOutlineImage(only2.getPath());
		BufferedImage one = ImageIO.read(only2);

		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 6; x++) {
				assertEquals(x < 3 ? GREEN : BLUE, both.getRGB(x, y) & 0xffffff);
				assertEquals(x < 3 ? gray(new int[] {x, y, 1}) : BLUE, one.getRGB(x, y) & 0xffffff);
			}
		}

		io.setLabels(null);
		assertNull(io.fill(1, Orientation.XY, new int[] {1}));
		assertNull(io.outline(1, Orientation.XY, new int[] {1}));
	}
}
