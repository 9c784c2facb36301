/*
 * In-place block cipher over 32-bit words, each held in a long and masked to 0..2^32-1 to emulate
 * unsigned arithmetic. The word routine encrypts with a positive count and decrypts with a
 * negative one, using a 4-word key. The byte[] methods zero-pad to whole words, convert bytes to
 * words, run the routine and convert back. bitConverter true means least significant byte first.
 */
package com.tordefen.mobile.cobraserverlibrary.helpers;

public class XXTEACrypterDecrypter {
    /**
     * Returns 0 after changing v in place, or 1 without touching v when the count is -1, 0 or 1. v
     * needs |_n| entries and k at least 4, because ((i & 3) ^ e) is always 0..3.
     */
    public static int crypt(long[] v, int _n, long[] k) {
        final long DELTA = 0x9e3779b9L;
        final long MASK = 0xffffffffL;

        long y = v[0];
        long z;
        long sum = 0;
        long e;

        int q;

        int i, n;

        if (_n > 1) {          /* Coding Part */
            n = _n - 1;
            z = v[n] & MASK;
            // Fewer words get more rounds: 2 words run 32 rounds, 4 words 19, and 53 or more words
            // only 6.
            q = 6 + 52 / _n;
            while (q-- > 0) {
                sum = ((sum & MASK) + DELTA) & MASK;
                // e is bits 2-3 of the running sum. XORed with the word index, it picks the key
                // word for each step.
                e = (sum >> 2) & 3L & MASK;
                for (i = 0; i < n; i++) {
                    // Each word mixes its right neighbour y, not yet updated this round, with its
                    // left neighbour z, already updated, so changes spread along the array.
                    y = v[i + 1] & MASK;
                    v[i] = (v[i] + ((((z >> 5) & MASK) ^ (y << 2 & MASK)) & MASK)) & MASK;
                    v[i] = (v[i] + (((y >> 3) & MASK) ^ (z << 4 & MASK) ^ ((sum & MASK) ^ (y & MASK)))) & MASK;
                    v[i] = (v[i] + ((k[(int) (((i & 3) ^ e) & MASK)] ^ (z & MASK)) & MASK)) & MASK;
                    z = v[i] & MASK;
                }
                // The last word wraps around and uses the updated v[0] as its right neighbour. i
                // equals n here, so its key index uses n & 3.
                y = v[0];
                v[n] = (v[n] + (((z >> 5) & MASK) ^ (y << 2 & MASK))) & MASK;
                v[n] = (v[n] + (((y >> 3) & MASK) ^ (z << 4 & MASK) ^ ((y ^ sum) & MASK))) & MASK;
                v[n] = (v[n] + (k[(int) (((i & 3) ^ e) & MASK)] ^ (z & MASK))) & MASK;
                z = v[n] & MASK;
            }
            return 0;
        } else if (_n < -1) {   /* Decoding Part */
            n = -_n;
            // Decoding starts at the sum encoding ended with and steps it back by one step per
            // round. It ends at 0, so exactly q rounds run.
            q = 6 + 52 / n;
            // q * DELTA, with DELTA taken as a signed 32-bit value
            sum = q * -1640531527L;
            while (sum != 0) {
                e = (sum >> 2) & 3L & MASK;
                // Words are undone from last to first. z is the left neighbour, still encrypted,
                // and y is the neighbour just restored, or v[0] for the last word.
                for (i = n - 1; i > 0; i--) {
                    z = v[i - 1] & MASK;
                    v[i] = (v[i] - (((z >> 5) & MASK) ^ (y << 2 & MASK))) & MASK;
                    // The unmasked shifts and the negative first sum only add bits above bit 31,
                    // which subtraction modulo 2^32 then masked ignores.
                    v[i] = (v[i] - ((y >> 3) ^ (z << 4) ^ (y ^ sum))) & MASK;
                    v[i] = (v[i] - (k[(int) (((i & 3) ^ e) & MASK)] ^ (z & MASK))) & MASK;
                    y = v[i] & MASK;
                }
                z = v[n - 1] & MASK;
                v[0] = (v[0] - (((z >> 5) & MASK) ^ (y << 2 & MASK))) & MASK;
                v[0] = (v[0] - (((y >> 3) & MASK) ^ (z << 4 & MASK) ^ ((y ^ sum) & MASK))) & MASK;
                // i is 0 after the loop, matching the key index encoding used for the first word.
                v[0] = (v[0] - ((z & MASK) ^ k[(int) (((i & 3) ^ e) & MASK)])) & MASK;
                y = v[0] & MASK;
                sum = ((sum & MASK) - DELTA) & MASK;
            }
            return 0;
        } else {              /* Invalid length */
            return 1;
        }
    }

    public static int decrypt(long[] v, int n, long[] k) {
        return crypt(v, -n, k);
    }

    /**
     * Zero-pads the data, so 5 bytes become 2 words (8 bytes), and returns the padded length. The
     * original size is not kept, and the key's first 16 bytes form the 4 key words.
     */
    public static byte[] crypt(byte[] data, byte[] key, boolean bitConverter) {
        int lengthPadded = (data.length + 3) / 4;
        byte[] data2 = new byte[lengthPadded * 4];
        System.arraycopy(data, 0, data2, 0, data.length);
        long[] vl = byteArrayToIntArray(data2, 0, lengthPadded, bitConverter);
        crypt(vl, lengthPadded, byteArrayToIntArray(key, 0, 4, bitConverter));

        byte[] result = intArrayToByteArray(vl, 0, lengthPadded, bitConverter);
        return result;
    }

    /**
     * data's length must be a multiple of 4, such as crypt's output, or reading the last word
     * throws ArrayIndexOutOfBoundsException. Any padding stays in the result.
     */
    public static byte[] decrypt(byte[] data, byte[] key, boolean bitConverter) {
        int lengthPadded = (data.length + 3) / 4;

        long[] v = byteArrayToIntArray(data, 0, lengthPadded, bitConverter);
        decrypt(v, lengthPadded, byteArrayToIntArray(key, 0, 4, bitConverter));

        byte[] result = intArrayToByteArray(v, 0, lengthPadded, bitConverter);
        return result;
    }

    /**
     * Byte order conversion
     * ---------------------
     */

    public static void intToByteArray(long intvalue, boolean bitConverter, byte[] buffer, int destOffset) {
        // With true, 0x11223344 becomes 44 33 22 11; with false, 11 22 33 44. Only the low 32 bits
        // are stored.
        if (bitConverter) {
            buffer[destOffset] = (byte) ((intvalue & 0xff) & 0xFF);
            buffer[destOffset + 1] = (byte) (((intvalue >> 8) & 0xff) & 0xFF);
            buffer[destOffset + 2] = (byte) (((intvalue >> 16) & 0xff) & 0xFF);
            buffer[destOffset + 3] = (byte) (((intvalue >> 24) & 0xff) & 0xFF);
        } else {
            buffer[destOffset + 3] = (byte) ((intvalue & 0xff) & 0xFF);
            buffer[destOffset + 2] = (byte) (((intvalue >> 8) & 0xff) & 0xFF);
            buffer[destOffset + 1] = (byte) (((intvalue >> 16) & 0xff) & 0xFF);
            buffer[destOffset] = (byte) (((intvalue >> 24) & 0xff) & 0xFF);
        }
    }

    /**
     * Masking each byte with 0xFF stops sign extension, so a byte 0x80 adds 0x80 rather than -128,
     * and the result stays in 0..2^32-1.
     */
    public static long byteArrayToInt(byte[] buffer, int offset, boolean bitConverter) {
        long accm = 0;
        if (bitConverter) {
            int shift = 0;
            accm += ((long) (((long) buffer[offset + 0]) & 0xFF)) << shift;
            shift = 8;
            accm += ((long) (((long) buffer[offset + 1]) & 0xFF)) << shift;
            shift = 16;
            accm += ((long) (((long) buffer[offset + 2]) & 0xFF)) << shift;
            shift = 24;
            accm += ((long) (((long) buffer[offset + 3]) & 0xFF)) << shift;
        } else {
            int shift = 0;
            accm += ((long) (((long) buffer[offset + 3]) & 0xFF)) << shift;
            shift = 8;
            accm += ((long) (((long) buffer[offset + 2]) & 0xFF)) << shift;
            shift = 16;
            accm += ((long) (((long) buffer[offset + 1]) & 0xFF)) << shift;
            shift = 24;
            accm += ((long) (((long) buffer[offset]) & 0xFF)) << shift;
        }
        return accm;
    }

    /**
     * buffer must hold offset + 4*count bytes.
     */
    public static long[] byteArrayToIntArray(byte[] buffer, int offset, int count, boolean bitConverter) {
        long[] result = new long[count];

        for (int i = 0; i < count; i++) {
            result[i] = byteArrayToInt(buffer, offset + i * 4, bitConverter);
        }

        return result;
    }

    public static byte[] intArrayToByteArray(long[] buffer, int offset, int count, boolean bitConverter) {
        byte[] result = new byte[count * 4];

        for (int i = 0; i < count; i++) {
            intToByteArray(buffer[offset + i], bitConverter, result, i * 4);
        }

        return result;
    }

    public static void intArrayToByteArray(long[] buffer, int offset, int count, boolean bitConverter, byte[] destBuffer, int destOffset) {
        for (int i = 0; i < count; i++) {
            intToByteArray(buffer[offset + i], bitConverter, destBuffer, destOffset + i * 4);
        }
    }

    public static byte[] intToByteArray(long intvalue, boolean bitConverter) {

        byte[] buffer = new byte[4];

        if (bitConverter) {
            buffer[0] = (byte) ((intvalue & 0xff) & 0xFF);
            buffer[1] = (byte) (((intvalue >> 8) & 0xff) & 0xFF);
            buffer[2] = (byte) (((intvalue >> 16) & 0xff) & 0xFF);
            buffer[3] = (byte) (((intvalue >> 24) & 0xff) & 0xFF);
        } else {
            buffer[3] = (byte) ((intvalue & 0xff) & 0xFF);
            buffer[2] = (byte) (((intvalue >> 8) & 0xff) & 0xFF);
            buffer[1] = (byte) (((intvalue >> 16) & 0xff) & 0xFF);
            buffer[0] = (byte) (((intvalue >> 24) & 0xff) & 0xFF);
        }

        return buffer;
    }

}
