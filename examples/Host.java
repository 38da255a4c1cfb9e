/*
 * Example: plays a host program's part against the glasses (or the stand-in in stubs/) and prints
 * what each call gives.
 *
 *   java -cp 'target/classes:target/lib/*' -Dflex.config=stubs/flex.properties examples/Host.java
 */
import com.zalvadex.flex.FlexControl;
import com.zalvadex.flex.FlexControl.FlexReceiveMode;
import com.zalvadex.flex.FlexManager;
import com.zalvadex.flex.IFlexControl;

public class Host {
	public static void main(String[] args) throws Exception {
		// The callback only prints the connection state and each text it is given, so the output
		// shows what FlexManager reports while the program runs.
		FlexManager.test(new IFlexControl() {
			public void changePCMMState(boolean isConnected) {
				System.out.println("changePCMMState " + isConnected);
			}

			public void setText(String text) {
				System.out.println("setText " + text);
			}
		});
		// Polls at most 50 times at 100 ms each, so it waits about 5 s for a connection before
		// quitting without sending anything.
		for(int i = 0; i < 50 && !FlexManager.isPCMMConnected(); i++)
			Thread.sleep(100);
		if(!FlexManager.isPCMMConnected())
			return;
		FlexControl pcmm = FlexManager.pcmm;
		System.out.println("portList:\n" + FlexManager.portList());

		pcmm.sendStartInit();
		FlexManager.setPwm(800);
		FlexManager.setRgb(255, 128, 0);
		// Records three flashes at 2.0, 2.1 and 2.2 s. Each flash is sent as an on time and an off
		// time 0.05 s later, and setTime returns whether the send succeeded.
		for(int i = 0; i < 3; i++) {
			double sec = 2 + i * 0.1;
			FlexManager.insert2flashTab(sec, 10, 1.0);
			System.out.println("setTime " + sec + " on: " + pcmm.setTime(sec, true));
			System.out.println("setTime " + (sec + 0.05) + " off: " + pcmm.setTime(sec + 0.05, false));
		}
		System.out.println("flashes: " + FlexManager.flashTab.getFlashCounter());

		// sendAd writes nothing by itself: the AD request goes out with the next setTime.
		// startReceive comes first so the reply bytes are read as an AD value.
		pcmm.setAdMode((short) 1);
		pcmm.startReceive(FlexReceiveMode.AD);
		pcmm.sendAd();
		pcmm.setTime(2.5, true);
		// There is no timeout here, so this loop hangs if the reply never arrives.
		while(pcmm.isWaitForData())
			Thread.sleep(1);
		System.out.println("getAD: " + pcmm.getAD());

		// readTime starts its own TIME receive, so startReceive is not called here.
		pcmm.readTime();
		while(pcmm.isWaitForData())
			Thread.sleep(1);
		System.out.println("getTime: " + pcmm.getTime() + " s, in " + pcmm.getReceivetTimeMS() + " ms");

		pcmm.test15sec();
		System.out.println("test15sec done");
		pcmm.sendPause();
		FlexManager.sendStop();
		System.out.println("getGSR: " + FlexManager.getGSR());
		// Closing also drops the connection, so the last line prints false.
		FlexManager.close();
		System.out.println("connected: " + FlexManager.isPCMMConnected());
	}
}
