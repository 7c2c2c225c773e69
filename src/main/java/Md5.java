/** Simple MD5 digest algo implementation. */
public final class Md5
{
  /** Constant padding binary data. */
  private static byte[] padding =
  {(byte)0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  /** Hex and hash related. */
  private int[] state = null;
  /** Count how many bits we are processing. */
  private long bitCount = 0;
  /** Byte buffer. */
  private byte[] buffer = null;
  /** Digest this hash relates to. */
  private byte[] digest = null;

  /**
   * Convert byte array to hex.
   *
   * @param ba Byte array input.
   * @return String.
   */
  private static String toHex(byte[] ba)
  {
    // Each byte becomes two lower-case digits, high nibble first, e.g. 0xAB gives "ab".
    StringBuffer hex = new StringBuffer(2 * ba.length);
    for(int i = 0; i < ba.length; i++)
    {
      int h = (ba[i] & 0xf0) >> 4;
      int l = (ba[i] & 0x0f);
      hex.append((char)((h > 9) ? 'a' + h - 10 : '0' + h));
      hex.append((char)((l > 9) ? 'a' + l - 10 : '0' + l));
    }
    return hex.toString();
  }

  /**
   * Get F binary value.
   *
   * @param x X value.
   * @param y Y value.
   * @param z Z value.
   * @return integer.
   */
  private final int roundF(int x, int y, int z)
  {
    // Takes the bits of y where x is set and of z elsewhere.
    return (x & y) | ((~x) & z);
  }

  /**
   * Get G binary value.
   *
   * @param x X value.
   * @param y Y value.
   * @param z Z value.
   * @return integer.
   */
  private final int roundG(int x, int y, int z)
  {
    // Takes the bits of x where z is set and of y elsewhere.
    return (x & z) | (y & (~z));
  }

  /**
   * Get H binary value.
   *
   * @param x X value.
   * @param y Y value.
   * @param z Z value.
   * @return integer.
   */
  private final int roundH(int x, int y, int z)
  {
    // Bitwise parity of the three words.
    return x ^ y ^ z;
  }

  /**
   * Get I binary value.
   *
   * @param x X value.
   * @param y Y value.
   * @param z Z value.
   * @return integer.
   */
  private final int roundI(int x, int y, int z)
  {
    // XORs y with x ORed with the complement of z.
    return y ^ (x | (~z));
  }

  /**
   * Rotate an integer left by a certain amount of bits.
   *
   * @param num Integer.
   * @param count Bits to rotate left by.
   * @return integer.
   */
  private final int rotateLeft(int num, int count)
  {
    // Uses >>> so the bits wrapped around come in as zeros, not sign bits; here count is always
    // between 4 and 23.
    return (num << count) | (num >>> (32 - count));
  }

  /**
   * Get FF step value.
   *
   * @param a A value.
   * @param b B value.
   * @param c C value.
   * @param d D value.
   * @param x X value.
   * @param s S value.
   * @param t The t value.
   * @return integer.
   */
  private final int ffStep(int a, int b, int c, int d, int x, int s, int t)
  {
    // Every step helper computes b + rotl(a + f(b,c,d) + x + t, s) with its own round function;
    // int additions wrap modulo 2^32, which the digest relies on.
    return rotateLeft(a + roundF(b, c, d) + x + t, s) + b;
  }

  /**
   * Get GG step value.
   *
   * @param a A value.
   * @param b B value.
   * @param c C value.
   * @param d D value.
   * @param x X value.
   * @param s S value.
   * @param t The t value.
   * @return integer.
   */
  private final int ggStep(int a, int b, int c, int d, int x, int s, int t)
  {
    return rotateLeft(a + roundG(b, c, d) + x + t, s) + b;
  }

  /**
   * Get HH step value.
   *
   * @param a A value.
   * @param b B value.
   * @param c C value.
   * @param d D value.
   * @param x X value.
   * @param s S value.
   * @param t The t value.
   * @return integer.
   */
  private final int hhStep(int a, int b, int c, int d, int x, int s, int t)
  {
    return rotateLeft(a + roundH(b, c, d) + x + t, s) + b;
  }

  /**
   * Get II step value.
   *
   * @param a A value.
   * @param b B value.
   * @param c C value.
   * @param d D value.
   * @param x X value.
   * @param s S value.
   * @param t The t value.
   * @return integer.
   */
  private final int iiStep(int a, int b, int c, int d, int x, int s, int t)
  {
    return rotateLeft(a + roundI(b, c, d) + x + t, s) + b;
  }

  /**
   * Decode little-endian words from a byte array.
   *
   * @param x Destination words.
   * @param bytes Source bytes.
   * @param offset Byte offset to source.
   * @param len Number of bytes to decode.
   */
  private final void readWords(int[] x, byte[] bytes, int offset, int len)
  {
    int i = 0;
    for(int n = 0; n < len; n += 4)
    {
      // Little-endian word, e.g. bytes 01 02 03 04 give 0x04030201; len must be a multiple of
      // four.
      x[i++] = (bytes[offset + n] & 0xff)
        | ((bytes[offset + n + 1] & 0xff) << 8)
        | ((bytes[offset + n + 2] & 0xff) << 16)
        | ((bytes[offset + n + 3] & 0xff) << 24);
    }
  }

  /**
   * Transform buffer value.
   *
   * @param bytes Byte buffer.
   * @param offset Byte offset to buffer.
   */
  private final void transformBlock(byte[] bytes, int offset)
  {
    // Works on local copies so state changes only in the final additions, after all 64 steps.
    int a = state[0];
    int b = state[1];
    int c = state[2];
    int d = state[3];
    int[] x = new int[16];
    // Decode block words.
    readWords(x, bytes, offset, 64);
    // First step.
    a = ffStep(a, b, c, d, x[0], 7, 0xd76aa478);
    d = ffStep(d, a, b, c, x[1], 12, 0xe8c7b756);
    c = ffStep(c, d, a, b, x[2], 17, 0x242070db);
    b = ffStep(b, c, d, a, x[3], 22, 0xc1bdceee);
    a = ffStep(a, b, c, d, x[4], 7, 0xf57c0faf);
    d = ffStep(d, a, b, c, x[5], 12, 0x4787c62a);
    c = ffStep(c, d, a, b, x[6], 17, 0xa8304613);
    b = ffStep(b, c, d, a, x[7], 22, 0xfd469501);
    a = ffStep(a, b, c, d, x[8], 7, 0x698098d8);
    d = ffStep(d, a, b, c, x[9], 12, 0x8b44f7af);
    c = ffStep(c, d, a, b, x[10], 17, 0xffff5bb1);
    b = ffStep(b, c, d, a, x[11], 22, 0x895cd7be);
    a = ffStep(a, b, c, d, x[12], 7, 0x6b901122);
    d = ffStep(d, a, b, c, x[13], 12, 0xfd987193);
    c = ffStep(c, d, a, b, x[14], 17, 0xa679438e);
    b = ffStep(b, c, d, a, x[15], 22, 0x49b40821);
    // Second step.
    a = ggStep(a, b, c, d, x[1], 5, 0xf61e2562);
    d = ggStep(d, a, b, c, x[6], 9, 0xc040b340);
    c = ggStep(c, d, a, b, x[11], 14, 0x265e5a51);
    b = ggStep(b, c, d, a, x[0], 20, 0xe9b6c7aa);
    a = ggStep(a, b, c, d, x[5], 5, 0xd62f105d);
    d = ggStep(d, a, b, c, x[10], 9, 0x2441453);
    c = ggStep(c, d, a, b, x[15], 14, 0xd8a1e681);
    b = ggStep(b, c, d, a, x[4], 20, 0xe7d3fbc8);
    a = ggStep(a, b, c, d, x[9], 5, 0x21e1cde6);
    d = ggStep(d, a, b, c, x[14], 9, 0xc33707d6);
    c = ggStep(c, d, a, b, x[3], 14, 0xf4d50d87);
    b = ggStep(b, c, d, a, x[8], 20, 0x455a14ed);
    a = ggStep(a, b, c, d, x[13], 5, 0xa9e3e905);
    d = ggStep(d, a, b, c, x[2], 9, 0xfcefa3f8);
    c = ggStep(c, d, a, b, x[7], 14, 0x676f02d9);
    b = ggStep(b, c, d, a, x[12], 20, 0x8d2a4c8a);
    // Third step.
    a = hhStep(a, b, c, d, x[5], 4, 0xfffa3942);
    d = hhStep(d, a, b, c, x[8], 11, 0x8771f681);
    c = hhStep(c, d, a, b, x[11], 16, 0x6d9d6122);
    b = hhStep(b, c, d, a, x[14], 23, 0xfde5380c);
    a = hhStep(a, b, c, d, x[1], 4, 0xa4beea44);
    d = hhStep(d, a, b, c, x[4], 11, 0x4bdecfa9);
    c = hhStep(c, d, a, b, x[7], 16, 0xf6bb4b60);
    b = hhStep(b, c, d, a, x[10], 23, 0xbebfbc70);
    a = hhStep(a, b, c, d, x[13], 4, 0x289b7ec6);
    d = hhStep(d, a, b, c, x[0], 11, 0xeaa127fa);
    c = hhStep(c, d, a, b, x[3], 16, 0xd4ef3085);
    b = hhStep(b, c, d, a, x[6], 23, 0x4881d05);
    a = hhStep(a, b, c, d, x[9], 4, 0xd9d4d039);
    d = hhStep(d, a, b, c, x[12], 11, 0xe6db99e5);
    c = hhStep(c, d, a, b, x[15], 16, 0x1fa27cf8);
    b = hhStep(b, c, d, a, x[2], 23, 0xc4ac5665);
    // Fourth step.
    a = iiStep(a, b, c, d, x[0], 6, 0xf4292244);
    d = iiStep(d, a, b, c, x[7], 10, 0x432aff97);
    c = iiStep(c, d, a, b, x[14], 15, 0xab9423a7);
    b = iiStep(b, c, d, a, x[5], 21, 0xfc93a039);
    a = iiStep(a, b, c, d, x[12], 6, 0x655b59c3);
    d = iiStep(d, a, b, c, x[3], 10, 0x8f0ccc92);
    c = iiStep(c, d, a, b, x[10], 15, 0xffeff47d);
    b = iiStep(b, c, d, a, x[1], 21, 0x85845dd1);
    a = iiStep(a, b, c, d, x[8], 6, 0x6fa87e4f);
    d = iiStep(d, a, b, c, x[15], 10, 0xfe2ce6e0);
    c = iiStep(c, d, a, b, x[6], 15, 0xa3014314);
    b = iiStep(b, c, d, a, x[13], 21, 0x4e0811a1);
    a = iiStep(a, b, c, d, x[4], 6, 0xf7537e82);
    d = iiStep(d, a, b, c, x[11], 10, 0xbd3af235);
    c = iiStep(c, d, a, b, x[2], 15, 0x2ad7d2bb);
    b = iiStep(b, c, d, a, x[9], 21, 0xeb86d391);
    // Finish up.
    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;
  }

  /**
   * Update constant buffer with new byte array.
   *
   * @param buffer Byte[] values used in checksum.
   * @param len Byte length of buffer array.
   */
  private final void update(byte[] buffer, int len)
  {
    // index is the number of bytes already waiting in this.buffer, i.e. the byte count modulo 64;
    // it has to be read before bitCount grows.
    int index = (int)((bitCount >> 3) & 0x3F);
    bitCount += (len << 3);
    // first is the free space left in this.buffer.
    int first = 64 - index;
    int i = 0;
    // When the input can fill the buffered block, that block is completed and hashed, then whole
    // 64-byte blocks are hashed straight from the input and the rest is kept. E.g. index 10 and
    // len 100: 54 bytes complete the block, no full block follows, and 46 bytes stay buffered.
    if(len >= first)
    {
      System.arraycopy(buffer, 0, this.buffer, index, first);
      transformBlock(this.buffer, 0);
      for(i = first; i + 63 < len; i += 64)
        transformBlock(buffer, i);
      index = 0;
    }
    // Stores the remaining bytes; with i = 0 and index kept this appends to a partly filled block.
    System.arraycopy(buffer, i, this.buffer, index, len - i);
  }

  /**
   * Get digest of words.
   *
   * @return Byte array of current/finished digest.
   */
  private byte[] finish()
  {
    // The message length is captured before padding, since padding through update also adds to
    // bitCount.
    byte[] lengthBytes = new byte[8];
    for(int n = 0; n < 8; n++)
      lengthBytes[n] = (byte)((bitCount >>> (8 * n)) & 0xFF);
    int index = (int)((bitCount >> 3) & 0x3f);
    // Pads to 56 bytes modulo 64 so the 8 length bytes end a block: index 10 needs 46 bytes, index
    // 60 needs 60, and index 56 needs all 64.
    int padLen = (index < 56) ? (56 - index) : (120 - index);
    update(padding, padLen);
    update(lengthBytes, 8);
    // After the length bytes the buffer is empty and the four state words are the digest.
    return wordsToBytes(state, 16);
  }

  /**
   * Convert words into little-endian bytes.
   *
   * @param words Digest state.
   * @param len Byte length of the result.
   * @return Byte[] digest.
   */
  private byte[] wordsToBytes(int[] words, int len)
  {
    byte[] bytes = new byte[len];
    int n = 0;
    for(int i = 0; i < len; i+= 4)
    {
      // Writes each word least significant byte first; len 16 covers all four state words.
      bytes[i] = (byte)(words[n] & 0xff);
      bytes[i + 1] = (byte)((words[n] >> 8) & 0xff);
      bytes[i + 2] = (byte)((words[n] >> 16) & 0xff);
      bytes[i + 3] = (byte)((words[n] >> 24) & 0xff);
      n++;
    }
    return bytes;
  }

  /**
   * Get MD5 digest value.
   *
   * @return byte[]
   */
  public byte[] getDigest()
  {
    // finish pads and changes state, so it must run only once; the cached digest is returned
    // afterwards and later updates do not change it.
    if(digest != null)
      return digest;
    digest = finish();
    return digest;
  }

  /**
   * Create an MD5 digest and hex encode the input data.
   *
   * @return String MD5 digest value.
   */
  public String getDigestHex()
  {
    // Ensure finish method has run and digest calculation has been completed.
    getDigest();
    // Reads the field that getDigest has just filled.
    return toHex(digest);
  }

  /** Create new object instance. */
  public Md5()
  {
    // state starts from the four fixed MD5 initial words, and buffer holds one 64-byte block.
    state = new int[4];
    buffer = new byte[64];
    bitCount = 0;
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;
  }

  /** Release all object data. */
  public void release()
  {
    // After this the instance must not be used: update and getDigest would dereference the null
    // buffer or state.
    buffer = null;
    state = null;
    digest = null;
  }

  /**
   * Update constant buffer with new byte array.
   *
   * @param md5 MD5 instance.
   * @param buffer Byte[] values used in checksum.
   * @param len Byte length of buffer array.
   */
  public static void update(Md5 md5, byte[] buffer, int len)
  {
    // Public access to the private instance update; md5 must not be null.
    md5.update(buffer, len);
  }
}
