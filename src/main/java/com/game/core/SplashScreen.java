/*
 * Shows a sequence of logo images, centred on a white screen, for two seconds each, then replaces
 * itself with MainMenuScreen2. The constructor reads /logo.fs, loads each named frame as an
 * encrypted image and stores the optional server fields in Game.host and Game.port. When there is
 * no usable logo text or no frame loads, the menu opens at once.
 */
package com.game.core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends GameScreen {
    Vector frames;
    Image logo;
    int logoX;
    int logoY;
    int frameIndex;
    long lastSwitch;
    boolean payPromptShown;

    public SplashScreen() {
        this.visible = true;
        loadLogo();
    }

    // "/logo.fs" holds "frame&frame...;host;port"; the part after the first ';' is optional.
    private void loadLogo() {
        // Without a logo file the frame list stays empty, so updateFrame opens the menu.
        this.frames = new Vector();
        String text = GfxUtil.loadText("/logo.fs");
        if (text == null) {
            openMenu();
            return;
        }
        text = text.trim();
        if (text.length() == 0) {
            openMenu();
            return;
        }
        String framePart;
        String serverPart;
        int sep = text.indexOf(';');
        // sep must be above 0, so text that starts with ';' is taken whole as the frame list.
        if (sep > 0) {
            framePart = text.substring(0, sep);
            serverPart = text.substring(sep + 1);
        } else {
            framePart = text;
            serverPart = null;
        }
        loadFrames(framePart);
        parseServerInfo(serverPart);
        Game.accountName = Game.host; // the main menu's names for the sign-in name and address
        Game.accountUrl = Game.port;
        if (this.frames.isEmpty()) {
            openMenu();
            return;
        }
        this.logo = (Image) this.frames.elementAt(0);
        resetTimer();
    }

    private void parseServerInfo(String info) {
        // E.g. "h;p" sets host to "h" and port to "p"; text with no ';' (or one at index 0) goes
        // wholly to port and leaves host as it was.
        if (info != null) {
            int sep = info.indexOf(';');
            if (sep > 0) {
                Game.host = info.substring(0, sep);
                Game.port = info.substring(sep + 1);
                return;
            }
            Game.port = info;
        }
    }

    private void resetTimer() {
        this.lastSwitch = System.currentTimeMillis();
    }

    private void loadFrames(String names) {
        this.frames = new Vector();
        int pos = 0;
        while (pos < names.length()) {
            // Searching from pos + 1 splits "a.fs&b.fs" into "a.fs" and "b.fs", and the last name
            // runs to the end of the text.
            int sep = names.indexOf('&', pos + 1);
            if (sep < 0) {
                sep = names.length();
            }
            String fileName = names.substring(pos, sep);
            try {
                byte[] data = GfxUtil.loadEncrypted("/" + fileName);
                this.frames.addElement(Image.createImage(data, 0, data.length));
            } catch (Exception e) {
                e.printStackTrace();
            }
            pos = sep + 1;
        }
    }

    private void openMenu() {
        // The splash is popped before the menu is pushed, so the menu takes its place on the
        // screen stack instead of sitting above it.
        GameCanvas.popScreen();
        GameCanvas.pushScreen(new MainMenuScreen2());
    }

    @Override
    public void paint(Graphics g) {
        // 16777215 is 0xFFFFFF, which is white.
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (this.logo != null) {
            // Halving the spare width and height centres the logo, and anchor 20 places its
            // top-left corner at that point.
            this.logoX = (screenWidth - this.logo.getWidth()) >> 1;
            this.logoY = (screenHeight - this.logo.getHeight()) >> 1;
            g.drawImage(this.logo, this.logoX, this.logoY, 20);
        }
    }

    @Override
    public void updateFrame() {
        long now = System.currentTimeMillis();
        if (now - this.lastSwitch >= 2000) {
            this.frameIndex++;
            // Moving past the last frame ends the splash: with two frames, the menu opens about
            // four seconds after loading.
            if (this.frameIndex >= this.frames.size()) {
                openMenu();
                return;
            }
            this.lastSwitch = now;
            this.logo = (Image) this.frames.elementAt(this.frameIndex);
            // On platform type 2, the flag is set from the second frame on.
            if (Game.platformType == 2) {
                this.payPromptShown = true;
            }
            resetTimer();
        }
    }
}
