package com.zalvadex.flex;

/**
 * Keeps each flash time stamp with its light intensity in a ring of INTENSITY_BUFFER entries.
 */
public class IntensityTab {

	private static final int INTENSITY_BUFFER = 100000;

	private int iIntensityTab = 0;	// actual index of the arrays

	private double[] intensityTabSec = new double[INTENSITY_BUFFER];	// time stamps for each flash
	private double[] intensityTab = new double[INTENSITY_BUFFER];		// intensity of each flash

	public synchronized void insert2intensityTab(double sec, double intensity) {
		intensityTabSec[iIntensityTab] = sec;
		intensityTab[iIntensityTab++] = intensity;
		if(iIntensityTab >= intensityTab.length)
			iIntensityTab = 0;
	}
}
