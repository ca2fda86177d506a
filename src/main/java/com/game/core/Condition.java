/*
 * Evaluates a comparison or logical expression tree that is read from a ByteReader stream. apply
 * reads the left operand, then a short operator code, then the right operand. Each operand starts
 * with a type short: 2 means a nested Condition, and any other value builds a Literal from that
 * type. count evaluates recursively and returns 1 for true and 0 for false, so a nested condition
 * feeds its 0 or 1 into its parent.
 */
package com.game.core;

public class Condition implements Attachable {

	Attachable left;
	Attachable right;
	int op;
	
	public final int OP_EQ			= 0;
	public final int OP_NE			= 1;
	public final int OP_LT			= 2;
	public final int OP_LE			= 3;
	public final int OP_GT			= 4;
	public final int OP_GE			= 5;
	public final int OP_AND			= 6;
	public final int OP_OR			= 7;
	
	/* (non-Javadoc)
	 * @see Attachable#count()
	 */
	public int count() {
		// Any op code outside 0..7 reaches the final return 0, so it counts as false.
		switch(op) {
			case OP_EQ:
				return equals();
			case OP_NE:
				return notEquals();
			case OP_LT:
				return lessThan();
			case OP_LE:
				return lessOrEqual();
			case OP_GT:
				return greaterThan();
			case OP_GE:
				return greaterOrEqual();
			case OP_AND:
				return and();
			case OP_OR:
				return or();
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see Attachable#apply(ByteReader)
	 */
	public void apply(ByteReader reader) {
		// The stream order is left operand, operator, right operand; reading them in any other
		// order desynchronizes the reader.
		left = readOperand(reader);
		op = reader.readShort();
		right = readOperand(reader);
	}

	public int equals() {
		return left.count() == right.count() ? 1 : 0;
	}

	public Attachable readOperand(ByteReader reader) {
		Attachable operand;
		// The type short is consumed here, and a non-2 value is handed to Literal along with the
		// reader.
		short type = reader.readShort();
		if (type == 2) {
			operand = new Condition();
		} else {
			operand = new Literal(type);
		}
		operand.apply(reader);
		return operand;
	}

	public int notEquals() {
		return left.count() != right.count() ? 1 : 0;
	}

	public int lessThan() {
		return left.count() < right.count() ? 1 : 0;
	}

	public int lessOrEqual() {
		return left.count() <= right.count() ? 1 : 0;
	}

	public int greaterThan() {
		return left.count() > right.count() ? 1 : 0;
	}

	public int greaterOrEqual() {
		return left.count() >= right.count() ? 1 : 0;
	}

	public int and() {
		// Truth means count() > 0, so negative values are false; && skips evaluating the right
		// operand when the left is not positive.
		return left.count() > 0 && right.count() > 0 ? 1 : 0;
	}

	public int or() {
		return left.count() > 0 || right.count() > 0 ? 1 : 0;
	}

	public String toString() {
		StringBuffer text = new StringBuffer();
		text.append(left.toString());
		text.append(' ');
		// Only four operators get symbols; for example, op 2 renders as "a OP(2) b".
		switch(op) {
		case OP_EQ:
			text.append("==");
			break;
		case OP_NE:
			text.append("!=");
			break;
		case OP_GT:
			text.append(">");
			break;
		case OP_GE:
			text.append(">=");
			break;
		default:
			text.append("OP(" + op + ")");
		}
		text.append(' ');
		text.append(right.toString());
		return text.toString();
	}
}
