import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BitmapFont {
	private SpriteSheet glyphs;
	private byte[] charIndex; //index for ASCII 32~126 chars ranging -1..94
	public int lineHeight;

	private int[] slotValues;
	private byte[] slotAttributes;
	private int flags=0;
	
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

		// Slot 0 records the value and attributes already held by tile 0, which patchBytes
		// compares against.
		slotValues=new int[] {0};
		slotAttributes=new byte[] {(byte)0xff};
		
		lineHeight=glyphs.getOffsetY(0);
	}

	public void setFrame(int charIndex, int offset) {
		glyphs.cacheTiles(charIndex, offset);
	}

	public void drawBackwards(String text, int offset) {
		for (int i=text.length()-1; i>=0; i--) {
			char c=text.charAt(i);
			if (c<' ' || c>'~' || charIndex[c-' ']==-1) continue;
			glyphs.cacheTiles(charIndex[c-' '], offset);
		}
	}

	public void setSlot(int slotValue, int offset) {
		glyphs.clearTiles(slotValue, offset);
	}

	public void drawStringSlots(String text4Slot, int offset) {
		for (int i=text4Slot.length()-1; i>=0; i--) {
			char c=text4Slot.charAt(i);
			if (c<' ' || c>'~' || charIndex[c-' ']==-1) continue;
			glyphs.clearTiles(charIndex[c-' '], offset);
		}
	}

	public int charWidth(char s) {
		return s<' '||s>'~'||charIndex[s-' ']==-1 ? 
			GameCanvas.previousFont.charWidth(s):
			glyphs.getOffsetX(charIndex[s-' ']);
	}

	public int stringWidth(String s) {
		int res=0;
		Font f=GameCanvas.previousFont;
		for (int i=s.length()-1; i>=0; i--) {
			char c=s.charAt(i);
			res+=(c<' ' || c>'~' || charIndex[c-' ']==-1) ? f.charWidth(c) : glyphs.getOffsetX(charIndex[c-' ']);
		}
		return res;
	}

	public int addEntry(int deviceValue, byte deviceAttributes) {
		// The new entry starts as a copy of tile 0, so it is patched relative to slot 0's recorded
		// value and attributes.
		byte[] data=glyphs.getTileBytes(0);
		patchBytes(data, slotValues[0], slotAttributes[0], deviceValue, deviceAttributes);

		int id=glyphs.appendTile(data);
		int[] newInstance=ByteCodec.copyOf(slotValues, id+1);
		newInstance[id]=deviceValue;
		slotValues=null;
		slotValues=newInstance;

		byte[] attrBuffer=ByteCodec.copyOf(slotAttributes, id+1);
		attrBuffer[id]=deviceAttributes;
		slotAttributes=null;
		slotAttributes=attrBuffer;

		// The returned id is the appended tile's row, which is also its slot, and is later passed to
		// setEntry and setStyle.
		return id;
	}

	public void setEntry(int index, byte deviceAttribs, int deviceValue) {
		byte[] data=glyphs.getTileBytes(index);
		patchBytes(data, slotValues[index], slotAttributes[index], deviceValue, deviceAttribs);

		glyphs.replaceTile(index, data);
		slotValues[index]=deviceValue;
		slotAttributes[index]=deviceAttribs;
	}

	private void patchBytes(byte[] data, int orgVal, int orgAttr, int curVal, byte curAttr) {
		byte[] crcArr=null;
		// Each field's checksum is recomputed only when that field changes. Only the low 24 bits
		// of the value are stored, big-endian: 0x123456 gives 0x12, 0x34, 0x56 in bytes 11..13.
		// The checksum over bytes 4..13 goes into bytes 14..17.
		if (curVal!=orgVal) {
			data[11]=(byte)((curVal>>16)&0xff);
			data[12]=(byte)((curVal>>8)&0xff);
			data[13]=(byte)((curVal)&0xff);
			crcArr=ByteCodec.crc32Bytes(data, 4, 10);
			System.arraycopy(crcArr, 0, data, 14, 4);
		}

		// The attribute byte is at 27, and its checksum over bytes 22..27 goes into bytes 28..31.
		if (curAttr!=orgAttr) {
			data[27]=curAttr;
			crcArr=ByteCodec.crc32Bytes(data, 22, 6);
			System.arraycopy(crcArr, 0, data, 28, 4);
		}
	}

	public void setStyle(int offset2apply) {
		flags=offset2apply;
	}

	public void drawString(String str, int x, int y, int anchor, Graphics g) {
		int offset=flags;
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

			glyphs.drawTile(charIndex[c-' '], offset,
				x, y,
				anchor, g);

			x+=glyphs.getOffsetX(charIndex[c-' ']);
		}
	}

	/**
	 * The font cannot be used after this call.
	 */
	public void release() {
		charIndex=null;
		slotValues=null;
		slotAttributes=null;
		glyphs.dispose();
		glyphs=null;	
	}
}
