package edu.ucla.ccb.graphshifts.observers;
