/*
 * Holds the share channels available on this platform, draws their shared icon at (10, 10) and
 * hit-tests taps on it through isPointInside. Only platform type 2 adds a channel, a CmChannel;
 * with no channel, the view stays hidden, draws nothing and accepts no taps.
 */
package share;

import android.app.Activity;
import android.view.View;

import com.game.core.Game;
import com.game.core.GameMain;

import java.io.IOException;
import java.util.ArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Canvas;

public class ShareView {
    private View view;
    private Activity activity;
    private ArrayList items = new ArrayList();
    private Image icon;
    private String[] names;
    private int[] ids;
    public CmChannel cmChannel;
    private boolean visible;


    public ShareView(Display display, Canvas canvas) {
        this.view=canvas;
        this.activity = display;
        if (Game.platformType == 2) {
            this.cmChannel = new CmChannel(display);
            this.items.add(this.cmChannel);
        }
        // names and ids are parallel to items, and each id is simply the channel's position in the
        // list.
        this.names = new String[this.items.size()];
        this.ids = new int[this.items.size()];
        for (int i = 0; i < this.names.length; i++) {
            this.names[i] = ((Channel) this.items.get(i)).getName();
            this.ids[i] = i;
        }
        this.visible = !this.items.isEmpty();
        if (this.visible) {
            try {
                this.icon = Image.createImage(GameMain.assets.open("fenxiangtubiao.png"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void draw(Graphics g) {
        if (this.visible) {
            g.drawImage(this.icon, 10+0, 10+0, 0);
        }
    }

    public boolean isPointInside(int x, int y) {
        // The hit area is the icon's own size at (10, 10), and a tap inside it returns true on any
        // platform.
        if (this.visible && Game.isInRect(x, y, 10 + 0, 10 + 0, this.icon.getWidth(), this.icon.getHeight())) {
            if (Game.platformType == 2) {
                Display display = Game.display;
                return true;
            }
            return true;
        }
        return false;
    }
}
