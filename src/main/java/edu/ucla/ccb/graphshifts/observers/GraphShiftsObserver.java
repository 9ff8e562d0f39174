package edu.ucla.ccb.graphshifts.observers;

import edu.ucla.ccb.graphshifts.graphs.HardGraphHierarchy;

/**
 * Receives callbacks from a graph shifts run: one begin call, one call per shift taken, then one
 * end call.
 */
public interface GraphShiftsObserver 
{
	// before shift events have begun
	public void shiftBegin();
	// after all shift events have completed
	public void shiftEnd();
	// when a shift has been taken, this gets called w/ info on the shift
	public void shiftTaken(int shiftNumber,int shiftLevel, int shiftFrom, int shiftTo, float shiftWeight, HardGraphHierarchy graphHierarchy, Object shifter);
}
