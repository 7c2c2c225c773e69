// Stand-in for the Nokia UI API's DirectUtils (no registry serves that API): a DirectGraphics
// that draws through a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectUtils {
	// MIDP Sprite transforms for 0, 1, 2 and 3 clockwise quarter turns, unmirrored and mirrored
	private static final int[] TURNS = { 0, 5, 3, 6 };
	private static final int[] MIRRORED_TURNS = { 2, 7, 1, 4 };

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int turns = (360 - (manipulation & 0x1FFF) % 360) / 90;
				boolean flipVertical = (manipulation & FLIP_VERTICAL) != 0;
				boolean mirror = flipVertical != ((manipulation & FLIP_HORIZONTAL) != 0);
				if (flipVertical)
					turns += 2; // a vertical flip is a horizontal one turned half round
				int transform = mirror ? MIRRORED_TURNS[-turns & 3] : TURNS[turns & 3];
				// placed here from the drawn size, which swaps for quarter turns (transforms 4 to 7):
				// MicroEmulator's drawRegion places RIGHT, BOTTOM and centre anchors a pixel off
				int width = transform < 4 ? img.getWidth() : img.getHeight();
				int height = transform < 4 ? img.getHeight() : img.getWidth();
				x -= (anchor & Graphics.RIGHT) != 0 ? width : (anchor & Graphics.HCENTER) != 0 ? width / 2 : 0;
				y -= (anchor & Graphics.BOTTOM) != 0 ? height : (anchor & Graphics.VCENTER) != 0 ? height / 2 : 0;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
			}

			public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
				// Rasterised black on white off screen, then drawn in argbColor with its alpha.
				int left = Math.min(x1, Math.min(x2, x3)), top = Math.min(y1, Math.min(y2, y3));
				int width = Math.max(x1, Math.max(x2, x3)) - left + 1;
				int height = Math.max(y1, Math.max(y2, y3)) - top + 1;
				Image mask = Image.createImage(width, height);
				Graphics maskGraphics = mask.getGraphics();
				maskGraphics.setColor(0);
				maskGraphics.fillTriangle(x1 - left, y1 - top, x2 - left, y2 - top, x3 - left, y3 - top);
				int[] pixels = new int[width * height];
				mask.getRGB(pixels, 0, width, 0, 0, width, height);
				for (int i = 0; i < pixels.length; i++)
					pixels[i] = (pixels[i] & 0xFFFFFF) == 0 ? argbColor : 0;
				g.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
			}

			// The format argument is ignored here, so pixels always come in getRGB's 0xAARRGGBB
			// layout, whereas Nokia's getPixels writes them in the format it is given.
			public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height,
					int format) {
				((DisplayGraphics) g).getImage().getRGB(pixels, offset, scanlength, x + g.getTranslateX(),
						y + g.getTranslateY(), width, height);
			}
		};
	}
}
