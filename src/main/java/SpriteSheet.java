import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite data file layout: an 8-byte header, one shared block of rowDataSize bytes per row, one
 * entry per column, then each column's tile data back to back. Each tile image is a PNG built from
 * its column's entry and data plus its row's block.
 */
public class SpriteSheet
{
	// PNG signature and the IHDR chunk up to its CRC; width, height and bit
	// depth are patched per tile
	private static byte[]	pngHeader		= new byte[] { (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47,
			(byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0D,
			(byte) 0x49, (byte) 0x48, (byte) 0x44, (byte) 0x52, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x1E,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x10,
			// bit depth (8), color type (palette), compression (deflate),
			// filter (per-row), interlace (none)
			(byte) 0x08, (byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

	// PNG trailer which terminates the file.
	private static byte[]	pngTrailer		= new byte[] {
			// data size field
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			// IEND chunk type
			(byte) 0x49, (byte) 0x45, (byte) 0x4E, (byte) 0x44,
			// CRC
			(byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82 };

	// the number of bytes in our data file heading
	private byte			headerSize		= 8;

	// our whole data file
	public byte[]			data;

	// bit[0]: tile entries store width and height as words (1) or bytes (0)
	// bit[1]: tile entries carry x/y drawing offsets
	private byte			flags;

	// Tile entries store width and height as 16-bit values (else 8-bit)
	private boolean			wideEntries;

	// Tile entries carry x/y drawing offsets
	private boolean			hasOffsets;

	// The size of a tile entry; base size if no options are present
	private byte			entrySize		= 8;

	// Number of columns in the sprite
	private int				columns;

	// Number of rows in the sprite
	public int				rows;

	// Size of the shared data block of each row
	private int				rowDataSize;

	// Cached absolute offsets of each column's tile data
	private int[]			offsets;

	// offsets of the shared row data and of the tile entries in the data file
	private int				dataStart;

	private int				entriesStart;

	// cached tile images
	private Image[]	tiles;

	// DirectGraphics transforms, indexed by rotation code
	public static final int[]					rotations		= new int[] { 0,
			DirectGraphics.FLIP_VERTICAL,
			DirectGraphics.FLIP_HORIZONTAL,
			DirectGraphics.ROTATE_180,
			DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90,
			DirectGraphics.ROTATE_270,
			DirectGraphics.ROTATE_90,
			DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90							};

	public SpriteSheet(final byte[] b)
	{
		data = b;

		// Header bytes: 2 flags, 3 column count, 4 PNG bit depth, 5-6 big-endian rowDataSize, 7
		// row count.
		flags = data[2];
		wideEntries = (flags & 0x01) != 0;
		// Entries are 8, 10 or 12 bytes, depending on the two flags.
		if (wideEntries)
			entrySize += 2;

		hasOffsets = (flags & 0x02) != 0;
		if (hasOffsets)
			entrySize += 2;

		columns = data[3] & 0xFF;

		rowDataSize = readUInt16(data, 5);

		rows = data[7] & 0xFF;

		dataStart = headerSize;
		entriesStart = dataStart + rows * rowDataSize;

		// Cache the tile data offsets for each column
		offsets = new int[columns];
		// Tile data follows the entries. Each column starts where the previous one ends, using the
		// size in that entry's first two bytes. Example: entriesStart 40, three 8-byte entries and
		// a column 0 size of 100 give offsets 64 and 164.
		offsets[0] = entriesStart + entrySize * columns;
		for (int i = 1; i < columns; ++i)
		{
			offsets[i] = offsets[i - 1] + readUInt16(data, entriesStart + entrySize * (i - 1));
		}

		tiles = new Image[columns * rows];
	}

	private final Image createTile(final int col, final int row)
	{
		// Build a PNG data stream from the tile entry, the row's shared data
		// and the tile's own data
		final int entryOffset = entriesStart + entrySize * col;
		final int tileSize = readUInt16(data, entryOffset);

		// pngHeader is 29 bytes. The four entry bytes copied next land right after IHDR's 13 data
		// bytes, where the chunk CRC belongs, so they must match the patched width, height and bit
		// depth.
		final byte[] stream = new byte[pngHeader.length + 4 + rowDataSize + tileSize + pngTrailer.length];

		// 1) Clone a new PNG stream header.
		int offset = pngHeader.length;
		System.arraycopy(pngHeader, 0, stream, 0, offset);

		// 2) Copy the four bytes following the tile size in its entry
		int nextCopySize = 4;
		System.arraycopy(data, entryOffset + 2, stream, offset, nextCopySize);
		offset += nextCopySize;

		// 3) Assign the shared row data
		nextCopySize = rowDataSize;
		System.arraycopy(data, dataStart + rowDataSize * row, stream, offset, nextCopySize);
		offset += nextCopySize;

		// 4) Assign the tile data
		nextCopySize = tileSize;
		System.arraycopy(data, offsets[col], stream, offset, nextCopySize);
		offset += nextCopySize;

		// 5) Append the trailer until IEND
		nextCopySize = pngTrailer.length;
		System.arraycopy(pngTrailer, 0, stream, offset, nextCopySize);
		offset += nextCopySize;

		// Patch width and height into the IHDR chunk
		if (wideEntries)
		{
			stream[18] = data[entryOffset + 6];
			stream[19] = data[entryOffset + 7];
			stream[22] = data[entryOffset + 8];
			stream[23] = data[entryOffset + 9];
		}
		else
		{
			stream[19] = data[entryOffset + 6];
			stream[23] = data[entryOffset + 7];
		}

		stream[24] = data[4];
		// Create the image from the PNG stream
		return Image.createImage(stream, 0, stream.length);
	}

	public final int getColumns()
	{
		return columns;
	}

	/**
	 * Reads the same entry bytes createTile uses as the tile width; getTileHeight likewise reads
	 * the height.
	 */
	public final int getTileWidth(final int col)
	{
		return wideEntries ? readUInt16(data, entriesStart + entrySize * col + 6) : (data[entriesStart
				+ entrySize * col + 6] & 0xFF);
	}

	public final int getTileHeight(final int col)
	{
		return wideEntries ? readUInt16(data, entriesStart + entrySize * col + 8) : (data[entriesStart
				+ entrySize * col + 7] & 0xFF);
	}

	// Clear all tiles (i.e. discard images) or just single column/row
	public final void clearTiles(int col, int row)
	{
		// A col or row of -1 selects all. With col -1 the end column is columns - 1.
		int firstCol = 0, firstRow = 0, lastCol = columns + col, lastRow = rows - 1;

		if (col != -1)
		{
			lastCol = col;
			firstCol = col;
		}

		if (row != -1)
		{
			lastRow = row;
			firstRow = row;
		}

		for (int j = firstRow; j <= lastRow; ++j)
		{
			for (int i = firstCol; i <= lastCol; ++i)
			{
				tiles[j * columns + i] = null;
			}
		}
	}

	// Prematurely cache all image frames
	public final void cacheTiles(final int col, final int row)
	{
		// Any negative col gives an end column of columns + col, so -1 covers every column.
		int firstCol = 0, firstRow = 0, lastCol = columns + col, lastRow = rows - 1;

		// Setup a single or a group of tile iterators
		if (col >= 0)
		{
			lastCol = col;
			firstCol = col;
		}

		if (row != -1)
		{
			lastRow = row;
			firstRow = row;
		}

		// Cache active images
		for (int j = firstRow; j <= lastRow; ++j)
		{
			for (int i = firstCol; i <= lastCol; ++i)
			{
				if (null == tiles[j * columns + i])
					tiles[j * columns + i] = createTile(i, j);
			}
		}
	}

	// Cache the image frames of a column range; negative columns count from the end
	public final void cacheRange(final int start, final int end, final int row)
	{
		int firstCol = 0, firstRow = 0, lastCol, lastRow = rows - 1;

		// Both ends are inclusive. With 6 columns, start -2 and end -1 select columns 4 and 5.
		firstCol = start < 0 ? start + columns : start;

		lastCol = end < 0 ? end + columns : end;

		if (row != -1)
		{
			lastRow = row;
			firstRow = row;
		}

		// Cache active images
		for (int j = firstRow; j <= lastRow; j++)
		{
			for (int i = firstCol; i <= lastCol; i++)
			{
				if (null == tiles[j * columns + i])
					tiles[j * columns + i] = createTile(i, j);
			}
		}
	}

	public final void drawTile(int col, int row, int x, int y, int anchor, final Graphics g)
	{
		// An uncached tile is built for this call only and is not stored.
		Image image = tiles[col + columns * row];
		if (image == null)
			image = createTile(col, row);

		if (hasOffsets)
		{
			// Drawing offsets are read as signed bytes, from -128 to 127.
			final int off = entriesStart + entrySize * col + 8 + (wideEntries ? 2 : 0);
			g.drawImage(image, x + data[off], y + data[off + 1], anchor);
		}
		else
		{
			g.drawImage(image, x, y, anchor);
		}
	}

	public final void drawTileRotated(final int col, final int row, final int x, final int y, final int rotate,
			final int anchor, final Graphics g)
	{
		Image image = tiles[col + columns * row];
		if (image == null)
			image = createTile(col, row);

		if (hasOffsets)
		{
			final int off = entriesStart + entrySize * col + 8 + (wideEntries ? 2 : 0);
			// rotate indexes rotations, so it must be 0 to 7.
			DirectUtils.getDirectGraphics(g).drawImage(image, x + data[off], y + data[off + 1], anchor,
					SpriteSheet.rotations[rotate]);
		}
		else
		{
			DirectUtils.getDirectGraphics(g).drawImage(image, x, y, anchor, SpriteSheet.rotations[rotate]);
		}
	}

	public final void dispose()
	{
		clearTiles(-1, -1);
		tiles = null;
		data = null;
	}

	public final byte[] getRowData(final int row)
	{
		final byte[] rowData = new byte[rowDataSize];
		System.arraycopy(data, dataStart + rowDataSize * row, rowData, 0, rowDataSize);
		return rowData;
	}

	/**
	 * Inserts a new row block before the entries, shifts the entries and tile data by
	 * rowDataSize, and returns the new row's index. rowData is expected to be rowDataSize
	 * bytes.
	 */
	public final int appendRow(final byte[] rowData)
	{
		byte[] grownData = new byte[data.length + rowDataSize];

		System.arraycopy(data, 0, grownData, 0, entriesStart);
		System.arraycopy(rowData, 0, grownData, entriesStart, rowData.length);
		System.arraycopy(data, entriesStart, grownData, entriesStart + rowDataSize, data.length - entriesStart);

		data = grownData;

		entriesStart += rowDataSize;

		for (int i = columns - 1; i >= 0; --i)
		{
			offsets[i] += rowDataSize;
		}

		// Cached images keep their indices because the new row comes last.
		Image[] grownTiles = new Image[columns * (1 + rows)];
		for (int i = 0; i < tiles.length; ++i)
			grownTiles[i] = tiles[i];
		// Only the old array is cleared; grownTiles still holds the copied images.
		clearTiles(-1, -1);
		tiles = grownTiles;

		System.gc();

		return rows++;
	}

	public final void replaceRow(final int index, final byte[] rowData)
	{
		System.arraycopy(rowData, 0, data, dataStart + rowDataSize * index, rowDataSize);

		// j walks the row's cache slots from the last column to the first alongside i, and only
		// tiles already cached are rebuilt. Example: with 4 columns, index 2 starts at slot 11.
		for (int j = (index + 1) * columns - 1, i = columns - 1; i >= 0; --i)
		{
			if (tiles[j--] != null)
			{
				clearTiles(i, index);
				cacheTiles(i, index);
			}
		}
	}

	/**
	 * Big-endian: bytes 0x01 0x2C read as 300.
	 */
	public static final int readUInt16(final byte[] data, int offset)
	{
		return (data[offset++]) << 8 & 0xFF00 | (data[offset]) & 0xFF;
	}
}
