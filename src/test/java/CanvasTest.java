import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CanvasTest extends Harness {
	@Test
	public void drawsColoursGradientsTrianglesAndLines() {
		run("draw");
		int b = GameCanvas.currentBuffer;
		assertEquals(0xFF8000, pixel(b, 5, 5));
		// a vertical gradient over 10 rows stops one step short of its end colour
		assertEquals(0x000000, pixel(b, 15, 0));
		assertEquals(0x7F0000, pixel(b, 15, 5));
		assertEquals(0xE50000, pixel(b, 15, 9));
		// half-transparent blue over white
		int blended = pixel(b, 1, 18);
		assertTrue(Integer.toHexString(blended), Math.abs((blended >> 16) - 0x7F) < 3 && (blended & 0xFF) == 0xFF);
		assertEquals(0xFFFFFF, pixel(b, 9, 19));
		assertEquals(0x0000FF, pixel(b, 15, 12));
		assertEquals(0x0000FF, pixel(b, 15, 14));
		assertEquals(0xFFFFFF, pixel(b, 15, 13));
	}
}
