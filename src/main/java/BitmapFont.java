import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BitmapFont {
	private SpriteSheet glyphs;
	private byte[] charIndex; //index for ASCII 32~126 chars ranging -1..94
	public int lineHeight;

	private int[] colors;
	private byte[] alphas;
	private int style=0;
	
	public BitmapFont(byte[] fontData) {
		// One entry per ASCII character from space to tilde (95 in all), holding its glyph tile or
		// -1 when the font has no glyph for it.
		charIndex= new byte['~'-' '+1];		
		for (int i=0; i<charIndex.length; i++) charIndex[i]=-1;

		//[1..] char range
		//[0]  range count
		byte total=0;
		// Each range is a start character and a count, and glyph tiles are numbered in table
		// order. For example, ranges ('0',10) then ('A',26) map '0'..'9' to 0..9 and 'A'..'Z' to
		// 10..35. A range starting below space or running past tilde overflows charIndex.
		for (int i=0; i< fontData[0]; i++) {
			int min=((int)fontData[1+(i<<1)])-' ';
			int max=min+fontData[2+(i<<1)];
			for (int j=min; j<max; j++) charIndex[j]=total++;
		}

		//the sprite sheet data follows the range table
		byte[] sheetData=new byte[fontData.length-fontData[0]*2-1];
		System.arraycopy(fontData, fontData.length-sheetData.length, sheetData, 0, sheetData.length);
		glyphs=new SpriteSheet(sheetData);

		// Style 0 records the colour and alpha already held by row 0, which patchBytes
		// compares against.
		colors=new int[] {0};
		alphas=new byte[] {(byte)0xff};
		
		lineHeight=glyphs.getTileHeight(0);
	}

	public void cacheGlyph(int glyph, int style) {
		glyphs.cacheTiles(glyph, style);
	}

	public void cacheText(String text, int style) {
		for (int i=text.length()-1; i>=0; i--) {
			char c=text.charAt(i);
			if (c<' ' || c>'~' || charIndex[c-' ']==-1) continue;
			glyphs.cacheTiles(charIndex[c-' '], style);
		}
	}

	public void clearGlyph(int glyph, int style) {
		glyphs.clearTiles(glyph, style);
	}

	public void clearText(String text, int style) {
		for (int i=text.length()-1; i>=0; i--) {
			char c=text.charAt(i);
			if (c<' ' || c>'~' || charIndex[c-' ']==-1) continue;
			glyphs.clearTiles(charIndex[c-' '], style);
		}
	}

	public int charWidth(char s) {
		return s<' '||s>'~'||charIndex[s-' ']==-1 ? 
			GameCanvas.previousFont.charWidth(s):
			glyphs.getTileWidth(charIndex[s-' ']);
	}

	public int stringWidth(String s) {
		int res=0;
		Font f=GameCanvas.previousFont;
		for (int i=s.length()-1; i>=0; i--) {
			char c=s.charAt(i);
			res+=(c<' ' || c>'~' || charIndex[c-' ']==-1) ? f.charWidth(c) : glyphs.getTileWidth(charIndex[c-' ']);
		}
		return res;
	}

	public int addStyle(int color, byte alpha) {
		// The new style starts as a copy of style 0, so it is patched relative to style 0's recorded
		// colour and alpha.
		byte[] data=glyphs.getRowData(0);
		patchBytes(data, colors[0], alphas[0], color, alpha);

		int id=glyphs.appendRow(data);
		int[] newColors=ByteCodec.copyOf(colors, id+1);
		newColors[id]=color;
		colors=newColors;

		byte[] newAlphas=ByteCodec.copyOf(alphas, id+1);
		newAlphas[id]=alpha;
		alphas=newAlphas;

		// The returned id is the appended row, which is also the style, and is later passed to
		// setStyleColor and setStyle.
		return id;
	}

	public void setStyleColor(int style, byte alpha, int color) {
		byte[] data=glyphs.getRowData(style);
		patchBytes(data, colors[style], alphas[style], color, alpha);

		glyphs.replaceRow(style, data);
		colors[style]=color;
		alphas[style]=alpha;
	}

	private void patchBytes(byte[] data, int oldColor, int oldAlpha, int color, byte alpha) {
		byte[] crc=null;
		// Each chunk's checksum is recomputed only when that chunk changes. The colour is the second
		// palette entry, the ink: its low 24 bits, big-endian: 0x123456 gives 0x12, 0x34, 0x56 in
		// bytes 11..13. The checksum over bytes 4..13 goes into bytes 14..17.
		if (color!=oldColor) {
			data[11]=(byte)((color>>16)&0xff);
			data[12]=(byte)((color>>8)&0xff);
			data[13]=(byte)((color)&0xff);
			crc=ByteCodec.crc32Bytes(data, 4, 10);
			System.arraycopy(crc, 0, data, 14, 4);
		}

		// The ink's alpha, from the tRNS chunk, is at 27, and its checksum over bytes 22..27 goes into bytes 28..31.
		if (alpha!=oldAlpha) {
			data[27]=alpha;
			crc=ByteCodec.crc32Bytes(data, 22, 6);
			System.arraycopy(crc, 0, data, 28, 4);
		}
	}

	public void setStyle(int style) {
		this.style=style;
	}

	public void drawString(String str, int x, int y, int anchor, Graphics g) {
		// Glyphs are drawn one at a time from the left, so right or centre anchors become LEFT
		// after shifting x. For a string 40 wide centred at x=100, drawing starts at 80.
		if ((anchor&Graphics.RIGHT)!=0) {
			anchor=(anchor&~Graphics.RIGHT)|Graphics.LEFT;
			x-=stringWidth(str);
		}
		else if ((anchor&Graphics.HCENTER)!=0) {
			anchor=(anchor&~Graphics.HCENTER)|Graphics.LEFT;
			x-=stringWidth(str)/2;
		}

		int len=str.length();
		Font f=GameCanvas.previousFont;
		for (int i=0; i<len; i++) {
			char c=str.charAt(i);
			// Characters without a glyph use the device font, advancing by the same width
			// stringWidth measured so alignment stays consistent. drawChar refuses VCENTER, so a
			// centred character is drawn from half its height above y.
			if (c<' ' || c>'~' || charIndex[c-' ']==-1) {
				if ((anchor&Graphics.VCENTER)!=0) g.drawChar(c, x, y-f.getHeight()/2, anchor^(Graphics.VCENTER|Graphics.TOP));
				else g.drawChar(c, x, y, anchor); //fallback
				x+=f.charWidth(c);
				continue;
			}

			glyphs.drawTile(charIndex[c-' '], style,
				x, y,
				anchor, g);

			x+=glyphs.getTileWidth(charIndex[c-' ']);
		}
	}

	/**
	 * The font cannot be used after this call.
	 */
	public void release() {
		charIndex=null;
		colors=null;
		alphas=null;
		glyphs.dispose();
		glyphs=null;	
	}
}
