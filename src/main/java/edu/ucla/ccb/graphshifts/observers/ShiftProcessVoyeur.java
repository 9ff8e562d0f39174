/*
 * Saves snapshots of the labeling that a GraphShifts run produces, at chosen shift numbers, as PNG
 * slice outlines or fills, or as whole gzip volumes. The constructor parses three comma-separated
 * strings into the shift numbers to catch, the list of grab specs, and the labels to draw. After
 * that, each matching shiftTaken call runs every grab spec's TypeOfGrab.work on the shifter's
 * final labels.
 */
package edu.ucla.ccb.graphshifts.observers;

import edu.ucla.ccb.graphshifts.GraphShifts;
import edu.ucla.ccb.graphshifts.graphs.HardGraphHierarchy;
import edu.ucla.ccb.graphshifts.image.Colormap;
import edu.ucla.ccb.graphshifts.image.Image3PixelAccess;
import edu.ucla.ccb.graphshifts.image.ImageOutliner;
import edu.ucla.ccb.graphshifts.image.ImageOutliner.Orientation;
import edu.ucla.ccb.graphshifts.image.ScalarImageB3;

import java.util.ArrayList;

public class ShiftProcessVoyeur implements GraphShiftsObserver 
{
	/**
	 * Each constant renders one grab spec in its own way; the two PNG kinds load the labels into
	 * the shared outliner before drawing the given slice.
	 */
	enum TypeOfGrab
	{
		OUTLINE {
			void work(ScalarImageB3 labels,WhatToGrab grab,ImageOutliner io,int[] labelList,String path,int shiftNumber){
				io.setLabels(labels);
				io.outline(grab.slice, grab.orientation,labelList);
				// For example, path "out", shift 12, slice 40 and ostr "xy" give
				// "out-s000012-40-xy.png".
				io.writeLastOutlineImage(String.format("%s-s%06d-%d-%s.png",path,shiftNumber,grab.slice,grab.ostr));
			}
		},
		FILL {
			void work(ScalarImageB3 labels,WhatToGrab grab,ImageOutliner io,int[] labelList,String path,int shiftNumber){
				io.setLabels(labels);
				io.fill(grab.slice, grab.orientation,labelList);
				io.writeLastOutlineImage(String.format("%s-s%06d-%d-%s.png",path,shiftNumber,grab.slice,grab.ostr));
			}
		},
		GZIPVOLUME {
			void work(ScalarImageB3 labels,WhatToGrab grab,ImageOutliner io,int[] labelList,String path,int shiftNumber){
				// One file per shift holds the full label volume, e.g. "out-s000012.gzm"; slice,
				// outliner and label list are not used.
				String name = String.format("%s-s%06d.gzm",path,shiftNumber );
				labels.writeToGzipMatrix(name);
			}
		};
		abstract void work(ScalarImageB3 labels,WhatToGrab grab,ImageOutliner io,int[] labelList,String path,int shiftNumber);
	}
	
	class WhatToGrab 
	{
		public int slice;
		public String ostr;
		public TypeOfGrab tog;
		public Orientation orientation;
		/**
		 * The "f" prefix picks FILL over OUTLINE; "zv" sets no orientation because the volume
		 * needs none.
		 */
		public WhatToGrab(String ostr)
		{
			this.ostr = ostr;

			if (ostr.equals("xy")) {
				tog = TypeOfGrab.OUTLINE;
				orientation = Orientation.XY;
			}
			else if (ostr.equals("xz"))
			{
				tog=TypeOfGrab.OUTLINE;
				orientation = Orientation.XZ;

			}
			else if (ostr.equals("zy"))
			{
				tog=TypeOfGrab.OUTLINE;
				orientation = Orientation.ZY;
			}
			else if (ostr.equals("zv"))
			{
				tog=TypeOfGrab.GZIPVOLUME;
			}
			else if (ostr.equals("fxy")) {
				tog = TypeOfGrab.FILL;
				orientation = Orientation.XY;
			}
			else if (ostr.equals("fxz"))
			{
				tog=TypeOfGrab.FILL;
				orientation = Orientation.XZ;

			}
			else if (ostr.equals("fzy"))
			{
				tog=TypeOfGrab.FILL;
				orientation = Orientation.ZY;
			}
		}
	}
	
	Image3PixelAccess raw;
	String path;
	Colormap cmap;
	/**
	 * Shift numbers are matched in list order, so they must be listed in the order the shifts are
	 * reported.
	 */
	int[] shifts;
	/**
	 * Index of the next pending entry in shifts; it rises only when a grab happens.
	 */
	int shiftOn=0;
	ImageOutliner io;
	int[] labelList;
	ArrayList<WhatToGrab> wtg;
	
	public ShiftProcessVoyeur(Image3PixelAccess image,String cmapPath,String outputPath,String shiftsToGrab,
			String whatToGrab,String labelsToGrab)
	{
		raw = image;
		cmap = Colormap.createFromFile(cmapPath);
		path = outputPath;
		io = new ImageOutliner(raw,cmap);
		buildShiftsToGrab(shiftsToGrab);
		buildWhatToGrab(whatToGrab);
		buildLabelList(labelsToGrab);
	}
	
	private void buildLabelList(String list)
	{
		String[] parts = list.split(",");
		labelList = new int[parts.length];
		for (int i=0; i<parts.length; i++) labelList[i] = Integer.parseInt(parts[i]);
	}
	
	private void buildShiftsToGrab(String list)
	{
		String[] parts = list.split(",");
		// if the first entry is "-1" then every shift is grabbed
		shifts = new int[parts.length];
		for (int i=0; i<parts.length; i++) shifts[i] = Integer.parseInt(parts[i]);	
	}
	
	private void buildWhatToGrab(String list)
	{
		String[] parts = list.split(",");
		int i=0;
		wtg = new ArrayList<WhatToGrab>();
		while(i<parts.length)
		{
			WhatToGrab w = new WhatToGrab(parts[i++]);
			// Outline and fill specs use the next token as their slice, so "xy,40,zv" yields an XY
			// outline of slice 40 followed by a gzip volume.
			if (w.tog==TypeOfGrab.OUTLINE || w.tog==TypeOfGrab.FILL) w.slice = Integer.parseInt(parts[i++]);
			wtg.add(w);
		}
	}
	
	@Override
	public void shiftBegin()
	{
	}

	@Override
	public void shiftEnd() {
	}
	
	@Override
	public void shiftTaken(int shiftNumber, int shiftLevel, int shiftFrom,
			int shiftTo, float shiftWeight, HardGraphHierarchy graphHierarchy, Object shifter) 
	{
		// Only the next pending entry is compared, so "-1" as the first entry grabs every shift
		// and ignores the others.
		if (  (shifter instanceof GraphShifts) && ((shiftOn < shifts.length && shifts[shiftOn] == shiftNumber) || (shifts[0] == -1))   ) 
		{
			GraphShifts sc = (GraphShifts) shifter;
			ScalarImageB3 labels = sc.getFinalLabels();
			// write out the image
			for (WhatToGrab grab : wtg ) grab.tog.work(labels, grab, io, labelList, path,shiftNumber);
			// move to next one
			shiftOn++;
		}
	}


}
