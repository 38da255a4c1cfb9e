/*
 * Static hub shared by the UI and the device controller. It holds the single FlexControl in pcmm,
 * the connected flag, the flash and intensity tables and the last colour, frequency and sensor
 * values. test() creates and starts a controller thread when not connected, and that thread's run
 * calls setPCMMConnected, which tells the panel. The colour is kept here so setRgb() can pass it
 * to the controller again.
 */
package com.zalvadex.flex;

import com.zalvadex.common.tools.Log;
import com.zalvadex.serial.ConnectionManager;

import java.util.logging.Level;

public class FlexManager {	
	public static double gsr = 0;
	
	public static String gsrStr;
	
	public static int red;
	public static int green;
	public static int blue;
	
	public static boolean isLight = true;
	
	public static FlashTab flashTab = new FlashTab();
	
	public static double actualLightIntensity = 1.0;
	public static double lastLightIntensity = 1.0;
	
	private static IntensityTab intensityTab = new IntensityTab();
	
	public static int ad = 0;
	public static short adMode = 0;
	
	public static double actFr;
	
	public static long startTime;
	
	public static double deltaSec = 0.0;
	
	public static int bufferSize;
	
	public static FlexControl pcmm;
	
	public static long time = 0;

	private static IFlexControl ipc;
	
	public static void setFr(double fr) {
		actFr = fr;
	}
	
	/**
	 * Each flash stamp goes to both FlashTab and IntensityTab, and the frequency is recorded as
	 * well.
	 */
	public static void insert2flashTab(double sec, double fr, double intensity) {
		flashTab.insert2flashTab(sec);
		intensityTab.insert2intensityTab(sec, intensity);
		setFr(fr);
	}

	
	private static boolean isPCMMConnected = false;



	/**
	 * When connected, this refreshes the panel text and returns the stored reading with a prefix;
	 * otherwise it returns an empty string.
	 */
	public static String getGSR() {
		if(isPCMMConnected) {
			pcmm.refreshInfo();
			
	    	return "\nGSR:" + FlexManager.gsrStr;
		}
		return "";
	}
	
	public static void interrupt() {
		if(pcmm != null) {
			pcmm.interrupt();
		}
	}
	
	public static void test(IFlexControl ipc) {
		FlexManager.ipc = ipc;
		
		// Any earlier controller thread is interrupted before a new one is built and started; when
		// already connected, the existing one only gets the new panel.
		if(!isPCMMConnected) {
			interrupt();
			
			pcmm = new FlexControl(ipc);
			pcmm.start();
		} else {
			pcmm.setInfo(ipc);
			pcmm.refreshInfo();
		}	
	}


	/**
	 * The colour is stored even when disconnected, so start() can pass it on later.
	 */
	public static void setRgb(int red, int green, int blue) {
		FlexManager.red = red;
		FlexManager.green = green;
		FlexManager.blue = blue;
		
		if(isPCMMConnected) {
			pcmm.setRgb(red, green, blue);
		}
	}
	
	public static void setRgb() {
		if(isPCMMConnected) {
			pcmm.setRgb(red, green, blue);
		}
	}

	/**
	 * pcmm is used unchecked here and in sendStart, setPwm and close, so test() must have created
	 * it first.
	 */
	public static void sendStop() {
		pcmm.sendStop();
	}
	
	public static void sendStart() {
		pcmm.sendStart();
	}
	

	public static void start() {
		if(isPCMMConnected) {
			setRgb();
		}
	}

	/**
	 * Sends 'r' before closing, then marks the device disconnected.
	 */
	public static void close() {
		FlexManager.pcmm.sendChar('r');
		Log.logger.log(Level.INFO, "PCMM CLOSE");
		FlexManager.pcmm.close();
		setPCMMConnected(false);
	}

	public static void setPwm(int pwm) {
		Log.logger.log(Level.INFO, "PWM:" + pwm);

		pcmm.setPwm(pwm);
	}
	
	/**
	 * Sets the connected state and tells the panel, when there is one.
	 */
	public static void setPCMMConnected(boolean isConnected) {
		Log.logger.log(Level.INFO, "PCMM connected: " + isConnected);
		isPCMMConnected = isConnected;
		if(ipc != null) {
			ipc.changePCMMState(isConnected);
		}
	}
	
	public static boolean isPCMMConnected() {
		return isPCMMConnected;
	}

	public static String portList() {
		return ConnectionManager.getInstance().portList();
	}
}
