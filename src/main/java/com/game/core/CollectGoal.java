/*
 * Tracks a quest goal of holding a target number of one item. load reads the item id, the target
 * and a sub-type byte. drawQuest draws the item icon and a (current/target) counter. onFinish
 * re-counts the hero's stock, adding one when the item is equipped for subType, and compares it
 * with the cached count2 to set done and show progress tips. Once the goal is done and a nextQuest
 * exists, getStep and drawQuest pass through to that quest.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 集齐物品任务 - 收集指定物品到达目标数量
 */
public class CollectGoal extends Quest {
    int itemId;       // 物品ID
    int target;       // 目标数量
    int subType;      // 子类型
    /**
     * Last count seen by onFinish; it is stored through a byte cast, so it holds -128..127.
     */
    int count2;       // 当前收集数量缓存

    /**
     * Returns a fixed 26 for this goal and ignores width, unless the goal is done and chained.
     */
    @Override public int getStep(int width) {
        if (done && nextQuest != null) {
            return nextQuest.getStep(width);
        }
        return 26;
    }

    @Override public int drawQuest(Graphics graphics, int x, int y, int width) {
        if (done && nextQuest != null) {
            return nextQuest.drawQuest(graphics, x, y, width);
        }

        StringBuffer buffer = new StringBuffer();
        Item template = Game.getItemTemplate((short) itemId);

        int count = Game.hero.getItemCount((short) itemId);

        Image frame = Game.gameScreen.controller.iconFrame;
        graphics.drawImage(frame, x, y + 3, 0);
        template.draw(graphics, x + 2, y + 3 + 2);

        // 格式: 物品名 (当前/目标)
        if (count < target && !done) {
            buffer.append(template.nameChars).append(" ")
                    .append('(').append(count).append('/').append(target).append(')');
        } else {
            buffer.append(template.nameChars).append(" ")
                    .append('(').append(target).append('/').append(target).append(')');
        }

        TextRenderer font = TextRenderer.getInstance();
        font.drawText(graphics, buffer.toString().toCharArray(), x + frame.getWidth() + 3, y + 3 + 3);

        // Space used is 5 plus one line of text.
        return 5 + font.getLineSpacing();
    }

    @Override public void load(DataInputStream dis) throws IOException {
        // Read order after the base Quest data: int item id, int target, then one byte sub-type.
        super.load(dis);
        itemId = dis.readInt();
        target = dis.readInt();
        subType = dis.readByte();
    }

    @Override public void onFinish() {
        Item template = Game.getItemTemplate((short) itemId);

        int count = Game.hero.getItemCount((short) itemId);

        // An equipped copy counts as one extra item toward the total.
        if (Game.hero.hasEquipped(template, subType)) {
            count++;
        }
        // With an unchanged count no tip is shown; only done is re-evaluated. At the target with
        // no chained quest, startQuest runs instead of update.
        if (count == count2) {
            if (count2 < target) {
                done = false;
            } else {
                done = true;
                if (nextQuest == null) {
                    startQuest();
                    return;
                }
                if (update()) {
                    return;
                }
                return;
            }
        } else {
            // The count changed, but both the old and the new count already meet the target, so
            // the goal completes silently. For example, 6 to 8 with a target of 5 shows no tip.
            if (count2 >= target && count >= target) {
                done = true;
                update();
                return;
            }

            // Caches the new count and shows the item name with count/target, for example 3/5.
            count2 = (byte) count;
            Game.gameScreen.showTip((new String(Game.getItemTemplate((short) itemId).nameChars) + count + "/" + target).toCharArray());

            // The announcement and completion happen here only when levelThresholds is 2.
            // Otherwise done stays false, and the next call, with an unchanged count at or above
            // target, sets it through the branch above.
            if (count2 >= target && Game.gameScreen.levelThresholds == 2) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("\u7269\u54c1\uff1a")
                        .append(template.nameChars)
                        .append("\u6536\u96c6\u9f50\u4e86!");
                Game.gameScreen.camera.show(buffer.toString());
                done = true;
                update();
                return;
            }

            done = false;
        }

        // Reached when the count is below target; update's result is not used.
        if (update()) {
        }
    }

    @Override public void onEnter() {
        // Calls removeItem with target as the amount for this item, then refreshPotions.
        Game.hero.removeItem((short) itemId, target);
        Game.hero.refreshPotions();
    }

    @Override public String[] getSubTexts() {
        String[] texts = new String[1];
        Item template = Game.getItemTemplate((short) itemId);
        // Builds a single-entry array from the item name followed directly by target.
        texts[0] = "\u5931\u53bb" + new String(template.nameChars) + target + '\u4e2a';
        return texts;
    }
}
