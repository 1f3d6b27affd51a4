import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator in the test's JVM, as its host does, and works its keypad.
 * Record stores are files under a fresh user.home, so a second start reads what the first saved.
 */
final class Phone {
	static final int STAR = 42, POUND = 35;

	aow2 midlet;
	GameScreen screen;

	static {
		try {
			File home = File.createTempFile("phone", "");
			home.delete();
			home.mkdirs();
			System.setProperty("user.home", home.getPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the MIDlet and waits until its main menu is drawn. */
	static Phone start() throws Exception {
		Phone phone = new Phone();
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "aow2", "--propertiesjad",
				"src/main/jad/MANIFEST.MF" });
		phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof aow2 && current() instanceof GameScreen);
		phone.midlet = (aow2) MIDletBridge.getCurrentMIDlet();
		phone.screen = (GameScreen) current();
		phone.waitFor(() -> phone.screen.editor != null && phone.screen.editor.scrollState == -1);
		return phone;
	}

	static Displayable current() {
		DisplayAccess display = display();
		return display == null ? null : display.getCurrent();
	}

	/** From the main menu: the first slot, empty, opens a new 40 by 40 map of the first theme. */
	Phone newMap() throws Exception {
		return press(5, 8, 8, 8, 5);
	}

	/** A short press: down, up, then waits until the loop has taken the key and drawn a frame. */
	Phone press(int... keys) throws Exception {
		for (int key : keys) {
			int code = key < 10 ? '0' + key : key;
			display().keyPressed(code);
			display().keyReleased(code);
			waitFor(() -> screen.lastKey == -1);
			Thread.sleep(250);
		}
		return this;
	}

	/** Holds a key down for the given time. */
	Phone hold(int key, long millis) throws Exception {
		display().keyPressed('0' + key);
		Thread.sleep(millis);
		display().keyReleased('0' + key);
		Thread.sleep(250);
		return this;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The colour of a pixel of the frame the screen shows (canvas coordinates). */
	int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.frameImages[1].getRGB(rgb, 0, 1, x + 15, y + 10, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * Starts the report server stand-in on a free port, serving the given folder, and points the
	 * JVM's HTTP proxy at it. Returns what it prints.
	 */
	static BufferedReader reportServer(File folder) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process server = new ProcessBuilder("java", "stubs/ReportServer.java", "" + port, folder.getPath())
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		String line;
		while ((line = output.readLine()) != null && !line.startsWith("report server on port")) {
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		return output;
	}

	static byte[] record(String store) throws Exception {
		RecordStore records = RecordStore.openRecordStore(store, false);
		try {
			return records.getRecord(1);
		} finally {
			records.closeRecordStore();
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 40000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
