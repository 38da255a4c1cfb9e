/*
 * Holds a glasses type as an int: CA is 0, CC is 1.
 */
package com.zalvadex.flex;

public class FlexParameters {
	public static final int CA = 0;
	public static final int CC = 1;
	
	public int typeOfGlasses;
}
