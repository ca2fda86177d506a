package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * J2ME Graphics over an android.graphics.Canvas: the canvas view's back buffer or a mutable
 * Image. Colours are 0xRRGGBB (the top byte is ignored); the origin is never translated.
 */
public class Graphics {
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	private final Canvas canvas;
	private final Paint fill = new Paint();
	private final Paint stroke = new Paint();
	private final Paint text = new Paint();
	private int color;
	/**
	 * The save count that setClip restores to, so each clip starts from the unclipped canvas.
	 */
	private int clipSave;

	Graphics(Canvas canvas) {
		this.canvas = canvas;
		fill.setStyle(Paint.Style.FILL);
		stroke.setStyle(Paint.Style.STROKE);
		// Width 0 is a hairline: one pixel wide at any scale.
		stroke.setStrokeWidth(0);
		text.setAntiAlias(true);
		setColor(0);
		setFont(Font.getFont(0, 0, 0));
		clipSave = canvas.save();
	}

	public void setColor(int rgb) {
		// The top byte is dropped and alpha forced to opaque.
		color = rgb & 0xFFFFFF;
		fill.setColor(0xFF000000 | color);
		stroke.setColor(0xFF000000 | color);
		text.setColor(0xFF000000 | color);
	}

	public int getColor() {
		return color;
	}

	public void setFont(Font f) {
		text.setTextSize(f.paint.getTextSize());
		text.setTypeface(f.paint.getTypeface());
	}

	public void fillRect(int x, int y, int w, int h) {
		// A width or height of zero or less draws nothing.
		if (w > 0 && h > 0) {
			canvas.drawRect(x, y, x + w, y + h, fill);
		}
	}

	/** Outlines (w + 1) by (h + 1) pixels, as J2ME does. */
	public void drawRect(int x, int y, int w, int h) {
		if (w >= 0 && h >= 0) {
			// Four one-pixel filled strips, so the edges land on whole pixels. Example: w 3 covers
			// x through x + 3, four pixels.
			canvas.drawRect(x, y, x + w + 1, y + 1, fill);
			canvas.drawRect(x, y + h, x + w + 1, y + h + 1, fill);
			canvas.drawRect(x, y, x + 1, y + h + 1, fill);
			canvas.drawRect(x + w, y, x + w + 1, y + h + 1, fill);
		}
	}

	/** Both end points are drawn. */
	public void drawLine(int x1, int y1, int x2, int y2) {
		// The half-pixel offset centres the hairline on the pixels; drawPoint adds the end point a
		// line leaves out.
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, stroke);
		canvas.drawPoint(x2 + 0.5f, y2 + 0.5f, stroke);
	}

	/** Replaces the clip; it does not intersect with the old one. */
	public void setClip(int x, int y, int w, int h) {
		canvas.restoreToCount(clipSave);
		clipSave = canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
	}

	/** Angles in degrees, counter-clockwise from three o'clock. */
	public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		// Negated because Android measures angles clockwise.
		canvas.drawArc(new RectF(x, y, x + w, y + h), -startAngle, -arcAngle, false, stroke);
	}

	public void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
		// J2ME gives the corner arcs' full width and height; Android takes radii, so they are
		// halved.
		canvas.drawRoundRect(x, y, x + w, y + h, arcWidth / 2f, arcHeight / 2f, fill);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		canvas.drawPath(path, fill);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		Bitmap bmp = img.bitmap;
		canvas.drawBitmap(bmp, anchorX(x, bmp.getWidth(), anchor), anchorY(y, bmp.getHeight(), anchor), null);
	}

	public void drawChar(char ch, int x, int y, int anchor) {
		drawString(String.valueOf(ch), x, y, anchor);
	}

	public void drawString(String s, int x, int y, int anchor) {
		Paint.FontMetrics fm = text.getFontMetrics();
		float left = x;
		// HCENTER wins over RIGHT; with neither, x is the left edge.
		if ((anchor & HCENTER) != 0) {
			left -= text.measureText(s) / 2;
		} else if ((anchor & RIGHT) != 0) {
			left -= text.measureText(s);
		}
		float baseline = y;
		if ((anchor & BOTTOM) != 0) {
			baseline -= fm.descent;
		} else if ((anchor & BASELINE) == 0) {
			baseline -= fm.ascent;
		}
		canvas.drawText(s, left, baseline, text);
	}

	public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// Allocates a new bitmap each call; rgb needs at least offset + (h - 1) * scanlength + w
		// entries.
		int[] pixels = new int[w * h];
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				int p = rgb[offset + row * scanlength + col];
				pixels[row * w + col] = processAlpha ? p : 0xFF000000 | p;
			}
		}
		canvas.drawBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), x, y, null);
	}

	/**
	 * The region is transformed as J2ME's Sprite.TRANS_* codes say (0 none, 1 mirror+rot180,
	 * 2 mirror, 3 rot180, 4 mirror+rot270, 5 rot90, 6 rot270, 7 mirror+rot90), then anchored.
	 */
	public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
		Matrix m = new Matrix();
		if (transform == 1 || transform == 2 || transform == 4 || transform == 7) {
			// The mirror is applied before the rotation, which gives the combined codes their
			// meaning.
			m.postScale(-1, 1);
		}
		switch (transform) {
		case 1:
		case 3:
			m.postRotate(180);
			break;
		case 4:
		case 6:
			m.postRotate(270);
			break;
		case 5:
		case 7:
			m.postRotate(90);
			break;
		}
		Bitmap region = Bitmap.createBitmap(img.bitmap, sx, sy, w, h, m, false);
		// The size of the transformed region is used, since 90 and 270 degree turns swap width and
		// height.
		canvas.drawBitmap(region, anchorX(dx, region.getWidth(), anchor), anchorY(dy, region.getHeight(), anchor), null);
	}

	private static int anchorX(int x, int w, int anchor) {
		if ((anchor & HCENTER) != 0) {
			// Integer halving: a width of 33 centred at x puts its left edge at x - 16.
			return x - w / 2;
		}
		return (anchor & RIGHT) != 0 ? x - w : x;
	}

	private static int anchorY(int y, int h, int anchor) {
		// BASELINE is treated as the top edge here.
		if ((anchor & VCENTER) != 0) {
			return y - h / 2;
		}
		return (anchor & BOTTOM) != 0 ? y - h : y;
	}
}
