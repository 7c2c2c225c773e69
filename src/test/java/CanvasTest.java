/*
 * Runs drawing scripts and checks their results pixel by pixel, and checks that screen frames keep
 * flowing while another thread keeps taking the canvas's monitor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class CanvasTest extends Harness {
	@Test
	public void drawsColoursGradientsTrianglesAndLines() {
		run("draw");
		int b = GameCanvas.currentBuffer;
		assertEquals(0xFF8000, pixel(b, 5, 5));
		// a vertical gradient over 10 rows stops one step short of its end colour
		assertEquals(0x000000, pixel(b, 15, 0));
		// The values follow 255 * row / 10, truncated: 127 at row 5 and 229 at row 9, so full red
		// is never reached within the ten rows.
		assertEquals(0x7F0000, pixel(b, 15, 5));
		assertEquals(0xE50000, pixel(b, 15, 9));
		// gradients cover their width and height, and no more
		assertEquals(0xFFFFFF, pixel(b, 19, 5));
		assertEquals(0x000000, pixel(b, 12, 17));
		assertEquals(0xFFFFFF, pixel(b, 12, 18));
		// half-transparent blue over white
		int blended = pixel(b, 1, 18);
		// Blending keeps about half of white's red, allowing a rounding error of up to 2, while
		// blue stays full.
		assertTrue(Integer.toHexString(blended), Math.abs((blended >> 16) - 0x7F) < 3 && (blended & 0xFF) == 0xFF);
		assertEquals(0xFFFFFF, pixel(b, 9, 19));
		assertEquals(0x0000FF, pixel(b, 15, 12));
		assertEquals(0x0000FF, pixel(b, 15, 14));
		assertEquals(0xFFFFFF, pixel(b, 15, 13));
	}

	@Test
	public void screenFramesRunToTheEnd() throws Exception {
		begin("frames");
		// holding the canvas's monitor now and then stops the paint thread on its way to wait()
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(1))
			synchronized (GameCanvas.instance) {
				Thread.sleep(1);
			}
		// Writing "stop" lets the script finish and write "done"; if frames had stalled, awaitDone
		// would time out.
		put("stop", new byte[1]);
		awaitDone();
	}

	@Test
	public void buffersKeepTheirOriginAndClip() {
		run("buffers");
		int b = GameCanvas.currentBuffer;
		assertEquals(0x0000FF, pixel(b, 4, 4));
		assertEquals(0x00FF00, pixel(b, 14, 14));
		assertEquals(0x0000FF, pixel(b, 15, 15));
		assertEquals(0xFF0000, pixel(b, 15, 5));
		assertEquals(0xFF0000, pixel(b, 19, 9));
		assertEquals(0x0000FF, pixel(b, 20, 9));
		assertEquals(0x000000, pixel(b, 25, 15));
		// releasing the current buffer selects the target, the screen
		assertEquals("0", text("current"));
	}

	@Test
	public void wrapsAndDrawsText() {
		run("text");
		assertEquals("ab", text("last"));
		assertEquals(text("string"), text("char"));
		int b = GameCanvas.currentBuffer;
		assertTrue(ink(b, 0, 0, 60, 40) > 10);
		// "1234" centred on row 30 has ink above and below it
		int above = ink(b, 30, 20, 60, 30), below = ink(b, 30, 30, 60, 40);
		assertTrue(above + " above, " + below + " below", above > 0 && below > 0);
	}

	@Test
	public void measuresTheSystemFonts() {
		run("metrics");
		byte[] metrics = GameCanvas.resourceStore.read("metrics");
		// Three system font sizes of 11 bytes each; byte 0 of an entry is the height and byte 5
		// the ink height of "bdpq".
		assertEquals(33, metrics.length);
		int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
		for (int i = 0; i < 3; i++) {
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[i]);
			assertEquals(font.getHeight(), metrics[i * 11]);
			// the ink of "bdpq" lies within the font's height
			assertTrue(metrics[i * 11 + 5] > 0 && metrics[i * 11 + 5] <= font.getHeight());
		}
		// metrics[13] is byte 2 of the medium-size entry, which the script writes back as
		// "offset".
		assertEquals(String.valueOf(metrics[13]), text("offset"));
	}
}
