/*
 * Tests FlashTab, both through FlexManager's shared table and on fresh instances. The checks
 * cover: an insert counts a flash and sets the frequency; the pcmm ring drops only stamps below a
 * given time and wraps at PCMM_BUFFER; its count stays in step while insert and read run on two
 * threads; the flash ring wraps at 100000 entries and resets.
 */
package com.zalvadex.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FlashTabTest {

	@Test
	void insert2flashTabKeepsStampAndFrequency() {
		// The counter is read first because other tests may already have added flashes to the
		// shared table.
		int before = FlexManager.flashTab.getFlashCounter();
		FlexManager.insert2flashTab(1.0, 35, 0.5);
		assertEquals(before + 1, FlexManager.flashTab.getFlashCounter());
		assertEquals(35, FlexManager.actFr);
		assertTrue(FlexManager.flashTab.readPcmmBuffer2Time(1.0));
	}

	@Test
	void pcmmRingDrainsByTimeAndWraps() {
		FlashTab tab = new FlashTab();
		assertFalse(tab.readPcmmBuffer2Time(0));
		// Stamps 0 to PCMM_BUFFER-2 go in. Reading to 47.5 drops every stamp below it, leaving
		// one.
		for(int i = 0; i < FlashTab.PCMM_BUFFER - 1; i++)
			tab.insert2flashTab(i);
		assertTrue(tab.readPcmmBuffer2Time(47.5));
		assertEquals(1, tab.getPcmmNData());
		// The one stamp left is below 100, so the ring empties and the read gives false.
		assertFalse(tab.readPcmmBuffer2Time(100));
		// After PCMM_BUFFER-1 earlier inserts, the second and third of these wrap to the start of
		// the ring.
		tab.insert2flashTab(100);
		tab.insert2flashTab(101);
		tab.insert2flashTab(102);
		// Only 100 is below 101, so 101 and 102 stay: a stamp equal to the time is kept.
		assertTrue(tab.readPcmmBuffer2Time(101));
		assertEquals(2, tab.getPcmmNData());
	}

	@Test
	void pcmmCountHoldsWhileInsertAndReadRunTogether() throws Exception {
		// Each round ends with a drained ring whose read and write positions must meet.
		for(int round = 0; round < 20; round++) {
			FlashTab tab = new FlashTab();
			// This thread drains everything over and over while the main thread inserts.
			Thread reader = new Thread(() -> {
				while(!Thread.interrupted())
					tab.readPcmmBuffer2Time(Double.MAX_VALUE);
			});
			reader.start();
			for(int i = 0; i < 100000; i++)
				tab.insert2flashTab(i);
			reader.interrupt();
			reader.join();
			// Drains the stamps inserted after the reader's last pass.
			tab.readPcmmBuffer2Time(Double.MAX_VALUE);
			tab.insert2flashTab(2e6);
			// If the positions had slipped out of step, this single new stamp would not be found.
			assertTrue(tab.readPcmmBuffer2Time(2e6));
		}
	}

	@Test
	void flashRingWrapsAndResets() {
		FlashTab tab = new FlashTab();
		// 100001 inserts into 100000 slots: the last stamp, 100000, lands in slot 0 while the
		// counter goes on past the ring size.
		for(int i = 0; i <= 100000; i++)
			tab.insert2flashTab(i);
		assertEquals(100000, tab.getFlashTabSec()[0]);
		assertEquals(100001, tab.getFlashCounter());
		// The reset empties both the counter and the pcmm ring, and the next insert starts again
		// at slot 0.
		tab.resetFlashTab();
		assertEquals(0, tab.getFlashCounter());
		assertFalse(tab.readPcmmBuffer2Time(0));
		tab.insert2flashTab(7);
		assertEquals(7, tab.getFlashTabSec()[0]);
	}
}
