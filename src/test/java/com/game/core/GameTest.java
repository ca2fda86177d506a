package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(J2meTestRunner.class)
public class GameTest {
	@Test
	public void namedNumbersAreOneTableThatSurvivesTheSave() throws Exception {
		Game.clearWorldState();
		// A name never set reads as 0.
		assertEquals(0, Game.getVariable("never set"));
		Game.setVariable("gold", 5);
		// setVariable and addCounter share one table: 5 + 3 gives 8.
		Game.addCounter("gold", 3);
		Game.addCounter("kills", 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Game.writeVariables(new DataOutputStream(bytes));
		Game.clearWorldState();
		assertEquals(0, Game.getVariable("gold"));
		Game.readVariables(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(8, Game.getVariable("gold"));
		assertEquals(1, Game.getVariable("kills"));
	}

	@Test
	public void randomRangeIncludesBothEnds() {
		boolean low = false, high = false;
		// With 2000 draws over three values, missing an end has a chance of (2/3)^2000 per end.
		for (int i = 0; i < 2000; i++) {
			int r = Game.randomRange(3, 5);
			assertTrue(r >= 3 && r <= 5);
			low |= r == 3;
			high |= r == 5;
		}
		assertTrue(low && high);
		// Equal bounds give that one value.
		assertEquals(-20, Game.randomRange(-20, -20));
	}

	@Test
	public void rectangleIncludesItsLeftTopEdgeOnly() {
		// The point comes first, then the rectangle's corner and size. Here x and y must lie in
		// [10, 15): 14 is inside, 15 and 9 are out.
		assertTrue(Game.isInRect(10, 10, 10, 10, 5, 5));
		assertTrue(Game.isInRect(14, 14, 10, 10, 5, 5));
		assertFalse(Game.isInRect(15, 12, 10, 10, 5, 5));
		assertFalse(Game.isInRect(12, 9, 10, 10, 5, 5));
	}
}
