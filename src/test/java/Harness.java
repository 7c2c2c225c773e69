/*
 * Shared helpers for the tests: start the emulator once, run a script and wait for its "done" key,
 * read and write the resource store, sample off-screen pixels and build PNG-style test data.
 * Scripts and tests talk only through store keys, so every wait is a poll with a timeout.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM, as the program starts, in MicroEmulator's Headless, and
 * runs test scripts through ScriptThread. The tests' own /main, found first on the test class
 * path, only stops the logo, so the scripts have the canvas to themselves.
 */
public class Harness {
	/**
	 * Record stores are kept in memory, and the MIDlet is loaded by the system class loader, so
	 * the tests read the same GameCanvas and vMidlet statics the MIDlet uses.
	 */
	static final String[] ARGS = { "--rms", "memory", "--appclassloader", "system", "vMidlet" };

	private static boolean started;

	static synchronized void start() {
		if (!started)
			Headless.main(ARGS);
		started = true;
		// Waits on every call, so callers always get a canvas whose logo has been stopped.
		await(() -> GameCanvas.instance != null && !GameCanvas.instance.showingLogo);
	}

	/** Starts the script resource /name; the script ends by writing "done". */
	static void begin(String name) {
		start();
		// Clears the previous run's "done" so awaitDone waits for this script's own.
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
		// A write result of 1 is taken as success; anything else fails the test at once.
		assertTrue(GameCanvas.resourceStore.write(key, data) == 1);
	}

	/** The RGB of a pixel of an off-screen buffer. */
	static int pixel(int buffer, int x, int y) {
		int[] rgb = new int[1];
		GameCanvas.images[buffer].getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off alpha so results compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	/** How many pixels of an off-screen buffer's area x0 <= x < x1, y0 <= y < y1 are not white. */
	static int ink(int buffer, int x0, int y0, int x1, int y1) {
		int ink = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				ink += pixel(buffer, x, y) != 0xFFFFFF ? 1 : 0;
		return ink;
	}

	static org.microemu.DisplayAccess host() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits until the host has delivered the events sent so far. */
	static void settle() {
		AtomicBoolean delivered = new AtomicBoolean();
		// callSerially queues behind events already posted, so when it runs they have been
		// handled.
		vMidlet.display.callSerially(() -> delivered.set(true));
		await(delivered::get);
	}

	/**
	 * A sprite sheet of one row, in SpriteSheet's layout: a tile a column, each given as rows of
	 * '#' (ink) and '.' (clear). The row's shared block is a PLTE chunk (clear white, ink black)
	 * and a tRNS chunk that makes the clear colour transparent.
	 */
	static byte[] sheet(String[]... tiles) throws IOException {
		ByteArrayOutputStream entries = new ByteArrayOutputStream(), tileData = new ByteArrayOutputStream();
		for (String[] tile : tiles) {
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
				for (String row : tile) {
					// Each pixel row begins with a 0 filter byte, as PNG image data does, followed
					// by one palette index a pixel: 1 for ink, 0 for clear.
					deflater.write(0);
					for (char c : row.toCharArray())
						deflater.write(c == '#' ? 1 : 0);
				}
			}
			byte width = (byte) tile[0].length(), height = (byte) tile.length;
			// IHDR with bit depth 8 and colour type 3, palette-indexed in PNG terms; width and
			// height fill the low byte of each 4-byte field.
			byte[] ihdr = chunk("IHDR", new byte[] { 0, 0, 0, width, 0, 0, 0, height, 8, 3, 0, 0, 0 });
			byte[] idat = chunk("IDAT", pixels.toByteArray());
			// A tile entry is the IDAT chunk length as two big-endian bytes, the IHDR chunk's CRC,
			// then width and height. The CRC sits at bytes 21 to 24 of the 25-byte IHDR chunk,
			// after 4 length, 4 type and 13 data bytes.
			entries.write(new byte[] { (byte) (idat.length >> 8), (byte) idat.length });
			entries.write(ihdr, 21, 4);
			entries.write(new byte[] { width, height });
			tileData.write(idat);
		}
		ByteArrayOutputStream sheet = new ByteArrayOutputStream();
		// Byte 3 holds the tile count; the other header bytes are the same for every sheet.
		sheet.write(new byte[] { 0, 0, 0, (byte) tiles.length, 8, 0, 32, 1 });
		sheet.write(chunk("PLTE", new byte[] { -1, -1, -1, 0, 0, 0 }));
		sheet.write(chunk("tRNS", new byte[] { 0, -1 }));
		entries.writeTo(sheet);
		tileData.writeTo(sheet);
		return sheet.toByteArray();
	}

	static byte[] chunk(String type, byte[] data) {
		ByteBuffer chunk = ByteBuffer.allocate(12 + data.length);
		chunk.putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(data);
		CRC32 crc = new CRC32();
		// The CRC covers type and data, starting after the 4-byte length: offset 4, length 4 plus
		// the data length, as PNG defines it.
		crc.update(chunk.array(), 4, 4 + data.length);
		return chunk.putInt((int) crc.getValue()).array();
	}

	static void await(BooleanSupplier condition) {
		await(condition, 20000);
	}

	static void await(BooleanSupplier condition, long millis) {
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out" + (GameCanvas.errorAlert == null ? "" : ", alert: " + GameCanvas.errorAlert.alert.getString()));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
