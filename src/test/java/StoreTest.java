/*
 * Runs Harness scripts by name and checks the records they leave behind: record writes and
 * deletes, compression, hashing, checksums and text codecs, and sound. Inputs for the codecs
 * script are placed with put before run, and results are read back either as text or as raw bytes
 * from GameCanvas.resourceStore.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class StoreTest extends Harness {
	@Test
	public void writesReadsDeletesAndEvictsRecords() {
		run("store");
		// writeEntry keeps its last argument as the first record, which read returns
		assertEquals("first", text("first"));
		assertEquals("second", text("second"));
		assertEquals("1", text("deleted"));
		assertNull(text("after delete"));
		assertEquals("0", text("deleted again"));
		assertNull(text("after evict"));
	}

	@Test
	public void encodesAndDecodesBytes() throws Exception {
		StringBuilder text = new StringBuilder();
		// i * 7 % 13 cycles through only 13 values (i = 2 gives 1), so the 400 lines repeat and
		// compress well.
		for (int i = 0; i < 400; i++)
			text.append("line ").append(i * 7 % 13).append(" of a text that repeats itself\n");
		byte[] plain = text.toString().getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream deflated = new ByteArrayOutputStream(), gzipped = new ByteArrayOutputStream();
		// Level 9 with nowrap set to true writes raw deflate data, with no zlib header or
		// checksum.
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(9, true))) {
			out.write("abcabcabcabc, fixed codes".getBytes(StandardCharsets.US_ASCII));
		}
		try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
			out.write(plain);
		}
		put("deflated", deflated.toByteArray());
		put("gzipped", gzipped.toByteArray());
		run("codecs");
		assertEquals("abcabcabcabc, fixed codes", text("inflated"));
		assertArrayEquals(plain, GameCanvas.resourceStore.read("gunzipped"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", text("md5"));
		assertArrayEquals(new byte[] { (byte) 0xCB, (byte) 0xF4, 0x39, 0x26 }, GameCanvas.resourceStore.read("crc"));
		// Non-ASCII characters are escaped once per UTF-8 byte: é as two escapes and 中 as three.
		assertEquals("a%20b%2f%c3%a9%e4%b8%ad", text("url"));
		assertEquals("é中", text("utf8"));
	}

	@Test
	public void playsTonesAndSampledSound() {
		run("sound");
		assertEquals("1", text("tone"));
		assertTrue(text("player"), text("player").contains("Player"));
	}
}
