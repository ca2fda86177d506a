/*
 * Reads big-endian numbers and length-prefixed strings from a byte array in order, moving one
 * shared cursor forward with each read. setData and reset put the cursor back at the start. No
 * read checks bounds, so reading past the end throws ArrayIndexOutOfBoundsException.
 */
package com.game.core;

public class ByteReader
{
	byte[] data;

	int position;

	public ByteReader()
	{
	}

	public ByteReader(byte[] data)
	{
		setData(data);
	}

	public void reset()
	{
		position = 0;
	}

	public void skip(int count)
	{
		position += count;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		position = 0;
	}

	public byte readByte()
	{
		return data[position++];
	}

	public short readShort()
	{
		// Bytes combine high byte first: 0x01,0x02 gives 0x0102; the short cast keeps the sign, so
		// 0xFF,0xFF gives -1.
		short value = (short) (((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF));
		position += 2;
		return value;
	}

	public int readInt()
	{
		int value = ((data[position] & 0xFF) << 24) | ((data[position + 1] & 0xFF) << 16) | ((data[position + 2] & 0xFF) << 8) | (data[position
				+ 3] & 0xFF);
		position += 4;
		return value;
	}

	public long readLong()
	{
		long value = ((long) (data[position] & 0xFF) << 56) | ((long) (data[position + 1] & 0xFF) << 48) | ((long) (data[position + 2] & 0xFF) << 40)
				| ((long) (data[position + 3] & 0xFF) << 32) | ((long) (data[position + 4] & 0xFF) << 24) | ((long) (data[position + 5] & 0xFF) << 16)
				| ((long) (data[position + 6] & 0xFF) << 8) | ((long) (data[position + 7] & 0xFF));
		position += 8;
		return value;
	}

	// length-prefixed modified UTF-8 string
	public String readString()
	{
		// The prefix counts encoded bytes, not characters.
		short length = readShort();
		StringBuffer result = new StringBuffer();
		int byteIdx = position;
		int endIdx = byteIdx + length;
		while (byteIdx < endIdx)
		{

			byte b = data[byteIdx];
			// The tests run single-byte, then three-byte, then two-byte, because a 1110xxxx lead
			// byte would also pass the 0xC0 test.
			if ((b & 0x80) == 0)
			{
				result.append((char) b);
				byteIdx++;
			}
			else if ((b & 0xE0) == 0xE0)
			{
				char c = (char) (((b & 0x0F) << 12) | ((data[byteIdx + 1] & 0x3F) << 6) | (data[byteIdx + 2] & 0x3F));
				result.append(c);
				byteIdx += 3;
			}
			else if ((b & 0xC0) == 0xC0)
			{
				// Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
				char c = (char) (((b & 0x1F) << 6) | (data[byteIdx + 1] & 0x3F));
				result.append(c);
				byteIdx += 2;
			}
		}
		// The cursor moves by the declared byte length, past the prefix readShort already
		// consumed.
		position += length;
		return result.toString();
	}

	public boolean readBoolean()
	{
		return readByte() == 1;
	}

	public byte nextByte()
	{
		return readByte();
	}
}
