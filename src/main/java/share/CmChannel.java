/*
 * Channel for platform type 2. It names itself for the share list, loads an icon bitmap from the
 * game assets and builds a price hint for the current purchase. The hint uses the static payIndex,
 * not the index argument.
 */
package share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorriro.mmpay.IAPListener;
import com.game.core.Game;
import com.game.core.GameMain;

import java.io.IOException;

public class CmChannel implements Channel {
    private Activity activity;
    private Bitmap icon;
    public static IAPListener cmListener;
    public static int payIndex = 1;

    public String getPriceHint(int index) {
        // Builds for platforms other than 2 return this empty string; on platform 2, an unknown
        // payIndex keeps "0".
        String price = "";
        if (Game.platformType == 2) {
            price = "0";
            // E.g. payIndex 0 gives "6" and payIndex 1 gives "4" in the returned sentence.
            switch (payIndex) {
                case 0:
                    price = "6";
                    break;
                case 1:
                    price = "4";
                    break;
                case 2:
                    price = "4";
                    break;
                case 3:
                    price = "3";
                    break;
                case 4:
                    price = "4";
                    break;
                case 5:
                    price = "4";
                    break;
                case 6:
                    price = "5";
                    break;
                case 7:
                    price = "5";
                    break;
            }
            return "只需" + price + "元购买,确认进入支付平台.";
        }
        return price;
    }

    public CmChannel(Activity activity) {
        try {
            this.activity = activity;
            // A missing asset is printed and leaves icon null, which release skips.
            this.icon = BitmapFactory.decodeStream(GameMain.assets.open("fenxiangtubiao.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "游戏中心";
    }

    public void refresh() {
        int platform = Game.platformType;
    }

    public void onEvent(int index, String m) {
        int platform = Game.platformType;
    }

    /**
     * Frees the icon bitmap when the game exits.
     */
    public void release() {
        if (this.icon != null) {
            this.icon.recycle();
            this.icon = null;
        }
    }
}
