/*
 * Runs GraphShifts on a 12x10x4 volume split at x = 6 into intensities 30 and 200, with one stray
 * voxel of the other intensity in each half. With smoothing, both strays are relabelled at each
 * block depth tried, and each shift is reported to an observer between begin and end; without
 * smoothing, no shift is taken.
 */
package edu.ucla.ccb.graphshifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import edu.ucla.ccb.graphshifts.graphs.HardGraphHierarchy;
import edu.ucla.ccb.graphshifts.image.ScalarImageB3;
import edu.ucla.ccb.graphshifts.image.ScalarImageI3;
import edu.ucla.ccb.graphshifts.observers.GraphShiftsObserver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GraphShiftsTest {
	/**
	 * These equal the two intensities of twoRegions, so label 0 is the left half and label 1 the
	 * right.
	 */
	static final float [] MEANS = {30, 200};

	/**
	 * 12x10x4: 30 left of x = 6, 200 from there on, with a lone 200 at (2,3,1) and a lone 30 at
	 * (9,5,2).
	 */
	public static ScalarImageI3 twoRegions() {
		ScalarImageI3 I = new ScalarImageI3(12, 10, 4);
		for (int z = 0; z < 4; z++) {
			for (int y = 0; y < 10; y++) {
				for (int x = 0; x < 12; x++) {
					I.setPixelAt(x, y, z, x < 6 ? 30 : 200);
				}
			}
		}
		I.setPixelAt(2, 3, 1, 200);
		I.setPixelAt(9, 5, 2, 30);
		return I;
	}

	static void assertHalves(ScalarImageB3 labels) {
		for (int z = 0; z < 4; z++) {
			for (int y = 0; y < 10; y++) {
				for (int x = 0; x < 12; x++) {
					assertEquals("voxel " + x + "," + y + "," + z, x < 6 ? 0 : 1, labels.getPixelInt(x, y, z));
				}
			}
		}
	}

	@Test
	public void runLabelsTheRegionsAndTellsObserversOfEachShift() {
		// With no block layers each voxel is its own node, so every shift moves a single voxel.
		GraphShifts gs = new GraphShifts(twoRegions(), MEANS, 50, 0);
		final List<String> events = new ArrayList<String>();
		gs.addObserver(new GraphShiftsObserver() {
			public void shiftBegin() {
				events.add("begin");
			}

			public void shiftEnd() {
				events.add("end");
			}

			public void shiftTaken(int n, int level, int from, int to, float weight, HardGraphHierarchy hierarchy, Object shifter) {
				assertTrue(weight < 0);
				assertNotEquals(from, to);
				events.add("shift " + n + " " + from + ">" + to);
			}
		});

		int n = gs.run();

		assertEquals(2, n);
		// The stray at (2,3,1) goes first: its weight is |200 - 30| - 0 + 50 * (0 - 6) = -130, the
		// same as the stray at (9,5,2), and run keeps the earlier node on a tie, index 158 before
		// 309.
		assertEquals("[begin, shift 0 1>0, shift 1 0>1, end]", events.toString());
		assertHalves(gs.getFinalLabels());
	}

	@Test
	public void aLoneVoxelKeepsItsLabelWithoutSmoothing() {
		GraphShifts gs = new GraphShifts(twoRegions(), MEANS, 0, 0);

		// Without lambda each voxel starts under the nearest mean, so no weight is below 0.
		assertEquals(0, gs.run());
		ScalarImageB3 labels = gs.getFinalLabels();
		assertEquals(1, labels.getPixelInt(2, 3, 1));
		assertEquals(0, labels.getPixelInt(9, 5, 2));
	}

	@Test
	public void blockLayersReachTheSameLabels() {
		for (int blockLayers = 1; blockLayers <= 2; blockLayers++) {
			// With one and two block layers the starting labels come from means over 2x2x2 and
			// 4x4x4 blocks, yet the shifts must still end at the two halves.
			GraphShifts gs = new GraphShifts(twoRegions(), MEANS, 50, blockLayers);
			gs.run();
			assertHalves(gs.getFinalLabels());
		}
	}
}
