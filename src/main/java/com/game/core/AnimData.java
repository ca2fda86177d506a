/*
 * Loads one animation's binary description from a stream and draws it piece by piece. The stream
 * holds three sections in a fixed order: a table of image regions (source x, y, width, height), a
 * list of frames (rectangles plus a run of pieces), and a list of parts that map each step to a
 * frame. Every public query first turns a (part, step) pair into a frame index through partStarts
 * and partParams, then reads that frame's flattened data. Drawing needs an AnimatedSprite already
 * set up by AnimEntry.prepare, either with one image or with strip images and stripOffsets.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimData {
    short animId;
    /**
     * One byte per part step, read alongside its frame index; all parts are flattened together, so
     * a step is found at partStarts[part] + step.
     */
    byte[] partIds;
    /**
     * Frame index for each part step, in the same flattened layout as partIds.
     */
    short[] partParams;
    byte[] partCounts;
    short[] partStarts;
    /**
     * All frames' pieces joined end to end, four shorts each; frame i's pieces begin at
     * pieceStarts[i] * 4.
     */
    short[] pieceData;
    byte[] pieceCounts;
    short[] pieceStarts;
    /**
     * One bit per frame, set when that frame carries a short rectangle in altRects; maskB does the
     * same for byteRects.
     */
    int[] maskA;
    int[] maskB;
    short[] altRects;
    byte[] byteRects;
    byte[] frameRects;
    /**
     * Source x,y pair per image region at index region*2; frameSize holds the matching
     * width,height pair.
     */
    public short[] framePos;
    public short[] frameSize;

    /**
     * A load failure is printed and swallowed, so the object can come back with some arrays still
     * null.
     */
    public AnimData(DataInputStream in) {
        try {
            load(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The three reads must follow the stream layout: region table, then frames, then parts; the
     * stream is closed afterwards.
     */
    private void load(DataInputStream in) throws IOException {
        readFramePos(in);
        readFrames(in);
        readParts(in);
        in.close();
    }

    /**
     * Each value is stored as a short but only its low byte is kept, so one call consumes eight
     * bytes of input.
     */
    private void readBytes4(DataInputStream in, byte[] values, int offset) throws IOException {
        values[offset + 0] = (byte) in.readShort();
        values[offset + 1] = (byte) in.readShort();
        values[offset + 2] = (byte) in.readShort();
        values[offset + 3] = (byte) in.readShort();
    }

    private void readShorts4(DataInputStream in, short[] values, int offset) throws IOException {
        values[offset + 0] = in.readShort();
        values[offset + 1] = in.readShort();
        values[offset + 2] = in.readShort();
        values[offset + 3] = in.readShort();
    }

    /**
     * offset points into pieceData, four shorts per piece: frame index, transform, dx, dy.
     */
    private void drawFrame(Graphics g, int offset, int x, int y, AnimatedSprite anim) {
        short frame = pieceData[offset + 0];
        short transform = pieceData[offset + 1];
        short dx = pieceData[offset + 2];
        short dy = pieceData[offset + 3];
        // 255 marks an empty piece
        if (dx != 255 && dy != 255) {
            // Transform 0 and any value outside 1..7 keep the default of 20; the size is handed to
            // GfxUtil.drawImageRegion together with the transform.
            int regionSize = 20;
            switch (transform) {
                case 1: regionSize = 36; break;
                case 2: regionSize = 24; break;
                case 3: regionSize = 40; break;
                case 4: regionSize = 20; break;
                case 5: regionSize = 24; break;
                case 6: regionSize = 36; break;
                case 7: regionSize = 40; break;
            }
            // Two entries per region, so frame 3 reads framePos[6] and framePos[7].
            int slot = frame << 1;
            if (anim.useImage) {
                Image image = anim.image;
                short srcX = framePos[slot];
                short srcY = framePos[slot + 1];
                // Masking reads the stored sizes as unsigned, so a stored -1 becomes 65535.
                int width = frameSize[slot] & 0xFFFF;
                int height = frameSize[slot + 1] & 0xFFFF;
                GfxUtil.drawImageRegion(g, image, srcX, srcY, width, height, transform, dx + x, dy + y, regionSize);
            } else {
                // low 16 bits: image index, high 16 bits: y offset of that image
                int stripIndex = anim.stripOffsets[frame] & 0xFFFF;
                int stripTop = (anim.stripOffsets[frame] >> 16) & 0xFFFF;
                // Source y becomes relative to the strip image: a region at y 130 in a strip whose
                // top is 80 is drawn from y 50 of that strip.
                int srcY = framePos[slot + 1] - stripTop;
                Image image = anim.frames[stripIndex];
                int width = (0xFFFF & frameSize[slot]);
                int height = (0xFFFF & frameSize[slot + 1]);
                // Skipped when the strip image is missing or its width is below the source x.
                if (anim.frames[stripIndex] != null && anim.frames[stripIndex].getWidth() >= framePos[slot]) {
                    GfxUtil.drawImageRegion(g, image, framePos[slot], srcY, width, height, transform, dx + x, dy + y, regionSize);
                }
            }
        }
    }

    private void readByteRect(byte[] values, int index, Rect rect) {
        // Four values per entry, so index 5 reads values[20] to values[23].
        int base = index << 2;
        rect.set(values[base + 0], values[base + 1], values[base + 2], values[base + 3]);
    }

    private void readShortRect(short[] values, int index, Rect rect) {
        int base = index << 2;
        rect.set(values[base + 0], values[base + 1], values[base + 2], values[base + 3]);
    }

    private boolean isBitSet(int[] bits, int index) {
        // index >> 5 picks the 32-bit word and index & 31 the bit; index 37 tests bit 5 of word 1.
        return ((bits[index >> 5] >> (index & 31)) & 1) != 0;
    }

    /**
     * Turns a part step into a frame index through the flattened partParams.
     */
    private int getPartParam(int part, int frame) {
        short start = partStarts[part];
        return partParams[start + frame];
    }

    private void readFramePos(DataInputStream in) throws IOException {
        short count = in.readShort();
        // Room for an x,y pair and a width,height pair per region.
        int length = count << 1;
        framePos = new short[length];
        frameSize = new short[length];
        for (int i = 0; i < count; i++) {
            int pos = i << 1;
            framePos[pos] = in.readShort();
            framePos[pos + 1] = in.readShort();
            frameSize[pos] = (short) (in.readShort() & 0xFFFF);
            frameSize[pos + 1] = (short) (in.readShort() & 0xFFFF);
        }
    }

    private void setBit(int[] bits, int index) {
        int word = index >> 5;
        bits[word] = bits[word] | (1 << (index & 31));
    }

    private void readFrames(DataInputStream in) throws IOException {
        short count = in.readShort();
        pieceCounts = new byte[count];
        pieceStarts = new short[count];
        // One word per 32 frames plus one, so 0 frames get one word and 32 frames get two.
        int maskLength = (count >> 5) + 1;
        maskA = new int[maskLength];
        maskB = new int[maskLength];
        altRects = new short[count << 2];
        byteRects = new byte[count << 2];
        frameRects = new byte[count << 2];
        // Each frame's pieces go into a temporary array because the total is known only after
        // every count is read; the second loop copies them into one flat pieceData.
        short[][] pieces = new short[count][];
        short pieceStart = 0;
        int total = 0;
        for (int i = 0; i < count; i++) {
            int base = i << 2;
            readBytes4(in, frameRects, base);
            boolean hasAltRect = in.readBoolean();
            if (hasAltRect) {
                setBit(maskA, i);
            }
            if (hasAltRect) {
                readShorts4(in, altRects, base);
            }
            boolean hasByteRect = in.readBoolean();
            if (hasByteRect) {
                setBit(maskB, i);
            }
            if (hasByteRect) {
                readBytes4(in, byteRects, base);
            }
            short pieceCount = in.readShort();
            // Only the low 8 bits of the count are kept for paint.
            pieceCounts[i] = (byte) (pieceCount & 255);
            // Starts are counted in pieces, not shorts; paint multiplies by four.
            pieceStarts[i] = pieceStart;
            pieceStart = (short) (pieceStart + pieceCount);
            short[] piece = new short[pieceCount << 2];
            pieces[i] = piece;
            total += pieceCount << 2;
            for (int j = 0; j < pieceCount; j++) {
                int slot = j << 2;
                piece[slot] = in.readShort();
                // The transform is stored as a single byte, while frame, dx and dy are shorts.
                piece[slot + 1] = in.readByte();
                piece[slot + 2] = in.readShort();
                piece[slot + 3] = in.readShort();
            }
        }
        pieceData = new short[total];
        int pos = 0;
        for (int i = 0; i < count; i++) {
            int len = pieces[i].length;
            for (int k = 0; k < len; k++) {
                pieceData[pos] = pieces[i][k];
                pos++;
            }
        }
    }

    private void readParts(DataInputStream in) throws IOException {
        short count = in.readShort();
        partCounts = new byte[count];
        partStarts = new short[count];
        // Each part gets a partCount-by-2 array made through reflection: column 0 holds the id
        // byte, column 1 the frame index.
        short[][][] entries = new short[count][][];
        short total = 0;
        for (int i = 0; i < count; i++) {
            // The part name is read only to advance the stream.
            in.readUTF();
            int[] dims = new int[2];
            short partCount = in.readShort();
            partCounts[i] = (byte) (partCount & 255);
            partStarts[i] = total;
            dims[0] = partCount;
            dims[1] = 2;
            total = (short) (total + partCount);
            entries[i] = (short[][]) Array.newInstance(short.class, dims);
            for (int j = 0; j < partCount; j++) {
                entries[i][j][0] = in.readByte();
                entries[i][j][1] = in.readShort();
            }
        }
        // Second pass copies the per-part arrays into the flat partIds and partParams at each
        // part's start.
        partParams = new short[total];
        partIds = new byte[total];
        for (int i = 0; i < count; i++) {
            short len = partCounts[i];
            short start = partStarts[i];
            for (int j = 0; j < len; j++) {
                partIds[start + j] = (byte) (entries[i][j][0] & 255);
                partParams[start + j] = entries[i][j][1];
            }
        }
    }

    public int getFrameCount() {
        // Two entries per region, so half the length is the region count.
        return frameSize.length >> 1;
    }

    /**
     * The y of a region; AnimEntry uses it to find which strip image holds each region.
     */
    public int getFrameY(int frame) {
        return framePos[(frame << 1) + 1];
    }

    public int getPartIndex(int part, int frame) {
        short start = partStarts[part];
        return partIds[start + frame];
    }

    public Rect getFrameRect(int part, int frame, Rect rect) {
        int param = getPartParam(part, frame);
        readByteRect(frameRects, param, rect);
        return rect;
    }

    public void paint(Graphics g, int part, int frame, int x, int y, AnimatedSprite anim) {
        int param = getPartParam(part, frame);
        // pieceStarts counts pieces, so shifting by 2 gives the offset in shorts within pieceData.
        int offset = pieceStarts[param] << 2;
        byte pieceCount = pieceCounts[param];
        for (int k = 0; k < pieceCount; k++) {
            drawFrame(g, offset, x, y, anim);
            offset += 4;
        }
    }

    public int getPartCount(int part) {
        // A part index at or past the end yields 0 instead of throwing.
        return part >= partCounts.length ? 0 : partCounts[part];
    }

    /**
     * Fills the caller's rect from byteRects when the frame's maskB bit is set, otherwise resets
     * it; the same rect is returned, so nothing is allocated.
     */
    public Rect getAltRect(int part, int frame, Rect rect) {
        int param = getPartParam(part, frame);
        if (!isBitSet(maskB, param)) {
            rect.reset();
        } else {
            readByteRect(byteRects, param, rect);
        }
        return rect;
    }

    /**
     * Fills the caller's rect from the four shorts in altRects when the frame's maskA bit is set,
     * otherwise resets it.
     */
    public Rect getShortRect(int part, int frame, Rect rect) {
        int param = getPartParam(part, frame);
        if (!isBitSet(maskA, param)) {
            rect.reset();
        } else {
            readShortRect(altRects, param, rect);
        }
        return rect;
    }
}
