package com.zalvadex.flex;

import com.zalvadex.common.tools.Log;

import java.util.logging.Level;

/**
 * Keeps flash time stamps in a ring of FLASH_BUFFER entries and the same stamps in a smaller ring
 * of PCMM_BUFFER entries that readPcmmBuffer2Time drains by time.
 */
public class FlashTab {
	
	private static final int FLASH_BUFFER = 100000;
	
	private volatile int iFlashTab = 0;	// actual index of the array
	
	private volatile double[] flashTabSec = new double[FLASH_BUFFER]; 		// time stamps for each flash
	private volatile int flashCounter = 0;			// counts the number of flashes
	
	private volatile int iMyFlash = 0;			// index for the receiving thread
	private volatile int myFlashCounter = 0;	// receiving flash counter
	
	public static final int PCMM_BUFFER = 50;			// number of buffer entries for the glasses
	public static  final int RECOMMENDED_BUFFER_USAGE = 30;
	
	private volatile int pcmmPosRead = 0;  					// actual read position
	private volatile int pcmmPosWrite = 0; 					// actual write position
	private volatile int pcmmNData = 0;						// n data in the buffer
	
	private double[] pcmmBuffer = new double[PCMM_BUFFER];	// circular buffer for the PCMM commands
	
    public FlashTab() {
    	Log.logger.log(Level.INFO, "FlashTab::FlashTab");	
    }
    
    /**
     * Drops every queued stamp earlier than actSecond and returns true only if an entry at or
     * after actSecond remains; an empty buffer returns false.
     */
    public synchronized boolean readPcmmBuffer2Time(double actSecond) {
    	while(pcmmNData > 0 && pcmmBuffer[pcmmPosRead] < actSecond) {   	   		
    		pcmmNData--;
    		pcmmPosRead++;
    		if(pcmmPosRead >= pcmmBuffer.length)
    			pcmmPosRead = 0;
    	}
    	
    	if(pcmmNData == 0) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Each stamp goes to both rings; each write index wraps to 0 at its array end, and the
     * counters grow by one. A full PCMM ring drops its oldest stamp.
     */
    public synchronized void insert2flashTab(double sec) {
    	getFlashTabSec()[iFlashTab++] = sec;
		if(iFlashTab >= getFlashTabSec().length)
			iFlashTab = 0;
		setFlashCounter(getFlashCounter()+1);
		
		pcmmBuffer[pcmmPosWrite++] = sec;
		if(pcmmPosWrite >= pcmmBuffer.length)
			pcmmPosWrite = 0;
		if(pcmmNData < pcmmBuffer.length)
			pcmmNData++;
		else
			pcmmPosRead = pcmmPosWrite;	// full: the oldest stamp was overwritten
    }
    
    /**
     * Only indexes and counters are reset; old values stay in the arrays until later inserts
     * overwrite them.
     */
    public synchronized void resetFlashTab() {
    	Log.logger.log(Level.INFO, "");
    	iFlashTab = 0;
		setFlashCounter(0);
		setMyFlashCounter(0);

		pcmmNData = 0 ;  						// n data in the buffer
		pcmmPosRead = 0;  					// actual read position
		pcmmPosWrite = 0; 					// actual write position
		
		setiMyFlash(0);
    }

	public synchronized int getPcmmNData() {
		return pcmmNData;
	}
	
	public synchronized void setiMyFlash(int x) {
		this.iMyFlash = x;
	}

	public synchronized int getiMyFlash() {
		return iMyFlash;
	}

	public synchronized void setMyFlashCounter(int iFlash) {
		this.myFlashCounter = iFlash;
	}

	public synchronized int getMyFlashCounter() {
		return myFlashCounter;
	}

	public synchronized void setFlashCounter(int num) {
		this.flashCounter = num;
	}

	public synchronized int getFlashCounter() {
		return flashCounter;
	}

	public synchronized double[] getFlashTabSec() {
		return flashTabSec;
	}

}
