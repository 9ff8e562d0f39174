/*
 * Runs GraphShifts on the two-region volume from GraphShiftsTest and checks the files its
 * observers write to a temporary folder. A ShiftProcessVoyeur writes gzipped label volumes, named
 * by prefix and six-digit shift number, and PNG slices at chosen shifts; readGzm reads those
 * volumes back. A ShiftSequenceMaker writes frames that blend the gray image with label colours.
 * Each observer is added before run(), and the files are read only after run() returns the number
 * of shifts.
 */
package edu.ucla.ccb.graphshifts.observers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucla.ccb.graphshifts.GraphShifts;
import edu.ucla.ccb.graphshifts.GraphShiftsTest;
import edu.ucla.ccb.graphshifts.image.ScalarImageI3;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObserversTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One mean for each of the two labels, matching the 30 and 200 voxels of the regions.
	 */
	static final float [] MEANS = {30, 200};

	String colormapFile() throws Exception {
		File f = tmp.newFile("labels.cmap");
		FileWriter fw = new FileWriter(f);
		// Label 0 is drawn red and label 1 blue.
		fw.write("0 255 0 0\n1 0 0 255\n");
		fw.close();
		return f.getPath();
	}

	/** The labels of the .gzm at shift n, checked against its header. */
	int [] readGzm(String prefix, int n) throws Exception {
		DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(String.format("%s-s%06d.gzm", prefix, n))));
		// The header holds the 12, 10 and 4 voxels along x, y and z, and 12 * 10 * 4 = 480 label
		// bytes follow it.
		assertEquals(12, in.readInt());
		assertEquals(10, in.readInt());
		assertEquals(4, in.readInt());
		byte [] labels = new byte[480];
		in.readFully(labels);
		// Any byte left after the labels fails the test.
		assertEquals(-1, in.read());
		in.close();
		int [] out = new int[480];
		for (int i = 0; i < 480; i++) {
			out[i] = labels[i];
		}
		return out;
	}

	@Test
	public void voyeurGrabsOutlinesFillsAndVolumesAtChosenShifts() throws Exception {
		ScalarImageI3 image = GraphShiftsTest.twoRegions();
		String prefix = new File(tmp.getRoot(), "run").getPath();
		GraphShifts gs = new GraphShifts(image, MEANS, 50, 0);
		// The files checked below show that shift 0 yields the slice-1 xy PNG and shift 1 the
		// filled slice-2 xz PNG, with a label volume at both shifts.
		gs.addObserver(new ShiftProcessVoyeur(image, colormapFile(), prefix, "0,1", "xy,1,fxz,2,zv", "0,1"));

		assertEquals(2, gs.run());

		// shift 0 relabelled the 200 at (2,3,1); the 30 at (9,5,2) follows at shift 1
		int [] first = readGzm(prefix, 0);
		int [] second = readGzm(prefix, 1);
		// Voxels are stored at z*120 + y*12 + x, so (2, 3, 1) sits at index 158.
		assertEquals(0, first[1*120 + 3*12 + 2]);
		assertEquals(0, first[2*120 + 5*12 + 9]);
		assertEquals(1, second[2*120 + 5*12 + 9]);
		assertEquals(1, first[0*120 + 0*12 + 11]);

		BufferedImage xy = ImageIO.read(new File(prefix + "-s000000-1-xy.png"));
		assertEquals(12, xy.getWidth());
		assertEquals(10, xy.getHeight());
		// Columns 5 and 6 meet at the border between the regions, so the outline shows red on the
		// left and blue on the right.
		assertEquals(0xff0000, xy.getRGB(5, 4) & 0xffffff);
		assertEquals(0x0000ff, xy.getRGB(6, 4) & 0xffffff);
		// inside the regions, the relabelled voxel too, the raw image shows in gray
		assertEquals(0x1e1e1e, xy.getRGB(0, 0) & 0xffffff);
		// 0x1e is 30 and 0xc8 is 200, the raw voxel values.
		assertEquals(0xc8c8c8, xy.getRGB(2, 3) & 0xffffff);

		BufferedImage xz = ImageIO.read(new File(prefix + "-s000001-2-fxz.png"));
		assertEquals(12, xz.getWidth());
		assertEquals(4, xz.getHeight());
		for (int x = 0; x < 12; x++) {
			// In the filled xz slice every pixel of row z = 3 takes its label colour, red for x <
			// 6 and blue from x = 6.
			assertEquals(x < 6 ? 0xff0000 : 0x0000ff, xz.getRGB(x, 3) & 0xffffff);
		}
	}

	@Test
	public void voyeurGrabsEveryShiftForMinusOne() throws Exception {
		ScalarImageI3 image = GraphShiftsTest.twoRegions();
		String prefix = new File(tmp.getRoot(), "all").getPath();
		GraphShifts gs = new GraphShifts(image, MEANS, 50, 2);
		gs.addObserver(new ShiftProcessVoyeur(image, colormapFile(), prefix, "-1", "zv", "0"));

		int n = gs.run();

		// With "-1" there is one volume for each of the n shifts, numbered 0 to n - 1.
		assertEquals(n, tmp.getRoot().list((dir, name) -> name.endsWith(".gzm")).length);
		assertTrue(new File(String.format("%s-s%06d.gzm", prefix, n - 1)).exists());
	}

	@Test
	public void sequenceMakerWritesABlendedFrameEveryInterval() throws Exception {
		ScalarImageI3 image = GraphShiftsTest.twoRegions();
		// A second 200 inside the left region gives the run a third shift.
		image.setPixelAt(3, 7, 1, 200);
		String frames = new File(tmp.getRoot(), "frame%05d.png").getPath();
		GraphShifts gs = new GraphShifts(image, MEANS, 50, 0);
		ShiftSequenceMaker maker = new ShiftSequenceMaker(image, 1, 0.25f, frames, 2, 2);
		gs.addObserver(maker);

		assertEquals(3, gs.run());

		assertTrue(new File(String.format(frames, 0)).exists());
		// Frames are written only at shifts 0 and 2, every second shift.
		assertFalse(new File(String.format(frames, 1)).exists());
		BufferedImage last = ImageIO.read(new File(String.format(frames, 2)));
		assertEquals(12, last.getWidth());
		assertEquals(10, last.getHeight());
		for (int [] p : new int[][] {{3, 7}, {9, 4}}) {
			int voxel = image.getPixelInt(p[0], p[1], 1);
			int color = maker.cmap[p[0] < 6 ? 0 : 1];
			for (int c = 0; c < 3; c++) {
				int channel = (color >> (16 - 8*c)) & 0xff;
				int sample = (last.getRGB(p[0], p[1]) >> (16 - 8*c)) & 0xff;
				// Each channel mixes 75% of the gray voxel with 25% of the label colour and is
				// then cut to an int.
				assertEquals((int)(0.75f*voxel + 0.25f*channel), sample);
			}
		}
	}
}
