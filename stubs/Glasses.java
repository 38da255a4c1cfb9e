/*
 * A plain stand-in for the glasses controller device, for trying the program without glasses.
 * It starts socat with a pty pair, links one end at the path it is given (the port of the
 * settings) and plays the controller on the other end: it prints each command it reads with its
 * arguments decoded and answers as ../shared/protocol.md says. It stops socat when it ends.
 *
 *   java stubs/Glasses.java /tmp/flex-glasses
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Glasses {
	static final double T_CONST = 156250.0 / 16;	// ticks per second
	static final int FRAMES = 1024;					// time frames the controller holds

	static PushbackInputStream pin;
	static DataInputStream in;
	static OutputStream out;
	static long startNanos = -1;					// clock start at the last 's' or 'S'
	static List<Long> frames = new ArrayList<>();	// ticks of the queued time frames
	static int ad = 0;

	public static void main(String[] args) throws Exception {
		String port = args.length > 0 ? args[0] : "/tmp/flex-glasses";
		Path device = Path.of(port + ".device");
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,ignoreeof,link=" + port,
				"pty,raw,echo=0,link=" + device).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		while(!Files.exists(device))
			Thread.sleep(20);
		pin = new PushbackInputStream(new FileInputStream(device.toFile()));
		in = new DataInputStream(pin);
		out = new FileOutputStream(device.toFile());
		System.out.println("glasses controller on " + port);
		try {
			while(true)
				command(in.readUnsignedByte());
		} catch (IOException e) {
			System.out.println("port gone: " + e.getMessage());
		}
		System.exit(0);
	}

	static long ticks() {
		return startNanos < 0 ? 0 : (long) ((System.nanoTime() - startNanos) * T_CONST / 1e9);
	}

	static void command(int c) throws IOException {
		String line = String.valueOf((char) c);
		switch(c) {
		case 'r': line += " restart"; break;
		case '6': line += " unlocked"; break;
		case 'l':
			line += " unlock, key " + in.readInt();
			reply(1, 'y');
			break;
		case 'p': line += " pwm " + in.readUnsignedShort(); break;
		case 'c':
			line += " colour red " + in.readUnsignedByte() + " blue " + in.readUnsignedByte()
					+ " green " + in.readUnsignedByte();
			break;
		case 'u': line += " glasses RGB"; break;
		case 'U': line += " glasses one colour"; break;
		case 's':
		case 'S':
			startNanos = System.nanoTime();
			line += " start";
			break;
		case 'n':
		case 'm':
			long t = in.readInt() & 0xFFFFFFFFL;
			frames.add(t);
			line += (c == 'n' ? " on " : " off ") + String.format("%.4f s", t / T_CONST);
			break;
		case 't': line += " stop" + glassesDigit(); break;
		case 'P': line += " pause" + glassesDigit(); break;
		case 'X': line += " AD mode 0"; break;
		case 'x': line += " AD mode 1"; break;
		case 'w':
		case 'W':
			ad = (ad + 37) % 1024;
			line += " AD " + ad;
			reply(2, ad);
			break;
		case 'g':
			long now = ticks();
			line += String.format(" time %.4f s", now / T_CONST);
			reply(4, now);
			break;
		case 'N':
			long clock = ticks();
			frames.removeIf(f -> f < clock);
			int free = Math.max(0, FRAMES - frames.size()) / 2;
			line += " free slots " + free;
			reply(2, free);
			break;
		default: line = String.format("unknown 0x%02x", c);
		}
		System.out.println(line);
	}

	/** The optional '1' (CA) or '0' (CC) after 't' and 'P'. */
	static String glassesDigit() throws IOException {
		for(int i = 0; i < 20 && pin.available() == 0; i++) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				break;
			}
		}
		if(pin.available() == 0)
			return "";
		int d = pin.read();
		if(d == '1')
			return ", CA";
		if(d == '0')
			return ", CC";
		pin.unread(d);
		return "";
	}

	/** n bytes of value, high byte first. */
	static void reply(int n, long value) throws IOException {
		for(int i = n - 1; i >= 0; i--)
			out.write((int) (value >> (8 * i)) & 0xFF);
		out.flush();
	}
}
