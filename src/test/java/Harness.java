import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM, as the program starts, in MicroEmulator's Headless, and
 * runs test scripts through ScriptThread. The tests' own /main, found first on the test class
 * path, only stops the logo, so the scripts have the canvas to themselves.
 */
public class Harness {
	static final String[] ARGS = { "--rms", "memory", "--appclassloader", "system", "vMidlet" };

	private static boolean started;

	static synchronized void start() {
		if (!started)
			Headless.main(ARGS);
		started = true;
		await(() -> GameCanvas.instance != null && !GameCanvas.instance.showingLogo);
	}

	/** Starts the script resource /name; the script ends by writing "done". */
	static void begin(String name) {
		start();
		GameCanvas.resourceStore.evict("done");
		ScriptThread.runResource("/" + name);
	}

	static void run(String name) {
		begin(name);
		awaitDone();
	}

	static void awaitDone() {
		await(() -> GameCanvas.resourceStore.read("done") != null);
	}

	static String text(String key) {
		byte[] data = GameCanvas.resourceStore.read(key);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	static void put(String key, byte[] data) {
		start();
		assertTrue(GameCanvas.resourceStore.write(key, data) == 1);
	}

	/** The RGB of a pixel of an off-screen buffer. */
	static int pixel(int buffer, int x, int y) {
		int[] rgb = new int[1];
		GameCanvas.images[buffer].getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static org.microemu.DisplayAccess host() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void await(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out" + (GameCanvas.ticker == null ? "" : ", alert: " + GameCanvas.ticker.alert.getString()));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
