package com.zalvadex.serial;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial connection to the glasses controller. The caller sets the ReceiveMode with
 * startReceive before it writes the request; the reply is then read by that mode.
 */
public interface ISerialConnection {
	public enum ReceiveMode {
		UNLOCK, YESNO, TIME, VERSION, ON_TIME, OFF_TIME, AD
	}

	public InputStream getIs();
	public OutputStream getOs();
	public boolean isOpen();
	public void setConnectionParameters() throws SerialConnectionException;
	public void closeConnection();
	public StringBuffer getSbIn();
	public StringBuffer getSbOut();
	public void startReceive(ReceiveMode mode);
	public boolean isWaitForData();
	public int getNFree();
	public ReceiveMode getReceiveMode();
	public boolean isReceiveError();
	public long getReceivetTimeMS();
	public int getAD();
	public double getTime();
}
