/*
 * Abstract screen base: subclasses must paint, while the input and frame hooks default to doing
 * nothing and onPointerDrag reports false.
 */
package com.game.core;

public abstract class GameScreen
{
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  /**
   * This rect is built while both sizes are still 0, so setScreenSize must run before it is used.
   */
  public static Rect fullRect = new Rect(0, 0, screenWidth, screenHeight);
  /**
   * The bottom rect is 150 pixels taller than the screen; for example, height 320 gives 470.
   */
  public static Rect bottomRect = new Rect(0, 0, screenWidth, screenHeight + 150);
  boolean visible;
  boolean active;

  public static void setScreenSize(int width, int height)
  {
    screenWidth = width;
    screenHeight = height;
    fullRect = new Rect(0, 0, width, height);
    bottomRect = new Rect(0, 0, width, height + 150);
  }

  public abstract void paint(javax.microedition.lcdui.Graphics g);

  public boolean onPointerDrag(int x1, int y1, int x2, int y2)
  {
    return false;
  }

  public void onKeyDown(int keyCode)
  {
  }

  public void onKeyUp(int keyCode)
  {
  }

  public void onPointerPressed(int x, int y)
  {
  }

  public void onPointerReleased(int x, int y)
  {
  }

  public void updateFrame()
  {
  }
}
