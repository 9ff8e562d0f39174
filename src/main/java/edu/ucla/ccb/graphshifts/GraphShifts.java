package edu.ucla.ccb.graphshifts;

import edu.ucla.ccb.graphshifts.graphs.HardGraphHierarchy;
import edu.ucla.ccb.graphshifts.image.Image3PixelAccess;
import edu.ucla.ccb.graphshifts.image.ScalarImageB3;
import edu.ucla.ccb.graphshifts.observers.GraphShiftsObserver;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Labels a volume by graph shifts. The energy of a labelling is the sum over voxels of
 * |I(v) - classMeans[label(v)]|, plus lambda for each pair of 6-neighbour voxels whose labels
 * differ. A shift moves one node below the top of the hierarchy, with its whole subtree, under the
 * parent of a neighbouring node of the same layer that has another label; its weight is the change
 * of energy.
 */
public class GraphShifts {
	Image3PixelAccess image;
	float [] classMeans;
	float lambda;
	int blockLayers;
	HardGraphHierarchy hierarchy;
	ArrayList<GraphShiftsObserver> observers = new ArrayList<GraphShiftsObserver>();

	/**
	 * Each node of the last block layer starts under the root whose class mean is nearest to the
	 * mean intensity of its voxels; the first such root wins a tie.
	 */
	public GraphShifts(Image3PixelAccess image, float [] classMeans, float lambda, int blockLayers) {
		this.image = image;
		this.classMeans = classMeans;
		this.lambda = lambda;
		this.blockLayers = blockLayers;
		hierarchy = new HardGraphHierarchy(image.getWidth(), image.getHeight(), image.getDepth(), blockLayers, classMeans.length);

		// For each voxel, its node in the last block layer. The arrays are sized by voxel count,
		// which is at least the node count of any layer.
		int [] nodes = hierarchy.getLabelingFromLevel(blockLayers);
		float [] sums = new float[nodes.length];
		int [] counts = new int[nodes.length];
		int v = 0;

		for (int z = 0; z < image.getDepth(); z++) {
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++, v++) {
					sums[nodes[v]] += image.getPixelFloat(x, y, z);
					counts[nodes[v]]++;
				}
			}
		}

		for (int n = 0; n < nodes.length; n++) {
			// Indices past this layer's node count get no voxels. Skipping them avoids a division
			// by zero and a setParent index out of bounds.
			if (counts[n] == 0) {
				continue;
			}
			float mean = sums[n] / counts[n];
			int best = 0;

			for (int k = 1; k < classMeans.length; k++) {
				// The strict comparison keeps the lower label on a tie, such as a block mean of
				// 115 between means 30 and 200.
				if (Math.abs(mean - classMeans[k]) < Math.abs(mean - classMeans[best])) {
					best = k;
				}
			}
			hierarchy.setParent(blockLayers, n, best);
		}
	}

	public void addObserver(GraphShiftsObserver observer) {
		observers.add(observer);
	}

	/**
	 * Takes the shift of lowest weight again and again while that weight is below 0, telling every
	 * observer of each; returns the number of shifts taken.
	 */
	public int run() {
		for (GraphShiftsObserver observer : observers) {
			observer.shiftBegin();
		}

		int w = image.getWidth();
		int h = image.getHeight();
		int d = image.getDepth();
		int wh = w * h;
		int K = classMeans.length;
		int [][] steps = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};
		int shiftNumber = 0;

		while (true) {
			// Recomputed every round, since the last shift changed the ancestors of a whole
			// subtree.
			int [] labels = hierarchy.getLabelingFromLevel(blockLayers + 1);
			// Starting at 0 admits only shifts that lower the energy; finding none ends the loop.
			float bestWeight = 0;
			int bestLayer = -1;
			int bestNode = 0;
			int bestNeighbour = 0;
			int bestFrom = 0;
			int bestTo = 0;

			for (int layer = 0; layer <= blockLayers; layer++) {
				int [] nodes = hierarchy.getLabelingFromLevel(layer);
				// per node and label: the data term of its voxels under that label, the voxel
				// pairs leaving the node towards that label, and the first neighbour node with it
				double [] data = new double[labels.length * K];
				int [] border = new int[labels.length * K];
				int [] neighbour = new int[labels.length * K];
				int [] nodeLabel = new int[labels.length];
				Arrays.fill(neighbour, -1);
				Arrays.fill(nodeLabel, -1);
				int v = 0;

				for (int z = 0; z < d; z++) {
					for (int y = 0; y < h; y++) {
						for (int x = 0; x < w; x++, v++) {
							int n = nodes[v];
							float f = image.getPixelFloat(x, y, z);
							// All voxels of one node share its label, so the repeated writes
							// agree.
							nodeLabel[n] = labels[v];

							for (int k = 0; k < K; k++) {
								data[n*K + k] += Math.abs(f - classMeans[k]);
							}

							for (int [] s : steps) {
								int xx = x + s[0]; int yy = y + s[1]; int zz = z + s[2];
								if (xx < 0 || xx >= w || yy < 0 || yy >= h || zz < 0 || zz >= d) {
									continue;
								}
								int u = zz * wh + yy * w + xx;
								// Pairs inside the node move with it, so they leave the energy
								// unchanged.
								if (nodes[u] == n) {
									continue;
								}
								border[n*K + labels[u]]++;
								// Only labels other than the node's own get a neighbour, so k == L
								// is always skipped below.
								if (labels[u] != labels[v] && neighbour[n*K + labels[u]] < 0) {
									neighbour[n*K + labels[u]] = nodes[u];
								}
							}
						}
					}
				}

				for (int n = 0; n < nodeLabel.length; n++) {
					int L = nodeLabel[n];
					if (L < 0) {
						continue;
					}
					for (int k = 0; k < K; k++) {
						if (neighbour[n*K + k] < 0) {
							continue;
						}
						// For a lone 200 voxel labelled 1 inside a 30 region, with lambda 50: the
						// data term changes by 170 - 0 and the border by 0 - 6, so the weight is
						// 170 - 300 = -130.
						float weight = (float)(data[n*K + k] - data[n*K + L] + lambda * (border[n*K + L] - border[n*K + k]));
						// Strict < keeps the first of equal weights: lower layer first, then lower
						// node index.
						if (weight < bestWeight) {
							bestWeight = weight;
							bestLayer = layer;
							bestNode = n;
							bestNeighbour = neighbour[n*K + k];
							bestFrom = L;
							bestTo = k;
						}
					}
				}
			}

			if (bestLayer < 0) {
				break;
			}

			// Taking the neighbour's parent gives the node the neighbour's label. In the last
			// block layer that parent is root k.
			hierarchy.setParent(bestLayer, bestNode, hierarchy.getParent(bestLayer, bestNeighbour));

			for (GraphShiftsObserver observer : observers) {
				// Observers see the hierarchy after the move.
				observer.shiftTaken(shiftNumber, bestLayer, bestFrom, bestTo, bestWeight, hierarchy, this);
			}
			shiftNumber++;
		}

		for (GraphShiftsObserver observer : observers) {
			observer.shiftEnd();
		}

		return shiftNumber;
	}

	/**
	 * A new volume of the image's size holding the current labels.
	 */
	public ScalarImageB3 getFinalLabels() {
		int [] labels = hierarchy.getLabelingFromLevel(blockLayers + 1);
		ScalarImageB3 out = new ScalarImageB3(image.getWidth(), image.getHeight(), image.getDepth());
		int v = 0;

		for (int z = 0; z < image.getDepth(); z++) {
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++, v++) {
					// setPixelAt keeps the low 8 bits, so labels above 255 would wrap.
					out.setPixelAt(x, y, z, labels[v]);
				}
			}
		}

		return out;
	}
}
