package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;

import com.game.core.J2meTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(J2meTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
	private static final int RED = 0xFFFF0000;
	private static final int BLUE = 0xFF0000FF;
	private static final int WHITE = 0xFFFFFFFF;

	/**
	 * A new image is white; untouched pixels below are checked against WHITE.
	 */
	private final Image screen = Image.createImage(20, 20);
	private final Graphics g = screen.getGraphics();

	private int pixel(int x, int y) {
		int[] p = new int[1];
		screen.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0];
	}

	/** A 2 by 1 image: red on the left, blue on the right. */
	private static Image redBlue() {
		// With processAlpha false, these values with a zero top byte draw opaque, as RED and BLUE.
		return Image.createRGBImage(new int[] { 0xFF0000, 0x0000FF }, 2, 1, false);
	}

	@Test
	public void colourIgnoresTheTopByteAndReadsBackWithoutAlpha() {
		g.setColor(0x0FFFFFFF);
		assertEquals(0xFFFFFF, g.getColor());
		g.setColor(0);
		g.fillRect(0, 0, 20, 20);
		g.setColor(0x0FFFFFFF);
		g.fillRect(1, 1, 1, 1);
		assertEquals(WHITE, pixel(1, 1));
	}

	@Test
	public void imageAnchorsPlaceItsCorner() {
		// BOTTOM | RIGHT at (10, 5) puts the 2 by 1 image at x 8 to 9 and y 4.
		g.drawImage(redBlue(), 10, 5, Graphics.BOTTOM | Graphics.RIGHT);
		assertEquals(RED, pixel(8, 4));
		assertEquals(BLUE, pixel(9, 4));
		// HCENTER at x 10 with width 2 starts the image at x 9.
		g.drawImage(redBlue(), 10, 10, Graphics.HCENTER | Graphics.TOP);
		assertEquals(RED, pixel(9, 10));
		g.drawImage(redBlue(), 0, 15, 0);
		assertEquals(RED, pixel(0, 15));
		assertEquals(BLUE, pixel(1, 15));
	}

	@Test
	public void regionTransformsTurnTheRegionBeforeItIsAnchored() {
		// mirror: blue left of red
		g.drawRegion(redBlue(), 0, 0, 2, 1, 2, 0, 0, 0);
		assertEquals(BLUE, pixel(0, 0));
		assertEquals(RED, pixel(1, 0));
		// rotate 90 clockwise: red above blue, and the anchor works on the turned 1 by 2 box
		g.drawRegion(redBlue(), 0, 0, 2, 1, 5, 10, 10, Graphics.BOTTOM | Graphics.RIGHT);
		// The turned box is 1 wide and 2 high, anchored bottom-right at (10, 10), so it covers x 9
		// and y 8 to 9.
		assertEquals(RED, pixel(9, 8));
		assertEquals(BLUE, pixel(9, 9));
		// rotate 270: blue above red
		g.drawRegion(redBlue(), 0, 0, 2, 1, 6, 15, 0, 0);
		assertEquals(BLUE, pixel(15, 0));
		assertEquals(RED, pixel(15, 1));
		// a one-pixel region from the right half
		g.drawRegion(redBlue(), 1, 0, 1, 1, 0, 5, 5, 0);
		assertEquals(BLUE, pixel(5, 5));
	}

	@Test
	public void setClipReplacesTheOldClip() {
		g.setClip(0, 0, 5, 5);
		g.setClip(10, 10, 5, 5);
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 20, 20);
		// The first clip is gone, so its area stays white.
		assertEquals(WHITE, pixel(2, 2));
		assertEquals(RED, pixel(12, 12));
	}

	@Test
	public void rectOutlineCoversWidthPlusOnePixels() {
		g.setColor(0x0000FF);
		// A width of 4 from x 2 draws through x 6, five pixels.
		g.drawRect(2, 2, 4, 4);
		assertEquals(BLUE, pixel(2, 2));
		assertEquals(BLUE, pixel(6, 6));
		assertEquals(WHITE, pixel(4, 4));
		assertEquals(WHITE, pixel(7, 7));
	}

	@Test
	public void rgbWithAlphaLeavesTransparentPixelsUntouched() {
		// The first value has a zero alpha byte, and with processAlpha true its pixel is left
		// white.
		g.drawRGB(new int[] { 0x00FFFFFF & 0x123456, 0xFF0000FF }, 0, 2, 3, 3, 2, 1, true);
		assertEquals(WHITE, pixel(3, 3));
		assertEquals(BLUE, pixel(4, 3));
	}
}
