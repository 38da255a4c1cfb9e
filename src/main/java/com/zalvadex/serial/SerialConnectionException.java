package com.zalvadex.serial;

/**
 * Thrown when a serial port cannot be opened or refuses its parameters.
 */
public class SerialConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public SerialConnectionException(String message) {
		super(message);
	}
}
