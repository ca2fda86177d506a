/*
 * Reads a flag and three shorts from a stream, in this order: active, delay, duration, repeat.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

public class StateRecord
{
  public boolean active;
  public int delay;
  public int duration;
  public int repeat;

  public void readState(DataInputStream stream)
    throws IOException
  {
    this.active = stream.readBoolean();
    this.delay = stream.readShort();
    this.duration = stream.readShort();
    this.repeat = stream.readShort();
  }
}
