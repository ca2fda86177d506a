/*
 * Fires a set of ChaseSprite effects from a Monster, one per entry read by readState. Each effect
 * is built from a group id, turned to the owner's facing, offset by a rotated pair, and added to
 * Game's top layer and to the world.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

public class SpawnSet
{
  short[] yOffsets;
  short[] xOffsets;
  short[] spawnIds;
  int count;

  public void spawnAt(Monster owner)
  {
    if (this.spawnIds != null)
    {
      WorldManager world = WorldManager.getInstance();
      int n = this.spawnIds.length;
      for (int i = 0; ; i++)
      {
        if (i >= n)
          return;
        ChaseSprite effect = new ChaseSprite();
        effect.startTime = GameCanvas.drawCount;
        effect.init(world.getGroupById(this.spawnIds[i]));
        effect.setDirection(owner.direction);
        effect.updateTarget(owner);
        // Offsets rotate with facing. For 0 and 1, xOffset shifts worldX and yOffset moves worldY
        // back or forward. For 2 and any other value they swap axes, with yOffset shifting worldX
        // and xOffset shifting worldY.
        if (owner.direction == 0)
          Game.topLayer.moveTo(effect, this.xOffsets[i] + effect.worldX, effect.worldY - this.yOffsets[i]);
        else if (owner.direction == 1)
          Game.topLayer.moveTo(effect, this.xOffsets[i] + effect.worldX, effect.worldY + this.yOffsets[i]);
        else if (owner.direction == 2)
          Game.topLayer.moveTo(effect, effect.worldX - this.yOffsets[i], this.xOffsets[i] + effect.worldY);
        else
          Game.topLayer.moveTo(effect, effect.worldX + this.yOffsets[i], this.xOffsets[i] + effect.worldY);
        // Effect damage scales by the owner's attack as a percentage, e.g. owner 8 and def 150 gives
        // 12.
        effect.shotDamage = (owner.attack * effect.def.speed / 100);
        effect.adjustSpeed();
        world.addEffect(effect);
      }
    }
  }

  public void readState(DataInputStream stream)
    throws IOException
  {
    this.count = stream.readByte();
    this.spawnIds = new short[this.count];
    this.yOffsets = new short[this.count];
    this.xOffsets = new short[this.count];
    for (int i = 0; i < this.count; i++)
    {
      // Ids are one more than the stream values, and each entry stores its y offset before its x
      // offset.
      this.spawnIds[i] = (short)(1 + stream.readShort());
      WorldManager.getInstance().getGroupById(this.spawnIds[i]);
      this.yOffsets[i] = stream.readShort();
      this.xOffsets[i] = stream.readShort();
    }
  }
}
