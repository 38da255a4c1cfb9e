package com.zalvadex.flex;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The test's end of a pty pair made by socat; the other end is the port of a settings file that
 * flex.config names. Every byte the code sends is queued for read.
 */
class Device {
	final Process socat;
	final BlockingQueue<Integer> in = new LinkedBlockingQueue<>();
	final OutputStream out;

	Device(String typeOfGlasses) throws Exception {
		Path dir = Files.createTempDirectory("flex");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/port",
				"pty,raw,echo=0,link=" + dir + "/device").start();
		for(int i = 0; i < 100 && !Files.exists(dir.resolve("device")); i++)
			Thread.sleep(20);
		Files.writeString(dir.resolve("flex.properties"), "port=" + dir + "/port\ntypeOfGlasses=" + typeOfGlasses + "\n");
		System.setProperty("flex.config", dir + "/flex.properties");
		InputStream is = new FileInputStream(dir + "/device");
		out = new FileOutputStream(dir + "/device");
		new Thread(() -> {
			try {
				for(int b; (b = is.read()) >= 0;)
					in.add(b);
			} catch (IOException e) {
			}
		}).start();
	}

	/** The next n bytes the code sent. */
	int[] read(int n) throws InterruptedException {
		int[] b = new int[n];
		for(int i = 0; i < n; i++) {
			Integer x = in.poll(5, TimeUnit.SECONDS);
			assertNotNull(x, "byte " + i + " of " + n);
			b[i] = x;
		}
		return b;
	}

	void write(int... bytes) throws IOException {
		for(int b : bytes)
			out.write(b);
		out.flush();
	}

	void close() {
		socat.destroy();
	}
}
