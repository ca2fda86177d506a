/*
 * Spawns a group of summoned Monster actors around an owner. readState must run first, because
 * spawnActors sizes its loop from actorIds. Each actor is built from a sprite template and takes
 * the owner's level and facing. It is placed either by the owner's facing or by the hero's
 * position, registered with WorldManager, and added to one of Game's three draw layers according
 * to the template's side flags.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

public class ActorGroup
{
  int count;
  short[] actorIds;
  short[] xOffsets;
  short[] yOffsets;

  public void spawnActors(Monster owner)
  {
    WorldManager world = WorldManager.getInstance();
    int actorCount = this.actorIds.length;
    for (int index = 0; ; index++)
    {
      if (index >= actorCount)
        return;
      Monster actor = new Monster();
      actor.summoned = true;
      actor.template = world.getSpriteById(this.actorIds[index]);
      actor.phase = 2;
      actor.start();
      actor.levelIndex = owner.levelIndex;
      actor.applyStats();
      actor.direction = owner.direction;
      actor.worldX = owner.worldX;
      actor.worldY = owner.worldY;
      // The label joins a random number below 1000000, a fixed suffix and the entry index, so
      // actors from one group differ at least by index.
      actor.label = (Game.randomRange(0, 1000000) + "\u5206\u8eab" + index);
      // Owner-relative placement applies when either offset is above -1000. For directions 0 and
      // 1, worldY ends up as owner.worldY minus or plus xOffset. For 2 and 3, worldY keeps
      // owner.worldY minus yOffset and worldX shifts by xOffset.
      if ((this.xOffsets[index] > -1000) || (this.yOffsets[index] > -1000))
      {
        actor.worldY = (owner.worldY - this.yOffsets[index]);
        if (owner.direction == 0)
          actor.worldY = (owner.worldY - this.xOffsets[index]);
        else if (owner.direction == 1)
          actor.worldY = (owner.worldY + this.xOffsets[index]);
        else if (owner.direction == 2)
          actor.worldX = (owner.worldX - this.xOffsets[index]);
        else if (owner.direction == 3)
          actor.worldX = (owner.worldX + this.xOffsets[index]);
      }
      else
      {
        // offsets at or below -1000 are relative to the player
        actor.worldX = (1000 + (Game.hero.worldX + this.xOffsets[index]));
        // The added 1000 cancels the bias, so offsets -1010 and -1000 place the actor 10 left of
        // the hero at the hero's worldY.
        actor.worldY = (1000 + (Game.hero.worldY + this.yOffsets[index]));
      }
      // Packs worldX into the high 16 bits and worldY into the low 16.
      actor.homePacked = (actor.worldX << 16 | actor.worldY);
      actor.setHidden(false);
      actor.ally = actor.template.visible;
      actor.hostile = actor.ally;
      world.addEntity(actor);
      if (actor.template.playerSide)
        Game.topLayer.add(actor);
      else if (actor.template.enemySide)
        Game.middleLayer.add(actor);
      else
        Game.groundLayer.add(actor);
    }
  }

  public void readState(DataInputStream stream)
    throws IOException
  {
    this.count = stream.readByte();
    this.actorIds = new short[this.count];
    this.xOffsets = new short[this.count];
    this.yOffsets = new short[this.count];
    for (int i = 0; i < this.count; i++)
    {
      // Stored ids are one more than the values in the stream.
      this.actorIds[i] = (short)(1 + stream.readShort());
      WorldManager.getInstance().getSpriteById(this.actorIds[i]);
      this.xOffsets[i] = stream.readShort();
      this.yOffsets[i] = stream.readShort();
    }
  }
}
