/*
 * Callbacks through which the controller reports connection state and status text.
 */
package com.zalvadex.flex;

public interface IFlexControl {
	public void changePCMMState(boolean isConnected);
	public void setText(String text);
}
