/*
 * Loads text snippets from an encrypted resource and returns the characters stored for a short
 * code. The single lazily created instance loads in its constructor. The decrypted block holds one
 * shared char pool followed by entries of code, start offset and length, and both lookup methods
 * copy that slice out of the pool.
 */
package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class PointTextLookup {
    private static PointTextLookup instance;
    private short[] codes;
    private short[] offsets;
    private short[] lengths;
    private char[] chars;

    public static PointTextLookup getInstance() {
        if (instance == null) {
            instance = new PointTextLookup();
        }
        return instance;
    }

    private PointTextLookup() {
        load();
    }

    /**
     * Any exception ends loading silently, so arrays assigned before it keep their contents and
     * the rest stay null.
     */
    private void load() {
        try {
            DataInputStream fileStream = GfxUtil.openDataStream(new StringBuffer("/txt").append("_point").append(".dat").toString());
            // The leading short gives the byte length of the encrypted block that follows.
            byte[] encrypted = new byte[fileStream.readShort()];
            fileStream.readFully(encrypted);
            byte[] decrypted = GfxUtil.decryptBytes(encrypted);
            // A failure while closing is ignored, since the block has already been read in full.
            try {
                fileStream.close();
            } catch (Exception e) {
            }
            DataInputStream textStream = new DataInputStream(new ByteArrayInputStream(decrypted));
            short charCount = textStream.readShort();
            this.chars = new char[charCount];
            for (int i = 0; i < charCount; i++) {
                this.chars[i] = textStream.readChar();
            }
            short entryCount = textStream.readShort();
            this.codes = new short[entryCount];
            this.offsets = new short[entryCount];
            this.lengths = new short[entryCount];
            // Entry i covers chars[offsets[i]] up to chars[offsets[i] + lengths[i] - 1], so offset
            // 4 with length 3 covers chars 4, 5 and 6.
            for (int entry = 0; entry < entryCount; entry++) {
                this.codes[entry] = textStream.readShort();
                this.offsets[entry] = textStream.readShort();
                this.lengths[entry] = textStream.readShort();
            }
            textStream.close();
        } catch (Exception e) {
        }
    }

    public void appendText(short code, StringBuffer buffer) {
        int index = ShortSortedMap.indexOf(this.codes, code);
        // An unknown code appends nothing and leaves the buffer unchanged.
        if (index >= 0) {
            short start = this.offsets[index];
            short length = this.lengths[index];
            for (int i = 0; i < length; i++) {
                buffer.append(this.chars[start + i]);
            }
        }
    }

    public char[] getChars(short code) {
        int index = ShortSortedMap.indexOf(this.codes, code);
        // Unlike appendText, an unknown code yields null rather than an empty result.
        if (index < 0) {
            return null;
        }
        short start = this.offsets[index];
        short length = this.lengths[index];
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = this.chars[start + i];
        }
        return result;
    }
}
