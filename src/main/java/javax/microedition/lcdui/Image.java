package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * J2ME Image over a Bitmap. Only images made by createImage(int, int) are mutable and give a
 * Graphics.
 */
public class Image {
	final Bitmap bitmap;
	private final boolean mutable;

	private Image(Bitmap bitmap, boolean mutable) {
		this.bitmap = bitmap;
		this.mutable = mutable;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public Graphics getGraphics() {
		if (!mutable) {
			throw new IllegalStateException("immutable image");
		}
		return new Graphics(new android.graphics.Canvas(bitmap));
	}

	/** Fills rgb with ARGB pixels. */
	public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h) {
		bitmap.getPixels(rgb, offset, scanlength, x, y, w, h);
	}

	/** A resource path such as "/images/a.png", read from the application's assets. */
	public static Image createImage(String name) throws IOException {
		// The leading slash is dropped because asset names are relative to the assets root, so
		// "/images/a.png" opens "images/a.png".
		InputStream in = Display.current.getAssets().open(name.startsWith("/") ? name.substring(1) : name);
		try {
			return createImage(in);
		} finally {
			// Closed in finally so the asset stream is released even when decoding throws.
			in.close();
		}
	}

	public static Image createImage(InputStream in) throws IOException {
		return decoded(BitmapFactory.decodeStream(in));
	}

	public static Image createImage(byte[] data, int offset, int length) {
		return decoded(BitmapFactory.decodeByteArray(data, offset, length));
	}

	/** A mutable image, opaque white at first. */
	public static Image createImage(int width, int height) {
		// A new ARGB_8888 bitmap starts all transparent, so it is filled with opaque white to give
		// a blank mutable image.
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFFFFFFFF);
		return new Image(bmp, true);
	}

	public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
		int[] pixels = rgb;
		// Without processAlpha the alpha byte is forced to 0xFF, so 0x00RRGGBB values come out
		// opaque. rgb must hold at least width * height entries.
		if (!processAlpha) {
			pixels = new int[width * height];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = 0xFF000000 | rgb[i];
			}
		}
		return new Image(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), false);
	}

	private static Image decoded(Bitmap bmp) {
		// BitmapFactory returns null for data it cannot decode; this turns that into an exception.
		if (bmp == null) {
			throw new IllegalArgumentException("undecodable image data");
		}
		return new Image(bmp, false);
	}
}
