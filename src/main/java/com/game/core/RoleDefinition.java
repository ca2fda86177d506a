/*
 * Holds one role's data loaded from a file under /role/: motion patterns, a collision box,
 * movement and flag stats, hit-frame entries, scripted triggers and base numbers. load reads the
 * sections in a fixed order that must match the file. update runs the triggers for a Monster on
 * each call, keeping the running trigger's progress in that Monster's fields rather than here.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RoleDefinition
{
  int attackRange;
  int health;
  int armor;
  int power;
  int speed;
  short kind;
  public MotionPattern idleBehavior;
  public MotionPattern moveBehavior;
  public MotionPattern attackBehavior;
  public MotionPattern hurtBehavior;
  public MotionPattern deathBehavior;
  public MotionPattern skillBehavior;
  public int boundsX;
  public int boundsY;
  public int boundsW;
  public int boundsH;
  public int moveSpeed;
  public int direction;
  public int jumpPower;
  public int gravity;
  public int facing;
  public short[] hitFrames;
  public int offsetX;
  public int offsetY;
  public boolean triggersEnabled;
  public boolean flying;
  public boolean invincible;
  public boolean visible = true;
  public boolean playerSide;
  public boolean enemySide;
  public int coins;
  public boolean immune;
  /** The AI state a script-made NPC starts in (Monster.setState); the role file holds none. */
  public int behavior = 1;
  /** 1 makes a script-made NPC plain scenery: no trigger, never hidden. */
  public int type;
  ScriptRunner2[] triggers;
  int startSpeed;

  private void readHeader(DataInputStream stream)
    throws IOException
  {
    // Each entry is a key short; keys 0 to 4 are each followed by a short value for one stat.
    int count = stream.readShort();
    for (int index = 0; ; index++)
    {
      if (index >= count)
        return;
      switch (stream.readShort())
      {
      case 0:
        this.startSpeed = stream.readShort();
        break;
      case 1:
        this.health = stream.readShort();
        break;
      case 2:
        this.power = stream.readShort();
        break;
      case 3:
        this.armor = stream.readShort();
        break;
      case 4:
        this.speed = stream.readShort();
      }
    }
  }

  private void updateTriggers(Monster monster)
  {
    if (this.triggers != null)
    {
      // A trigger is still running: idleTime holds its index and waitTime its step within
      // actionTypes.
      if (monster.idleFlag)
      {
        // Until canAct allows it, the current step keeps updating and no new trigger is checked.
        if (!this.triggers[monster.idleTime].canAct(monster))
        {
          this.triggers[monster.idleTime].updateAction(monster);
          return;
        }
        this.triggers[monster.idleTime].beginAction(monster);
        monster.statusType = -1;
        monster.waitTime = (1 + monster.waitTime);
        // Advances to the next step; for example, with 3 action types, steps 1 and 2 run here, and
        // the third advance ends the trigger and falls through to the scan.
        if (monster.waitTime < this.triggers[monster.idleTime].actionTypes.length)
        {
          this.triggers[monster.idleTime].executeAction(monster);
          return;
        }
        monster.idleFlag = false;
      }
      int count = this.triggers.length;
      for (int index = 0; ; index++)
      {
        if (index >= count)
          return;
        // Cooldowns only apply when triggersEnabled is set; otherwise every trigger is evaluated
        // on each call.
        if ((this.triggersEnabled) && (ScriptRunner2.isOnCooldown(monster, index)))
          continue;
        // Cleared so that a wait set by this trigger's action can be detected afterwards.
        ScriptRunner2.waitValue = 0;
        if (!this.triggers[index].evaluate(monster))
          continue;
        // The first trigger whose evaluate passes starts at step 0; later triggers are not checked
        // on this call.
        monster.idleFlag = true;
        monster.idleTime = index;
        monster.waitTime = 0;
        monster.lastTick = GameCanvas.fpsCounter;
        this.triggers[index].executeAction(monster);
        if (ScriptRunner2.waitValue != 0)
          ScriptRunner2.register(monster, index, (int)(GameCanvas.fpsCounter - Game.gameScreen.startFrame), ScriptRunner2.waitValue);
        return;
      }
    }
  }

  private void readTriggers(DataInputStream stream)
    throws IOException
  {
    int count = stream.readShort();
    this.triggers = new ScriptRunner2[count];
    for (int index = 0; ; index++)
    {
      if (index >= count)
        return;
      ScriptRunner2 trigger = new ScriptRunner2();
      trigger.load(stream);
      this.triggers[index] = trigger;
    }
  }

  private void readBehaviors(DataInputStream stream)
    throws IOException
  {
    // Five patterns are read in this order and tagged with the kind codes that getBehavior looks
    // up.
    this.idleBehavior = MotionPattern.read(stream);
    this.moveBehavior = MotionPattern.read(stream);
    this.attackBehavior = MotionPattern.read(stream);
    this.hurtBehavior = MotionPattern.read(stream);
    this.deathBehavior = MotionPattern.read(stream);
    if (this.idleBehavior != null)
      this.idleBehavior.kind = 1;
    if (this.attackBehavior != null)
      this.attackBehavior.kind = 4;
    if (this.hurtBehavior != null)
      this.hurtBehavior.kind = 5;
    if (this.moveBehavior != null)
      this.moveBehavior.kind = 2;
    if (this.deathBehavior != null)
      this.deathBehavior.kind = 7;
  }

  private void readBounds(DataInputStream stream)
    throws IOException
  {
    this.boundsX = stream.readShort();
    this.boundsY = stream.readShort();
    this.boundsW = stream.readShort();
    this.boundsH = stream.readShort();
  }

  private void readStats(DataInputStream stream)
    throws IOException
  {
    this.moveSpeed = stream.readShort();
    // direction and facing are single unsigned bytes, 0 to 255.
    this.direction = stream.read();
    this.jumpPower = stream.readShort();
    this.facing = stream.read();
    this.gravity = stream.readShort();
    // Offsets are signed bytes, -128 to 127.
    this.offsetX = stream.readByte();
    this.offsetY = stream.readByte();
    this.flying = stream.readBoolean();
    this.triggersEnabled = stream.readBoolean();
    this.invincible = stream.readBoolean();
    this.visible = stream.readBoolean();
    this.playerSide = stream.readBoolean();
    this.enemySide = stream.readBoolean();
    this.skillBehavior = MotionPattern.read(stream);
    if (this.skillBehavior != null)
      this.skillBehavior.kind = 3;
    // Five slots per entry: three shorts then two signed bytes; for example, 2 entries fill slots
    // 0-4 and 5-9.
    int slotCount = stream.readShort() * 5;
    this.hitFrames = new short[slotCount];
    for (int base = 0; ; base += 5)
    {
      if (base >= slotCount)
        return;
      this.hitFrames[(base + 0)] = stream.readShort();
      this.hitFrames[(base + 1)] = stream.readShort();
      this.hitFrames[(base + 2)] = stream.readShort();
      this.hitFrames[(base + 3)] = stream.readByte();
      this.hitFrames[(base + 4)] = stream.readByte();
    }
  }

  public MotionPattern getBehavior(int kind)
  {
    MotionPattern behavior;
    // Codes 0 and 6, and any unknown kind, have no pattern and give null.
    switch (kind)
    {
    case 0:
    case 6:
    default:
      behavior = null;
      break;
    case 1:
      behavior = this.idleBehavior;
      break;
    case 4:
      behavior = this.attackBehavior;
      break;
    case 5:
      behavior = this.hurtBehavior;
      break;
    case 7:
      behavior = this.deathBehavior;
      break;
    case 2:
      behavior = this.moveBehavior;
      break;
    case 3:
      behavior = this.skillBehavior;
    }
    return behavior;
  }

  public void update(Monster monster)
  {
    updateTriggers(monster);
  }

  void load(String name)
  {
    try
    {
      WorldManager.getInstance();
      InputStream input = GfxUtil.openResource("/role/" + name);
      DataInputStream stream = new DataInputStream(input);
      // A leading short and string are read and ignored before the sections.
      stream.readShort();
      stream.readUTF();
      readBehaviors(stream);
      readBounds(stream);
      readStats(stream);
      readTriggers(stream);
      readHeader(stream);
      input.close();
      stream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
