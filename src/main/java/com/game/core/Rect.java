/*
 * Axis-aligned box with inclusive edges that uses Integer.MIN_VALUE in minX to mark it empty;
 * set() normalises the corners so min never exceeds max.
 */
package com.game.core;

public class Rect {
	
	public Rect() {
		reset();
	}
	
	public Rect(int x0, int y0, int x1, int y1) {
		set(x0, y0, x1, y1);
	}
	
	public int minX;
	
	public int minY;
	
	public int maxX;
	
	public int maxY;
	
	public void reset() {
		// All four fields take the sentinel, although isEmpty() only checks minX.
		maxY = minY = maxX = minX = Integer.MIN_VALUE;
	}
	
	public void translate(int dx, int dy) {
		// Empty boxes stay empty when moved.
		if(minX != Integer.MIN_VALUE) {
			minX += dx;
			maxX += dx;
			minY += dy;
			maxY += dy;
		}
	}
	
	public void set(int x0, int y0, int x1, int y1) {
		if(x0 < x1) {
			minX = x0;
			maxX = x1;
		} else {
			minX = x1;
			maxX = x0;
		}
		if(y0 < y1) {
			minY = y0;
			maxY = y1;
		} else {
			minY = y1;
			maxY = y0;
		}
	}
	
	public boolean intersects(Rect rect) {
		// Touching edges count as intersecting; if either box is empty the result is false.
		return !this.isEmpty() && !rect.isEmpty() && minX <= rect.maxX && rect.minX <= maxX && minY <= rect.maxY && rect.minY <= maxY;
	}
	
	public int overlapX(Rect rect) {
		if(!intersects(rect)) {
			return 0;
		}
		// Example: this box spans 0..10 and the other 5..20, giving 10 - 5 = 5.
		if(minX < rect.minX) {
			return maxX - rect.minX;
		} else {
			return rect.maxX - minX;
		}
	}
	
	public boolean isEmpty() {
		return minX == Integer.MIN_VALUE;
	}
	
	public boolean contains(int x, int y) {
		return minX <= x && x <= maxX && minY <= y && y <= maxY;
	}
	
	public int width() {
		// Width and height are max minus min, so a box from 0 to 10 has width 10.
		return maxX - minX;
	}
	
	public int overlapY(Rect rect) {
		if(!intersects(rect)) {
			return 0;
		}
		if(minY < rect.minY) {
			return maxY - rect.minY;
		} else {
			return rect.maxY - minY;
		}
	}
	
	public int height() {
		return maxY - minY;
	}

	public int bottom() {
		return maxY;
	}
}
