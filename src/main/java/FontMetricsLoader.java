/*
 * Measures three system fonts (small, medium, large) on a background thread and packs the results
 * into a 33-byte array. start launches one run at a time. run calls buildMetrics, which gives each
 * font 11 bytes through measureFont and writeMetrics. Each writeMetrics call draws text twice into
 * a 100x100 offscreen image and uses measureGlyphBounds to find the rows that hold black pixels.
 * Callers poll the shared static progress until it reaches 100, then read getMetrics, which stays
 * null until the run finishes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontMetricsLoader implements Runnable, ModuleNames
{
	private Image					offscreenImage	= Image.createImage(100, 100);

	private Graphics				graphics		= offscreenImage.getGraphics();

	private int[]					pixels			= new int[10000];

	private static byte[]			metrics			= null;

	public static int				progress;

	public static FontMetricsLoader	instance;

	private FontMetricsLoader()
	{

	}

	private void releaseBuffers()
	{
		offscreenImage = null;
		graphics = null;
		pixels = null;
	}

	public static byte[] getMetrics()
	{
		return metrics;
	}

	/**
	 * Returns false while a run is active. Because run clears instance at its end, a later call
	 * starts a fresh loader.
	 */
	public static boolean start()
	{
		if (instance != null)
			return false;

		progress = 0;

		metrics = null;

		instance = new FontMetricsLoader();

		new Thread(instance).start();

		return true;
	}

	public void run()
	{
		// Ten here plus five per measureGlyphBounds call over 18 calls (3 fonts, 3 strings, 2
		// draws each) gives 100, the same value set at the end.
		progress += 10;

		metrics = buildMetrics();

		// The buffers are gone after this, so each measurement needs a new instance from start.
		releaseBuffers();

		progress = 100;

		instance = null;
	}

	public static int getProgress()
	{
		return progress;
	}

	private byte[] buildMetrics()
	{
		byte[] data = new byte[33];

		Font[] fonts = new Font[] { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE) };

		for (int i = 0; i < fonts.length; ++i)
		{
			measureFont(fonts[i], data, i * 11);
		}

		return data;
	}

	/**
	 * Each font's block holds its height, the width of one character, then three triples (ink
	 * height, top gap, bottom gap) at offset+2, +5 and +8. The byte casts wrap any value above
	 * 127.
	 */
	private void measureFont(Font font, byte[] data, int offset)
	{
		data[offset] = (byte) font.getHeight();
		data[offset + 1] = (byte) font.charWidth('邓');

		writeMetrics(font, "繁简", data, offset + 2);
		writeMetrics(font, "bdpq", data, offset + 5);
		writeMetrics(font, "14789", data, offset + 8);
	}

	private void writeMetrics(Font font, String text, byte[] data, int offset)
	{
		int[] bounds;
		int topGap = 0;
		int firstRow = 0;

		// The text is anchored top-left at row 10, so the first black row minus 10 is the blank
		// space above the ink.
		bounds = measureGlyphBounds(font, text, 10, 10, Graphics.TOP | Graphics.LEFT);
		firstRow = bounds[0];
		topGap = firstRow - 10;

		// Anchored bottom-right at (90,90): ink on rows 80 to 89 gives height 10 and bottom gap 1.
		bounds = measureGlyphBounds(font, text, 90, 90, Graphics.BOTTOM | Graphics.RIGHT);
		firstRow = bounds[0];
		final int lastRow = bounds[1];

		int inkHeight = lastRow - firstRow + 1;
		int bottomGap = 90 - lastRow;

		data[offset++] = (byte) inkHeight;
		data[offset++] = (byte) topGap;
		data[offset] = (byte) bottomGap;
	}

	// Draws the text and returns the first and last pixel rows that contain black
	private int[] measureGlyphBounds(Font font, String text, int x, int y, int anchor)
	{
		graphics.setColor(0xFFFFFF);

		graphics.fillRect(0, 0, 100, 100);

		graphics.setColor(0x000000);

		graphics.setFont(font);

		graphics.drawString(text, x, y, anchor);

		progress++;

		final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(offscreenImage
				.getGraphics());

		directGraphics.getPixels(pixels, 0, 100, 0, 0, 100, 100, DirectGraphics.TYPE_INT_8888_ARGB);

		progress++;
		progress++;

		int firstRow = -1;
		int lastRow = -1;

		// A pixel counts as ink when its RGB is 0, whatever its alpha. If no pixel matches, both
		// rows stay -1.
		for (int c = 0; c < 10000; ++c)
		{
			final int o = pixels[c];

			if ((o & 0xFFFFFF) == 0)
			{
				firstRow = c / 100;
				break;
			}
		}

		for (int c = 10000 - 1; c >= 0; --c)
		{
			final int o = pixels[c];

			if ((o & 0xFFFFFF) == 0)
			{
				lastRow = c / 100;

				break;
			}
		}

		progress++;
		progress++;

		return new int[] { firstRow, lastRow };
	}
}
