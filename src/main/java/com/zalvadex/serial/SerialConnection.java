/*
 * Opens the serial port named by the control's "port" setting, at its "baudRate" (default 115200,
 * 8N1), and runs a thread that reads the port one byte at a time. Each byte is appended to sbIn.
 * While a reply is awaited, received decodes the byte by the mode startReceive set: one 'y' or
 * other byte for UNLOCK and YESNO, a line ending in '\n' for VERSION, and otherwise a
 * high-byte-first count of four bytes for TIME or two for the rest. Callers start the receive,
 * write the request, poll isWaitForData until it is false, then read the result. The reply state
 * is shared with the reader thread under the object's lock. If reading ends while the connection
 * is still marked open, the control is told the port was lost.
 */
package com.zalvadex.serial;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.fazecast.jSerialComm.SerialPortTimeoutException;
import com.zalvadex.common.tools.Log;
import com.zalvadex.flex.FlexControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

/**
 * Serial connection on jSerialComm: the port and baud rate come from the control's settings, 8N1.
 * A thread reads every byte into sbIn and completes the awaited reply; each byte written through
 * getOs goes out at once and into sbOut.
 */
public class SerialConnection extends Thread implements ISerialConnection {
	private ISerialControl control;
	private SerialPort port;
	/**
	 * The reader thread checks this after its loop. closeConnection clears it first, so a
	 * deliberate close is not reported as a lost port.
	 */
	private volatile boolean isOpen = false;

	private StringBuffer sbIn = new StringBuffer();
	private StringBuffer sbOut = new StringBuffer();

	private ReceiveMode receiveMode;
	private boolean isWaitForData = false;
	private boolean isReceiveError = false;
	private long startMS;
	private long receiveTimeMS;
	private long value;			// reply bytes so far, high byte first
	private int nReceived;

	private int nFree;
	private int ad;
	private double time;

	/**
	 * Nothing is buffered here: each byte goes to the port at once, and its low 8 bits are logged
	 * to sbOut as a char.
	 */
	private OutputStream os = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			port.getOutputStream().write(b);
			sbOut.append((char) (b & 0xFF));
		}
	};

	public SerialConnection(ISerialControl control) throws SerialConnectionException {
		this.control = control;
		String portName = control.getConfig().getProperty("port");
		if(portName == null) {
			throw new SerialConnectionException("no port in the settings");
		}
		try {
			port = SerialPort.getCommPort(portName);
		} catch (SerialPortInvalidPortException e) {
			throw new SerialConnectionException("no port " + portName);
		}
		// A read waits at most 100 ms; the run loop treats the timeout as "no byte yet" and reads
		// again.
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
		// Parameters are set before the port opens, so a refused baud rate throws before anything
		// is opened.
		setConnectionParameters();
		if(!port.openPort()) {
			throw new SerialConnectionException("cannot open " + portName);
		}
		isOpen = true;
		// The reader thread starts only after isOpen is true, so any end of its loop from now on
		// counts as a lost port unless closeConnection ran first.
		start();
	}

	public void run() {
		while(true) {
			int b;
			try {
				b = port.getInputStream().read();
			} catch (SerialPortTimeoutException e) {
				continue;
			} catch (IOException e) {
				b = -1;
			}
			// End of stream and I/O errors both end the loop.
			if(b < 0) {
				break;
			}
			received(b);
		}
		if(isOpen) {
			Log.logger.log(Level.WARNING, "port lost: " + port.getSystemPortPath());
			control.portClosed();
		}
	}

	private synchronized void received(int b) {
		sbIn.append((char) b);
		// A byte that arrives while nothing is awaited is only logged, so startReceive must come
		// before the request is written.
		if(!isWaitForData) {
			Log.logger.log(Level.INFO, "received " + b);
			return;
		}
		switch(receiveMode) {
		case UNLOCK:
		case YESNO:
			// Any single byte ends the wait; for example 'n' sets the error and 'y' clears it.
			isReceiveError = b != 'y';
			break;
		case VERSION:
			// Bytes before '\n' are kept only in sbIn, and the wait continues.
			if(b != '\n') {
				return;
			}
			break;
		default:
			// For example, AD bytes 0x01 then 0x02 give 0x01, then 0x0102 = 258 once the second
			// arrives.
			value = value << 8 | b;
			if(++nReceived < (receiveMode == ReceiveMode.TIME ? 4 : 2)) {
				return;
			}
			if(receiveMode == ReceiveMode.TIME) {
				// The tests expect the four bytes 0x00004C4B (19531 ticks) to give 2.0 s.
				time = value / FlexControl.tConst;
			} else if(receiveMode == ReceiveMode.AD) {
				ad = (int) value;
			} else {
				// ON_TIME and OFF_TIME end here, with their two bytes kept as nFree.
				nFree = (int) value;
			}
		}
		// Measured from startReceive to the byte that completed the reply.
		receiveTimeMS = System.currentTimeMillis() - startMS;
		isWaitForData = false;
	}

	/**
	 * Resets the partial value and counter, so the leftovers of an unfinished reply do not carry
	 * into the next one.
	 */
	public synchronized void startReceive(ReceiveMode mode) {
		receiveMode = mode;
		isReceiveError = false;
		value = 0;
		nReceived = 0;
		startMS = System.currentTimeMillis();
		isWaitForData = true;
	}

	public void setConnectionParameters() throws SerialConnectionException {
		int baudRate = Integer.parseInt(control.getConfig().getProperty("baudRate", "115200"));
		if(!port.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY)) {
			throw new SerialConnectionException("port refuses baud rate " + baudRate);
		}
	}

	public void closeConnection() {
		if(isOpen) {
			// Cleared before closing so the reader's loop ending is not reported as a lost port.
			// The 100 ms sleep runs only on the first close.
			isOpen = false;
			// closePort discards what the other end has not read yet, so it gets time to read.
			try {
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		port.closePort();
	}

	public boolean isOpen() {
		// Asks the port itself rather than the isOpen field.
		return port.isOpen();
	}

	public InputStream getIs() {
		return port.getInputStream();
	}

	public OutputStream getOs() {
		return os;
	}

	public StringBuffer getSbIn() {
		return sbIn;
	}

	public StringBuffer getSbOut() {
		return sbOut;
	}

	/**
	 * The getters are synchronized so they see what the reader thread last stored.
	 */
	public synchronized boolean isWaitForData() {
		return isWaitForData;
	}

	public synchronized ReceiveMode getReceiveMode() {
		return receiveMode;
	}

	public synchronized boolean isReceiveError() {
		return isReceiveError;
	}

	public synchronized long getReceivetTimeMS() {
		return receiveTimeMS;
	}

	public synchronized int getNFree() {
		return nFree;
	}

	public synchronized int getAD() {
		return ad;
	}

	public synchronized double getTime() {
		return time;
	}
}
