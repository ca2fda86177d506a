package com.game.core;

/**
 * A leaf operand of a script Condition: a constant or a game variable.
 * Type 1 reads a variable name (as setVar names it) and counts that variable's current value;
 * any other type reads a constant int (as setVar stores it).
 */
public class Literal implements Attachable {

	short type;
	int value;
	String name;

	public Literal(short type) {
		this.type = type;
	}

	/**
	 * The type given to the constructor fixes the layout: a string for type 1, an int for any
	 * other type.
	 */
	public void apply(ByteReader reader) {
		if (type == 1) {
			name = reader.readString();
		} else {
			value = reader.readInt();
		}
	}

	/**
	 * Type 1 calls Game.getVariable on every call instead of keeping a copy of the value.
	 */
	public int count() {
		return type == 1 ? Game.getVariable(name) : value;
	}

	public String toString() {
		return type == 1 ? name : String.valueOf(value);
	}
}
