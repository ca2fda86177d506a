package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class PointTextLookup {
    private static PointTextLookup instance;
    private short[] codes;
    private short[] offsets;
    private short[] lengths;
    private char[] chars;

    /**
     * The table is loaded once, on first use, and shared afterwards.
     */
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
     * Any read or decryption error is swallowed, leaving the arrays null.
     */
    private void load() {
        try {
            DataInputStream dataInputStream = GfxUtil.openDataStream(new StringBuffer("/txt").append("_point").append(".dat").toString());
            // The file starts with the byte length of the encrypted block that follows.
            byte[] encrypted = new byte[dataInputStream.readShort()];
            dataInputStream.readFully(encrypted);
            byte[] decrypted = GfxUtil.decryptBytes(encrypted);
            try {
                dataInputStream.close();
            } catch (Exception e) {
            }
            DataInputStream dataInputStream2 = new DataInputStream(new ByteArrayInputStream(decrypted));
            // The decrypted block holds a shared character pool, then one code, offset and length
            // triple per text.
            short readShort = dataInputStream2.readShort();
            this.chars = new char[readShort];
            for (int i = 0; i < readShort; i++) {
                this.chars[i] = dataInputStream2.readChar();
            }
            short readShort2 = dataInputStream2.readShort();
            this.codes = new short[readShort2];
            this.offsets = new short[readShort2];
            this.lengths = new short[readShort2];
            for (int i2 = 0; i2 < readShort2; i2++) {
                this.codes[i2] = dataInputStream2.readShort();
                this.offsets[i2] = dataInputStream2.readShort();
                this.lengths[i2] = dataInputStream2.readShort();
            }
            dataInputStream2.close();
        } catch (Exception e2) {
        }
    }

    public void appendText(short s, StringBuffer stringBuffer) {
        // A negative index means the code has no text, and nothing is appended.
        int index = ShortSortedMap.indexOf(this.codes, s);
        if (index >= 0) {
            short start = this.offsets[index];
            short length = this.lengths[index];
            for (int i = 0; i < length; i++) {
                stringBuffer.append(this.chars[start + i]);
            }
        }
    }

    /**
     * Returns a new copy of the text's characters, or null when the code has no entry.
     */
    public char[] getChars(short s) {
        int index = ShortSortedMap.indexOf(this.codes, s);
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
