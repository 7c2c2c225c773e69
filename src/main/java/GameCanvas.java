/*
 * Draws game frames onto the screen or into offscreen images, and turns key and pointer events
 * into per-frame state. Drawing methods add the selected buffer's origin and draw to
 * activeGraphics. Slot 0 is the screen, whose Graphics exists only while paint is blocked; slots
 * from 1 up are images from createBuffer. For the screen, the game thread calls waitForPaint so
 * paint lends its Graphics and waits, draws, then calls flushFrame to let paint return; with a
 * non-zero targetIndex, paint copies that image instead.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements ModuleNames {
   public static int screenWidth;
   public static int screenHeight;
   public static GameCanvas instance;
   public static int originX;
   public static int originY;
   /**
    * Translation of each buffer, kept so that reselecting a buffer restores its origin. originX
    * and originY copy the selected buffer's entry.
    */
   public static int[] originXs;
   public static int[] originYs;
   /**
    * Slot 0 stays empty because the screen is drawn through the Graphics that paint lends.
    * createBuffer fills slots from 1 up.
    */
   public static Image[] images;
   public static Graphics[] graphicsContexts;
   public static int targetIndex;
   public static int currentBuffer;
   /**
    * Falls back to the Graphics of a 1x1 image when no real context exists, so drawing calls
    * always have a target.
    */
   public static Graphics activeGraphics;
   private static Image dummyImage;
   private static Graphics dummyGraphics;
   public static int color;
   /**
    * The default of -1 gives fillTriangle's ARGB colour a top byte of 0xFF, which is fully opaque.
    * No other method reads alpha.
    */
   public static byte alpha;
   public static final Font defaultFont;
   private static Object currentFont;
   public static Font previousFont;
   public boolean hidden = false;
   public static Transport session;
   public static Store resourceStore;
   public static ErrorAlert errorAlert;
   public boolean showingLogo = true;
   public boolean logoDrawn = false;
   public SpriteSheet logo;
   /**
    * pendingGraphics is non-null only while paint waits for flushFrame. paintRequested is set by
    * waitForPaint and cleared by paint once it has handed over its Graphics.
    */
   private static Graphics pendingGraphics;
   private static boolean paintRequested;
   /**
    * Width of the last measured character in the U+3020 to U+FEFF range, or 0 when none is cached.
    */
   private int charWidthCache;
   public int[] anchorFlags;
   private static Hashtable keyMap;
   /**
    * The text methods read an 11-byte table through metrics. metrics points to defaultMetrics
    * until setMetrics copies a loaded table into loadedMetrics.
    */
   public static byte[] defaultMetrics;
   public static byte[] metrics;
   public static byte[] loadedMetrics;
   /**
    * Key bit masks. pressedKeys gathers presses since the last updateKeys, heldKeys holds keys
    * currently down, and justPressed holds keys newly pressed this frame. The four tap queues hold
    * presses that wasKeyPressed has not yet consumed.
    */
   private static int pressedKeys;
   private static int heldKeys;
   private static int justPressed;
   private static int previousKeys;
   private static int lastKeyMask;
   private static int lastKeyCode;
   private static int repeatCount;
   private static int historyDepth;
   private static int tapQueue1;
   private static int tapQueue2;
   private static int tapQueue3;
   private static int tapQueue4;
   private int pressX;
   private int pressY;
   private int releaseX;
   private int releaseY;
   /**
    * The pointer callbacks set these flags to 2 and the matching getter clears them, so each event
    * is reported once.
    */
   private int pressFlag;
   private int releaseFlag;
   private int dragX;
   private int dragY;
   private int dragFlag;

   public void stopLogo() {
      this.showingLogo = false;
      if (this.logo != null) {
         this.logo.dispose();
      }

      this.logo = null;
   }

   /**
    * Clears held keys so none stays down while the canvas is hidden, and flushes the frame so a
    * paint that is waiting is released.
    */
   public void hideNotify() {
      this.hidden = true;
      heldKeys = 0;
      this.flushFrame();
   }

   public void showNotify() {
      this.hidden = false;
   }

   public GameCanvas() {
      // Maps anchor codes 0-9 to Graphics anchors in keypad layout: 1 = BOTTOM|LEFT, 5 =
      // VCENTER|HCENTER, 9 = TOP|RIGHT. Code 0 passes 0 through.
      this.anchorFlags = new int[]{0,
            Graphics.BOTTOM|Graphics.LEFT, Graphics.BOTTOM|Graphics.HCENTER, Graphics.BOTTOM|Graphics.RIGHT,
            Graphics.VCENTER|Graphics.LEFT, Graphics.VCENTER|Graphics.HCENTER, Graphics.VCENTER|Graphics.RIGHT,
            Graphics.TOP|Graphics.LEFT, Graphics.TOP|Graphics.HCENTER, Graphics.TOP|Graphics.RIGHT};
      instance = this;
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      images = new Image[10];
      graphicsContexts = new Graphics[10];
      originXs = new int[10];
      originYs = new int[10];
      // No paint has run yet, so this selects the dummy Graphics.
      this.selectBuffer(targetIndex);
      resourceStore = new RecordStoreManager();
      errorAlert = new ErrorAlert();
   }

   /**
    * Returns the index of the new image buffer. Its origin starts at 0,0.
    */
   public int createBuffer(int width, int height) {
      int index = -1;

      for(int i = 1; i < images.length; ++i) {
         if (images[i] == null) {
            index = i;
            break;
         }
      }

      // no free slot: grow the buffer tables by three entries
      if (index == -1) {
         // Example: with all ten slots taken, the new buffer gets index 10 and the tables grow to
         // 13 entries.
         index = images.length;
         Image[] newImages = new Image[images.length + 3];
         System.arraycopy(images, 0, newImages, 0, images.length);

         for(int i = 0; i < images.length; ++i) {
            images[i] = null;
         }

         images = newImages;
         Graphics[] newGraphics = new Graphics[images.length];
         System.arraycopy(graphicsContexts, 0, newGraphics, 0, graphicsContexts.length);

         for(int i = 0; i < graphicsContexts.length; ++i) {
            graphicsContexts[i] = null;
         }

         graphicsContexts = newGraphics;
         originXs = ByteCodec.copyOf(originXs, images.length);
         originYs = ByteCodec.copyOf(originYs, images.length);
      }

      images[index] = Image.createImage(width, height);
      graphicsContexts[index] = images[index].getGraphics();
      originXs[index] = 0;
      originYs[index] = 0;
      return index;
   }

   /**
    * Indexes outside the table and empty slots are ignored, so slot 0 is never released. If the
    * buffer being released is the selected one, the target is selected first so drawing does not
    * go to the freed image.
    */
   public void releaseBuffer(int index) {
      if (index >= 0 && index < images.length && images[index] != null) {
         if (currentBuffer == index) {
            this.selectBuffer(targetIndex);
         }

         images[index] = null;
         graphicsContexts[index] = null;
      }
   }

   /**
    * For slot 0 this gives paint's Graphics only while paint is waiting; otherwise drawing goes to
    * the dummy context. The current font is reapplied only to a real context.
    */
   public void selectBuffer(int index) {
      currentBuffer = index;
      activeGraphics = index == 0 ? pendingGraphics : graphicsContexts[index];
      originX = originXs[index];
      originY = originYs[index];
      if (null != activeGraphics) {
         this.applyFont(activeGraphics, currentFont);
      } else {
         activeGraphics = dummyGraphics;
      }

   }

   /**
    * Flushes first so that a paint waiting on the old target is released before the switch.
    */
   public void setTarget(int targetIndex) {
      this.flushFrame();
      GameCanvas.targetIndex = targetIndex;
   }

   public int getCurrentBuffer() {
      return currentBuffer;
   }

   public int[] getBufferSize(int index) {
      return new int[]{images[index].getWidth(), images[index].getHeight()};
   }

   public int[] getScreenSize() {
      return new int[]{screenWidth, screenHeight};
   }

   /**
    * For the screen, requests a repaint and spins until paint has lent its Graphics. If the canvas
    * is not shown, it gives up and drawing goes to the dummy context. It does nothing when paint's
    * Graphics is already held. For an offscreen target it only selects that buffer.
    */
   public void waitForPaint() {
      if (targetIndex == 0) {
         if (pendingGraphics == null) {
            paintRequested = true;

            this.repaint();

            while(paintRequested) {
               if (!isShown()) {
                  activeGraphics = dummyGraphics;
                  paintRequested = false;
                  return;
               }

               Thread.yield();
            }
         }
      } else {
         this.selectBuffer(targetIndex);
      }
   }

   /**
    * For the screen, wakes the waiting paint and spins until paint has cleared pendingGraphics, so
    * no drawing goes to a Graphics after paint has returned. For an offscreen target, it forces a
    * paint that copies the image to the screen.
    */
   public void flushFrame() {
      if (targetIndex == 0) {
         synchronized(this) {
            this.notifyAll();
         }

         while(pendingGraphics != null) {
            Thread.yield();
         }
      } else {
         this.repaint();
         this.serviceRepaints();
      }
   }

   /**
    * Closes the session, if one is open, and flushes any pending frame so the paint thread is not
    * left waiting.
    */
   public void close() {
      if (null != session) {
         session.close();
      }

      this.flushFrame();
   }

   /**
    * Any exception from renderFrame is dropped, so the platform's paint call never fails.
    */
   public void paint(Graphics g) {
      try {
         this.renderFrame(g);
      } catch (Exception ignored) {
      }

   }

   public void renderFrame(Graphics g) {
      if (this.showingLogo) {
         g.setColor(0xFFFFFF);
         g.fillRect(0, 0, screenWidth, screenHeight);
         if (this.logo == null) {
            try {
               // The logo bytes come from the store first and from the jar resource otherwise. If
               // loading fails, the screen stays white.
               byte[] data = resourceStore.read("clogo");
               if (null == data) {
                  data = ByteCodec.readAll(this.getClass().getResourceAsStream("/clogo"));
               }

               this.logo = new SpriteSheet(data);
               this.logo.cacheTiles(0, 0);
            } catch (Exception ignored) {
            }
         }

         if (this.logo != null) {
            this.logo.drawTile(0, 0, screenWidth / 2, screenHeight / 2, Graphics.HCENTER|Graphics.VCENTER, g);
         }

         this.logoDrawn = true;
      } else if (targetIndex == 0) {
         // Paints that waitForPaint did not request are skipped, leaving the screen as it was.
         if (!paintRequested) {
            return;
         }

         // hand the screen graphics to the game thread and block until the frame is flushed
         this.applyFont(g, currentFont);
         // activeGraphics changes only if the game has the screen selected.
         if (currentBuffer == targetIndex) {
            activeGraphics = g;
         }

         pendingGraphics = g;
         // paintRequested is cleared while the lock is held, and wait releases that lock.
         // flushFrame's notifyAll therefore cannot run before paint is waiting, so the wakeup is
         // not lost.
         synchronized(this) {
            paintRequested = false;
            try {
               this.wait();
            } catch (InterruptedException ignored) {
            }
         }

         pendingGraphics = null;
      } else {
         // Copies the target image with anchor code 0, which drawImage treats as top-left, then
         // restores the game's context.
         Graphics saved = activeGraphics;
         activeGraphics = g;
         this.drawImage(targetIndex, 0, 0, 0);
         activeGraphics = saved;
      }

   }

   public void setColorRGB(int red, int green, int blue) {
      // Each component is masked to 0 to 255. For example, (255, 128, 0) gives 0xFF8000.
      this.setColor((red & 255) << 16 | (green & 255) << 8 | (blue & 255));
   }

   public void setColor(int rgb) {
      // The colour is kept even when there is no context, because fillTriangle reads this field.
      color = rgb;
      if (activeGraphics != null) {
         activeGraphics.setColor(rgb);
      }

   }

   public void setAlpha(int alpha) {
      GameCanvas.alpha = (byte)alpha;
   }

   public int getColor() {
      return color;
   }

   public void drawLine(int x1, int y1, int x2, int y2) {
      activeGraphics.drawLine(originX + x1, originY + y1, originX + x2, originY + y2);
   }

   /**
    * Reads four values per segment: x1, y1, x2, y2. A length that is not a multiple of four throws
    * ArrayIndexOutOfBoundsException.
    */
   public void drawLines(int[] coords) {
      int idx = 0;

      while(idx < coords.length) {
         activeGraphics.drawLine(originX + coords[idx++], originY + coords[idx++], originX + coords[idx++], originY + coords[idx++]);
      }

   }

   public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
      activeGraphics.drawArc(originX + x, originY + y, width, height, startAngle, arcAngle);
   }

   public void drawRect(int x, int y, int width, int height) {
      activeGraphics.drawRect(originX + x, originY + y, width, height);
   }

   /**
    * Draws one line per row when vertical, otherwise one per column. Each line's colour is from +
    * step * delta / extent with truncating division, so the last line stops short of toColor.
    * Example: height 4 from 0x000000 to 0x0000FF gives blues 0, 63, 127 and 191. A zero extent
    * draws nothing. Afterwards the Graphics keeps the last line's colour, not the color field.
    */
   public void fillGradientRect(int x, int y, int width, int height, boolean vertical, int fromColor, int toColor) {
      int left = x + originX;
      int top = y + originY;
      int right = left + width;
      int bottom = top + height;
      int fromRed = fromColor >> 16 & 255;
      int fromGreen = fromColor >> 8 & 255;
      int fromBlue = fromColor & 255;
      int toRed = toColor >> 16 & 255;
      int toGreen = toColor >> 8 & 255;
      int toBlue = toColor & 255;
      int deltaRed = toRed - fromRed;
      int deltaGreen = toGreen - fromGreen;
      int deltaBlue = toBlue - fromBlue;
      int step;
      int red;
      int green;
      int blue;
      int pos;
      if (vertical) {
         step = 0;
         pos = top;

         while(pos < bottom) {
            red = step * deltaRed / height + fromRed;
            green = step * deltaGreen / height + fromGreen;
            blue = step * deltaBlue / height + fromBlue;
            activeGraphics.setColor(red << 16 | green << 8 | blue);
            activeGraphics.drawLine(left, pos, right - 1, pos);
            ++pos;
            ++step;
         }
      } else {
         step = 0;
         pos = left;

         while(pos < right) {
            red = step * deltaRed / width + fromRed;
            green = step * deltaGreen / width + fromGreen;
            blue = step * deltaBlue / width + fromBlue;
            activeGraphics.setColor(red << 16 | green << 8 | blue);
            activeGraphics.drawLine(pos, top, pos, bottom - 1);
            ++pos;
            ++step;
         }
      }

   }

   public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      activeGraphics.drawRoundRect(originX + x, originY + y, width, height, arcWidth, arcHeight);
   }

   public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
      activeGraphics.fillArc(originX + x, originY + y, width, height, startAngle, arcAngle);
   }

   public void fillRect(int x, int y, int width, int height) {
      activeGraphics.fillRect(originX + x, originY + y, width, height);
   }

   public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      activeGraphics.fillRoundRect(originX + x, originY + y, width, height, arcWidth, arcHeight);
   }

   public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      // alpha is a byte, so alpha << 24 sign-extends into the top byte. With color's top byte 0,
      // the result is alpha followed by RGB.
      DirectUtils.getDirectGraphics(activeGraphics).fillTriangle(originX + x1, originY + y1, originX + x2, originY + y2, originX + x3, originY + y3, alpha << 24 | color);
   }

   public void setFont(Object font) {
      this.charWidthCache = 0;
      this.applyFont(activeGraphics, font);
   }

   /**
    * A bitmap font draws itself, so the Graphics gets defaultFont in its place. The font in use
    * before the call is kept in previousFont.
    */
   public void applyFont(Graphics g, Object font) {
      currentFont = font;
      previousFont = g.getFont();
      g.setFont(font instanceof BitmapFont ? defaultFont : (Font)font);
   }

   public int getFontHeight(Object font) {
      return font instanceof BitmapFont ? ((BitmapFont)font).lineHeight : ((Font)font).getHeight();
   }

   public int getCurrentFontHeight() {
      return this.getFontHeight(currentFont);
   }

   public int getCjkInkHeight() {
      return metrics[2];
   }

   public int getDigitInkHeight() {
      return metrics[8];
   }

   public int getLatinInkHeight() {
      return metrics[5];
   }

   public int getStringWidth(String text) {
      // Returns -1 for null text.
      return text == null ? -1 : (currentFont instanceof BitmapFont ? ((BitmapFont)currentFont).stringWidth(text) : ((Font)currentFont).stringWidth(text));
   }

   /**
    * Once one character in U+3020 to U+FEFF has been measured, other characters in that range
    * reuse its width without asking the font. setFont and wrapText clear the cache.
    */
   public int getCharWidth(char c) {
      int width;
      // CJK range characters share one cached width
      if (c >= '\u3020' && c < '\uff00' && this.charWidthCache != 0) {
         width = this.charWidthCache;
      } else if (currentFont instanceof BitmapFont) {
         width = ((BitmapFont)currentFont).charWidth(c);
         if (c >= '\u3020' && c < '\uff00') {
            this.charWidthCache = width;
         }
      } else {
         width = ((Font)currentFont).charWidth(c);
         if (c >= '\u3020' && c < '\uff00') {
            this.charWidthCache = width;
         }
      }

      return width;
   }

   /**
    * Splits text into lines no wider than maxWidth. A newline ends a line and is dropped, and the
    * character that overflows starts the next line. An empty string is returned as its own single
    * line.
    */
   public String[] wrapText(String text, int maxWidth) {
      char[] chars = text.toCharArray();
      int start = 1;
      int lineWidth = 0;
      int length = chars.length;
      if (length == 0) {
         return new String[]{text};
      } else {
         int i = 0;
         // offsets[0] stays 0 as the first start. Each break adds at most two entries, so 2n+2
         // slots are enough. Example: with each character 6 wide and maxWidth 10, "abc" gives "a",
         // "b", "c". A first character wider than maxWidth gives an empty first line.
         int[] offsets = new int[text.length() * 2 + 2];
         this.charWidthCache = 0;

         // offsets holds start/end pairs of each line
         for(; i < length; ++i) {
            if (chars[i] == '\n') {
               offsets[start++] = i;
               offsets[start++] = i + 1;
               lineWidth = 0;
            } else {
               int width = this.getCharWidth(chars[i]);
               lineWidth += width;
               if (lineWidth > maxWidth) {
                  int end = start++;
                  offsets[start++] = i;
                  offsets[end] = i;
                  lineWidth = width;
               }
            }
         }

         // A final newline leaves a line start equal to length. Dropping it avoids an empty last
         // line, so "ab\n" gives just "ab".
         if (offsets[start - 1] == length) {
            --start;
         } else {
            offsets[start++] = length;
         }

         String[] lines = new String[start >> 1];

         for(i = lines.length - 1; i >= 0; --i) {
            lines[i] = new String(chars, offsets[i << 1], offsets[(i << 1) + 1] - offsets[i << 1]);
         }

         return lines;
      }
   }

   public void drawCjkString(String text, int x, int y, int anchor) {
      // Anchor codes outside 0 to 9 throw ArrayIndexOutOfBoundsException.
      anchor = this.anchorFlags[anchor];
      if (currentFont instanceof BitmapFont) {
         ((BitmapFont)currentFont).drawString(text, originX + x, originY + y, anchor, activeGraphics);
      } else {
         // System fonts only: TOP moves y up by metrics[3], BOTTOM moves it down by metrics[4].
         // VCENTER, which drawString refuses, becomes TOP moved up by metrics[3] and half the ink
         // height metrics[2]. These are the gaps and ink height of CJK text; the Latin and digit
         // variants use the triples that FontMetricsLoader measures on "bdpq" and "14789".
         if ((anchor & Graphics.TOP) != 0) {
            y -= metrics[3];
         } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += metrics[4];
         } else if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= metrics[3] + metrics[2] / 2;
         }

         activeGraphics.drawString(text, originX + x, originY + y, anchor);
      }

   }

   /**
    * Works like drawCjkString, but uses metrics[5] to metrics[7].
    */
   public void drawLatinString(String text, int x, int y, int anchor) {
      anchor = this.anchorFlags[anchor];
      if (currentFont instanceof BitmapFont) {
         ((BitmapFont)currentFont).drawString(text, originX + x, originY + y, anchor, activeGraphics);
      } else {
         if ((anchor & Graphics.TOP) != 0) {
            y -= metrics[6];
         } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += metrics[7];
         } else if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= metrics[6] + metrics[5] / 2;
         }

         activeGraphics.drawString(text, originX + x, originY + y, anchor);
      }

   }

   /**
    * Works like drawCjkString, but uses metrics[8] to metrics[10].
    */
   public void drawDigitString(String text, int x, int y, int anchor) {
      anchor = this.anchorFlags[anchor];
      if (currentFont instanceof BitmapFont) {
         ((BitmapFont)currentFont).drawString(text, originX + x, originY + y, anchor, activeGraphics);
      } else {
         if ((anchor & Graphics.TOP) != 0) {
            y -= metrics[9];
         } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += metrics[10];
         } else if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= metrics[9] + metrics[8] / 2;
         }

         activeGraphics.drawString(text, originX + x, originY + y, anchor);
      }

   }

   public int[] getClipRect() {
      // The rectangle is given in the caller's translated coordinates.
      return new int[]{activeGraphics.getClipX() - originX, activeGraphics.getClipY() - originY, activeGraphics.getClipWidth(), activeGraphics.getClipHeight()};
   }

   /**
    * Clips to the whole screen or image. Subtracting the origin places the rectangle at device
    * 0,0.
    */
   public void resetClip() {
      if (currentBuffer == 0) {
         this.setClipRect(-originX, -originY, screenWidth, screenHeight);
      } else {
         this.setClipRect(-originX, -originY, images[currentBuffer].getWidth(), images[currentBuffer].getHeight());
      }

   }

   public void setClipRect(int x, int y, int width, int height) {
      // setClip replaces any earlier clip, whereas intersectClip only narrows it.
      activeGraphics.setClip(originX + x, originY + y, width, height);
      activeGraphics.clipRect(originX + x, originY + y, width, height);
   }

   public void intersectClip(int x, int y, int width, int height) {
      activeGraphics.clipRect(originX + x, originY + y, width, height);
   }

   public void setStrokeStyle(int style) {
      activeGraphics.setStrokeStyle(style);
   }

   public void drawSprite(SpriteSheet sprite, int tileX, int tileY, int x, int y, int anchor) {
      sprite.drawTile(tileX, tileY, originX + x, originY + y, this.anchorFlags[anchor], activeGraphics);
   }

   public void drawSpriteTransformed(SpriteSheet sprite, int tileX, int tileY, int transform, int x, int y, int anchor) {
      sprite.drawTileRotated(tileX, tileY, originX + x, originY + y, transform, this.anchorFlags[anchor], activeGraphics);
   }

   public void drawImage(int index, int x, int y, int anchor) {
      activeGraphics.drawImage(images[index], originX + x, originY + y, this.anchorFlags[anchor]);
   }

   public void translate(int dx, int dy) {
      // Offsets add up and are saved per buffer, so they stay until undone.
      originXs[currentBuffer] = (originX += dx);
      originYs[currentBuffer] = (originY += dy);
   }

   public int[] getOrigin() {
      return new int[]{originX, originY};
   }

   public byte[] loadResource(String name) {
      return ByteCodec.readAll(this.getClass().getResourceAsStream("/" + name));
   }

   /**
    * Returns the fixed string when host is null or equals one of moduleNames, and null otherwise.
    */
   public String verifyHost(String host) {
      if (host == null) {
         return "000c8a";
      } else {
         for(int i = moduleNames.length - 1; i >= 0; --i) {
            if (moduleNames[i].equals(host)) {
               return "000c8a";
            }
         }

         return null;
      }
   }

   /**
    * Replaces the mapping with count bytes read as pairs: a signed key code and a bit number. For
    * example, bytes 35, 3 map key 35 to mask 8.
    */
   public static void loadKeyMap(byte[] source, int offset, int count) {
      keyMap.clear();

      for(int i = offset; i < offset + count; i += 2) {
         keyMap.put(new Integer(source[i]), new Integer(1 << source[i + 1]));
      }

   }

   public static void putKeyMapping(int key, int keyCode) {
      // Unlike loadKeyMap, this takes the mask itself rather than a bit number.
      keyMap.put(new Integer(key), new Integer(keyCode));
   }

   public static void setMetrics(byte[] source, int offset) {
      System.arraycopy(source, offset, loadedMetrics, 0, 11);
      metrics = loadedMetrics;
   }

   /**
    * Call once per frame. justPressed keeps keys pressed since the last call but not in the frame
    * before. repeatCount restarts when the last key was not pressed again.
    */
   public void updateKeys() {
      justPressed = ~previousKeys & pressedKeys;
      previousKeys = pressedKeys;
      if ((pressedKeys & lastKeyMask) == 0) {
         repeatCount = 0;
      }

      pressedKeys = 0;
   }

   public int getLastKey() {
      return lastKeyCode;
   }

   /**
    * repeatCount counts back-to-back presses of one key from 0, so a third press gives 2, which
    * isKeyRepeated reports. Pressing a different key restarts it at 0.
    */
   public void keyPressed(int keyCode) {
      lastKeyCode = keyCode;
      int mask = keyCodeToMask(keyCode);
      pressedKeys |= mask;
      heldKeys |= mask;
      tapQueue1 |= mask;
      tapQueue2 |= mask;
      tapQueue3 |= mask;
      tapQueue4 |= mask;
      ++repeatCount;
      if (lastKeyMask != mask) {
         repeatCount = 0;
      }

      lastKeyMask = mask;
   }

   public void keyRepeated(int keyCode) {
      heldKeys |= keyCodeToMask(keyCode);
   }

   public void keyReleased(int keyCode) {
      heldKeys &= ~keyCodeToMask(keyCode);
   }

   /**
    * Queues beyond the new depth are cleared so wasKeyPressed cannot consume them.
    */
   public void setHistoryDepth(int historyDepth) {
      GameCanvas.historyDepth = historyDepth;
      if (historyDepth < 2) {
         tapQueue2 = 0;
      }

      if (historyDepth < 3) {
         tapQueue3 = 0;
      }

      if (historyDepth < 4) {
         tapQueue4 = 0;
      }

   }

   /**
    * Returns 1 in the frame a key is newly pressed. While the key stays held afterwards, each call
    * consumes one tap queue and returns 0, and only when every queue within historyDepth is used
    * up does it return 1 again. With depth 4, a held key gives 1, then 0 on the next four calls,
    * then 1 on every call.
    */
   public int wasKeyPressed(int keyMask) {
      if ((justPressed & keyMask) != 0) {
         return 1;
      } else if ((heldKeys & keyMask) != 0) {
         if ((tapQueue1 & keyMask) != 0) {
            tapQueue1 &= ~keyMask;
            return 0;
         } else if (historyDepth > 1) {
            if ((tapQueue2 & keyMask) != 0) {
               tapQueue2 &= ~keyMask;
               return 0;
            } else if (historyDepth > 2) {
               if ((tapQueue3 & keyMask) != 0) {
                  tapQueue3 &= ~keyMask;
                  return 0;
               } else if (historyDepth > 3 && (tapQueue4 & keyMask) != 0) {
                  tapQueue4 &= ~keyMask;
                  return 0;
               } else {
                  return 1;
               }
            } else {
               return 1;
            }
         } else {
            return 1;
         }
      } else {
         return 0;
      }
   }

   public int isKeyRepeated(int keyMask) {
      return repeatCount == 2 && (lastKeyMask & keyMask) != 0 ? 1 : 0;
   }

   public int isKeyDown(int keyMask) {
      return (justPressed & keyMask) != 0 ? 1 : 0;
   }

   /**
    * Keypad digits map to bits 0 to 9, star to bit 10 and pound to bit 11. Other codes try the
    * loaded key map, then the game actions (up 12, down 13, left 14, right 15, fire 19). After
    * that, -10 maps to bit 16, -6 to bit 17 and -7 to bit 18, and anything else to bit 29.
    */
   private static final int keyCodeToMask(int keyCode) {
      switch(keyCode) {
      case KEY_POUND:
         return 2048;
      case KEY_STAR:
         return 1024;
      case KEY_NUM0:
         return 1;
      case KEY_NUM1:
         return 2;
      case KEY_NUM2:
         return 4;
      case KEY_NUM3:
         return 8;
      case KEY_NUM4:
         return 16;
      case KEY_NUM5:
         return 32;
      case KEY_NUM6:
         return 64;
      case KEY_NUM7:
         return 128;
      case KEY_NUM8:
         return 256;
      case KEY_NUM9:
         return 512;
      default:
         Integer mapped = (Integer)keyMap.get(new Integer(keyCode));
         if (mapped != null) {
            return mapped.intValue();
         }

         switch(instance.getGameAction(keyCode)) {
         case UP:
            return 4096;
         case LEFT:
            return 16384;
         case RIGHT:
            return 32768;
         case DOWN:
            return 8192;
         case FIRE:
            return 524288;
         default:
            switch(keyCode) {
            case -10:
               return 65536;
            case -7:
               return 262144;
            case -6:
               return 131072;
            default:
               return 536870912;
            }
         }
      }
   }

   public int[] getPointerPressed() {
      // Returns {-1, -1} when no press has arrived since the last call.
      if (this.pressFlag > 0) {
         this.pressFlag = 0;
         return new int[]{this.pressX, this.pressY};
      } else {
         return new int[]{-1, -1};
      }
   }

   public int[] getPointerReleased() {
      if (this.releaseFlag > 0) {
         this.releaseFlag = 0;
         return new int[]{this.releaseX, this.releaseY};
      } else {
         return new int[]{-1, -1};
      }
   }

   public int[] getPointerDragged() {
      if (this.dragFlag > 0) {
         this.dragFlag = 0;
         return new int[]{this.dragX, this.dragY};
      } else {
         return new int[]{-1, -1};
      }
   }

   public int getMode() {
      return 0;
   }

   public void pointerPressed(int x, int y) {
      this.pressFlag = 2;
      this.pressX = x;
      this.pressY = y;
      // Clearing releaseFlag drops a release left over from an earlier gesture.
      this.releaseFlag = 0;
   }

   public void pointerReleased(int x, int y) {
      this.releaseFlag = 2;
      this.releaseX = x;
      this.releaseY = y;
   }

   public void pointerDragged(int x, int y) {
      this.dragFlag = 2;
      this.dragX = x;
      this.dragY = y;
   }

   public static void loadFontData(byte[] data) {
      // data[1] is the unsigned count of key-map bytes starting at offset 2. The 11 metrics bytes
      // follow them.
      loadKeyMap(data, 2, data[1] & 255);
      setMetrics(data, 2 + (data[1] & 255));
   }

   static {
      targetIndex = 0;
      currentBuffer = targetIndex;
      activeGraphics = null;
      dummyImage = Image.createImage(1, 1);
      dummyGraphics = dummyImage.getGraphics();
      color = 0;
      alpha = -1;
      defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      currentFont = defaultFont;
      previousFont = defaultFont;
      pendingGraphics = null;
      paintRequested = false;
      keyMap = new Hashtable();
      defaultMetrics = new byte[11];
      // With a system font no shift is needed, so the gap entries stay 0. Entries 0, 2, 5 and 8
      // hold the font height, and entry 1 holds the width of one CJK character.
      defaultMetrics[8] = defaultMetrics[5] = defaultMetrics[2] = defaultMetrics[0] = (byte)defaultFont.getHeight();
      defaultMetrics[1] = (byte)defaultFont.charWidth('\u6377');
      metrics = defaultMetrics;
      loadedMetrics = new byte[11];
      // The default depth uses all four tap queues.
      historyDepth = 4;
   }
}
