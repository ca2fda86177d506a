package com.game.core;

/**
 * A comparison or logic node read from a ByteReader; count() evaluates it to 1 for true and 0 for
 * false.
 */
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
		// An op code outside 0..7 makes count() return 0, which reads as false.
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
	public void apply(ByteReader r) {
		// Wire order is left operand, then a short op code, then right operand.
		left = readOperand(r);
		op = r.readShort();
		right = readOperand(r);
	}

	public int equals() {
		return left.count() == right.count() ? 1 : 0;
	}

	public Attachable readOperand(ByteReader r) {
		Attachable a;
		short leftType = r.readShort();
		// Operand type 2 nests another Condition, so conditions read recursively; any other type
		// is passed to Literal.
		if (leftType == 2) {
			a = new Condition();
		} else {
			a = new Literal(leftType);
		}
		a.apply(r);
		return a;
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
		// Operands count as true only when positive, so a negative value is false here.
		return left.count() > 0 && right.count() > 0 ? 1 : 0;
	}

	public int or() {
		return left.count() > 0 || right.count() > 0 ? 1 : 0;
	}

	/**
	 * Only ==, !=, > and >= get symbols; other ops print as OP(n).
	 */
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append(left.toString());
		b.append(' ');
		switch(op) {
		case 0:
			b.append("==");
			break;
		case 1:
			b.append("!=");
			break;
		case 4:
			b.append(">");
			break;
		case 5:
			b.append(">=");
			break;
		default:
			b.append("OP(" + op + ")");
		}
		b.append(' ');
		b.append(right.toString());
		return b.toString();
	}
}
