/*
 * Builds sprite sheets and bitmap fonts in memory with Harness.sheet, stores them with put, runs a
 * script that loads and draws them, then checks pixels of the current off-screen buffer and the
 * values the script wrote back as text. Each expected triple below is x, y and RGB.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class AssetTest extends Harness {
	@Test
	public void drawsSpritesPlainAndTransformed() throws Exception {
		// Two tiles, a 2x2 one all ink and a 3x2 one, giving the two columns and the width of 3
		// checked below.
		put("sheet", sheet(new String[] { "##", "##" }, new String[] { "#..", "##." }));
		// 130 one-pixel tiles with only the last inked; both 130 and index 129 exceed the 127 a
		// signed byte holds, and sheet writes the tile count as a single byte.
		String[][] wide = new String[130][];
		// Every slot shares one row array, which is never changed.
		Arrays.fill(wide, new String[] { "." });
		wide[129] = new String[] { "#" };
		put("wide", sheet(wide));
		run("sprites");
		assertEquals("2", text("columns"));
		assertEquals("3", text("width"));
		int b = GameCanvas.currentBuffer;
		assertEquals(0x000000, pixel(b, 1, 1));
		assertEquals(0xFF0000, pixel(b, 2, 2));
		// turned clockwise: "##", "#.", ".."
		int[][] turned = { { 10, 0, 0 }, { 11, 0, 0 }, { 10, 1, 0 }, { 11, 1, 0xFF0000 }, { 10, 2, 0xFF0000 } };
		// turned anticlockwise, then flipped vertically: "##", ".#", ".."
		int[][] flipped = { { 10, 10, 0 }, { 11, 10, 0 }, { 10, 11, 0xFF0000 }, { 11, 11, 0 }, { 11, 12, 0xFF0000 } };
		// turned clockwise at BOTTOM|RIGHT (10,20): x 8-9, y 17-19
		int[][] anchored = { { 8, 17, 0 }, { 9, 17, 0 }, { 8, 18, 0 }, { 9, 18, 0xFF0000 }, { 8, 19, 0xFF0000 },
				{ 10, 19, 0xFF0000 } };
		int[][] column129 = { { 2, 10, 0 }, { 4, 10, 0 }, { 3, 10, 0xFF0000 } };
		for (int[][] expected : new int[][][] { turned, flipped, anchored, column129 })
			for (int[] p : expected)
				assertEquals(p[0] + "," + p[1], p[2], pixel(b, p[0], p[1]));
	}

	@Test
	public void drawsBitmapFontsInEachStyle() throws Exception {
		byte[] glyphs = sheet(new String[] { "###", "#.#", "###", "#.#" }, new String[] { "#.", "##", "#.", "##" });
		ByteArrayOutputStream font = new ByteArrayOutputStream();
		font.write(new byte[] { 1, 'A', 2 }); // one range: 'A' and 'B'
		// 40 bytes are the 8-byte sheet header plus the 18-byte PLTE chunk and the 14-byte tRNS
		// chunk.
		font.write(glyphs, 0, 40); // the header and the first style's row
		// a second style, ink blue, so that an added style is the third row
		font.write(chunk("PLTE", new byte[] { -1, -1, -1, 0, 0, -1 }));
		font.write(chunk("tRNS", new byte[] { 0, -1 }));
		font.write(glyphs, 40, glyphs.length - 40);
		byte[] bytes = font.toByteArray();
		// Byte 7 of the sheet header, past the 3 range bytes; sheet writes 1 there beside its
		// single PLTE and tRNS pair, while this font carries two pairs.
		bytes[3 + 7] = 2;
		put("font", bytes);
		run("bitmapfont");
		// 5 is 'A' at 3 pixels wide plus 'B' at 2; 4 is the glyphs' height.
		assertEquals("5", text("width"));
		assertEquals("4", text("height"));
		int b = GameCanvas.currentBuffer;
		assertEquals(0x000000, pixel(b, 0, 0));
		assertEquals(0xFFFFFF, pixel(b, 1, 1));
		assertEquals(0x000000, pixel(b, 4, 1));
		assertEquals(0xFFFFFF, pixel(b, 4, 0));
		assertEquals(0xFF0000, pixel(b, 10, 0));
		assertEquals(0xFFFFFF, pixel(b, 11, 1));
		// "a" has no glyph and is drawn in the system font, centred at (16,5): ink below row 4
		assertTrue(ink(b, 13, 5, 20, 10) > 0);
	}

	@Test
	public void loadsTheLogoAndOtherResources() {
		run("resources");
		int b = GameCanvas.currentBuffer;
		assertEquals(0xFFFFFF, pixel(b, 1, 1));
		assertEquals(0xFFFFFF, pixel(b, 8, 8));
		assertEquals(0x000000, pixel(b, 9, 9));
		assertEquals("000c8a", text("known"));
		// A key the script never wrote reads back as null from text().
		assertNull(text("unknown"));
		assertEquals("two", text("second"));
	}
}
