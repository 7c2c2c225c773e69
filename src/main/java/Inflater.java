/** Pure Java inflater/uncompression utility that supports GZIP. */
public final class Inflater
{
  /** Bit counter for shifting streams. */
  public int bitCount;
  /** Bit counter buffer for storing streams. */
  public int bitBuffer;
  /** Byte index when reading the input data. */
  public int inputPos;
  /** Deflated compressed input data. */
  public byte[] inputData;

  /**
   * Read binary bits from byte input.
   *
   * @param len Number of bits to read.
   * @return Integer.
   */
  private final int readBits(int len)
  {
    // Loads whole input bytes into the top of bitBuffer until len bits are ready and returns the
    // lowest len bits, i.e. bits are taken least significant first. For example, byte 0b10110101
    // read with len 3 gives 0b101 = 5 and leaves 0b10110. Reading past the input end throws
    // ArrayIndexOutOfBoundsException.
    while(bitCount < len)
    {
      int b = inputData[inputPos++] & 0xff;
      bitBuffer |= (b << bitCount);
      bitCount += 8;
    }
    int b = bitBuffer & ((1 << len) - 1);
    bitBuffer >>= len;
    bitCount -= len;
    return b;
  }

  /**
   * Decode the next symbol using a code table.
   *
   * @param code Table of code length and code pairs.
   * @return Symbol index.
   */
  private final int decodeSymbol(int[][] code)
  {
    // Huffman codes are stored most significant bit first, so each new bit is shifted in at the
    // bottom of symbol. After each bit the whole table is searched for an entry with that bit
    // length and value, and its index is the decoded symbol. Entries with length 0 never match
    // because ret is at least 1.
    int symbol = 0;
    int ret = 0;
    while(true)
    {
      symbol = (symbol << 1) | readBits(1);
      ret++;
      for(int t = 0; t < code.length; t++)
        if(code[t][0] == ret && code[t][1] == symbol)
          return t;
    }
  }

  /**
   * Build code array.
   *
   * @param lengths Code lengths.
   * @return New code array.
   */
  private final int[][] buildCodes(int[] lengths)
  {
    // Builds canonical Huffman codes from per-symbol bit lengths; max is raised by one so that the
    // longest length is a valid index into bl_count and next_code.
    int max = 0;
    for(int t = 0; t < lengths.length; t++)
    {
      if(lengths[t] > max)
        max = lengths[t];
    }
    max++;
    int[] bl_count = new int[max];
    int[] next_code = new int[max];
    int n;
    for(n = 0; n < max; n++)
    {
      bl_count[n] = 0;
      next_code[n] = 0;
    }
    // bl_count[0] counts symbols that are not used; it is never added to a code below.
    for(n = 0; n < lengths.length; n++)
      bl_count[lengths[n]]++;
    int code = 0;
    // Starting at n = 2 keeps bl_count[0] out of the sum, and next_code[1] stays 0. Example:
    // lengths {2,1,3,3} give bl_count[1]=1, [2]=1, [3]=2, so next_code[2]=2 and next_code[3]=6,
    // and the codes are 10, 0, 110 and 111.
    for(n = 2; n < max; n++)
    {
      code = (code + bl_count[n - 1]) << 1;
      next_code[n] = code;
    }
    int[][] ret = new int[lengths.length][2];
    for(n = 0; n < lengths.length; n++)
    {
      ret[n][0] = lengths[n];
      // Symbols of the same length get consecutive codes in symbol order, as the canonical scheme
      // needs.
      ret[n][1] = next_code[lengths[n]]++;
    }
    return ret;
  }

  /**
   * Decode deflate compressed data blocks.
   *
   * @param bytes Input byte array.
   * @param offset Offset of compressed data.
   * @return Uncompressed data bytes.
   */
  private final byte[] decodeBlocks(byte[] bytes, int offset)
  {
    // The deflate tables from RFC 1951: base lengths and extra-bit counts for length symbols 257
    // to 285, base distances and extra bits for distance symbols 0 to 29, and the order in which
    // code-length code lengths are sent.
    int[] cplens = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    int[] cplext = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    int[] cpdist = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    int[] cpdext = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    int[] cl_order = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    int[] lit_len = null;
    int[] dist_len = null;
    int[][] lit_code = null;
    int[][] dist_code = null;
    boolean last = false;
    int p = 0;
    byte[] dst = new byte[0x800];
    // All bit-reader state is reset here, so one instance can decode again after a previous call
    // has finished.
    bitCount = 0;
    bitBuffer = 0;
    inputData = bytes;
    inputPos = offset;
    while(!last)
    {
      // Each block header is one final-block bit followed by two bits of block type.
      last = readBits(1) != 0;
      int c = readBits(2);
      if(c == 0)
      {
        // Stored block: length, its complement, then raw bytes.
        bitCount = 0;
        // Dropping the leftover bits aligns to the next byte, because readBits loads bytes only
        // when needed and inputPos already points past the partly read byte.
        bitBuffer = 0;
        int len = inputData[inputPos] & 0xff;
        len |= (inputData[inputPos + 1] & 0xff) << 8;
        // Skips the two length bytes and the two bytes of its complement.
        inputPos += 4;
        for(int n = 0; n < len; n++)
        {
          dst[p++] = inputData[inputPos++];
          // Growing as soon as p reaches the end keeps the next write inside dst.
          if(p >= dst.length)
          {
            byte[] grown = new byte[dst.length + 0x800];
            System.arraycopy(dst, 0, grown, 0, dst.length);
            dst = grown;
          }
        }
        continue;
      }
      else
      if(c == 2)
      {
        // hlit is 257 to 288, hdist 1 to 32 and hclen 4 to 19.
        int hlit = readBits(5) + 257;
        int hdist = readBits(5) + 1;
        int hclen = readBits(4) + 4;
        int[] code_length = new int [19];
        int n;
        for(n = 0; n < 19; n++)
          code_length[n] = 0;
        // Lengths arrive in cl_order; code-length symbols not sent keep length 0.
        for(n = 0; n < hclen; n++)
          code_length[cl_order[n]] = readBits(3);
        int[][] cl_code = buildCodes(code_length);
        // Literal and distance lengths are decoded as one run, so a repeat symbol may cross from
        // one table into the other.
        code_length = new int[hlit + hdist];
        int u = 0;
        int s = 0;
        int r = 0;
        while(u < code_length.length)
        {
          s = decodeSymbol(cl_code);
          if(s < 16)
            code_length[u++] = s;
          else
          {
            // 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros and 18 writes
            // 11 to 138 zeros; e.g. 18 with extra bits 127 gives 138 zeros.
            if(s == 16)
              r = 3 + readBits(2);
            else
            if(s == 17)
              r = 3 + readBits(3);
            else
              r = 11 + readBits(7);
            // The first repeated value is written, then copied into the next r - 1 places.
            code_length[u] = (s == 16) ? code_length[u - 1] : 0;
            for(int t = 1; t < r; t++)
              code_length[u + t] = code_length[u];
            u += r;
          }
        }
        lit_len = new int[hlit];
        dist_len = new int[hdist];
        System.arraycopy(code_length, 0, lit_len, 0, hlit);
        System.arraycopy(code_length, hlit, dist_len, 0, hdist);
        lit_code = buildCodes(lit_len);
        dist_code = buildCodes(dist_len);
      }
      else
      {
        // Block type 1 uses the fixed tables: 0 to 143 take 8 bits from 48, 144 to 255 take 9 bits
        // (144 is 400), 256 to 279 take 7 bits from 0 and 280 to 287 take 8 bits from 192.
        int n = 0;
        lit_code = new int[288][2];
        dist_code = new int[30][2];
        for(n = 0; n < 288; n++)
        {
          if(n <= 143)
          {
            lit_code[n][0] = 8;
            lit_code[n][1] = 48 + n;
          }
          else
          if(n <= 255)
          {
            lit_code[n][0] = 9;
            lit_code[n][1] = 256 + n;
          }
          else
          if(n <= 279)
          {
            lit_code[n][0] = 7;
            lit_code[n][1] = n - 256;
          }
          else
          {
            lit_code[n][0] = 8;
            lit_code[n][1] = -88 + n;
          }
        }
        for(n = 0; n < 30; n++)
        {
          // Fixed distance codes are 5 bits and equal to their symbol.
          dist_code[n][0] = 5;
          dist_code[n][1] = n;
        }
      }
      int s = 0;
      // Symbol 256 ends the block; below it are literal bytes, above it are length symbols.
      while((s = decodeSymbol(lit_code)) != 256)
      {
        if(s < 256)
        {
          dst[p++] = (byte)s;
          if(p >= dst.length)
          {
            byte[] grown = new byte[dst.length + 0x800];
            System.arraycopy(dst, 0, grown, 0, dst.length);
            dst = grown;
          }
        }
        else
        {
          int lengthCode = s - 257;
          // E.g. symbol 265 is index 8, so the length is 11 plus one extra bit, 11 or 12.
          s = cplens[lengthCode] + readBits(cplext[lengthCode]);
          int d = decodeSymbol(dist_code);
          int x = cpdist[d] + readBits(cpdext[d]);
          // Copies one byte at a time so a distance shorter than the length repeats recent output;
          // distance 1 with length 4 writes the last byte four more times.
          while(s-- > 0)
          {
            dst[p] = dst[p - x];
            p++;
            if(p >= dst.length)
            {
              byte[] grown = new byte[dst.length + 0x800];
              System.arraycopy(dst, 0, grown, 0, dst.length);
              dst = grown;
            }
          }
        }
      }
    }
    // Drops the input reference and returns exactly p bytes instead of the grown buffer.
    inputData = null;
    byte[] buffer = new byte[p];
    System.arraycopy(dst, 0, buffer, 0, p);
    return buffer;
  }

  /**
   * Read GZIP compressed data from plain byte array.
   *
   * @param bytes Byte array to parse as GZIP.
   * @return Uncompressed byte array.
   */
  private final byte[] decodeGzip(byte[] bytes)
  {
    // Compressed data starts after the 10-byte fixed gzip header unless the flag fields below add
    // to the offset.
    int offset = 10;
    // Skip the optional fields that the flags in byte 3 announce, in their order: the extra field
    // (4) after its little-endian length, the zero terminated file name (8) and comment (16), and
    // the header CRC (2).
    if((bytes[3] & 4) != 0)
      offset += 2 + (bytes[10] & 0xff | (bytes[11] & 0xff) << 8);
    if((bytes[3] & 8) != 0)
      while(bytes[offset++] != 0)
        ;
    if((bytes[3] & 16) != 0)
      while(bytes[offset++] != 0)
        ;
    if((bytes[3] & 2) != 0)
      offset += 2;
    // decodeBlocks stops after the final block, so the gzip trailer that follows is not read.
    return decodeBlocks(bytes, offset);
  }

  /**
   * Read non-GZIP compressed data from plain byte array.
   *
   * @param bytes Byte array to parse as deflate.
   * @return Uncompressed byte array.
   */
  private final byte[] decodeRaw(byte[] bytes)
  {
    return decodeBlocks(bytes, 0);
  }

  private Inflater()
  {
  }

  /**
   * Create new object instance.
   *
   * @param token Unlock token.
   */
  public Inflater(InflaterToken token)
  {
    // The token is not stored; requiring the argument is the only effect of this constructor.
    this();
  }

  /**
   * Read non-GZIP compressed data from plain byte array.
   *
   * @param i Instance to invoke method on.
   * @param bytes Byte array to parse as deflate.
   * @return Uncompressed byte array.
   */
  public static byte[] inflateRaw(Inflater i, byte[] bytes)
  {
    // Static entry points call the private decoders on the given instance, which must not be null.
    return i.decodeRaw(bytes);
  }

  /**
   * Read GZIP compressed data from plain byte array.
   *
   * @param i Instance to invoke method on.
   * @param bytes Byte array to parse as GZIP.
   * @return Uncompressed byte array.
   */
  public static byte[] inflateGzip(Inflater i, byte[] bytes)
  {
    return i.decodeGzip(bytes);
  }
}
