/*
 * Computes the MD5 digest of a byte array and returns it as 32 lowercase hex characters. hash
 * resets the four-word state and the bit count, then passes the whole message to update. update
 * buffers bytes and runs processBlock on every full 64-byte block. finish then appends the padding
 * and the 64-bit length and encodes the state into digest. All work uses the fields of one shared
 * instance, so a hash call must finish before another begins on any thread. Words are held in
 * longs, and each step casts to int, so only the low 32 bits carry meaning.
 */
package com.game.core;

public class Md5Digest {
	private static Md5Digest instance = new Md5Digest();

	/**
	 * One 0x80 byte followed by zeros; finish takes only as many bytes from the front as the
	 * padding needs.
	 */
	final static byte[] PADDING = { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Four chaining words; only the low 32 bits of each are written into digest.
	 */
	private long[] state;
	/**
	 * Message length in bits, low word first; update adds to it and finish writes both words as
	 * the 8-byte length.
	 */
	private long[] bitCount;
	/**
	 * Holds the bytes of an unfinished block between update calls.
	 */
	private byte[] buffer;
	private byte[] digest;

	private Md5Digest() {
		state = new long[4];
		bitCount = new long[2];
		buffer = new byte[64];
		digest = new byte[16];

		reset();
	}

	private long funcF(long x, long y, long z) {
		return (x & y) | (~x & z);
	}

	/**
	 * The int cast keeps the sum modulo 2^32, the two shifts rotate it left by s_j bits, and b is
	 * added; the result may leave the 32-bit range, which the next cast discards.
	 */
	private long stepF(long a, long b, long c, long d, long m_j, long s_j,
			long t_i) {
		int sum = (int) (a + funcF(b, c, d) + m_j + t_i);
		return (sum >>> (int) (32L - s_j) | sum << (int) s_j) + b;
	}

	public static Md5Digest getInstance() {
		return instance;
	}

	private void update(byte[] msgBytes, int count) {
		int startBlock = 0;
		byte[] partialBlock = new byte[64];
		// index is the number of bytes already waiting in buffer, e.g. 6 after 70 bytes have been
		// fed.
		int index = (int) (bitCount[0] >>> 3) & 0x3f;
		bitCount[0] += (count << 3);
		if (bitCount[0] < count << 3) {
			++bitCount[1];
		}
		bitCount[1] += (count >>> 29);
		// With 10 bytes buffered and count 100, offset is 54: those 54 bytes complete the waiting
		// block, the loop runs no full block (54 + 63 is not below 100), and the last 46 bytes go
		// to buffer at index 0.
		int offset = 64 - index;
		if (count >= offset) {
			copyBytes(buffer, msgBytes, index, 0, offset);
			processBlock(buffer);
			for (startBlock = offset; startBlock + 63 < count; startBlock += 64) {
				copyBytes(partialBlock, msgBytes, 0, startBlock, 64);
				processBlock(partialBlock);
			}
			index = 0;
		}

		// When count is below offset nothing was processed, startBlock stays 0, and the whole
		// input is appended after the waiting bytes.
		copyBytes(buffer, msgBytes, index, startBlock, count - startBlock);
	}

	private void copyBytes(byte[] buff, byte[] msgBytes, int dstPos,
			int srcPos, int len) {
		for (int i = 0; i < len; i++) {
			buff[dstPos + i] = msgBytes[srcPos + i];
		}
	}

	/**
	 * Writes each word as four little-endian bytes; len must be a multiple of 4 and at most four
	 * times src.length.
	 */
	private void encodeLongs(byte[] dst, long[] src, int len) {
		for (int i = 0, j = 0; i < len; j++) {
			dst[i++] = (byte) (src[j] & 0xffL);
			dst[i++] = (byte) (src[j] >>> 8 & 0xffL);
			dst[i++] = (byte) (src[j] >>> 16 & 0xffL);
			dst[i++] = (byte) (src[j] >>> 24 & 0xffL);
		}
	}

	/**
	 * Reads four little-endian bytes per word; unsignedByte stops sign extension, so a 0xFF byte
	 * adds 255 rather than -1.
	 */
	private void decodeBytes(long[] dst, byte[] src, int len) {
		int j = 0;
		for (int i = 0; i < len; ++j) {
			dst[j] = unsignedByte(src[i++]);
			dst[j] |= unsignedByte(src[i++]) << 8;
			dst[j] |= unsignedByte(src[i++]) << 16;
			dst[j] |= unsignedByte(src[i++]) << 24;
		}
	}

	private long funcG(long x, long y, long z) {
		return (x & z) | (y & ~z);
	}

	private long stepG(long a, long b, long c, long d, long m_j, long s_j,
			long t_i) {
		int sum = (int) (a + funcG(b, c, d) + m_j + t_i);
		return (sum >>> (int) (32L - s_j) | sum << (int) s_j) + b;
	}

	/**
	 * Sets the standard MD5 initial words and a zero length; hash calls it first so earlier
	 * results do not carry over.
	 */
	private void reset() {
		bitCount[0] = bitCount[1] = 0L;
		state[0] = 1732584193L;
		state[1] = 4023233417L;
		state[2] = 2562383102L;
		state[3] = 271733878L;
	}

	/**
	 * Mixes one 64-byte block into state through four rounds of 16 steps. Each round has its own
	 * boolean function, message-word order, shift amounts and constants, and the final words are
	 * added to the previous state.
	 */
	private void processBlock(byte[] buff) {
		long a = state[0];
		long b = state[1];
		long c = state[2];
		long d = state[3];

		long[] buffInt = new long[16];
		decodeBytes(buffInt, buff, 64);

		// ROUND 1
		a = stepF(a, b, c, d, buffInt[0], 7, 0xd76aa478L);
		d = stepF(d, a, b, c, buffInt[1], 12, 0xe8c7b756L);
		c = stepF(c, d, a, b, buffInt[2], 17, 0x242070db);
		b = stepF(b, c, d, a, buffInt[3], 22, 0xc1bdceeeL);
		a = stepF(a, b, c, d, buffInt[4], 7, 0xf57c0fafL);
		d = stepF(d, a, b, c, buffInt[5], 12, 0x4787c62a);
		c = stepF(c, d, a, b, buffInt[6], 17, 0xa8304613L);
		b = stepF(b, c, d, a, buffInt[7], 22, 0xfd469501L);
		a = stepF(a, b, c, d, buffInt[8], 7, 0x698098d8);
		d = stepF(d, a, b, c, buffInt[9], 12, 0x8b44f7afL);
		c = stepF(c, d, a, b, buffInt[10], 17, 0xffff5bb1L);
		b = stepF(b, c, d, a, buffInt[11], 22, 0x895cd7beL);
		a = stepF(a, b, c, d, buffInt[12], 7, 0x6b901122);
		d = stepF(d, a, b, c, buffInt[13], 12, 0xfd987193L);
		c = stepF(c, d, a, b, buffInt[14], 17, 0xa679438eL);
		b = stepF(b, c, d, a, buffInt[15], 22, 0x49b40821L);

		// ROUND 2
		a = stepG(a, b, c, d, buffInt[1], 5, 0xf61e2562L);
		d = stepG(d, a, b, c, buffInt[6], 9, 0xc040b340L);
		c = stepG(c, d, a, b, buffInt[11], 14, 0x265e5a51);
		b = stepG(b, c, d, a, buffInt[0], 20, 0xe9b6c7aaL);
		a = stepG(a, b, c, d, buffInt[5], 5, 0xd62f105dL);
		d = stepG(d, a, b, c, buffInt[10], 9, 0x02441453);
		c = stepG(c, d, a, b, buffInt[15], 14, 0xd8a1e681L);
		b = stepG(b, c, d, a, buffInt[4], 20, 0xe7d3fbc8L);
		a = stepG(a, b, c, d, buffInt[9], 5, 0x21e1cde6);
		d = stepG(d, a, b, c, buffInt[14], 9, 0xc33707d6L);
		c = stepG(c, d, a, b, buffInt[3], 14, 0xf4d50d87L);
		b = stepG(b, c, d, a, buffInt[8], 20, 0x455a14edL);
		a = stepG(a, b, c, d, buffInt[13], 5, 0xa9e3e905L);
		d = stepG(d, a, b, c, buffInt[2], 9, 0xfcefa3f8L);
		c = stepG(c, d, a, b, buffInt[7], 14, 0x676f02d9);
		b = stepG(b, c, d, a, buffInt[12], 20, 0x8d2a4c8aL);

		// ROUND 3
		a = stepH(a, b, c, d, buffInt[5], 4, 0xfffa3942L);
		d = stepH(d, a, b, c, buffInt[8], 11, 0x8771f681L);
		c = stepH(c, d, a, b, buffInt[11], 16, 0x6d9d6122);
		b = stepH(b, c, d, a, buffInt[14], 23, 0xfde5380cL);
		a = stepH(a, b, c, d, buffInt[1], 4, 0xa4beea44L);
		d = stepH(d, a, b, c, buffInt[4], 11, 0x4bdecfa9);
		c = stepH(c, d, a, b, buffInt[7], 16, 0xf6bb4b60L);
		b = stepH(b, c, d, a, buffInt[10], 23, 0xbebfbc70L);
		a = stepH(a, b, c, d, buffInt[13], 4, 0x289b7ec6);
		d = stepH(d, a, b, c, buffInt[0], 11, 0xeaa127faL);
		c = stepH(c, d, a, b, buffInt[3], 16, 0xd4ef3085L);
		b = stepH(b, c, d, a, buffInt[6], 23, 0x04881d05);
		a = stepH(a, b, c, d, buffInt[9], 4, 0xd9d4d039L);
		d = stepH(d, a, b, c, buffInt[12], 11, 0xe6db99e5L);
		c = stepH(c, d, a, b, buffInt[15], 16, 0x1fa27cf8);
		b = stepH(b, c, d, a, buffInt[2], 23, 0xc4ac5665L);

		// ROUND 4
		a = stepI(a, b, c, d, buffInt[0], 6, 0xf4292244L);
		d = stepI(d, a, b, c, buffInt[7], 10, 0x432aff97);
		c = stepI(c, d, a, b, buffInt[14], 15, 0xab9423a7L);
		b = stepI(b, c, d, a, buffInt[5], 21, 0xfc93a039L);
		a = stepI(a, b, c, d, buffInt[12], 6, 0x655b59c3);
		d = stepI(d, a, b, c, buffInt[3], 10, 0x8f0ccc92L);
		c = stepI(c, d, a, b, buffInt[10], 15, 0xffeff47dL);
		b = stepI(b, c, d, a, buffInt[1], 21, 0x85845dd1L);
		a = stepI(a, b, c, d, buffInt[8], 6, 0x6fa87e4f);
		d = stepI(d, a, b, c, buffInt[15], 10, 0xfe2ce6e0L);
		c = stepI(c, d, a, b, buffInt[6], 15, 0xa3014314L);
		b = stepI(b, c, d, a, buffInt[13], 21, 0x4e0811a1);
		a = stepI(a, b, c, d, buffInt[4], 6, 0xf7537e82L);
		d = stepI(d, a, b, c, buffInt[11], 10, 0xbd3af235L);
		c = stepI(c, d, a, b, buffInt[2], 15, 0x2ad7d2bb);
		b = stepI(b, c, d, a, buffInt[9], 21, 0xeb86d391L);

		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}

	private long funcH(long x, long y, long z) {
		return x ^ y ^ z;
	}

	private long stepH(long a, long b, long c, long d, long m_j, long s_j,
			long t_i) {
		int sum = (int) (a + funcH(b, c, d) + m_j + t_i);
		return (sum >>> (int) (32L - s_j) | sum << (int) s_j) + b;
	}

	/**
	 * The bit count is encoded before padding so the padding bytes are not counted. Padding brings
	 * the length to byte 56 of a block before the 8 length bytes: a 3-byte message gets 53 bytes,
	 * while one ending at index 60 gets 60 bytes and spills into a second block.
	 */
	private void finish() {
		byte[] bits = new byte[8];
		encodeLongs(bits, bitCount, 8);
		int index = (int) (bitCount[0] >>> 3) & 0x3f;
		int padLen = index < 56 ? 56 - index : 120 - index;
		update(PADDING, padLen);
		update(bits, 8);
		encodeLongs(digest, state, 16);
	}

	private long funcI(long x, long y, long z) {
		return (x | ~z) ^ y;
	}

	private long stepI(long a, long b, long c, long d, long m_j, long s_j,
			long t_i) {
		int sum = (int) (a + funcI(b, c, d) + m_j + t_i);
		return (sum >>> (int) (32L - s_j) | sum << (int) s_j) + b;
	}

	/**
	 * Returns the byte as 0 to 255, e.g. (byte) 0x80 gives 128.
	 */
	public long unsignedByte(byte data) {
		return data < 0 ? data & 0xff : data;
	}

	/**
	 * The input must not be null; an empty array is valid and yields the empty-message digest.
	 */
	public String hash(byte[] msgBytes) {
		reset();
		update(msgBytes, msgBytes.length);
		finish();

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 16; i++) {
			sb.append(byteToHex(digest[i]));
		}
		return sb.toString();
	}

	public String byteToHex(byte b) {
		char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		// The byte is sign-extended before the shift, so both nibbles are masked: (byte) 0xAB
		// gives 'a' then 'b'.
		char[] array = { hexDigit[(b >>> 4) & 0x0F], hexDigit[b & 0x0F] };
		return new String(array);
	}
}
