package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * J2ME Font over a text Paint.
 */
public class Font {
	final Paint paint = new Paint();

	private Font(int style, int size) {
		paint.setAntiAlias(true);
		// The mask keeps J2ME's bold (1) and italic (2) bits, which match Typeface's; underline
		// (4) is dropped.
		paint.setTypeface(Typeface.defaultFromStyle(style & Typeface.BOLD_ITALIC));
		// J2ME's SIZE_SMALL (8) and SIZE_LARGE (16) step away from the medium size; any other
		// value, like the game's 25, is the medium system font, whose 16-pixel CJK advance
		// matches the game's 16 by 16 glyph cells.
		paint.setTextSize(size == 8 ? 12 : size == 16 ? 20 : 16);
	}

	/** getFont(face, style, size). */
	public static Font getFont(int face, int style, int size) {
		// The face is ignored, and every call makes a new Font.
		return new Font(style, size);
	}

	/** getHeight(): the line step. */
	public int getHeight() {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// ascent is negative, so this is the full line height, rounded up.
		return (int) Math.ceil(fm.descent - fm.ascent);
	}

	public int charWidth(char ch) {
		return (int) Math.ceil(paint.measureText(String.valueOf(ch)));
	}

	public int charsWidth(char[] ch, int offset, int length) {
		return (int) Math.ceil(paint.measureText(ch, offset, length));
	}
}
