/*
 * Static helpers for drawing and loading assets: digit and text drawing with clipping, image
 * tinting, PNG palette swapping with a recomputed CRC-32, and reading packed resources. Packed
 * data goes from openResource to readPacked. readPacked reads a little-endian length of 2 or 4
 * bytes, then a payload padded to a multiple of 8, runs xorDecrypt on it block by block and trims
 * the result to the length. loadText also skips a 2-byte prefix and checks a 32-byte digest after
 * the payload. The only shared state is the lazily built CRC table and its ready flag. The clipped
 * drawing path resets the clip to the full screen afterward.
 */
package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图形和工具方法类
 * 处理图像绘制、文本渲染、资源加载和异或解密
 */
public class GfxUtil {

    // 单例实例
    static final GfxUtil INSTANCE = new GfxUtil();

    // CRC32 用
    private static long[] crcTable = new long[256];
    /**
     * Stays 0 until crc32 first fills crcTable, then becomes 1, so the table is built once per
     * run.
     */
    private static int crcReady = 0;

    /**
     * 计算数字的位数
     */
    public static int digitCount(int value) {
        // 4321 falls to the fourth branch and gives 4. Negative values take the first branch and
        // give 1, and values from 10,000,000 up keep the starting 10.
        int count = 10;
        if (value < 10) {
            count = 1;
        } else if (value < 100) {
            count = 2;
        } else if (value < 1000) {
            count = 3;
        } else if (value < 10000) {
            count = 4;
        } else if (value < 100000) {
            count = 5;
        } else if (value < 1000000) {
            count = 6;
        } else if (value < 10000000) {
            count = 7;
        }
        return count;
    }

    // ========== 工具方法 ==========

    /**
     * 从字节数组读取大端 int
     */
    private static int readBigEndianInt(byte[] data, int start) {
        // The masks stop sign extension of each byte; bytes 0x12 0x34 0x56 0x78 give 0x12345678.
        return (data[start] & 0xFF) << 24 | (data[start + 1] & 0xFF) << 16 | (data[start + 2] & 0xFF) << 8 | (data[start + 3] & 0xFF);
    }

    /**
     * 字符串替换所有
     */
    static String replaceAll(String source, String oldStr, String newStr) {
        StringBuffer sb = new StringBuffer();
        int startPos = 0;
        // Appends the text before each match, then newStr, so "a-b-c" with "-" replaced by "+"
        // gives "a+b+c". oldStr must be non-empty, since an empty one is found at the same
        // position every time and the loop never advances.
        int pos = source.indexOf(oldStr);
        int oldLen = oldStr.length();
        while (pos != -1) {
            sb.append(source.substring(startPos, pos));
            startPos = pos + oldLen;
            pos = source.indexOf(oldStr, startPos);
            sb.append(newStr);
        }
        sb.append(source.substring(startPos, source.length()));
        return sb.toString();
    }

    /**
     * 给图片着色
     */
    public static Image tint(Image image, int color) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);

        int len = rgb.length;
        for (int i = 0; i < len; i++) {
            // For every pixel with non-zero alpha, the blue channel becomes the new alpha and the
            // RGB comes from color. Any alpha bits in color are ORed in, and fully transparent
            // pixels are left as they are.
            int alpha = rgb[i] >> 24 & 255;
            int blue = rgb[i] & 255;
            if (alpha != 0) {
                rgb[i] = 0;
                rgb[i] = (blue << 24) | color;
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * 替换 PNG 中的 PLTE 块
     */
    public static Image replacePaletteChunk(byte[] pngData, byte[] paletteData) {
        byte[] result = new byte[pngData.length];
        System.arraycopy(pngData, 0, result, 0, pngData.length);

        int startPos = 0;
        int chunkLen = 0;

        for (int i = 0; i < result.length; i++) {
            // Looks for the PLTE chunk type. The four bytes before it hold the chunk length as a
            // big-endian value, and the chunk data starts right after the type.
            if (result[i] == 80 && result[i + 1] == 76 && result[i + 2] == 84 && result[i + 3] == 69) {
                startPos = i + 4;
                chunkLen = (result[i - 4] & 255) << 24 | (result[i - 4 + 1] & 255) << 16 |
                        (result[i - 4 + 2] & 255) << 8 | (result[i - 4 + 3] & 255);
                break;
            }
        }

        // Copies exactly chunkLen bytes over the old palette, so paletteData needs at least that
        // many and the PNG size never changes.
        for (int i = startPos; i < startPos + chunkLen; i++) {
            result[i] = paletteData[i - startPos];
        }

        // 计算 CRC
        byte[] crcData = new byte[chunkLen + 4];
        // Per PNG, the CRC covers the 4-byte chunk type plus the data, which starts 4 bytes before
        // startPos.
        for (int i = 0; i < crcData.length; i++) {
            crcData[i] = result[startPos - 4 + i];
        }

        long crc = crc32(crcData, crcData.length);
        // Writes the new CRC big-endian right after the chunk data, most significant byte first.
        result[startPos + chunkLen] = (byte) ((crc & 4278190080L) >> 24);
        result[startPos + chunkLen + 1] = (byte) ((crc & 16711680L) >> 16);
        result[startPos + chunkLen + 2] = (byte) ((crc & 65280L) >> 8);
        result[startPos + chunkLen + 3] = (byte) (crc & 255L);

        return Image.createImage(result, 0, result.length);
    }

    /**
     * 大端 int 写入字节数组
     */
    private static void writeBigEndianInt(int value, byte[] data) {
        data[0] = (byte) (value >> 24 & 255);
        data[1] = (byte) (value >> 16 & 255);
        data[2] = (byte) (value >> 8 & 255);
        data[3] = (byte) (value & 255);
    }

    // ========== 渲染方法 ==========

    /**
     * 填充背景
     */
    public static final void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * 绘制边框
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
        // Draws two solid triangles pointing inward from the left and right edges; a height of 20
        // puts each tip 10 in at mid-height.
        fillTriangle(graphics, x, y, x, y + height, x + (height >> 1), y + (height >> 1));
        fillTriangle(graphics, x + width, y, x + width, y + height, x + width - (height >> 1), y + (height >> 1));
    }

    /**
     * 填充三角形
     */
    public static void fillTriangle(Graphics graphics, int x1, int y1, int x2,
                                   int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * 绘制数字
     */
    public static final void drawNumber(Graphics graphics, int value, Image numbers, int charWidth, int spacing, int x, int y) {
        // x is the right edge, and the strip holds digits 0-9 side by side at charWidth each.
        // Digits are drawn from the last one leftward. For 305 with charWidth 8, spacing 1 and x
        // 100, the 5 is drawn at 92, the 0 at 83 and the 3 at 74. Zero needs its own branch
        // because the loop would not run.
        int drawX = x - charWidth;
        int drawHeight = numbers.getHeight();
        if (value == 0) {
            drawImageClipped(graphics, numbers, drawX, y, 0, 0, charWidth, drawHeight);
        } else {
            int digit = 0;
            while (value != 0) {
                int digitValue = value % 10;
                drawImageClipped(graphics, numbers, drawX, y, charWidth * digitValue, 0, charWidth, drawHeight);
                value = value / 10;
                drawX -= charWidth + spacing;
                digit++;
            }
        }
    }

    /**
     * 带裁剪的图像绘制
     */
    public static final void drawImageClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        // Clips to the destination box and offsets the whole image so that (srcX, srcY) lands at
        // (x, y). Afterward the clip is set to the full screen, not back to the caller's clip.
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * 绘制图像区域
     */
    public static final void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width,
                                                int height, int transform, int destX, int destY,
                                                int anchor) {
        // Trims the source rectangle to the image: srcX -3 with width 10 becomes srcX 0 with width
        // 7. Overflow past the right or bottom edge is cut the same way, and the destination is
        // not shifted.
        if (srcX < 0) {
            width -= -srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            height -= -srcY;
            srcY = 0;
        }

        int overflowX = srcX + width - image.getWidth();
        int overflowY = srcY + height - image.getHeight();

        if (overflowX > 0) {
            width -= overflowX;
        }
        if (overflowY > 0) {
            height -= overflowY;
        }

        if (width > 0 && height > 0) {
            // With no transform the clipped path is used and anchor is ignored; any other
            // transform goes through drawRegion with the anchor.
            if (transform == 0) {
                drawImageClipped(graphics, image, destX, destY, srcX, srcY, width, height);
            } else {
                graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
            }
        }
    }

    /**
     * 绘制换行文字
     */
    public static final void drawWrappedText(Graphics graphics, char[] text, int y, int maxWidth) {
        TextRenderer font = TextRenderer.getInstance();
        int totalLen = text.length;
        // Left edge of the centered text area, (screenWidth - maxWidth) / 2, because the shift
        // binds looser than the minus.
        int maxX = GameScreen.screenWidth - maxWidth >> 1;
        int textIndex = 0;
        char ch = 0;

        while (textIndex < totalLen) {
            int lineEnd = textIndex;
            int lineWidth = 0;
            // A line ends at '&', a forced break, or when the next glyph would push it past
            // maxWidth.
            while (lineEnd < totalLen) {
                ch = text[lineEnd];
                if (ch == '&') {
                    break;
                }
                int charWidth = font.charWidth(ch);
                if (lineWidth + charWidth > maxWidth) {
                    break;
                }
                lineEnd++;
                lineWidth += charWidth;
            }

            // Centers each line: maxWidth 200 with lineWidth 120 adds 40.
            int x = maxX + (maxWidth - lineWidth >> 1);
            while (textIndex < lineEnd) {
                ch = text[textIndex];
                font.drawGlyph(graphics, ch, x, y);
                x += font.charWidth(ch);
                textIndex++;
            }

            // Lines advance a fixed 21. After a forced break the '&' is skipped, not drawn.
            y += 21;
            if (ch == '&') {
                textIndex = lineEnd + 1;
            } else {
                textIndex = lineEnd;
            }
        }
    }

    /**
     * 绘制 RGB 数据
     */
    public static void drawRgb(Graphics graphics, int[] rgbData, int offset, int scanlength, int x, int y, int w, int h, boolean backgroundTransparent) {
        graphics.drawRGB(rgbData, offset, scanlength, x, y, w, h, backgroundTransparent);
    }

    /**
     * 验证 MD5 头
     */
    public static boolean verifyHeader(InputStream stream, byte[] data) throws IOException {
        byte[] header = new byte[32];
        // Reads 32 bytes as text, swaps its first and last characters, then compares the result
        // with Md5Digest's hash of data.
        stream.read(header);
        char[] digest = new String(header, "UTF-8").toCharArray();
        char temp = digest[0];
        digest[0] = digest[digest.length - 1];
        digest[digest.length - 1] = temp;
        return new String(digest).equals(Md5Digest.getInstance().hash(data));
    }

    /**
     * 读取流中所有字节
     */
    public static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[10240];
        int readLen = 0;
        // Reads 10240-byte chunks until read returns -1, skipping zero-length reads.
        for (readLen = stream.read(buffer); readLen >= 0; readLen = stream.read(buffer)) {
            if (readLen > 0) {
                baos.write(buffer, 0, readLen);
            }
        }
        return baos.toByteArray();
    }

    /**
     * 读取打包数据（长度前缀 + 异或加密）
     */
    private static byte[] readPacked(InputStream stream, boolean longLength) throws IOException {
        int dataLen;
        if (longLength) {
            // The length is little-endian: 4 bytes when longLength is true, otherwise 2, so 0x10
            // 0x00 gives 16.
            dataLen = stream.read() & 0xFF | (stream.read() & 0xFF) << 8 | (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 24;
        } else {
            dataLen = stream.read() & 0xFF | (stream.read() & 0xFF) << 8;
        }

        byte[] encrypted = new byte[dataLen];
        // The stored payload is padded up to a multiple of 8 for the block decoder. A dataLen of
        // 13 reads 16 bytes, and the result is trimmed back to 13.
        int padding = dataLen % 8;
        if (padding != 0) {
            encrypted = new byte[8 - padding + dataLen];
        }

        stream.read(encrypted);
        byte[] decrypted = xorDecrypt(encrypted, longLength);
        byte[] result = new byte[dataLen];
        System.arraycopy(decrypted, 0, result, 0, dataLen);
        return result;
    }

    /**
     * 加载加密文件
     */
    public static byte[] loadEncrypted(String path) {
        byte[] result = null;
        try {
            InputStream stream = openResource(path);
            // Returns null if opening or reading throws.
            result = readPacked(stream, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 解密字节数组
     */
    public static byte[] decryptBytes(byte[] input) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(input);
        DataInputStream dis = new DataInputStream(bais);
        // Here the input starts directly with the 2-byte length, while unpackBytes first skips 2
        // bytes.
        return readPacked(dis, false);
    }

    /**
     * 按 8 字节分块的异或解密
     */
    private static byte[] xorDecrypt(byte[] data, boolean longLength) {
        byte[] result = new byte[data.length];
        try {
            byte[] wordBytes = new byte[4];
            // Each 8-byte block is two big-endian words. longLength picks which word is XORed with
            // the other, then each word is XORed with its own constant. The length must be a
            // multiple of 8, which readPacked ensures by padding.
            for (int pos = 0; pos < data.length; pos += 8) {
                int v0 = readBigEndianInt(data, pos);
                int v1 = readBigEndianInt(data, pos + 4);
                if (longLength) {
                    v0 = v0 ^ v1;
                } else {
                    v1 = v1 ^ v0;
                }
                v1 = v1 ^ 0x1244fd19;
                v0 = v0 ^ 0x76f74372;
                writeBigEndianInt(v0, wordBytes);
                System.arraycopy(wordBytes, 0, result, pos, 4);
                writeBigEndianInt(v1, wordBytes);
                System.arraycopy(wordBytes, 0, result, pos + 4, 4);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 分割字符串
     */
    public static String[] splitString(String source, char delimiter) {
        String[] result = null;
        // Null and empty input give null.
        if (source == null) {
            return null;
        }

        char[] chars = source.toCharArray();
        if (chars.length == 0) {
            return null;
        }

        // 计算分隔符数量
        int count = 0;
        for (int i = 0; i < chars.length; i++) {
            if (delimiter == chars[i]) {
                count++;
            }
        }
        // Pieces are the delimiter count plus one, unless the text ends with the delimiter. So "a,
        // b,c," with ',' gives the trimmed pieces "a", "b" and "c".
        if (chars[chars.length - 1] != delimiter) {
            count++;
        }

        if (count == 0) {
            return null;
        }

        result = new String[count];
        int startPos = 0;
        int endPos = -1;

        for (int i = 0; i < result.length; i++) {
            startPos = endPos + 1;
            endPos = source.indexOf(delimiter, endPos + 1);
            if (endPos == -1) {
                result[i] = source.substring(startPos).trim();
            } else {
                result[i] = source.substring(startPos, endPos).trim();
            }
        }

        return result;
    }

    /**
     * CRC32 计算
     */
    private static long crc32(byte[] data, int len) {
        // Builds the table on first use with the reflected CRC-32 polynomial that PNG uses.
        if (crcReady == 0) {
            for (int i = 0; i < 256; i++) {
                long c = i;
                for (int j = 0; j < 8; j++) {
                    if ((int) (c & 1L) != 0) {
                        c = 3988292384L ^ c >> 1;
                    } else {
                        c >>= 1;
                    }
                }
                crcTable[i] = c;
            }
            crcReady = 1;
        }

        // Starts from all ones and XORs the result with all ones, the usual CRC-32 form.
        long crc = 4294967295L;
        for (int i = 0; i < len; i++) {
            crc = crcTable[(int) (data[i] ^ crc) & 255] ^ (crc >> 8);
        }
        return crc ^ 4294967295L;
    }

    /**
     * 加载文本文件
     */
    public static String loadText(String path) {
        String result = null;
        try {
            InputStream stream = openResource(path);
            if (stream != null) {
                // Expected layout: 2 skipped bytes, a payload with a 2-byte length, then the
                // 32-byte digest. Text is returned only when the digest matches; otherwise the
                // result is null.
                stream.skip(2L);  // 跳过 2 字节头
                byte[] data = readPacked(stream, false);
                boolean valid = verifyHeader(stream, data);
                if (valid) {
                    result = new String(data, "UTF-8");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 解包字节数组
     */
    public static byte[] unpackBytes(byte[] compressed) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
        DataInputStream dis = new DataInputStream(bais);
        // Skips the same 2-byte prefix as loadText before the length.
        dis.readShort();  // 跳过 2 字节
        return readPacked(dis, false);
    }

    /**
     * 加载字节数组
     */
    public static byte[] loadBytes(String path) {
        byte[] result = null;
        try {
            InputStream stream = openResource(path);
            // Returns the raw bytes without decryption, or null if opening or reading throws.
            result = readAll(stream);
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 打开数据流
     */
    public static DataInputStream openDataStream(String path) throws IOException {
        InputStream stream = openResource(path);
        return new DataInputStream(stream);
    }

    /**
     * 打开资源
     */
    public static InputStream openResource(String path) throws IOException {
        if (path.startsWith("/")) {
        }
        // Drops the first character in every case, so "/a.png" opens "a.png" through
        // GameMain.assets.
        path = path.substring(1);
        return GameMain.assets.open(path);
    }
}
