/*
 * Writes small images into a temporary folder and checks what ImageUtilities reads, writes and
 * computes. The checks cover multi-page TIFF and PNG input, PGM, PNG and raw output, colour
 * tables, slices along each axis, filters, summed-area tables, value maps, masks, crops, per-label
 * text dumps and colour helpers. The gray and bytes helpers set each pixel to its index plus an
 * offset, so every expected number can be traced from a coordinate.
 */
package edu.ucla.ccb.graphshifts.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.ucla.ccb.graphshifts.data.Point3I;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sourceforge.jiu.data.IntegerImage;
import net.sourceforge.jiu.data.MemoryGray8Image;
import net.sourceforge.jiu.data.MemoryRGB24Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageUtilitiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	String text(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
	}

	static BufferedImage gray(int w, int h, int first) {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for (int i = 0; i < w * h; i++) {
			// Pixel (x, y) gets first + y * w + x.
			b.getRaster().setSample(i % w, i / w, 0, first + i);
		}
		return b;
	}

	/** w x h x d bytes, voxel value first + its index. */
	static ScalarImageB3 bytes(int w, int h, int d, int first) {
		ScalarImageB3 B = new ScalarImageB3(w, h, d);
		for (int i = 0; i < w * h * d; i++) {
			// setPixelAt keeps the low 8 bits, so values past 255 would wrap; every caller here
			// stays below 256.
			B.setPixelAt(i % w, i / w % h, i / (w * h), first + i);
		}
		return B;
	}

	@Test
	public void readsImagesIntoVolumes() throws Exception {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(new File(path("pages.tif")));
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
		writer.writeToSequence(new IIOImage(gray(3, 2, 0), null, null), null);
		writer.writeToSequence(new IIOImage(gray(3, 2, 10), null, null), null);
		writer.endWriteSequence();
		out.close();

		ScalarImageF3 F = ImageUtilities.readViaImageIO(path("pages.tif"));
		assertEquals(2, F.getDepth());
		// Page 0 holds 0..5 and page 1 holds 10..15, so (2,1,0) is 1 * 3 + 2 = 5 and (0,1,1) is 10
		// + 3 = 13.
		assertEquals(5, F.getPixelValueAt(2, 1, 0), 0);
		assertEquals(13, F.getPixelValueAt(0, 1, 1), 0);

		// the byte reader keeps the 8-bit samples as they are
		ImageUtilities.writeGrayViaImageIO(new byte[] {0, 1, 1, 0, 0, (byte)200}, 3, 2, path("bits.png"), "png");
		assertEquals(200, ImageUtilities.readViaImageIO(new File(path("bits.png"))).getPixelValueAt(2, 1, 0), 0);
		ScalarImageB3 B = ImageUtilities.readViaImageIO_B3(path("bits.png"));
		assertEquals(1, B.getPixelInt(1, 0, 0));
		assertEquals(200, B.getPixelInt(2, 1, 0));
		assertEquals(0, B.getPixelInt(0, 1, 0));

		ImageUtilities.writeGrayViaImageIO(new byte[] {0, 10, 20, 30, 40, 50}, 3, 2, path("g.png"), "png");
		Image3PixelAccess J = ImageUtilities.readViaJIUTo3D(path("g.png"));
		assertEquals(1, J.getDepth());
		assertEquals(3, J.getWidth());
		assertEquals(40, J.getPixelInt(1, 1, 0));
	}

	@Test
	public void analyzeNamesAreThoseWithoutAnExtensionOrWithAnAnalyzeSibling() throws Exception {
		// A name with no extension, or one ending in .Hdr or .img, passes; brain.png passes only
		// once brain.png.img exists beside it.
		assertTrue(ImageUtilities.check2D3DFilename("brain"));
		assertTrue(ImageUtilities.check2D3DFilename("brain.Hdr"));
		assertTrue(ImageUtilities.check2D3DFilename("brain.img"));
		assertFalse(ImageUtilities.check2D3DFilename(path("brain.png")));
		tmp.newFile("brain.png.img");
		assertTrue(ImageUtilities.check2D3DFilename(path("brain.png")));
	}

	@Test
	public void writesVolumesSlicesAndBuffers() throws Exception {
		byte [] buf = {0, 1, 2, 1, 0, 1};
		ImageUtilities.writePGM(buf, 3, 2, path("a.pgm"));
		// The file is the P5 header with width, height and maximum 255, followed by the bytes as
		// they are.
		assertEquals("P5\n3 2\n255\n" + new String(buf), text("a.pgm"));

		ScalarImageF3 F = new ScalarImageF3(3, 2, 2);
		for (int i = 0; i < 12; i++) {
			F.getBuffer()[i] = i + 0.5f;
		}
		ImageUtilities.writeViaImageIO_Gray2D(F, 2, path("f"), "png");
		// The writer adds .png to the name; 11 is voxel (2,1,1), index 6 + 3 + 2, whose 11.5 comes
		// back as an integer sample.
		assertEquals(11, ImageIO.read(new File(path("f.png"))).getRaster().getSample(2, 1, 0));
		ImageUtilities.writeRaw(F, path("f.raw"));
		// The raw file holds the 12 floats in buffer order, read back big-endian by
		// DataInputStream, with nothing after them.
		DataInputStream in = new DataInputStream(new FileInputStream(path("f.raw")));
		for (int i = 0; i < 12; i++) {
			assertEquals(i + 0.5f, in.readFloat(), 0);
		}
		assertEquals(-1, in.read());
		in.close();

		int [] lut = {0xff112233, 0x80445566, 0xffaabbcc};
		int [] ibuf = {2, 1, 0, 0, 1, 2};
		ImageUtilities.writeViaImageIO_GraytoColor(buf, 3, 2, path("b.png"), "png", lut);
		ImageUtilities.writeViaImageIO_GraytoColor(ibuf, 3, 2, path("i.png"), "png", lut);
		ImageUtilities.writeViaImageIO_GraytoGenRandomLUT(buf, 3, 2, path("rb.png"), "png");
		ImageUtilities.writeViaImageIO_GraytoGenRandomLUT(ibuf, 3, 2, path("ri.png"), "png");
		BufferedImage b = ImageIO.read(new File(path("b.png")));
		BufferedImage i = ImageIO.read(new File(path("i.png")));
		BufferedImage rb = ImageIO.read(new File(path("rb.png")));
		BufferedImage ri = ImageIO.read(new File(path("ri.png")));
		for (int p = 0; p < 6; p++) {
			assertEquals(lut[buf[p]], b.getRGB(p % 3, p / 3));
			assertEquals(lut[ibuf[p]], i.getRGB(p % 3, p / 3));
			// one random opaque colour a label
			assertEquals(rb.getRGB(buf[p], 0), rb.getRGB(p % 3, p / 3));
			assertEquals(0xff, rb.getRGB(p % 3, p / 3) >>> 24);
			assertEquals(ri.getRGB(2 - ibuf[p], 0), ri.getRGB(p % 3, p / 3));
		}

		// byte labels above 127 index the tables unsigned
		byte [] high = {(byte)200, 0};
		int [] big = new int[201];
		big[200] = 0xff010203;
		ImageUtilities.writeViaImageIO_GraytoColor(high, 2, 1, path("h.png"), "png", big);
		ImageUtilities.writeViaImageIO_GraytoGenRandomLUT(high, 2, 1, path("rh.png"), "png");
		// (byte)200 is -56 as a signed byte, yet the colour comes from table entry 200.
		assertEquals(0xff010203, ImageIO.read(new File(path("h.png"))).getRGB(0, 0));
		assertTrue(new File(path("rh.png")).exists());
	}

	@Test
	public void writesViaJIU() throws Exception {
		ScalarImageB3 B = bytes(4, 3, 2, 0);
		// Slices of the 4x3x2 volume at index 1: axis 0 gives the 4x3 plane z = 1, axis 1 the 2x3
		// plane x = 1 with z across, and axis 2 the 4x2 plane y = 1 with z down. The bottom-right
		// pixel of each slice is compared with the voxel it shows.
		int [][] sizes = {{4, 3}, {2, 3}, {4, 2}};
		for (int axis = 0; axis < 3; axis++) {
			ImageUtilities.writeViaJIU(B, path(axis + ".png"), axis, 1);
			BufferedImage s = ImageIO.read(new File(path(axis + ".png")));
			assertEquals(sizes[axis][0], s.getWidth());
			assertEquals(sizes[axis][1], s.getHeight());
			int [] voxel = axis == 0 ? new int[] {3, 2, 1} : axis == 1 ? new int[] {1, 2, 1} : new int[] {3, 1, 1};
			assertEquals(B.getPixelInt(voxel[0], voxel[1], voxel[2]), s.getRaster().getSample(sizes[axis][0] - 1, sizes[axis][1] - 1, 0));
		}

		MemoryGray8Image G = new MemoryGray8Image(2, 2);
		G.putSample(1, 1, 77);
		ImageUtilities.writeViaJIU(G, path("g.png"));
		ImageUtilities.writeViaJIU(new JIUIntegerImage_Image3PixelAccess_Adaptor(G), path("a.png"));
		assertEquals(77, ImageIO.read(new File(path("g.png"))).getRaster().getSample(1, 1, 0));
		assertEquals(77, ImageIO.read(new File(path("a.png"))).getRaster().getSample(1, 1, 0));
	}

	@Test
	public void filtersTakeTheMedianAndMinimumOfUnsignedBytes() {
		// 100..224: windows at (1,1,1) hold bytes on both sides of 128
		ScalarImageB3 I = bytes(5, 5, 5, 100);

		// Voxel (2,2,2) is the centre of the 5x5x5 volume, so its window is the whole volume,
		// values 100..224, and the median is 100 + 62 = 162.
		assertEquals(162, ImageUtilities.filterMedian5(I).getPixelInt(2, 2, 2));
		ScalarImageB3 min3 = ImageUtilities.filterMin3(I);
		ScalarImageB3 min = ImageUtilities.filterMin(I, 1);
		ScalarImageB3 min5 = ImageUtilities.filterMin5(I);
		// A 3x3x3 minimum at (1,1,1) reaches corner (0,0,0), giving 100; at (3,3,3) it reaches
		// (2,2,2), giving 100 + 62 = 162. filterMin with argument 1 matches it.
		assertEquals(100, min3.getPixelInt(1, 1, 1));
		assertEquals(162, min3.getPixelInt(3, 3, 3));
		assertEquals(100, min.getPixelInt(1, 1, 1));
		assertEquals(162, min.getPixelInt(3, 3, 3));
		assertEquals(100, min5.getPixelInt(2, 2, 2));
		// faces closer than the half window are not written
		assertEquals(0, min3.getPixelInt(0, 2, 2));
		assertEquals(0, min5.getPixelInt(1, 1, 1));
		// With argument 0 the window is the voxel itself, 100 + 124 = 224.
		assertEquals(224, ImageUtilities.filterMin(I, 0).getPixelInt(4, 4, 4));
	}

	@Test
	public void summedAreaTablesHoldCornerSums() {
		ScalarImageI3 O = ImageUtilities.makeCumulativeImageI(bytes(2, 2, 2, 1));
		// Each entry (x, y, z) holds the sum of the voxels with every coordinate below it: (2,2,2)
		// sums 1..8 to 36, (1,2,1) takes the values 1 and 3, and (2,1,2) takes 1, 2, 5 and 6.
		assertEquals(36, O.getPixelInt(2, 2, 2));
		assertEquals(4, O.getPixelInt(1, 2, 1));
		assertEquals(14, O.getPixelInt(2, 1, 2));
		assertEquals(0, O.getPixelInt(0, 2, 2));

		MemoryGray8Image G = new MemoryGray8Image(2, 2);
		MemoryRGB24Image C = new MemoryRGB24Image(2, 2);
		for (int i = 0; i < 4; i++) {
			G.putSample(i % 2, i / 2, i + 1);
			for (int c = 0; c < 3; c++) {
				// Channel c holds the gray value times 1, 10 or 19, so the channel sums scale the
				// same way: 4 * 10 = 40 and 3 * 19 = 57.
				C.putSample(c, i % 2, i / 2, (i + 1) * (c * 9 + 1));
			}
		}
		IntegerImage S = ImageUtilities.makeCumulativeImage(G);
		// The 2D table works the same way on 1..4: 10 in all, 1 + 3 left of x = 1, and 1 + 2 above
		// y = 1.
		assertEquals(10, S.getSample(2, 2));
		assertEquals(4, S.getSample(1, 2));
		assertEquals(3, S.getSample(2, 1));
		assertEquals(0, S.getSample(0, 1));
		IntegerImage [] rgb = ImageUtilities.makeCumulativeImage(C);
		assertEquals(10, rgb[0].getSample(2, 2));
		assertEquals(40, rgb[1].getSample(1, 2));
		assertEquals(57, rgb[2].getSample(2, 1));
	}

	@Test
	public void mapsMasksConvertsAndCrops() {
		ScalarImageI3 I = new ScalarImageI3(2, 2, 1, new int[] {1, 2, 300, -1});
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		map.put(1, 5);
		map.put(2, 7);
		map.put(300, 301);
		map.put(-1, 0);
		assertArrayEquals(new int[] {5, 7, 301, 0}, ImageUtilities.applyIntegerMap(I, map).getBuffer().getData());
		// The byte version keeps the low 8 bits: (0,1,0) maps 300 to 301, which is stored as 45.
		assertEquals(45, ImageUtilities.applyIntegerMapByte(I, map).getPixelInt(0, 1, 0));

		ScalarImageI3 O = new ScalarImageI3(2, 2, 1);
		// Where the mask is 0 the output takes the fill value 9; where it is 1 the input is kept.
		ImageUtilities.applyMask(I, new ScalarImageI3(2, 2, 1, new int[] {0, 1, 1, 0}), O, 9);
		assertArrayEquals(new int[] {9, 2, 300, 9}, O.getBuffer().getData());

		ScalarImageB3 B = new ScalarImageB3(2, 2, 1);
		ImageUtilities.clampI3toB3(I, B);
		// 300 comes back as 44 and -1 as 255, which are their low 8 bits.
		assertEquals(44, B.getPixelInt(0, 1, 0));
		assertEquals(255, B.getPixelInt(1, 1, 0));

		ScalarImageF3 F = new ScalarImageF3(2, 1, 1);
		F.getBuffer()[0] = 2.9f;
		F.getBuffer()[1] = -2.9f;
		assertArrayEquals(new int[] {2, -2}, ImageUtilities.convertF3toI3(F).getBuffer().getData());

		ScalarImageB3 R = bytes(4, 1, 1, 3);
		ImageUtilities.remapBytes(R, "0");
		assertEquals(3, R.getPixelInt(0, 0, 0));
		// R holds 3, 4, 5, 6. The pairs map 3 to 5 and 5 to 9 in one pass, so the first voxel ends
		// at 5, not 9, and 4 is left alone.
		ImageUtilities.remapBytes(R, "3-5,5-9");
		assertEquals(5, R.getPixelInt(0, 0, 0));
		assertEquals(4, R.getPixelInt(1, 0, 0));
		assertEquals(9, R.getPixelInt(2, 0, 0));
		try {
			ImageUtilities.remapBytes(I, "0");
			fail("an int image is not remapped");
		} catch (AssertionError e) {
		}

		// The volumes hold 1, 2, 3 and 0, 1, 2; with 2 as the value, only the first voxel, holding
		// 1 and 0, gets 1.
		Image3PixelAccess M = ImageUtilities.createMaskFromSet(new Image3PixelAccess[] {bytes(3, 1, 1, 1), bytes(3, 1, 1, 0)}, 2);
		assertEquals(1, M.getPixelInt(0, 0, 0));
		assertEquals(0, M.getPixelInt(1, 0, 0));
		assertEquals(0, M.getPixelInt(2, 0, 0));

		Image3PixelAccess C = ImageUtilities.crop_B3(bytes(4, 4, 4, 0), 1, 1, 1);
		assertEquals(2, C.getWidth());
		assertEquals(2, C.getDepth());
		// A margin of 1 is cut from each side of the 4x4x4 volume: (0,0,0) is voxel (1,1,1), 16 +
		// 4 + 1 = 21, and (1,1,1) is voxel (2,2,2), 42.
		assertEquals(21, C.getPixelInt(0, 0, 0));
		assertEquals(42, C.getPixelInt(1, 1, 1));
		MemoryGray8Image G = new MemoryGray8Image(4, 3);
		G.putSample(2, 1, 8);
		// Cutting 1 from each side in x only turns 4x3 into 2x3 and moves (2,1) to (1,1).
		IntegerImage G2 = ImageUtilities.crop_2D_Gray(G, 1, 0);
		assertEquals(2, G2.getWidth());
		assertEquals(3, G2.getHeight());
		assertEquals(8, G2.getSample(1, 1));

		// 29 = 2 * 12 + 1 * 4 + 1 in a 4x3x3 volume, which gives (1,1,2).
		Point3I p = ImageUtilities.getVoxelCoordsForIndex(29, new ScalarImageB3(4, 3, 3));
		assertEquals(1, p.getX());
		assertEquals(1, p.getY());
		assertEquals(2, p.getZ());
	}

	@Test
	public void dumpsLabelValuesAndDifferences() throws Exception {
		ScalarImageI3 I = new ScalarImageI3(3, 1, 1, new int[] {1, 4, 9});
		ScalarImageI3 L = new ScalarImageI3(3, 1, 1, new int[] {1, 2, 1});
		ScalarImageI3 all = new ScalarImageI3(3, 1, 1, new int[] {1, 1, 1});
		ScalarImageI3 M = new ScalarImageI3(3, 1, 1, new int[] {1, 1, 0});
		ImageUtilities.writePixelDataForLabel_F(I, L, 1, path("p"));
		ImageUtilities.writePixelDataForLabel_F(I, L, M, 1, path("pm"));
		ImageUtilities.writeTwoClassDelIDataForLabel_F(I, L, all, 1, 2, path("t"));
		ImageUtilities.writeTwoClassDelIDataForLabel_F(I, L, M, 1, 2, path("tm"));
		// Values are printed with six decimals, one a line; the mask drops the third voxel, 9.
		assertEquals("1.000000\n9.000000\n", text("p"));
		assertEquals("1.000000\n", text("pm"));
		// Each line is the lower-x value minus the higher-x one across a pair labelled 1 and 2: 1
		// - 4 and 4 - 9. The mask drops the second pair.
		assertEquals("-3.000000\n-5.000000\n", text("t"));
		assertEquals("-3.000000\n", text("tm"));

		// label 1 at (0,0,0) and its +x, +y and +z neighbours: every pair from both sides
		int [] values = new int[8];
		ScalarImageI3 L2 = new ScalarImageI3(2, 2, 2);
		for (int i = 0; i < 8; i++) {
			values[i] = i * i;
			L2.setPixelAt(i % 2, i / 2 % 2, i / 4, i == 0 || i == 1 || i == 2 || i == 4 ? 1 : 0);
		}
		ScalarImageI3 M2 = new ScalarImageI3(2, 2, 2);
		M2.setData(new int[] {1, 1, 1, 1, 1, 1, 1, 1});
		ImageUtilities.writeDelIDataForLabel_F(new ScalarImageI3(2, 2, 2, values), L2, M2, 1, path("d"));
		// Voxel 0, value 0, against its label-1 neighbours 1, 2 and 4, whose squares are 1, 4 and
		// 16, gives -1, -4 and -16; the same pairs from the other side give 1, 4 and 16.
		assertEquals("-1.000000\n-4.000000\n-16.000000\n1.000000\n4.000000\n16.000000\n", text("d"));
	}

	@Test
	public void colourHelpersAndMetadata() throws Exception {
		BufferedImage checks = ImageUtilities.createRedGreenChecks(20, 20, 0.5f);
		// The checks are 10-pixel squares with green first, and alpha 0.5 * 255 is stored as 0x7f.
		assertEquals(0x7f00ff00, checks.getRGB(0, 0));
		assertEquals(0x7fff0000, checks.getRGB(10, 0));
		assertEquals(0x7fff0000, checks.getRGB(0, 10));
		assertEquals(0x7f00ff00, checks.getRGB(19, 19));

		Color c = ImageUtilities.intToColor(0x80ff4000);
		assertEquals(128, c.getAlpha());
		assertEquals(255, c.getRed());
		assertEquals(64, c.getGreen());

		int [] cmap = ImageUtilities.makeRandomizedColorMap(200, 100);
		assertEquals(200, cmap.length);
		for (int color : cmap) {
			assertEquals(100, color >>> 24);
			assertTrue((color & 0xff) != 0xff && (color & 0xff00) != 0xff00 && (color & 0xff0000) != 0xff0000);
		}

		org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		org.w3c.dom.Element root = doc.createElement("a");
		root.setAttribute("x", "1");
		root.appendChild(doc.createElement("b"));
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// System.out is swapped to capture the printed tree and restored in finally, so a failure
		// does not cut off later output.
		System.setOut(new PrintStream(bytes));
		try {
			ImageUtilities.displayMetadata(root);
		} finally {
			System.setOut(stdout);
		}
		// Attributes stay inside the tag, children are indented two spaces, and an empty element
		// closes itself.
		assertEquals("<a x=\"1\">\n  <b/>\n</a>\n", bytes.toString());
	}
}
