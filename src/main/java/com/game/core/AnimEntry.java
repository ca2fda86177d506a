/*
 * Describes one animation listed in the index: the name of its data file and the image or images
 * it draws from. read parses one entry from the shared index stream. prepare gives an
 * AnimatedSprite its images: a single image, or a vertical stack of strip images, for which it
 * works out per region which strip holds it and that strip's top, packed into stripOffsets.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class AnimEntry {
    public int index;
    public String name;
    short imageId;
    String imageName;
    public short[] imageIds;
    public String[] imageNames;
    boolean isSingle = true;

    /**
     * Searches the running height totals for the image whose range holds y, testing lo, hi and the
     * middle each round and narrowing from both sides; with no match it returns 0. With ends {50,
     * 80, 120} and y 90, lo 0 covers 0..49 and fails, hi 2 covers 80..119 and matches, giving 2.
     */
    private int findIndex(int[] ends, int y, int lo, int hi) {
        while (lo <= hi) {
            if (inRange(ends, lo, y)) {
                return lo;
            }
            if (inRange(ends, hi, y)) {
                return hi;
            }
            int mid = (lo + hi) >> 1;
            if (inRange(ends, mid, y)) {
                return mid;
            }
            if (ends[mid] > y) {
                hi = mid - 1;
                lo++;
            } else {
                lo = mid + 1;
                hi--;
            }
        }
        return 0;
    }

    /**
     * With a name, the bank's raw bytes get a chunk replaced by the named resource through
     * GfxUtil; without one, the bank's image is used as is.
     */
    private Image loadImage(short id, String name) {
        ImageBank bank = ImageBank.getInstance();
        Image image;
        if (name != null) {
            image = GfxUtil.replacePaletteChunk(bank.readRaw(id), GfxUtil.loadBytes("/" + name));
        } else {
            image = bank.getImage(id);
        }
        return image;
    }

    private boolean inRange(int[] ends, int index, int y) {
        // Image index covers y from the previous end up to but not including its own end; heights 50
        // and 30 give ranges 0..49 and 50..79.
        int lo = index > 0 ? ends[index - 1] : 0;
        int hi = ends[index];
        return y >= lo && y < hi;
    }

    public void prepare(AnimatedSprite anim) {
        // Only the multi-image path sets flipped, so a single-image entry is loaded again on every
        // call.
        if (!anim.flipped) {
            try {
                if (isSingle) {
                    anim.useImage = true;
                    anim.image = loadImage(imageId, imageName);
                } else {
                    int count = imageIds.length;
                    anim.useImage = false;
                    Image[] images = new Image[count];
                    int[] ends = new int[count];
                    int total = 0;
                    for (int i = 0; i < count; i++) {
                        images[i] = loadImage(imageIds[i], imageNames[i]);
                        // ends holds running totals of the image heights.
                        total += images[i].getHeight();
                        ends[i] = total;
                    }
                    anim.frames = images;
                    AnimData table = anim.frameTable;
                    int frameCount = table.getFrameCount();
                    int[] packed = new int[frameCount];
                    for (int i = 0; i < frameCount; i++) {
                        // With ends {50, 80}, a region at y 60 falls in image 1 and is packed as
                        // (50 << 16) | 1; image 0 stays a plain 0 because its top is 0.
                        packed[i] = findIndex(ends, table.getFrameY(i), 0, count - 1);
                        if (packed[i] > 0) {
                            // store the y offset of the image above the index
                            packed[i] = (ends[packed[i] - 1] << 16) | packed[i];
                        }
                    }
                    anim.stripOffsets = packed;
                    anim.flipped = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void read(DataInputStream in) throws IOException {
        name = in.readUTF();
        // A count of exactly 1 takes the single-image path; any other value, including 0, fills
        // the arrays.
        byte count = in.readByte();
        if (count == 1) {
            imageId = in.readShort();
            if (in.readBoolean()) {
                imageName = in.readUTF();
            }
        } else {
            isSingle = false;
            imageIds = new short[count];
            imageNames = new String[count];
            for (int i = 0; i < count; i++) {
                imageIds[i] = in.readShort();
                if (in.readBoolean()) {
                    imageNames[i] = in.readUTF();
                }
            }
        }
    }
}
