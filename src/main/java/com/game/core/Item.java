/*
 * Holds one item definition read from a data stream: id, name, description, kind, price, quality,
 * an opaque payload and an optional icon rectangle. Every item draws its icon from one shared
 * image (id 66), which read loads on first use, cutting out the rectangle given by drawX, drawY,
 * frameWidth and frameHeight. getValue recomputes the price for ids 4 to 7 from ItemInstance slot
 * fields and halves it when ItemInstance.enabled is set.
 */
package com.game.core;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Item {
    /**
     * Shared by all items and loaded once, by the first read that finds an icon record.
     */
    static Image iconImage;
    static Image frameImage;
    public char[] descChars;
    char[] nameChars;
    byte[] payload;
    private int value;
    int drawX;
    int drawY;
    public int frameWidth;
    public int frameHeight;
    public int category;
    public int quality;
    public short id = 0;
    public byte itemKind = 0;

    /**
     * Maps a kind number to its label; 7 and anything outside 0-10 give null.
     */
    public static String typeName(int typeId) {
        switch (typeId) {
            case 0:
                return "普通物品";
            case 1:
                return "武器";
            case 2:
                return "防具";
            case 3:
                return "头盔";
            case 4:
                return "护臂";
            case 5:
                return "护靴";
            case 6:
                return "武将卡";
            case 8:
                return "宝石";
            case 9:
                return "材料";
            case 10:
                return "图纸";
            default:
                return null;
        }
    }

    public void read(DataInputStream in) {
        try {
            this.id = in.readShort();
            this.nameChars = in.readUTF().toCharArray();
            this.descChars = in.readUTF().toCharArray();
            // The single byte read feeds both category and itemKind, and itemKind holds its byte
            // cast.
            this.itemKind = (byte) (this.category = in.read());
            // Masked to 0-65535 so the stored short is read as unsigned, e.g. a raw -1 becomes
            // 65535.
            this.value = in.readShort() & 65535;
            this.quality = in.read();
            this.payload = new byte[in.readShort()];
            in.readFully(this.payload);
            // The icon record is optional and its first short is skipped; without the record,
            // drawX, drawY and the frame size stay 0.
            if (in.readBoolean()) {
                in.readShort();
                if (iconImage == null) {
                    iconImage = ImageBank.getInstance().getImage((short) 66);
                }
                if (frameImage == null) {
                    frameImage = ImageBank.getInstance().getImage((short) 216);
                }
                this.drawX = in.readShort();
                this.drawY = in.readShort();
                this.frameWidth = in.readShort();
                this.frameHeight = in.readShort();
            }
        } catch (Exception e) {
            // Errors are printed and leave the later fields at whatever they held before.
            e.printStackTrace();
        }
    }

    public void draw(Graphics g, int x, int y) {
        if (iconImage != null) {
            // Anchor 20 is TOP|LEFT in MIDP Graphics, so (x, y) is the icon's top-left corner.
            GfxUtil.drawImageRegion(g, iconImage, this.drawX, this.drawY, this.frameWidth, this.frameHeight, 0, x, y, 20);
        }
    }

    public boolean isEquipped() {
        // Kinds 1 to 5 are the equipment labels in typeName, from weapon through boots.
        return this.itemKind >= 1 && this.itemKind < 6;
    }

    public int getValue() {
        // E.g. id 4 with ItemInstance.slotA at 3 gives 3*100+500 = 800, or 400 when
        // ItemInstance.enabled is set; other ids keep the value read from the stream, and the
        // recomputed value is stored back in value.
        switch (this.id) {
            case 4:
                this.value = (ItemInstance.slotA * 100) + 500;
                break;
            case 5:
                this.value = (ItemInstance.slotB * 100) + 500;
                break;
            case 6:
                this.value = (ItemInstance.slotC * 100) + 500;
                break;
            case 7:
                this.value = (ItemInstance.slotD * 100) + 500;
                break;
        }
        return ItemInstance.enabled ? this.value >> 1 : this.value;
    }

    public String getQualityName() {
        // Quality 4 and any value outside 0-3 give the highest grade name.
        switch (this.quality) {
            case 0:
                return "普通";
            case 1:
                return "良品";
            case 2:
                return "精品";
            case 3:
                return "极品";
            case 4:
                return "神品";
            default:
                return "神品";
        }
    }

    public int getQualityColor() {
        return ItemInstance.colorFor(this.quality);
    }

    /** Equipment (1-5), type 7 and blueprints (10) are what the refine page lists. */
    public boolean isRefinable() {
        return isEquipped() || this.itemKind == 7 || this.itemKind == 10;
    }
}
