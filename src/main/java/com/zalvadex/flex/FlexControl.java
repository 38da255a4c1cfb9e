/*
 * Drives the glasses device over a serial connection from ConnectionManager by writing
 * one-character commands and binary payloads to the connection's output stream. The object runs as
 * a thread only to connect: run obtains the connection and reports the state to FlexManager and
 * the panel. setPwm, sendAd and setRgb only record values and raise flags, and setTime, called for
 * each on/off time stamp, sends whatever is pending around that stamp. An IOException on any write
 * closes the connection through ConnectionManager and prints the stack trace. FlexReceiveMode
 * mirrors the connection's ReceiveMode one to one.
 */
package com.zalvadex.flex;

import com.zalvadex.common.tools.Log;
import com.zalvadex.serial.ConnectionManager;
import com.zalvadex.serial.ISerialConnection;
import com.zalvadex.serial.ISerialConnection.ReceiveMode;
import com.zalvadex.serial.ISerialControl;
import com.zalvadex.serial.SerialConnectionException;

import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Timer;
import java.util.logging.Level;

public class FlexControl extends Thread implements ISerialControl {
	private static final long serialVersionUID = 8050903690406655551L;
	
	/**
	 * Converts seconds to the integer count that setTime sends: 156250/16 = 9765.625, so 1.0 s
	 * becomes 9765 and 0.5 s becomes 4882 after truncation to long.
	 */
	public static double tConst = 156250.0 / 16;	
	
	private Timer timer;
	public ISerialConnection connection;
	public Properties config;
	
	public enum FlexReceiveMode {
		UNLOCK, YESNO, TIME, VERSION, ON_TIME, OFF_TIME, AD
	}

	public InputStream getIs() {
		return connection.getIs();
	}

	class CloseHandler extends WindowAdapter {
		FlexControl flexControl;

		public CloseHandler(FlexControl flexControl) {
			this.flexControl = flexControl;
		}

		public void windowClosing(WindowEvent event) {
			flexControl.shutdown();
		}
	}

	class ClockListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
		}
	}

	class ConfigurationPanel extends Panel implements ItemListener {
		private static final long serialVersionUID = -2684720154846850930L;

		@Override
		public void itemStateChanged(ItemEvent e) {

			// The serial parameters are reapplied only while the port is open; a failure is only
			// printed.
			if (connection.isOpen()) {
				try {
					connection.setConnectionParameters();

				} catch (SerialConnectionException sce) {
					sce.printStackTrace();
				}
			}
		}
	}

	protected boolean isLogging;

	protected boolean isGraphLogging;

	/**
	 * This is the pending-PWM flag. setPwm raises it, and setPwmDirect clears it after writing the
	 * value, whether called from setTime or from sendStartInit.
	 */
	private boolean isPwm = false;
	private synchronized boolean isPwm() {
		return isPwm;
	}

	private synchronized void setIsPwm(boolean isPwm) {
		this.isPwm = isPwm;
	}
	
	/**
	 * This is the pending-AD flag. sendAd raises it, and setTime clears it and then sends the AD
	 * command after the time stamp.
	 */
	private boolean isAd = false;
	private synchronized boolean isAd() {
		return isAd;
	}

	private synchronized void setIsAd(boolean isAd) {
		this.isAd = isAd;
	}
	
	private int pwm;
	
	private IFlexControl ipc;
	
	private String typeOfGlasses;

	long lt1 = 0; 
	long lt2 = 0;

	private short adMode;
	
	private int red = 100;
	private int blue = 100;
	private int green = 100;
	/**
	 * isRGBChanged and nRGB make setTime repeat the colour command. setRgb sets nRGB to 30, so the
	 * next 31 setTime calls each send the colour (traced in setTime).
	 */
	private boolean isRGBChanged = false;
	private int nRGB = 5;
	
	/**
	 * Writes the field directly under the lock, so the value and its flag change together for
	 * setTime.
	 */
	public synchronized void setPwm(int pwm) {
		this.pwm = pwm;
		isPwm = true;
	}
	
	public synchronized void sendAd() {
		this.isAd = true;
	}
	
	public synchronized int getPwm() {
		return this.pwm;
	}
	
	public void setInfo(IFlexControl flexControlPanel) {
		this.ipc = flexControlPanel;
	}
	
	public  static void main(String[] args) {
        FlexControl flexControl = new FlexControl(null);
        flexControl.start();
    }
	
	public void close() {
		if(FlexManager.isPCMMConnected()) {
			connection.closeConnection();
		}
	}

	public StringBuffer getSbIn() {
		return connection.getSbIn();
	}

	public StringBuffer getSbOut() {
		return connection.getSbOut();
	}

	public void readTime() {
		if(FlexManager.isPCMMConnected()) {
			// The TIME receive mode is set before the 'g' byte goes out, so the mode is in place
			// when a reply arrives.
			connection.startReceive(ReceiveMode.TIME);
			try {
				connection.getOs().write('g');
			} catch (IOException e1) {
				ConnectionManager.getInstance().close(connection);
				e1.printStackTrace();
			}			
		}
	}
	
	public void startPCMM() {
		try {
			// 'u' goes to RGB glasses and 'U' to any other type, then 's'; sendStartInit ends with
			// the same bytes.
			if(typeOfGlasses.equals("RGB")) {
				Log.logger.log(Level.INFO, "RGB");
				connection.getOs().write('u');
			} else {
				Log.logger.log(Level.INFO, "one");
				connection.getOs().write('U');
			}
			connection.getOs().write('s');
		} catch (IOException e1) {
			ConnectionManager.getInstance().close(connection);
			e1.printStackTrace();
		}
	}
	
	public void stopPCMM() {
		try {
			connection.getOs().write('t');
		} catch (IOException e1) {
			e1.printStackTrace();
			ConnectionManager.getInstance().close(connection);
		}
	}
	
	public short getAdMode() {
		return adMode;
	}

	public void setAdMode(short adMode) {
		// An unchanged mode sends nothing. Mode 0 sends 'X' and mode 1 sends 'x'. Any other value
		// is stored, and only a flush is sent.
		if(this.adMode == adMode) {
			return;
		}
		this.adMode = adMode;
		try {
			if(adMode == 0) {
				connection.getOs().write('X');				
			} 
			if(adMode == 1) {
				connection.getOs().write('x');
			}
			connection.getOs().flush();
		} catch (IOException e1) {

			e1.printStackTrace();
			ConnectionManager.getInstance().close(connection);
		}
	}

	/**
	 * Sends one time stamp as a marker ('n' for on, 'm' for off) and four bytes. Pending PWM and
	 * RGB go out before the stamp, and pending AD goes out after it. It returns false only when
	 * not connected, and returns true even if a write failed.
	 */
	public synchronized boolean setTime(double time, boolean isOn) {
		long iTime = (long) (time * tConst);

		if (!FlexManager.isPCMMConnected()) {
			return false;
		}

		try {
			if (isPwm()) {
				setIsPwm(false);
				setPwmDirect();
			}

			if (isRGBChanged) {
				// The colour is sent on this call even when the counter runs out. From nRGB = 30,
				// the calls see 30, 29, … 0, which makes 31 sends; the flag clears on the last of
				// them.
				if (nRGB-- <= 0)
					isRGBChanged = false;
				setRGBDirect();
			}
			if (isOn) {
				connection.getOs().write('n');
			} else {
				connection.getOs().write('m');
			}

			// The count goes out big-endian, low 8 bits each: 9765 (0x2625) is sent as 0x00, 0x00,
			// 0x26, 0x25.
			connection.getOs().write((int) (iTime >> 24) & 0xFF);
			connection.getOs().write((int) (iTime >> 16) & 0xFF);
			connection.getOs().write((int) (iTime >> 8) & 0xFF);
			connection.getOs().write((int) iTime & 0xFF);
			connection.getOs().flush();

			// AD is checked only after the stamp is flushed, so a request raised during this call
			// is sent now, not on the next stamp.
			if (isAd()) {
				setIsAd(false);
				setAdDirect();
			}

		} catch (IOException e) {
			e.printStackTrace();
			ConnectionManager.getInstance().close(connection);
		}
		return true;
	}

	/**
	 * run opens the connection, sets the connected state from it and shows it; the thread then
	 * ends.
	 */
	public void run() {
		FlexManager.setPCMMConnected(getConnection());
		refreshInfo();
	}
	
	public boolean getConnection() {
		// Requests connection 1 with this object as its control. FlexManager.pcmm is set even when
		// the result is null, and the return value reports success.
		connection = ConnectionManager.getInstance().getSerialConnection(1, this);
		FlexManager.pcmm = this;
		return connection != null;
	}
	
	public void refreshInfo() {
		if(!FlexManager.isPCMMConnected()) {
			if(ipc != null) {
				ipc.setText("GlassesNotConnected");
			}
			return;
		}
		
		if(ipc != null) {
			ipc.setText("GlassesConnected");
		}	
	}
	
	/**
	 * Streams off/on pairs 1 ms apart every 1/35 s until about 15 s of stamps are sent. Each round
	 * arms ON_TIME, sends 'N', waits for the reply, and then fills the free slots the connection
	 * reports.
	 */
	public void test15sec() {
		double tm = 0;
		
		do {
			Log.logger.log(Level.INFO, "+");
		
			connection.startReceive(ReceiveMode.ON_TIME);
			try {
				connection.getOs().write('N');
			} catch (IOException e1) {
				e1.printStackTrace();
				ConnectionManager.getInstance().close(connection);
				return;
			}
			
			int wait = 200; 
			Log.logger.log(Level.INFO, "/");
			// The loop waits up to 200 sleeps of 1 ms. If data arrives after 50 sleeps, wait is
			// left at 150 and the log shows 50. On timeout, wait ends at -1 and the log shows 201.
			while(connection.isWaitForData() && wait-- > 0) {				
				try {
					sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}	
			
			Log.logger.log(Level.INFO, (200 - wait) + "*" + connection.getNFree());
			// Two slots are left free. Each pass calls setTime twice, and the break stops at once
			// when tm passes 15.
			for(int i = 0; i < connection.getNFree() - 2; i++) {
				setTime(tm, false);
				setTime(tm + 0.001, true);

				// Each step is 1/35 ≈ 0.0286 s, so about 525 pairs cover the 15 s.
				tm += 1.0 / 35;
				
				if(tm > 15.0) {
					break;
				}
			}
			Log.logger.log(Level.INFO, "-" + tm + "\n");
		} while(tm < 15.0);
	}

	
	public void sendChar(char c) {
		if(FlexManager.isPCMMConnected()) {
	        try {
	        	connection.getOs().write(c);
	        	connection.getOs().flush();
			} catch (IOException e) {
				ConnectionManager.getInstance().close(connection);
				e.printStackTrace();
			}
		}			
	}

	public void sendStop() {
		if(FlexManager.isPCMMConnected()) {
	        try {
	        	connection.getOs().write('t');
	        	// After 't', CA glasses get '1' and CC glasses get '0'; any other type, such as
	        	// RGB, gets 't' alone.
	        	if(typeOfGlasses.equals("CA"))
	        		connection.getOs().write('1');
	        	else if(typeOfGlasses.equals("CC"))
	        		connection.getOs().write('0');
	        	
	        	connection.getOs().flush();
			} catch (IOException e) {
				ConnectionManager.getInstance().close(connection);
				e.printStackTrace();
			}
		}			
	}
	
	/**
	 * Restarts the device, waits 1.5 s, sends 'l' with the fixed value's bytes and waits for the
	 * UNLOCK reply. It then sends '6' only if the wait ended early, and finishes with PWM and the
	 * start bytes.
	 */
	public void sendStartInit() {
        try {	
        	Log.logger.log(Level.INFO, "sendStartInit");
        	
        	long iTime = 32589123;
        	connection.getOs().write('r');      // restart first
        	connection.getOs().flush();
        	try {
				// If this sleep is interrupted, the error is printed and the sequence goes on
				// without the full pause.
				sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	
        	int timeout = 500;
        	connection.startReceive(ReceiveMode.UNLOCK);
        	connection.getOs().write('l');
           		      	
        	connection.getOs().write((int) (iTime >> 24));
        	connection.getOs().write((int) iTime >> 16);
        	connection.getOs().write((int) iTime >> 8);
        	connection.getOs().write((int) iTime & 0xFF);

        	connection.getOs().flush();
        	while(connection.isWaitForData() && timeout-- > 0) {
    			try {
    				sleep(1);
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    				break;
    			}
    		}        	
    		        	
    		// timeout counts down from 500. It stays above 0 only when data stopped arriving
    		// before the countdown ran out; on timeout it ends at -1.
    		if(timeout > 0) {
    			connection.getOs().write('6');
    		}      		   
    		Log.logger.log(Level.INFO, "sendStartInit - tmeout:" + timeout);

        	// The PWM is sent unconditionally here, whatever the pending flag says.
        	setPwmDirect();
        	
    		if(typeOfGlasses.equals("RGB")) {
    			Log.logger.log(Level.INFO, "RGB");
    			connection.getOs().write('u');
    		} else {
    			Log.logger.log(Level.INFO, "one");
    			connection.getOs().write('U');
    		}
        	
        	connection.getOs().write('s');
        			
        	connection.getOs().flush();
		} catch (IOException e) {
			ConnectionManager.getInstance().close(connection);
			e.printStackTrace();
		}
	}
	
	public void sendStart() {
        try {
			connection.getOs().write('S');
			connection.getOs().flush();
		} catch (IOException e) {
			ConnectionManager.getInstance().close(connection);
			e.printStackTrace();
		}
	}
	
	/**
	 * Two bytes go out, high then low. OutputStream.write keeps the low 8 bits, so pwm 300
	 * (0x012C) is sent as 0x01, 0x2C.
	 */
	public void setPwmDirect() {
		try {
			connection.getOs().write('p');
	        connection.getOs().write(getPwm() >> 8);
	        connection.getOs().write(getPwm() & 0xff);
	        connection.getOs().flush();
	        setIsPwm(false);
		} catch (IOException e) {
			ConnectionManager.getInstance().close(connection);
			e.printStackTrace();
		}
	}
	
	/**
	 * The bytes go out in the order red, blue, green, which is not the parameter order of setRgb.
	 * Each value is cut to its low 8 bits.
	 */
	public void setRGBDirect() {
		try {
			Log.logger.log(Level.INFO, "setRGB, r=" + red + ", g=" + green + ", b=" + blue );
			connection.getOs().write('c');
	        connection.getOs().write(red);
	        connection.getOs().write(blue);
	        connection.getOs().write(green);
	        connection.getOs().flush();
	        setIsPwm(false);
		} catch (IOException e) {
			ConnectionManager.getInstance().close(connection);
			e.printStackTrace();
		}
	}
	
	public void setAdDirect() {
		try {
			// Sends 'w' for AD mode 0 and 'W' for any other mode; the mode itself is changed only
			// by setAdMode.
			if(adMode == 0) {
				connection.getOs().write('w');				
			} else {
				connection.getOs().write('W');				
			}
			connection.getOs().flush();				
		} catch (IOException e) {
			ConnectionManager.getInstance().close(connection);
			e.printStackTrace();
		}
	}

	public FlexControl(IFlexControl ipc) {
        Log.logger.log(Level.INFO, "*** start serial terminal ***");
        this.ipc = ipc;
        config = new Properties();
        // The file path comes from the system property flex.config, defaulting to flex.properties.
        // A missing or unreadable file only logs a warning and leaves the defaults.
        try (FileInputStream in = new FileInputStream(System.getProperty("flex.config", "flex.properties"))) {
        	config.load(in);
        } catch (IOException e) {
        	Log.logger.log(Level.WARNING, "no settings: " + e.getMessage());
        }
        // The "CA" default means typeOfGlasses is never null, so the equals checks in the send
        // methods are safe to call.
        typeOfGlasses = config.getProperty("typeOfGlasses", "CA");
	}
	
	public Properties getConfig() {
		return config;
	}
	
	/**
	 * Besides closing, this clears the shared connected flag, which also notifies the panel.
	 */
	public void portClosed() {
		connection.closeConnection();
		FlexManager.setPCMMConnected(false);
	}

	private void shutdown() {
		connection.closeConnection();
	}

	/**
	 * Only stores the values and arms the repeat; nothing is written until setTime runs.
	 */
	public synchronized void setRgb(int red, int green, int blue) {
		this.red = red;
		this.blue = blue;
		this.green = green;
		
		isRGBChanged = true;	
		nRGB = 30;
	}

	public void sendPause() {
		if(FlexManager.isPCMMConnected()) {
	        try {
	        	connection.getOs().write('P');
	        	// '1' follows 'P' for "CA" and '0' for "CC", as in sendStop.
	        	if(typeOfGlasses.equals("CA"))
	        		connection.getOs().write('1');
	        	else if(typeOfGlasses.equals("CC"))
	        		connection.getOs().write('0');
	        	
	        	connection.getOs().flush();
			} catch (IOException e) {
				ConnectionManager.getInstance().close(connection);
				e.printStackTrace();
			}
		}			
	}
	
	
	public OutputStream getOs() {
		return connection.getOs();
	}

	public boolean isWaitForData() {
		return connection.isWaitForData(); 
	}
	
	private FlexParameters flexParameters = new FlexParameters();

	/**
	 * Maps the connection's ReceiveMode to the matching FlexReceiveMode. A null mode makes the
	 * switch throw NullPointerException.
	 */
	public FlexReceiveMode getReceiveMode() {
		ReceiveMode rc = connection.getReceiveMode();
		
		FlexReceiveMode m = null;
		switch(rc) {
		case UNLOCK:
			m = FlexReceiveMode.UNLOCK;
			break;
		case YESNO:
			m = FlexReceiveMode.YESNO;
			break;
		case TIME:
			m = FlexReceiveMode.TIME;
			break;
			
		case VERSION:
			m = FlexReceiveMode.VERSION;
			break;
		case ON_TIME:
			m = FlexReceiveMode.ON_TIME;
			break;
		case OFF_TIME:
			m = FlexReceiveMode.OFF_TIME;
			break;
		case AD:
			m = FlexReceiveMode.AD;
			break;
		}
		return m;
	}

	public boolean isReceiveError() {
		return connection.isReceiveError();
	}

	public long getReceivetTimeMS() {
		return connection.getReceivetTimeMS();
	}

	public int getAD() {
		return connection.getAD();
	}

	public double getTime() {
		return connection.getTime();
	}

	/**
	 * This is the reverse mapping of getReceiveMode, passed straight on to the connection.
	 */
	public void startReceive(FlexReceiveMode flexReceiveMode) {
		ReceiveMode m = null;
		switch(flexReceiveMode) {
		case UNLOCK:
			m = ReceiveMode.UNLOCK;
			break;	
		case YESNO:
			m = ReceiveMode.YESNO;
			break;
		case TIME:
			m = ReceiveMode.TIME;
			break;
		case VERSION:
			m = ReceiveMode.VERSION;
			break;
		case ON_TIME:
			m = ReceiveMode.ON_TIME;
			break;
		case OFF_TIME:
			m = ReceiveMode.OFF_TIME;
			break;
		case AD:
			m = ReceiveMode.AD;
			break;
		}
		connection.startReceive(m);
	}	
}
