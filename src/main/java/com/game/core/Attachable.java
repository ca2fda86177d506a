/*
 * Interface for objects that take data from a ByteReader through apply and report a count.
 */
package com.game.core;

public abstract interface Attachable
{
  public abstract void apply(ByteReader reader);

  public abstract int count();
}
