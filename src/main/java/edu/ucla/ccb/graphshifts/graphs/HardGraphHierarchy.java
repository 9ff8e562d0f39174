package edu.ucla.ccb.graphshifts.graphs;

/**
 * A tree with one parent a node over a w x h x d lattice. Layer 0 holds one node per voxel,
 * indexed z * wh + y * w + x. Each of the block layers 1..blockLayers halves the grid below it,
 * rounding up, and starts with node (x, y, z) below it under (x/2, y/2, z/2). The top layer holds
 * one root per label, root i being label i; the parents of the last block layer are left to the
 * caller.
 */
public class HardGraphHierarchy {
	int [][] parents;

	public HardGraphHierarchy(int w, int h, int d, int blockLayers, int numberOfLabels) {
		// One parent array per layer below the roots; the root layer needs none.
		parents = new int[blockLayers + 1][];

		for (int layer = 0; layer <= blockLayers; layer++) {
			int pw = (w + 1) / 2;
			int ph = (h + 1) / 2;
			parents[layer] = new int[w * h * d];

			// The last block layer is left all 0, under root 0, until the caller sets it.
			if (layer < blockLayers) {
				for (int z = 0; z < d; z++) {
					for (int y = 0; y < h; y++) {
						for (int x = 0; x < w; x++) {
							// For a 5 x 3 x 1 layer, pw is 3 and ph is 2, so node (4, 2, 0) goes
							// under 1*3 + 2 = 5.
							parents[layer][z * w * h + y * w + x] = (z/2) * pw * ph + (y/2) * pw + x/2;
						}
					}
				}
			}

			w = pw;
			h = ph;
			d = (d + 1) / 2;
		}
	}

	/**
	 * The block layers and the voxel and root layers, blockLayers + 2 in all.
	 */
	public int getNumberOfLayers() {
		return parents.length + 1;
	}

	public int getParent(int layer, int node) {
		return parents[layer][node];
	}

	public void setParent(int layer, int node, int parent) {
		parents[layer][node] = parent;
	}

	/**
	 * For each voxel, the index of its ancestor in the given layer; for the top layer that is the
	 * voxel's label.
	 */
	public int [] getLabelingFromLevel(int level) {
		int [] nodes = new int[parents[0].length];

		for (int v = 0; v < nodes.length; v++) {
			nodes[v] = v;

			// Walks up level steps per voxel, so the cost grows with level times voxel count.
			for (int layer = 0; layer < level; layer++) {
				nodes[v] = parents[layer][nodes[v]];
			}
		}

		return nodes;
	}
}
