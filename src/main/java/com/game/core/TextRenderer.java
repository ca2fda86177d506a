/*
 * Draws text with a 1-bit bitmap font that the lazily created singleton loads once from /font.dat,
 * and uses the device's drawChar for characters the font lacks. It also draws system-font paged
 * text, page arrows and scroll bars. Characters above 0x7F use the wide cell size and all others
 * the narrow one. Each bitmap glyph is expanded into one shared 256-entry pixelBuffer. The layout
 * methods treat '&' (and in some, '|') as a line break, and some use '{' and '}' to switch
 * colours, with a fixed 21-pixel line pitch for bitmap text. scrollOffset persists between
 * drawScrolling calls until resetScroll, and blinkToggle flips on each arrow draw.
 */
package com.game.core;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer
{
	private static TextRenderer instance;

	/**
	 * All glyph bitmaps packed back to back, one bit per pixel, row after row.
	 */
	byte glyphData[];

	/**
	 * Where each glyph's bitmap starts in glyphData, parallel to glyphChars.
	 */
	int glyphOffsets[];

	int glyphCount;

	/**
	 * Characters the font covers, in file order; findOffset's search relies on them being
	 * ascending.
	 */
	char glyphChars[];

	public int wideCellWidth, wideCellHeight;

	/**
	 * The glyph sizes are bytes per packed bitmap, read from the file rather than derived from the
	 * cell area.
	 */
	int wideCellArea, wideGlyphSize;

	int narrowCellWidth, narrowCellHeight, narrowCellArea, narrowGlyphSize;

	public static final Font systemFont = Font.getFont(0, 0, 25);

	int pageCount;

	/**
	 * Flips on every drawPageArrows call that gets past the single-page check, so the arrows shift
	 * on alternate calls.
	 */
	boolean blinkToggle;

	/**
	 * Four diagonal offsets used for outlines and shadows; shadowDx and shadowDy must stay the
	 * same length.
	 */
	final int[] shadowDx = { 1, 1, -1, -1 };

	final int[] shadowDy = { 1, -1, 1, -1 };

	/**
	 * Alpha byte ORed into bitmap glyph pixels; resetAlpha restores 255.
	 */
	int alpha = 0xff;

	private int scrollOffset = 0;

	private TextRenderer()
	{
		loadFont("/font.dat");
		// 16x16 scratch bitmap that drawGlyph fills for each glyph.
		pixelBuffer = new int[256];
	}

	public static TextRenderer getInstance()
	{
		if (instance == null)
			instance = new TextRenderer();
		return instance;
	}

	private void loadFont(String path)
	{
		try
		{
			DataInputStream dis = GfxUtil.openDataStream(path);
			// Layout: glyph count; wide width, height and byte size; the same for narrow; one
			// ignored int; then for each glyph a char code followed by its bitmap.
			glyphCount = dis.readShort();
			glyphChars = new char[glyphCount];
			glyphOffsets = new int[glyphCount];

			wideCellWidth = dis.read();
			wideCellHeight = dis.read();
			wideCellArea = wideCellWidth * wideCellHeight;
			wideGlyphSize = dis.readShort();

			narrowCellWidth = dis.read();
			narrowCellHeight = dis.read();
			narrowCellArea = narrowCellWidth * narrowCellHeight;
			narrowGlyphSize = dis.readShort();

			// Sized for the worst case where every glyph is wide, then trimmed to bufferPos once
			// all glyphs are read.
			byte[] tempBuffer = new byte[glyphCount * wideGlyphSize];

			dis.readInt();
			int bufferPos = 0;
			for (int i = 0; i < glyphCount; i++)
			{
				glyphChars[i] = (char) dis.readShort();
				// Bitmap length depends on the character itself, so offsets must be summed in
				// order rather than computed from the index.
				int size = isWide(glyphChars[i]) ? wideGlyphSize : narrowGlyphSize;
				try
				{
					dis.readFully(tempBuffer, bufferPos, size);
				}
				catch (Exception e)
				{
				}
				glyphOffsets[i] = bufferPos;
				bufferPos += size;
			}

			try
			{
				dis.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			glyphData = new byte[bufferPos];
			System.arraycopy(tempBuffer, 0, glyphData, 0, bufferPos);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final boolean isWide(char ch)
	{
		return ch > 0x7f;
	}

	/**
	 * Compares both ends and the midpoint on each round, then shrinks the range from both sides
	 * toward where ch must be if glyphChars is ascending. It returns -1 when ch is absent, and
	 * drawGlyph then falls back to the device font.
	 */
	private int findOffset(char ch)
	{
		int left = 0;
		int right = glyphCount - 1;
		while (left <= right)
		{
			if (glyphChars[left] == ch)
				return glyphOffsets[left];
			if (glyphChars[right] == ch)
				return glyphOffsets[right];
			int mid = (left + right) >> 1;
			if (glyphChars[mid] == ch)
				return glyphOffsets[mid];
			if (glyphChars[mid] > ch)
			{
				left = left + 1;
				right = mid - 1;
			}
			else
			{
				left = mid + 1;
				right = right - 1;
			}
		}
		return -1;
	}

	/**
	 * The advance includes 2 pixels of spacing, and '\\' and '+' get a fixed 6; measureWidth and
	 * drawChars compute their advances without these cases.
	 */
	public int charWidth(char ch)
	{
		if (isWide(ch))
			return wideCellWidth + 2;

		switch (ch)
		{
		case '\\':
		case '+':
			return 6;
		default:
			return narrowCellWidth + 2;
		}
	}

	public int stringWidth(String text)
	{
		char[] chars = text.toCharArray();
		return measureWidth(chars, 0, chars.length);
	}

	// '{' switches to altColor, '}' back to defaultColor, '&' breaks the line, '$' stops drawing
	public int drawColoredText(Graphics g, char[] text, int startIdx, int textLen,
			int maxWidth, int maxHeight, int startX, int startY,
			int defaultColor, int altColor, int outlineColor, int lineGap)
	{
		// Scans back from startIdx to the nearest '{' or '}' so text that starts mid-string
		// resumes in the colour in force there; if neither is found, it uses defaultColor.
		int scanIdx = startIdx;

		int currentColor;

		while (true)
		{
			if (scanIdx < 0)
			{
				currentColor = defaultColor;
				break;
			}
			if (text[scanIdx] == '{')
			{
				currentColor = altColor;
				break;
			}
			if (text[scanIdx] == '}')
			{
				currentColor = defaultColor;
				break;
			}
			scanIdx--;
		}
		g.setColor(defaultColor);

		int lineRight = 0;
		int curX = startX;
		int lineBottom = startY;
		int i = startIdx;

		// The inclusive bound covers up to textLen + 1 characters from startIdx.
		while (i <= startIdx + textLen)
		{
			// The result is either the index where drawing stopped (array end, '$', or height
			// exceeded) or, when the whole range fits, the height used below startY.
			if (i >= text.length)
				return i;
			char ch = text[i];
			if (ch == '&')
			{
				lineBottom += 21;
				lineRight = 0;
				curX = startX;
			}
			else if (ch == '{')
			{
				currentColor = altColor;
			}
			else if (ch == '}')
			{
				currentColor = defaultColor;
			}
			else
			{
				if (ch == '$')
					return i;
				g.setColor(currentColor);
				// Wraps before a glyph that would cross maxWidth; e.g. maxWidth 60, lineRight 56,
				// glyph width 8 and gap 0 gives 64 > 60, so it moves to a new line.
				if (charWidth(ch) + lineRight + lineGap > maxWidth)
				{
					lineBottom += 21;
					lineRight = 0;
					curX = startX;
				}
				// Checked after wrapping, so the first glyph of a line that doesn't fit is the
				// index returned for resuming.
				if (lineBottom - startY > maxHeight)
					return i;
				// A negative outlineColor turns the outline off.
				if (outlineColor >= 0)
					drawOutlinedGlyph(g, ch, curX, lineBottom, currentColor,
							outlineColor);
				else
					drawGlyph(g, ch, curX, lineBottom);
				curX += charWidth(ch) + lineGap;
				lineRight += charWidth(ch) + lineGap;
			}
			i++;
		}
		return lineBottom - startY;
	}

	public int drawPagedText(Graphics g, char[] text, int x, int clipY,
			int clipHeight, int textY, int wrapWidth, int fontColor,
			int shadowColor, boolean isExpanded)
	{
		// Lines wrap 20 pixels inside wrapWidth, and the collapsed layout is also shifted 5 pixels
		// right.
		int innerWidth = wrapWidth - 20;
		if (!isExpanded)
			x += 5;
		// clip to a whole number of system font lines
		int clipH = (clipHeight / systemFont.getHeight()) * systemFont.getHeight();
		g.setClip(0, clipY, GameScreen.screenWidth, clipH);
		int lineWidth = 0;
		int curX = x;
		int curY = textY;
		int i = 0;
		while (i < text.length)
		{
			char ch = text[i];
			// Here '&', '|' and a newline all start a new line.
			if (ch == '&' || ch == '|' || ch == '\n')
			{
				lineWidth = 0;
				curY = systemFont.getHeight() + curY;
				curX = x;
			}
			else
			{
				int cw = systemFont.charWidth(ch);
				if (lineWidth + cw > innerWidth)
				{
					curY += systemFont.getHeight();
					lineWidth = 0;
					curX = x;
				}
				drawShadowedGlyph(g, ch, curX, curY, fontColor, shadowColor);
				curX += cw;
				lineWidth += cw;
			}
			i++;
		}
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// The height counts the last line as well as every line break.
		int totalHeight = curY + systemFont.getHeight() - textY;
		if (totalHeight > clipH)
		{
			// Example: totalHeight 100, clipH 60 and font height 15 give 40 / 15 + 1 = 3; since 3
			// * 15 = 45 covers 40, no extra step is added.
			pageCount = (totalHeight - clipH) / systemFont.getHeight() + 1;
			if (pageCount * systemFont.getHeight() < totalHeight - clipH)
				pageCount++;
			// The current position is how many whole lines textY has scrolled above clipY.
			if (isExpanded)
				drawBox(g, GameScreen.screenWidth - 20, clipY + 10, clipH - 20,
						(clipY - textY) / systemFont.getHeight(), pageCount);
			else
				drawPageArrows(g, x, clipY, clipH, innerWidth,
						(clipY - textY) / systemFont.getHeight(), pageCount);
		}
		return totalHeight;
	}

	int pixelBuffer[];

	/**
	 * Draws the glyph at the four diagonal offsets in outlineColor, then on top in color, leaving
	 * g set to color.
	 */
	void drawOutlinedGlyph(Graphics g, char ch, int x, int y, int color, int outlineColor)
	{
		int count = shadowDx.length;
		g.setColor(outlineColor);
		for (int i = 0; i < count; i++)
			drawGlyph(g, ch, x + shadowDx[i], y + shadowDy[i]);
		g.setColor(color);
		drawGlyph(g, ch, x, y);
	}

	/**
	 * drawNumber takes a right edge, so x moves right by 6 per digit and becomes the left edge;
	 * e.g. 123 has 3 digits and ends at x + 18.
	 */
	public void drawLeftAlignedNumber(Graphics g, int amount, int x, int y)
	{
		int digits = GfxUtil.digitCount(amount);
		drawNumber(g, amount, x + 6 * digits, y);
	}

	/**
	 * Scroll bar with fixed arrow, track and thumb colours.
	 */
	public void drawBox(Graphics g, int x, int y, int length, int position,
			int total)
	{
		drawScrollBar(g, x, y, length, position, total, 0x2e2e2e, 0x404f66,
				0xa4acd0);
	}

	public void flush()
	{
	}

	public void drawPageArrows(Graphics g, int x, int y, int height,
			int width, int currentPage, int totalPages)
	{
		// Nothing is drawn for one page; the left arrow appears only after page 0 and the right
		// arrow only before the last page.
		if (totalPages == 1)
			return;
		int leftArrowX = x - 10;
		int rightArrowX = x + width + 10;
		// Each arrow is drawn 2 pixels further out on every other call, so it pulses when called
		// once per frame.
		if (blinkToggle)
		{
			rightArrowX += 2;
			leftArrowX -= 2;
			blinkToggle = false;
		}
		else
		{
			blinkToggle = true;
		}
		g.setColor(0);
		if (currentPage > 0)
		{
			g.drawLine(leftArrowX, (height >> 1) + y, leftArrowX + 9, (height >> 1) + y - 9);
			g.drawLine(leftArrowX, (height >> 1) + y, leftArrowX + 9, (height >> 1) + y + 9);
			g.drawLine(leftArrowX + 9, (height >> 1) + y - 9, leftArrowX + 9, (height >> 1) + y + 9);
		}
		if (currentPage < totalPages - 1)
		{
			g.drawLine(rightArrowX, (height >> 1) + y - 9, rightArrowX + 9, (height >> 1) + y);
			g.drawLine(rightArrowX, (height >> 1) + y + 9, rightArrowX + 9, (height >> 1) + y);
			g.drawLine(rightArrowX, (height >> 1) + y - 9, rightArrowX, (height >> 1) + y + 9);
		}
	}

	public void drawScrollBar(Graphics g, int x, int y, int length, int position,
			int total, int arrowColor, int trackColor, int boxColor)
	{
		// A total of 1 or less draws nothing, which also keeps total - 1 below from being zero.
		if (total > 1)
		{
			int arrowWidth = 7;
			int arrowHeight = 7;
			int arrowMargin = 2;
			int trackY = y + arrowHeight + arrowMargin;
			int trackLength = length - arrowHeight - arrowHeight - 4;
			// The 8-pixel thumb moves over trackLength - 8 pixels; e.g. length 100 gives a track
			// of 82, and position 2 of 5 puts the thumb 1 + 74 * 2 / 4 = 38 pixels below trackY.
			int thumbY = trackY + 1 + (trackLength - 8) * position / (total - 1);
			// Up triangle at the top and down triangle at the bottom, each with its apex at x + 3.
			int[] arrowPoints = {
					x + 3, y,
					x, y + arrowHeight,
					x + arrowWidth, y + arrowHeight,
					x + 3, y + length - 2,
					x, y - arrowHeight + length,
					x + arrowWidth, y - arrowHeight + length
			};
			g.setColor(trackColor);
			g.fillRect(x, trackY, arrowWidth, trackLength);
			g.setColor(arrowColor);
			GfxUtil.fillTriangle(g, arrowPoints[0], arrowPoints[1],
					arrowPoints[2], arrowPoints[3],
					arrowPoints[4], arrowPoints[5]);
			GfxUtil.fillTriangle(g, arrowPoints[6], arrowPoints[7],
					arrowPoints[8], arrowPoints[9],
					arrowPoints[10], arrowPoints[11]);
			g.setColor(boxColor);
			g.fillRect(x, thumbY, arrowWidth, 8);
		}
	}

	/**
	 * x is the right edge: digits are drawn least significant first, stepping 6 pixels left. Zero
	 * needs its own branch because the loop would draw nothing.
	 */
	public void drawNumber(Graphics g, int number, int x, int y)
	{
		int digitIndex = 0;
		x -= narrowCellWidth;
		if (number == 0)
		{
			drawGlyph(g, '0', x, y);
		}
		else
			while (number != 0)
			{
				drawGlyph(g, (char) (48 + number % 10), x, y);
				number /= 10;
				x -= 6;
				digitIndex++;
			}
	}

	public void drawAligned(Graphics g, String str, int x, int y, int align)
	{
		char[] chars = str.toCharArray();
		int w = measureWidth(str.toCharArray(), 0, chars.length);
		// Align values are sums of MIDP Graphics anchors: 17 HCENTER|TOP, 24 RIGHT|TOP, 33
		// HCENTER|BOTTOM, 36 LEFT|BOTTOM, 40 RIGHT|BOTTOM. The bottom cases raise y by one
		// 21-pixel line, and any other value treats x, y as top-left.
		switch (align)
		{
		case 17:
			x -= w >> 1;
			break;
		case 24:
			x -= w;
			break;
		case 33:
			y -= getLineSpacing();
			x -= w >> 1;
			break;
		case 36:
			y -= getLineSpacing();
			break;
		case 40:
			y -= getLineSpacing();
			x -= w;
			break;
		}
		drawChars(g, chars, 0, chars.length, x, y);
	}

	public void drawShadowedAligned(Graphics g, String str, int x, int y, int align,
			int fontColor, int shadowColor)
	{
		char[] chars = str.toCharArray();
		int w = measureWidth(str.toCharArray(), 0, chars.length);
		// Uses the same anchor values as drawAligned.
		switch (align)
		{
		case 17:
			x -= w >> 1;
			break;
		case 24:
			x -= w;
			break;
		case 33:
			y -= getLineSpacing();
			x -= w >> 1;
			break;
		case 36:
			y -= getLineSpacing();
			break;
		case 40:
			y -= getLineSpacing();
			x -= w;
			break;
		}
		drawShadowedText(g, chars, x, y, fontColor, shadowColor);
	}

	public void drawGlyph(Graphics g, char ch, int x, int y)
	{
		// Spaces draw nothing, but callers still advance by their width.
		if (ch == ' ')
			return;
		int glyphOffset = findOffset(ch);
		if (glyphOffset >= 0)
		{
			int cellW = narrowCellWidth;
			int glyphSz = narrowGlyphSize;
			if (isWide(ch))
			{
				cellW = wideCellWidth;
				glyphSz = wideGlyphSize;
			}

			int argb = g.getColor();
			// The current colour gets the alpha byte; off pixels are written as 0xffffff, whose
			// alpha byte is zero.
			int fg = argb | (alpha << 24);
			int bufX = 0;
			int bufRow = 0;
			int pixIdx = 0;
			// expand the 1-bit glyph into a 16x16 pixel buffer, padding each row
			for (int byteIdx = 0; byteIdx < glyphSz; byteIdx++)
			{
				int bits = glyphData[glyphOffset + byteIdx] & 0xff;
				for (int bit = 7; bit >= 0; bit--)
				{
					boolean pixelOn = (bits >> bit & 1) != 0;
					if (pixelOn)
						pixelBuffer[pixIdx] = fg;
					else
						pixelBuffer[pixIdx] = 0xffffff;
					pixIdx++;
					bufX++;
					// Bits run row after row with no byte padding; once cellW bits are placed, the
					// rest of the 16-wide row is cleared and writing jumps to the next row. E.g.
					// cellW 6: entries 0-5 are set, 6-15 are cleared, and the next bit goes to 16.
					// Cells wider or taller than 16 would overrun the buffer.
					if (bufX >= cellW)
					{
						bufX = 0;
						bufRow += 16;
						for (int px = pixIdx; px < bufRow; px++)
							pixelBuffer[px] = 0xffffff;
						pixIdx = bufRow;
					}
				}
			}

			GfxUtil.drawRgb(g, pixelBuffer, 0, 16, x, y, 16, 16, true);
		}
		else
		{
			// Characters missing from the font are drawn with the device font at anchor TOP|LEFT
			// (20).
			g.drawChar(ch, x, y, 20);
		}
	}

	public void resetScroll()
	{
		scrollOffset = 0;
	}

	/**
	 * Returns the wide glyph advance, which is based on cell width rather than height.
	 */
	public int getLineHeight()
	{
		return wideCellWidth + 2;
	}

	public int drawScrolling(Graphics g, char[] text, int startX,
			int startY, int maxWidth, int clipHeight, int scrollSpeed)
	{
		// Text is drawn shifted by scrollOffset, which drops by scrollSpeed on each call while the
		// text is taller than the clip. Once it has scrolled fully past, the offset resets to
		// clipHeight so the text re-enters from below. The result is the height actually used.
		g.setClip(0, startY, GameScreen.screenWidth, clipHeight);
		int totalHeight = drawWrappedText(g, text, startX, startY + scrollOffset, maxWidth);
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (totalHeight <= clipHeight)
			clipHeight = totalHeight;
		else
		{
			scrollOffset -= scrollSpeed;
			if (scrollOffset <= -totalHeight)
				scrollOffset = clipHeight;
		}
		return clipHeight;
	}

	/**
	 * Four passes in shadowColor at the diagonal offsets, then one pass in fontColor on top.
	 */
	void drawShadowedText(Graphics g, char[] text, int x, int y,
			int fontColor, int shadowColor)
	{
		int shadowIdx;
		int count = shadowDx.length;
		g.setColor(shadowColor);
		for (shadowIdx = 0; shadowIdx < count; shadowIdx++)
			drawChars(g, text, 0, text.length, x + shadowDx[shadowIdx], y + shadowDy[shadowIdx]);
		g.setColor(fontColor);
		drawChars(g, text, 0, text.length, x, y);
	}

	/**
	 * Uses the device font with anchor 0, while drawShadowedText uses the bitmap font.
	 */
	void drawShadowedGlyph(Graphics g, char ch, int x, int y,
			int fontColor, int shadowColor)
	{
		int shadowIdx;
		int count = shadowDx.length;
		g.setColor(shadowColor);
		for (shadowIdx = 0; shadowIdx < count; shadowIdx++)
			g.drawChar(ch, x + shadowDx[shadowIdx], y + shadowDy[shadowIdx], 0);
		g.setColor(fontColor);
		g.drawChar(ch, x, y, 0);
	}

	/**
	 * Computes the layout drawWrappedText would use without drawing: 21 pixels per line, no width
	 * for colour braces, and the last line always counted, so empty text measures 21.
	 */
	public int measureHeight(char[] text, int wrapWidth)
	{
		int lineWidth = 0;
		int totalHeight = 0;
		for (int idx = 0; idx < text.length; idx++)
		{
			char ch = text[idx];
			if (ch == '&' || ch == '|')
			{
				lineWidth = 0;
				totalHeight += 21;
			}
			else if (ch != '{' && ch != '}')
			{
				int cw = charWidth(ch);
				if (lineWidth + cw > wrapWidth)
				{
					totalHeight += 21;
					lineWidth = 0;
				}
				lineWidth += cw;
			}
		}
		totalHeight += 21;
		return totalHeight;
	}

	/**
	 * The returned height includes the final line; drawScrolling compares it with the clip height
	 * to decide whether to scroll.
	 */
	public int drawWrappedText(Graphics g, char[] text, int startX,
			int startY, int maxWidth)
	{
		int curX = startX;
		int curY = startY;
		int lineWidth = 0;
		for (int idx = 0; idx < text.length; idx++)
		{
			char ch = text[idx];
			int cw;
			if (ch == '&' || ch == '|')
			{
				lineWidth = 0;
				curY += 21;
				curX = startX;
			}
			else
			{
				cw = charWidth(ch);
				if (lineWidth + cw > maxWidth)
				{
					curY += 21;
					curX = startX;
					lineWidth = 0;
				}
				drawGlyph(g, ch, curX, curY);
				lineWidth += cw;
				curX += cw;
			}
		}
		curY += 21;
		return curY - startY;
	}

	/**
	 * Skips '{' and '}' and counts every other char as wide + 2 or narrow + 2; e.g. three ASCII
	 * letters with narrow width 6 measure 24.
	 */
	public int measureWidth(char[] text, int start, int len)
	{
		int totalWidth = 0;
		for (int idx = 0; idx < len; idx++)
		{
			int cw;
			char ch = text[idx + start];
			if (ch == '{')
				continue;
			else if (ch == '}')
				continue;
			else
			{
				if (ch > 0x7f)
					cw = wideCellWidth + 2;
				else
					cw = narrowCellWidth + 2;
				totalWidth += cw;
			}
		}
		return totalWidth;
	}

	public int textWidth(char[] text)
	{
		return measureWidth(text, 0, text.length);
	}

	public void drawText(Graphics g, char[] text, int x, int y)
	{
		drawChars(g, text, 0, text.length, x, y);
	}

	public void drawChars(Graphics g, char[] text, int start, int len, int x, int y)
	{
		for (int idx = 0; idx < len; idx++)
		{
			char ch = text[idx + start];
			drawGlyph(g, ch, x, y);
			// Digits advance a fixed 8 pixels, whatever the cell widths are.
			if (ch >= '0' && ch <= '9')
				x += 8;
			else if (isWide(ch))
				x += wideCellWidth + 2;
			else
				x += narrowCellWidth + 2;
		}
	}

	public void drawCentered(Graphics g, char[] text, int centerX, int y)
	{
		int w = textWidth(text);
		// Half the measured width is taken with a shift, which rounds down.
		drawChars(g, text, 0, text.length, centerX - (w >> 1), y);
	}

	public void drawCenteredAt(Graphics g, char[] text, int start, int len, int centerX, int y)
	{
		int w = measureWidth(text, start, len);
		drawChars(g, text, start, len, centerX - (w >> 1), y);
	}

	public void resetAlpha()
	{
		alpha = 255;
	}

	public void drawAlignedChars(Graphics g, char[] text, int x, int y, int align)
	{
		int totalWidth = measureWidth(text, 0, text.length);

		switch (align)
		{
		case 17:
			x -= totalWidth >> 1;
			break;
		case 24:
			x -= totalWidth;
			break;
		case 33:
			y -= getLineSpacing();
			x -= totalWidth >> 1;
			break;
		case 36:
			y -= getLineSpacing();
			break;
		case 40:
			y -= getLineSpacing();
			x -= totalWidth;
			break;
		}
		drawChars(g, text, 0, text.length, x, y);
	}

	/**
	 * Draws one line with no wrapping: braces switch colour and are not drawn, and each glyph
	 * advances by charWidth.
	 */
	public void drawColored(Graphics g, char[] text, int start, int len, int x, int y, int defaultColor, int altColor)
	{
		int totalWidth = 0;
		g.setColor(defaultColor);

		int currentColor = defaultColor;

		int end = start + len;
		for (int i = start; i < end; i++)
		{
			char ch = text[i];
			if (ch == '{')
				currentColor = altColor;
			else if (ch == '}')
				currentColor = defaultColor;
			else
			{
				g.setColor(currentColor);
				drawGlyph(g, ch, x, y);
				x += charWidth(ch);
				totalWidth += charWidth(ch);
			}
		}
	}

	/**
	 * Same layout as drawWrappedText, but with the device font, so lines step by the font's height
	 * instead of 21.
	 */
	public int drawWrappedLines(Graphics g, char[] text, int startX, int startY, int maxWidth)
	{
		int charW;
		int curX = startX;
		int curY = startY;
		int lineWidth = 0;
		for (int idx = 0; idx < text.length; idx++)
		{
			char ch = text[idx];
			if (ch == '&' || ch == '|')
			{
				curY += systemFont.getHeight();
				curX = startX;
				lineWidth = 0;
			}
			else
			{
				charW = systemFont.charWidth(ch);
				if (lineWidth + charW > maxWidth)
				{
					curY += systemFont.getHeight();
					curX = startX;
					lineWidth = 0;
				}
				g.drawChar(ch, curX, curY, 0);
				lineWidth += charW;
				curX += charW;
			}
		}
		curY += systemFont.getHeight();
		return curY - startY;
	}

	/**
	 * Same layout as drawWrappedText, but every glyph is outlined in shadowColor.
	 */
	public int drawFlowed(Graphics g, char[] text, int startX, int startY,
			int maxWidth, int fontColor, int shadowColor)
	{
		int lineWidth = 0;
		int curX = startX;
		int curY = startY;
		for (int idx = 0; idx < text.length; idx++)
		{
			char ch = text[idx];
			if (ch == '&' || ch == '|')
			{
				lineWidth = 0;
				curY += 21;
				curX = startX;
			}
			else
			{
				int cw = charWidth(ch);
				if (lineWidth + cw > maxWidth)
				{
					curY += 21;
					lineWidth = 0;
					curX = startX;
				}
				drawOutlinedGlyph(g, ch, curX, curY, fontColor, shadowColor);
				curX += cw;
				lineWidth += cw;
			}
		}
		curY += 21;
		return curY - startY;
	}

	/**
	 * Only '&' breaks lines here, and the result is the top of the last line relative to startY,
	 * so single-line text returns 0.
	 */
	public int drawMarkupWrapped(Graphics g, char[] text, int maxWidth, int startX, int startY, int defaultColor, int altColor, int outlineColor)
	{
		g.setColor(defaultColor);
		int len = text.length;
		int currentColor = defaultColor;
		int lineWidth = 0;
		int curY = startY;
		int curX = startX;
		for (int idx = 0; idx < len; idx++)
		{
			char ch = text[idx];
			if (ch == '&')
			{
				curY += 21;
				lineWidth = 0;
				curX = startX;
			}
			else if (ch == '{')
				currentColor = altColor;
			else if (ch == '}')
				currentColor = defaultColor;
			else
			{
				g.setColor(currentColor);
				if (charWidth(ch) + lineWidth > maxWidth)
				{
					curY += 21;
					lineWidth = 0;
					curX = startX;
				}
				if (outlineColor < 0)
					drawGlyph(g, ch, curX, curY);
				else
					drawOutlinedGlyph(g, ch, curX, curY, currentColor, outlineColor);
				curX += charWidth(ch);
				lineWidth += charWidth(ch);
			}
		}
		return curY - startY;
	}

	/**
	 * Matches the 21-pixel pitch written directly into the wrapping methods.
	 */
	public int getLineSpacing()
	{
		return 21;
	}
}
