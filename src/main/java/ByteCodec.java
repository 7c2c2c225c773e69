/*
 * Converts strings to and from UTF-8 bytes, percent-encodes text for URLs, drains an InputStream
 * into an array, resizes arrays, computes a table-driven CRC32, and passes compressed or hashed
 * data to Inflater and Md5. The only shared state is crcTable, which updateCrc builds on first use
 * before crc32Bytes reads from it. inflate and inflateGzip each create a new Inflater, and md5
 * creates, feeds and releases its own Md5, so no helper instance lives past one call.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Byte array encode/decode helpers and utilities. */
public class ByteCodec {
    /** Object used to cache CRC32 lookup table. */
    private static long[] crcTable = null;

    /**
     * Read UTF8 string from a byte array.
     *
     * @param bytes  Input byte array.
     * @param offset Byte offset to string.
     * @param length Byte length of string.
     * @return String value.
     */
    public static final String decodeUtf8(byte[] bytes, int offset, int length) {
        // A null array gives null; a char array of length entries is always big enough because
        // every decoded char uses at least one byte.
        if (bytes == null)
            return null;
        int ch, p = offset, es = offset + length;
        char[] str = new char[length];
        int s = 0;
        while (p < es) {
            ch = bytes[p];
            // ch is the sign-extended byte, so ch >> 7 == 0 holds only for 0x00 to 0x7F, ch >> 5
            // == -2 only for lead bytes 110xxxxx, and ch >> 4 == -2 only for 1110xxxx. Any other
            // byte stores no char and is only skipped by p++.
            if (ch >> 7 == 0)
                str[s++] = (char) ch;
            else if (ch >> 5 == -2) {
                str[s] = (char) ((ch & 0x1f) << 6);
                // Adds the low six bits of the continuation byte, e.g. C3 A9: (0x03 << 6) + 0x29 =
                // 233, the char 'é'.
                str[s++] += bytes[++p] & 0x3f;
            } else if (ch >> 4 == -2) {
                str[s] = (char) ((ch & 0x0f) << 12);
                str[s] += (char) ((bytes[++p] & 0x3f) << 6);
                str[s++] += bytes[++p] & 0x3f;
            }
            // Moves past the last byte read by this branch, since the multi-byte branches leave p
            // on their final continuation byte.
            p++;
        }
        // s can be less than length when multi-byte sequences were merged or bytes were skipped.
        return new String(str, 0, s);
    }

    /**
     * Write UTF8 string to a byte array.
     *
     * @param str String to encode.
     * @return Byte array.
     */
    public static final byte[] encodeUtf8(String str) {
        if (str == null)
            return null;
        int p = 0, ch, s;
        int es = str.length();
        char[] chars = str.toCharArray();
        // Allocates the worst case of three bytes per char; the exact length is cut out at the
        // end.
        byte[] bytes = new byte[es * 3];
        for (s = 0; s < es; s++) {
            ch = chars[s];
            if (ch < 0x80)
                bytes[p++] = (byte) ch;
            else if (ch > 0x7f && ch < 0x800) {
                bytes[p++] = (byte) ((ch >> 6) | 0xc0);
                bytes[p++] = (byte) ((ch & 0x3f) | 0x80);
            } else {
                bytes[p++] = (byte) ((ch >> 12) | 0xe0);
                bytes[p++] = (byte) (((ch >> 6) & 0x3f) | 0x80);
                bytes[p++] = (byte) ((ch & 0x3f) | 0x80);
            }
        }
        byte[] result = new byte[p];
        System.arraycopy(bytes, 0, result, 0, p);
        return result;
    }

    private static final String toPercentHex(char c) {
        char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        // Only correct for c below 256, which holds for every caller here; e.g. a space (0x20)
        // gives "%20" in lower-case hex.
        return "%" + hex[c / 16] + hex[c % 16];
    }

    /**
     * Encode string to be with UTF8 byte values.
     *
     * @param str String to encode.
     * @return Encoded UTF8 string.
     */
    public static final String urlEncode(String str) {
        // Unlike encodeUtf8 there is no null check, so str must not be null.
        int len = str.length();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            // Letters, digits and these marks are copied as they are; because '%' is in the set,
            // an existing %xx sequence passes through unchanged.
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ("-_.!~*'()%").indexOf(ch) != -1) {
                buffer.append(ch);
            } else if (ch < 0x80) {
                buffer.append(toPercentHex(ch));
            } else if (ch > 0x7f && ch < 0x800) {
                // Splits the char into the same bytes as encodeUtf8 and escapes each one, e.g. 'é'
                // becomes "%c3%a9".
                buffer.append(toPercentHex((char) ((ch >> 6) | 0xc0)));
                buffer.append(toPercentHex((char) ((ch & 0x3f) | 0x80)));
            } else {
                buffer.append(toPercentHex((char) ((ch >> 12) | 0xe0)));
                buffer.append(toPercentHex((char) (((ch >> 6) & 0x3f) | 0x80)));
                buffer.append(toPercentHex((char) ((ch & 0x3f) | 0x80)));
            }
        }
        return buffer.toString();
    }

    /**
     * Read all data into a byte array from the input stream.
     *
     * @param in InputStream to read from.
     * @return byte[] array, or null on error.
     */
    public static final byte[] readAll(InputStream in) {
        // data stays null if any read fails, since the exception is swallowed; an empty stream
        // gives a zero-length array instead, so null means only failure.
        byte[] data = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            out.flush();
            data = out.toByteArray();
        } catch (Exception e) {
        } finally {
            // Closes the caller's stream as well, so the caller must not read from it after this
            // returns.
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * Copy an array of integers to a new array of a different size.
     *
     * @param array     int[] array to copy from.
     * @param newLength new array length.
     * @return new int[] array.
     */
    public static final int[] copyOf(int[] array, int newLength) {
        // A shorter newLength truncates; a longer one leaves the tail zero, e.g. {1,2,3} with 5
        // gives {1,2,3,0,0}.
        int[] buffer = new int[newLength];
        System.arraycopy(array, 0, buffer, 0, Math.min(newLength, array.length));
        return buffer;
    }

    /**
     * Copy an array of bytes to a new array of a different size.
     *
     * @param array     byte[] array to copy from.
     * @param newLength new array length.
     * @return new byte[] array.
     */
    public static final byte[] copyOf(byte[] array, int newLength) {
        byte[] buffer = new byte[newLength];
        System.arraycopy(array, 0, buffer, 0, Math.min(newLength, array.length));
        return buffer;
    }

    /** Initialise the lookup table required for CRC32 methods. */
    private static final void initCrcTable() {
        // Entry n is the CRC remainder of the single byte n: eight shifts, each XORed with the
        // CRC-32 polynomial in bit-reversed form when a set low bit shifts out.
        crcTable = new long[256];
        long c;
        for (int n = 0; n < 256; n++) {
            c = n;
            for (int j = 0; j < 8; j++) {
                if ((c & 1L) != 0L)
                    c = 0xedb88320L ^ (c >> 1);
                else
                    c = c >> 1;
            }
            crcTable[n] = c;
        }
    }

    /**
     * Update current CRC.
     *
     * @param crc    Current CRC value.
     * @param buffer Byte array buffer.
     * @param start  Offset to buffer.
     * @param length Number of bytes to process.
     * @return New CRC value.
     */
    private static long updateCrc(long crc, byte[] buffer, int start, int length) {
        long c = crc;
        // Built lazily on the first CRC call; crc32Bytes depends on this before any lookup.
        if (crcTable == null)
            initCrcTable();
        int n, end = start + length;
        for (n = start; n < end; n++)
            c = crcTable[(int) ((c ^ buffer[n]) & 0xFF)] ^ (c >> 8);
        return c;
    }

    /**
     * Calculate the CRC32 checksum for the input buffer.
     *
     * @param buffer Input byte array.
     * @param start  Offset of data.
     * @param length Byte length from offset.
     * @return Byte array with CRC32.
     */
    public static final byte[] crc32Bytes(byte[] buffer, int start, int length) {
        // Starts from all ones and XORs with all ones at the end, giving the standard CRC-32 value
        // in the low 32 bits of c.
        long c = updateCrc(0xffffffffL, buffer, start, length) ^ 0xffffffffL;
        byte[] bytes = new byte[4];
        for (int n = 0; n < bytes.length; n++)
            bytes[n] = (byte) ((c >> ((3 - n) * 8)) & 0xFF);
        return bytes;
    }

    /**
     * Inflate bytes with raw deflate decompression.
     *
     * @param bytes Compressed bytes.
     * @return Uncompressed bytes.
     */
    public static final byte[] inflate(byte[] bytes) {
        // A null token is accepted because the Inflater constructor does not use it.
        return Inflater.inflateRaw(new Inflater(null), bytes);
    }

    /**
     * Inflate bytes with GZIP decompression.
     *
     * @param bytes Compressed bytes.
     * @return Uncompressed bytes.
     */
    public static final byte[] inflateGzip(byte[] bytes) {
        return Inflater.inflateGzip(new Inflater(null), bytes);
    }

    /**
     * Create a hex encoded MD5 digest of the input data.
     *
     * @param input Byte[] input that will be used in calculation.
     * @return byte[] UTF8 bytes of the hex encoded MD5 digest.
     */
    public static byte[] md5(byte[] input) {
        Md5 m = new Md5();
        byte[] out = null;
        try {
            // input must not be null, since its length is read here.
            Md5.update(m, input, input.length);
            // The hex digest is encoded to bytes, so the result is always 32 ASCII bytes.
            out = encodeUtf8(m.getDigestHex());
        } finally {
            // Runs even if update throws, so the instance's buffers are always dropped.
            m.release();
        }
        return out;
    }

}
