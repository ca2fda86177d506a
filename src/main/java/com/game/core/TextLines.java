/*
 * Reads a text entry and splits it on '&' into (start, length) pairs kept in lineRanges, then
 * reads an int id and a label.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

public class TextLines {
	public char[] text;
	public int id;
	public String label;
	int[] lineRanges;

	public void read(DataInputStream in) throws IOException {
		this.text = in.readUTF().toCharArray();
		// lines are separated by '&'; store (start, length) pairs
		int[] ranges = new int[10];
		int filled = 0;
		int start = 0;
		int length = 0;
		int n = this.text.length;
		for (int i = 0; i < n; i++) {
			if (this.text[i] == '&') {
				ranges[filled] = start;
				ranges[(filled + 1)] = length;
				filled += 2;
				start = i + 1;
				length = 0;
			} else {
				length++;
			}
		}
		// A trailing '&' adds no empty line, but "&&" records a zero-length one. For example,
		// "ab&cd" gives 0, 2, 3, 2.
		if (length > 0) {
			ranges[filled] = start;
			ranges[(filled + 1)] = length;
			filled += 2;
		}
		this.lineRanges = new int[filled];
		System.arraycopy(ranges, 0, this.lineRanges, 0, filled);
		this.id = in.readInt();
		this.label = in.readUTF();
	}
}
