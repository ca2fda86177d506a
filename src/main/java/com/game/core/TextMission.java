/*
 * Shows a quest line made of the variable name plus one of two fixed suffixes chosen by the done
 * flag; once done with a follow-up quest, it measures and draws that quest instead.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Quest whose completion follows the game variable named by variableName.
 */
public class TextMission extends Quest
{
  String variableName;

  @Override
  public int getStep(int width)
  {
    int height;
    // Uses the same branch and text as drawQuest, so the measured height matches what is drawn.
    if ((!this.done) || (this.nextQuest == null))
    {
      StringBuffer buffer = new StringBuffer(this.variableName);
      if (this.done)
        buffer.append("(\u5b8c\u6210)");
      else
        buffer.append("(\u672a\u5b8c\u6210)");
      height = TextRenderer.getInstance().measureHeight(buffer.toString().toCharArray(), width);
    }
    else
    {
      height = this.nextQuest.getStep(width);
    }
    return height;
  }

  @Override
  public int drawQuest(javax.microedition.lcdui.Graphics g, int x, int y, int width)
  {
    int height;
    if ((!this.done) || (this.nextQuest == null))
    {
      StringBuffer buffer = new StringBuffer(this.variableName);
      if (this.done)
        buffer.append("(\u5b8c\u6210)");
      else
        buffer.append("(\u672a\u5b8c\u6210)");
      // Text is drawn 3 pixels below y; the returned height comes from the renderer.
      height = TextRenderer.getInstance().drawWrappedLines(g, buffer.toString().toCharArray(), x, 3 + y, width);
    }
    else
    {
      height = this.nextQuest.drawQuest(g, x, y, width);
    }
    return height;
  }

  @Override
  public void reset()
  {
    super.reset();
    // Resetting also zeroes the tracked variable.
    Game.setVariable(this.variableName, 0);
  }

  @Override
  public void load(DataInputStream stream)
    throws IOException
  {
    super.load(stream);
    this.variableName = stream.readUTF();
  }

  @Override
  public void onFinish()
  {
    // When update returns false, a positive variable marks the quest done and update runs again;
    // zero or a negative value clears done.
    if (!update())
      if (Game.getVariable(this.variableName) > 0)
      {
        this.done = true;
        update();
      }
      else
      {
        this.done = false;
      }
  }
}
