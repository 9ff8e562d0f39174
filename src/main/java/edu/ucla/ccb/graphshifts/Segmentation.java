package edu.ucla.ccb.graphshifts;

/**
 * Marks an image that holds a segmentation; it declares no members.
 */
public interface Segmentation {
}
