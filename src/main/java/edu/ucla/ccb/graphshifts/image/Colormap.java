package edu.ucla.ccb.graphshifts.image;

import gnu.trove.TIntIntHashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Maps labels to packed ARGB colours; a label with no colour maps to 0.
 */
public class Colormap {
	TIntIntHashMap colors = new TIntIntHashMap();

	/**
	 * Label i takes argb[i].
	 */
	public static Colormap createFromMap(int [] argb) {
		Colormap cmap = new Colormap();

		for (int i = 0; i < argb.length; i++) {
			// Colours are taken as given, alpha included; a 0 entry stays transparent black.
			cmap.colors.put(i, argb[i]);
		}

		return cmap;
	}

	/**
	 * Reads one opaque colour a line, "label red green blue" separated by white space. I/O errors
	 * become AssertionErrors.
	 */
	public static Colormap createFromFile(String path) {
		Colormap cmap = new Colormap();

		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;

			while ((line = reader.readLine()) != null) {
				// Trimming first keeps leading blanks from producing an empty first field.
				String [] values = line.trim().split("\\s+");
				int r = Integer.parseInt(values[1]);
				int g = Integer.parseInt(values[2]);
				int b = Integer.parseInt(values[3]);

				// Alpha is always 255. A later line for the same label replaces the earlier
				// colour.
				cmap.colors.put(Integer.parseInt(values[0]), (255<<24)|(r<<16)|(g<<8)|b);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}

		return cmap;
	}

	public int getColorAsIntARGB(int label) {
		return colors.get(label);
	}
}
