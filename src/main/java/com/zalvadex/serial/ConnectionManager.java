package com.zalvadex.serial;

import com.fazecast.jSerialComm.SerialPort;
import com.zalvadex.common.tools.Log;

import java.util.logging.Level;

/**
 * Opens and closes the serial connections and lists the ports.
 */
public class ConnectionManager {
	private static final ConnectionManager instance = new ConnectionManager();

	public static ConnectionManager getInstance() {
		return instance;
	}

	/**
	 * Opens the port named by the control's settings; null, logged, when it can't.
	 */
	public ISerialConnection getSerialConnection(int number, ISerialControl control) {
		try {
			return new SerialConnection(control);
		} catch (SerialConnectionException e) {
			Log.logger.log(Level.WARNING, "connection " + number + ": " + e.getMessage());
			return null;
		}
	}

	public void close(ISerialConnection connection) {
		connection.closeConnection();
	}

	public String portList() {
		StringBuilder sb = new StringBuilder();
		for(SerialPort port : SerialPort.getCommPorts()) {
			sb.append(port.getSystemPortPath()).append('\n');
		}
		return sb.toString();
	}
}
