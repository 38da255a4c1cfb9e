package com.zalvadex.serial;

import java.util.Properties;

/**
 * What a serial connection calls on its owner: the settings (port, baudRate) and the news that
 * the port was lost.
 */
public interface ISerialControl {
	public Properties getConfig();
	public void portClosed();
}
