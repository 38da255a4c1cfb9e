/*
 * Drives FlexManager and FlexControl the way a host does, with a Device pty playing the glasses.
 * The tests check the exact bytes sent for each job, how replies are decoded, and what the
 * IFlexControl callback is told. connect makes a Device, which points flex.config at a fresh
 * settings file, calls FlexManager.test, and joins pcmm so the connection attempt has finished.
 * The test writes each reply only after expecting the request, then waits with awaitReply. After
 * each test the manager is closed if still connected and socat is stopped. The 30 s class timeout
 * ends any wait that never completes.
 */
package com.zalvadex.flex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvadex.flex.FlexControl.FlexReceiveMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each job through FlexManager and FlexControl as a host calls them, the test playing the device.
 */
@Timeout(30)
class FlexControlTest {
	Device device;
	/**
	 * Callbacks can come from threads other than the test's, such as the port-loss report.
	 */
	List<String> told = new CopyOnWriteArrayList<>();
	IFlexControl ipc = new IFlexControl() {
		public void changePCMMState(boolean isConnected) {
			told.add("" + isConnected);
		}

		public void setText(String text) {
			told.add(text);
		}
	};

	FlexControl connect(String typeOfGlasses) throws Exception {
		device = new Device(typeOfGlasses);
		FlexManager.test(ipc);
		// pcmm is a thread, so the connection state is checked only after it ends.
		FlexManager.pcmm.join();
		assertTrue(FlexManager.isPCMMConnected());
		return FlexManager.pcmm;
	}

	void expect(int... bytes) throws InterruptedException {
		assertArrayEquals(bytes, device.read(bytes.length));
	}

	/**
	 * This has no timeout of its own; the class timeout stops it.
	 */
	static void awaitReply(FlexControl pcmm) throws InterruptedException {
		while(pcmm.isWaitForData())
			Thread.sleep(1);
	}

	@AfterEach
	void close() {
		// Some tests end already disconnected, so close runs only when still connected.
		if(FlexManager.isPCMMConnected())
			FlexManager.close();
		if(device != null)
			device.close();
	}

	@Test
	void connectTellsThePanelAndRefreshes() throws Exception {
		connect("CA");
		// Calling test again while connected reports the connection text twice more without a new
		// state. With no reading, getGSR gives "\nGSR:null".
		assertEquals(List.of("true", "GlassesConnected"), told);
		FlexManager.test(ipc);
		assertEquals("\nGSR:null", FlexManager.getGSR());
		assertEquals(List.of("true", "GlassesConnected", "GlassesConnected", "GlassesConnected"), told);
		FlexManager.portList();
	}

	@Test
	void portThatCannotOpenLeavesNotConnected() throws Exception {
		// This path has no device, so connecting fails and no Device is needed.
		Path config = Files.createTempFile("flex", ".properties");
		Files.writeString(config, "port=/dev/flex-none\n");
		System.setProperty("flex.config", config.toString());
		FlexManager.test(ipc);
		FlexManager.pcmm.join();
		assertEquals(List.of("false", "GlassesNotConnected"), told);
		assertFalse(FlexManager.pcmm.setTime(1.0, true));
		assertEquals("", FlexManager.getGSR());
	}

	@Test
	void startInitUnlocksAndStarts() throws Exception {
		FlexControl pcmm = connect("RGB");
		FlexManager.setPwm(1000);
		// sendStartInit waits for the unlock reply, so it runs on another thread while the test
		// answers 'y'. The pwm 1000 goes out as 0x03 0xE8 (3*256 + 232).
		CompletableFuture<Void> init = CompletableFuture.runAsync(pcmm::sendStartInit);
		expect('r', 'l', 0x01, 0xF1, 0x45, 0x43);
		device.write('y');
		expect('6', 'p', 0x03, 0xE8, 'u', 's');
		init.get();
		pcmm.startPCMM();
		pcmm.sendStart();
		FlexManager.sendStart();
		// Together the four start calls write u s S S.
		expect('u', 's', 'S', 'S');
	}

	@Test
	void stopAndPauseFollowTheGlassesType() throws Exception {
		FlexControl pcmm = connect("CC");
		pcmm.sendStop();
		FlexManager.sendStop();
		pcmm.stopPCMM();
		pcmm.sendPause();
		// With CC glasses, '0' follows 't' and 'P' in some commands; stopPCMM writes a bare 't'.
		expect('t', '0', 't', '0', 't', 'P', '0');
	}

	@Test
	void setTimeSendsPendingPwmColourAndAd() throws Exception {
		FlexControl pcmm = connect("CA");
		FlexManager.setPwm(1000);
		FlexManager.setRgb(1, 2, 3);
		pcmm.sendAd();
		assertTrue(pcmm.setTime(1.0, true));
		// The pending pwm and colour go out first; the colour bytes are red, blue, green, so 1, 3,
		// 2. Then 'n' with 1.0 s as 0x00002625 = 9765 ticks, then the 'w' that sendAd queued.
		expect('p', 0x03, 0xE8, 'c', 1, 3, 2, 'n', 0, 0, 0x26, 0x25, 'w');
		pcmm.setTime(0.5, false);
		// The colour is sent again, but pwm and AD are not. 0.5 s is 0x1312 = 4882 ticks.
		expect('c', 1, 3, 2, 'm', 0, 0, 0x13, 0x12);
		pcmm.setPwmDirect();
		pcmm.setRGBDirect();
		// The direct setters send pwm and colour at once, with no time.
		expect('p', 0x03, 0xE8, 'c', 1, 3, 2);
	}

	@Test
	void adModeChangesOnceAndReadingArrives() throws Exception {
		FlexControl pcmm = connect("CA");
		// Setting the same mode twice sends 'x' only once; setAdDirect then writes 'W'.
		pcmm.setAdMode((short) 1);
		pcmm.setAdMode((short) 1);
		pcmm.startReceive(FlexReceiveMode.AD);
		pcmm.setAdDirect();
		expect('x', 'W');
		device.write(0x01, 0x02);
		awaitReply(pcmm);
		assertEquals(258, pcmm.getAD());
	}

	@Test
	void readTimeGivesSeconds() throws Exception {
		FlexControl pcmm = connect("CA");
		pcmm.readTime();
		expect('g');
		// 0x00004C4B = 19531 ticks, which readTime turns into 2.0 s.
		device.write(0, 0, 0x4C, 0x4B);
		awaitReply(pcmm);
		assertEquals(2.0, pcmm.getTime(), 0.001);
	}

	@Test
	void test15secQueuesPairsForFreeSlots() throws Exception {
		FlexControl pcmm = connect("CA");
		CompletableFuture<Void> run = CompletableFuture.runAsync(pcmm::test15sec);
		expect('N');
		// 0x0300 reports 768 free slots. The first pair sent is an off time and an on time of 0
		// and 9 ticks.
		device.write(0x03, 0x00);
		expect('m', 0, 0, 0, 0, 'n', 0, 0, 0, 9);
		run.get();
		// sbOut holds the 'N' plus 526 pairs of ten bytes each, every pair being a command byte
		// and four time bytes, twice.
		assertEquals(1 + 526 * 10, pcmm.getSbOut().length());
	}

	@Test
	void terminalLogsBothWays() throws Exception {
		FlexControl pcmm = connect("CA");
		pcmm.sendChar('v');
		pcmm.startReceive(FlexReceiveMode.VERSION);
		assertEquals(FlexReceiveMode.VERSION, pcmm.getReceiveMode());
		expect('v');
		device.write('1', '.', '0', '\n');
		awaitReply(pcmm);
		// The sent 'v' still gets its reply because the device only answers after the test has
		// expected it. sbIn keeps every reply byte, and sbOut only what was sent.
		assertEquals("1.0\n", pcmm.getSbIn().toString());
		assertEquals("v", pcmm.getSbOut().toString());
	}

	@Test
	void repliesSetErrorOrStayAwaited() throws Exception {
		FlexControl pcmm = connect("CA");
		pcmm.startReceive(FlexReceiveMode.UNLOCK);
		// 'n' to an unlock sets the error; 'y' to a yes/no clears it. A TIME receive with no bytes
		// keeps waiting.
		device.write('n');
		awaitReply(pcmm);
		assertTrue(pcmm.isReceiveError());
		pcmm.startReceive(FlexReceiveMode.YESNO);
		device.write('y');
		awaitReply(pcmm);
		assertFalse(pcmm.isReceiveError());
		pcmm.startReceive(FlexReceiveMode.TIME);
		Thread.sleep(200);
		assertTrue(pcmm.isWaitForData());
	}

	@Test
	void closeRestartsAndDisconnects() throws Exception {
		FlexControl pcmm = connect("CA");
		FlexManager.close();
		// Closing writes 'r' before the port closes, and the callback's last word is false.
		expect('r');
		assertFalse(FlexManager.isPCMMConnected());
		assertFalse(pcmm.connection.isOpen());
		assertEquals("false", told.get(told.size() - 1));
	}

	@Test
	void lostPortDisconnects() throws Exception {
		connect("CA");
		// Stopping socat ends the port under the reader thread, which reports the loss; the loop
		// waits for the manager to disconnect.
		device.close();
		while(FlexManager.isPCMMConnected())
			Thread.sleep(10);
		assertEquals("false", told.get(told.size() - 1));
	}
}
