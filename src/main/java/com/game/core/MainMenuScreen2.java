/*
 * Shows a title text and two labels near the bottom corners, then waits for one of two key codes
 * or a tap on either label. Both choices pop this screen, push a fresh MainMenuScreen and open its
 * about view. They differ only in the sound setting: one turns MusicPlayer sound on, the other
 * turns it off and sets the volume to zero. Label positions are recomputed on every paint, so they
 * follow the current screen size.
 */
package com.game.core;

import javax.microedition.lcdui.Graphics;

public class MainMenuScreen2 extends GameScreen {
   MusicPlayer sound;
   char[] titleChars;
   char[] startChars;
   char[] exitChars;
   TextRenderer font;
   int buttonY;
   int startX;
   int exitX;

   public MainMenuScreen2() {
      this.visible = true;
      this.sound = MusicPlayer.getInstance();
      PointTextLookup lookup = PointTextLookup.getInstance();
      this.titleChars = lookup.getChars((short)0);
      this.startChars = lookup.getChars((short)1);
      this.exitChars = lookup.getChars((short)2);
      this.font = TextRenderer.getInstance();
      // Labels sit 26 pixels above the bottom edge. The second label is right-aligned 5 pixels
      // from the right edge, using its measured width.
      this.buttonY = screenHeight - 10 - 16;
      this.startX = 5;
      this.exitX = screenWidth - 5 - this.font.textWidth(this.exitChars);
      ImageBank.getInstance();
   }

   private void onStartPressed() {
      GameCanvas.popScreen();
      this.sound.enabled = true;
      MainMenuScreen menu = new MainMenuScreen();
      GameCanvas.pushScreen(menu);
      menu.showAboutScreen();
   }

   private void onExitPressed() {
      GameCanvas.popScreen();
      this.sound.enabled = false;
      this.sound.volumeLevel = 0;
      MainMenuScreen menu = new MainMenuScreen();
      GameCanvas.pushScreen(menu);
      menu.showAboutScreen();
   }

   private void drawButtons(Graphics g) {
      this.buttonY = screenHeight - 10 - 16;
      this.startX = 5;
      this.exitX = screenWidth - 5 - this.font.textWidth(this.exitChars);
      this.font.drawChars(g, this.startChars, 0, this.startChars.length, this.startX, this.buttonY);
      this.font.drawChars(g, this.exitChars, 0, this.exitChars.length, this.exitX, this.buttonY);
   }

   @Override
   public void paint(Graphics g) {
      GfxUtil.fillBackground(g, 0);
      g.setColor(16777215);
      GfxUtil.drawWrappedText(g, this.titleChars, 100, 280);
      this.drawButtons(g);
   }

   @Override
   public void onKeyDown(int keyCode) {
      switch(keyCode) {
      case -7:
         this.onExitPressed();
         break;
      case -6:
         this.onStartPressed();
      }

   }

   @Override
   public void onPointerPressed(int x, int y) {
      // Each hit box starts 20 pixels above the label, is 46 pixels tall and is the label width
      // plus 30 wide. The second box also starts 20 pixels left of its label, so a tap is tested
      // against the first box before the second.
      if (Game.isInRect(x, y, this.startX, this.buttonY - 20, this.font.textWidth(this.startChars) + 30, 46)) {
         this.onStartPressed();
      } else if (Game.isInRect(x, y, this.exitX - 20, this.buttonY - 20, this.font.textWidth(this.exitChars) + 30, 46)) {
         this.onExitPressed();
      }

   }
}
