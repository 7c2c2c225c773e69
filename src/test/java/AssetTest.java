import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class AssetTest extends Harness {
	@Test
	public void drawsSpritesPlainAndTransformed() throws Exception {
		put("sheet", sheet(new String[] { "##", "##" }, new String[] { "#..", "##." }));
		String[][] wide = new String[130][];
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
		byte[] font = new byte[glyphs.length + 3];
		font[0] = 1; // one range: 'A' and 'B'
		font[1] = 'A';
		font[2] = 2;
		System.arraycopy(glyphs, 0, font, 3, glyphs.length);
		put("font", font);
		run("bitmapfont");
		assertEquals("5", text("width"));
		assertEquals("4", text("height"));
		int b = GameCanvas.currentBuffer;
		assertEquals(0x000000, pixel(b, 0, 0));
		assertEquals(0xFFFFFF, pixel(b, 1, 1));
		assertEquals(0x000000, pixel(b, 4, 1));
		assertEquals(0xFFFFFF, pixel(b, 4, 0));
		assertEquals(0xFF0000, pixel(b, 10, 0));
		assertEquals(0xFFFFFF, pixel(b, 11, 1));
	}

	@Test
	public void loadsTheLogoAndOtherResources() {
		run("resources");
		int b = GameCanvas.currentBuffer;
		assertEquals(0xFFFFFF, pixel(b, 1, 1));
		assertEquals(0xFFFFFF, pixel(b, 8, 8));
		assertEquals(0x000000, pixel(b, 9, 9));
		assertEquals("000c8a", text("known"));
		assertNull(text("unknown"));
		assertEquals("two", text("second"));
	}
}
