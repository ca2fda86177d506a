/*
 * Loads a compiled behaviour script from a DataInputStream and runs it for Monster entities. load
 * flattens a nested condition program into conditionCodes and reads a typed table of action
 * arguments into actionTypes and actionArgs. evaluate walks the condition program with the shared
 * codePos cursor, recursing into AND/OR groups, while canAct, beginAction, updateAction and
 * executeAction each dispatch on actionTypes[entity.waitTime] to start, drive and finish the
 * entity's current action. A static registry of (entity, key) pairs holds start times relative to
 * gameScreen.startFrame and backs isOnCooldown. load must run before any evaluation or action
 * method, and parsing and evaluation must consume operands in the same order, because codes are
 * purely positional.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

public class ScriptRunner2
{
  /**
   * Flattened condition program: index 0 holds the top-level condition count, then each opcode is
   * followed by its operands in read order, with nested groups stored inline.
   */
  short[] conditionCodes;
  /**
   * One type byte per action; the index used everywhere is entity.waitTime.
   */
  short[] actionTypes;
  /**
   * Parallel to actionTypes; stays null for types that readConstant gives no payload.
   */
  Object[] actionArgs;
  /**
   * Read cursor into conditionCodes, shared by evaluate and every recursive checkCondition call;
   * evaluate resets it to 1 on each call.
   */
  int codePos;

  /**
   * Writes the count byte at codePos, then reads that many opcodes after it and returns the index
   * just past the last one. Used for the top-level program and, through readCodeOp, for nested
   * groups 3 and 4. At end of stream read returns -1, so -1 is stored as the count and no opcodes
   * are read.
   */
  private int readBlock(DataInputStream stream, short[] instructions, int codePos)
    throws IOException
  {
    short opcodeCount = (short)stream.read();
    instructions[codePos] = opcodeCount;
    int pos = codePos + 1;
    for (int i = 0; i < opcodeCount; i++) {
      pos = readCodeOp(stream, instructions, pos);
    }
    return pos;
  }


  /**
   * Parallel registry arrays with 10 slots; slot i across all four arrays describes one (entity,
   * key) pair.
   */
  static Monster[] entities = new Monster[10];
  static int[] entityKeys = new int[10];
  static int[] entityStarts = new int[10];
  static int[] entityDelays = new int[10];
  /**
   * Number of used registry slots; entries occupy indices 0 to entryCount-1.
   */
  static int entryCount;
  /**
   * Shared by all instances and advanced during parsing by opcode 15; clearRegistry does not reset
   * it, so ids keep rising across loads.
   */
  static short idCounter;
  /**
   * Set by condition 14 to its second operand once its elapsed-time check passes.
   */
  static int waitValue;

  //---------------------------------------------------------------------------
  // Registry
  //---------------------------------------------------------------------------

  /**
   * Resets the entity registry.
   */
  public static void clearRegistry()
  {
    // Reallocates all four arrays; idCounter and waitValue are left as they are.
    entities = new Monster[10];
    entityKeys = new int[10];
    entityStarts = new int[10];
    entityDelays = new int[10];
    entryCount = 0;
  }

  /**
   * Registers (or re-registers) an entity with timing parameters.
   */
  public static void register(Monster entity, int key, int start, int delay)
  {
    // Matches by reference and key, so a repeated pair updates its existing slot and never takes a
    // second one.
    for (int i = 0; i < entryCount; i++) {
      if (entities[i] == entity && entityKeys[i] == key) {
        entityStarts[i] = start;
        entityDelays[i] = delay;
        return;
      }
    }
    // New pairs are appended at entryCount.
    entities[entryCount] = entity;
    entityKeys[entryCount] = key;
    entityStarts[entryCount] = start;
    entityDelays[entryCount] = delay;
    entryCount++;
  }

  /**
   * Updates the start time for (entity, key).
   */
  private void updateStart(Monster entity, int key, int start)
  {
    // Only changes pairs that already exist; an unregistered pair is ignored rather than added.
    int i = 0;
    if (entryCount != 0) {
      for (i = 0; i < entryCount; i++) {
        if (entities[i] == entity && entityKeys[i] == key) {
          entityStarts[i] = start;
          return;
        }
      }
    }
  }

  /**
   * Returns true while the registered delay for (entity, key) has not yet passed.
   * Unregistered pairs return false.
   */
  public static boolean isOnCooldown(Monster entity, int key)
  {
    boolean result = false;
    if (entryCount != 0) {
      for (int i = 0; i < entryCount; i++) {
        if (entities[i] == entity && key == entityKeys[i]) {
          // Start times are stored relative to startFrame (see beginAction), so the offset is
          // added back before comparing with the raw frame counter.
          if (GameCanvas.fpsCounter < entityStarts[i] + Game.gameScreen.startFrame + entityDelays[i]) {
            result = true;
          }
          // Returns on the first match, which is the only one because register keeps pairs unique.
          return result;
        }
      }
      return result;
    }
    return result;
  }

  //---------------------------------------------------------------------------
  // Parsing
  //---------------------------------------------------------------------------

  /**
   * Parses one opcode and its arguments from the bytecode stream.
   * Writes the opcode byte followed by its argument shorts into the instructions array.
   * Returns the new position after reading the opcode and arguments.
   */
  private int readCodeOp(DataInputStream stream, short[] instructions, int codePos)
    throws IOException
  {
    // read returns one unsigned byte (0 to 255), so opcodes are never negative unless the stream
    // has ended.
    short opcode = (short)stream.read();
    instructions[codePos] = opcode;
    codePos++;
    // Opcodes 5, 8, 9, 10 and 11 have no case here because they carry no operands, matching
    // checkCondition, which reads none for them. An unknown opcode also stores only its own byte.
    switch (opcode) {
      case 0:
        // Minimum and maximum distance, read in that order by condition 0.
        instructions[codePos] = stream.readShort();
        codePos++;
        instructions[codePos] = stream.readShort();
        codePos++;
        break;
      case 1:
      case 17:
        // One flag stored as 1 or 0.
        instructions[codePos] = (short)(stream.readBoolean() ? 1 : 0);
        codePos++;
        break;
      case 2:
        codePos = readBoolCode(stream, instructions, codePos);
        break;
      case 3:
        // Nested group: its count and sub-opcodes are written inline, so checkCondition can
        // recurse over them in place.
        codePos = readBlock(stream, instructions, codePos);
        break;
      case 4:
        codePos = readBlock(stream, instructions, codePos);
        break;
      case 6:
        codePos = readBoolCode(stream, instructions, codePos);
        break;
      case 7:
        // Percent chance for condition 7.
        instructions[codePos] = stream.readShort();
        codePos++;
        break;
      case 12:
        // Health threshold first, then the mode flag appended by readBoolCode, the order condition
        // 12 reads them.
        instructions[codePos] = stream.readShort();
        codePos++;
        codePos = readBoolCode(stream, instructions, codePos);
        break;
      case 13:
        codePos = readBoolCode(stream, instructions, codePos);
        break;
      case 14: // two bytes, scaled by 10
        // Unsigned bytes times 10, so each value lies in 0 to 2550; a byte of 200 becomes 2000.
        instructions[codePos] = (short)((stream.readByte() & 0xFF) * 10);
        codePos++;
        instructions[codePos] = (short)((stream.readByte() & 0xFF) * 10);
        codePos++;
        break;
      case 15: // takes the next id from the shared counter
        // Consumes nothing from the stream; each parsed opcode 15 gets the next id, which
        // condition 15 uses as a bit index into entity.boss. Java masks int shift counts to five
        // bits, so ids 32 and above reuse bits from 0 upward.
        instructions[codePos] = idCounter;
        codePos++;
        idCounter++;
        break;
      case 16:
        // Point x then y for condition 16.
        instructions[codePos] = stream.readShort();
        codePos++;
        instructions[codePos] = stream.readShort();
        codePos++;
        break;
      case 18:
        // Unsigned state id for condition 18.
        instructions[codePos] = (short)(stream.readByte() & 0xFF);
        codePos++;
        break;
      case 19: // byte in the high half, flag in the low bit
        short check = (short)(stream.readByte() & 0xFF);
        boolean negate = stream.readBoolean();
        // Example: check byte 2 with the flag set packs to (2 << 8) | 1 = 513, which
        // checkDirection unpacks.
        instructions[codePos] = (short)((check << 8) | (negate ? 1 : 0));
        codePos++;
        break;
    }
    return codePos;
  }

  /**
   * Reads a boolean code block.
   */
  private int readBoolCode(DataInputStream stream, short[] instructions, int codePos)
    throws IOException
  {
    // Stores one boolean byte as 1 or 0 and returns the next position.
    instructions[codePos] = (short)(stream.readBoolean() ? 1 : 0);
    codePos++;
    return codePos;
  }

  /**
   * Reads the condition code block followed by the action table.
   */
  public void load(DataInputStream stream)
    throws IOException
  {
    // Scratch buffer: the flattened condition program, nested groups included, must fit in 100
    // slots.
    short[] buffer = new short[100];
    int length = readBlock(stream, buffer, 0);
    // Trimmed copy, so conditionCodes.length equals the number of slots the program used.
    conditionCodes = new short[length];
    System.arraycopy(buffer, 0, conditionCodes, 0, length);
    // Action count byte, read directly after the condition program.
    int count = stream.read();
    actionTypes = new short[count];
    actionArgs = new Object[count];
    // Actions are read in order, so position i is the index entity.waitTime later selects.
    for (int i = 0; i < count; i++) {
      readConstant(stream, i);
    }
  }

  /**
   * Parses one constant/argument from the bytecode stream.
   * Based on the type byte, creates the appropriate Java object and stores it in actionArgs[index].
   */
  private void readConstant(DataInputStream stream, int index)
    throws IOException
  {
    // Types without a case here (for example 0, 1, 14, 18 to 21) read no payload and leave
    // actionArgs[index] null.
    int type = stream.read();
    actionTypes[index] = (short)type;
    switch (type) {
      case 6:
        FrameInfo config = new FrameInfo();
        config.read(stream);
        actionArgs[index] = config;
        break;
      case 8:
        // Milliseconds; executeAction divides by 100 to get ticks, so 1500 becomes 15.
        int millis = stream.readInt();
        actionArgs[index] = new Integer(millis);
        break;
      case 9:
        boolean marked = stream.readBoolean();
        actionArgs[index] = new Boolean(marked);
        break;
      case 10:
        boolean removed = stream.readBoolean();
        actionArgs[index] = new Boolean(removed);
        break;
      case 11:
        SpawnSet spawnPoint = new SpawnSet();
        spawnPoint.readState(stream);
        actionArgs[index] = spawnPoint;
        break;
      case 12:
        ActorGroup actorBatch = new ActorGroup();
        actorBatch.readState(stream);
        actionArgs[index] = actorBatch;
        break;
      case 22:
        StateRecord moveTarget = new StateRecord();
        moveTarget.readState(stream);
        actionArgs[index] = moveTarget;
        break;
      case 23: // packed x (high) and y (low)
        // X fills the high 16 bits and y the low 16; masking y keeps a negative y from overwriting
        // x. Example: x 100, y 50 gives 0x00640032.
        int packedTarget = (stream.readShort() << 16) | (stream.readShort() & 0xFFFF);
        actionArgs[index] = new Integer(packedTarget);
        break;
      case 24:
        TextLines dialogText = new TextLines();
        dialogText.read(stream);
        actionArgs[index] = dialogText;
        break;
      case 25:
        String scriptText = stream.readUTF();
        // One ScriptRunner instance per action slot, reused every time the action runs.
        actionArgs[index] = new ScriptRunner(scriptText);
        break;
      case 26:
        boolean custom = stream.readBoolean();
        actionArgs[index] = new Boolean(custom);
        break;
      case 27:
        short high = stream.readShort();
        short middle = stream.readShort();
        short low = stream.readShort();
        // Example: 5, 3 and 7 pack to 0x050307; executeAction reads effect id 5, animation 3 and
        // effect index 7 back out.
        actionArgs[index] = new Integer((high << 16) | (middle << 8) | (low & 255));
        break;
      case 28: // "name|count"
        String targetName = stream.readUTF();
        short count = stream.readShort();
        // Example: name "boss" and count 3 become "boss|3", split again at the first '|' in
        // executeAction.
        actionArgs[index] = targetName + "|" + count;
        break;
      case 29:
        // One unsigned byte later passed to setState.
        int mode = stream.read() & 0xFF;
        actionArgs[index] = new Integer(mode);
        break;
    }
  }

  //---------------------------------------------------------------------------
  // Evaluation
  //---------------------------------------------------------------------------

  /**
   * Evaluates all conditions for the given entity.
   * Returns true if ALL conditions are satisfied (implicit AND).
   */
  public boolean evaluate(Monster entity)
  {
    // Top-level count stored at index 0 by readBlock.
    short numConditions = conditionCodes[0];
    codePos = 1;
    boolean result = true;
    for (int i = 0; i < numConditions; i++) {
      if (!checkCondition(entity)) {
        result = false;
        // Stopping early leaves codePos partway through the program, which is harmless here
        // because the next call resets it to 1.
        break;
      }
    }
    return result;
  }

  /**
   * Evaluates a single condition opcode for the given entity.
   * Reads opcode (and arguments) from conditionCodes, advancing codePos.
   */
  private boolean checkCondition(Monster entity)
  {
    boolean result = true;
    // Consumes the opcode, then each case consumes exactly its operands so codePos lands on the
    // next condition.
    short opcode = conditionCodes[codePos++];
    switch (opcode) {
      case 0: // distance to the player (or its parent) between min and max
        short minDistance = conditionCodes[codePos++];
        short maxDistance = conditionCodes[codePos++];
        // Distances are per axis, and the player's parent position replaces the player's when a
        // parent exists.
        int dx = Math.abs(entity.worldX - Game.hero.worldX);
        int dy = Math.abs(entity.worldY - Game.hero.worldY);
        if (Game.hero.hasParent()) {
          dx = Math.abs(entity.worldX - Game.hero.parentNode.worldX);
          dy = Math.abs(entity.worldY - Game.hero.parentNode.worldY);
        }
        // Fails only when both axes are under the minimum; a maximum of 0 means no upper bound.
        // Example min 16, max 64: dx 10 and dy 20 pass, dx 70 fails.
        if (dx < minDistance && dy < minDistance) {
          result = false;
        }
        else if (maxDistance != 0 && (dx > maxDistance || dy > maxDistance)) {
          result = false;
        }
        break;
      case 1:
        short wantPhase = conditionCodes[codePos++];
        // Flag 1 requires phase 4 and flag 0 requires any other phase; other flag values always
        // fail.
        if (!(wantPhase == 1 && entity.phase == 4 || wantPhase == 0 && entity.phase != 4)) {
          result = false;
        }
        break;
      case 2:
        short wantGround = conditionCodes[codePos++];
        // Flag 1 requires the player on the ground and flag 0 requires it off the ground.
        if (!(wantGround == 1 && Game.hero.onGround || wantGround == 0 && !Game.hero.onGround)) {
          result = false;
        }
        break;
      case 3: // all sub-conditions
        short andCount = conditionCodes[codePos++];
        result = true;
        // Does not stop at the first failure: every sub-condition must run to move codePos past
        // the group. Side effects such as random rolls, bit marking in 15 and waitValue in 14
        // therefore happen for all members.
        for (int i = 0; i < andCount; i++) {
          if (!checkCondition(entity)) {
            result = false;
          }
        }
        break;
      case 4: // any sub-condition
        short orCount = conditionCodes[codePos++];
        result = false;
        // Same as the AND group: every member is evaluated to consume its operands, even after one
        // has passed.
        for (int i = 0; i < orCount; i++) {
          if (checkCondition(entity)) {
            result = true;
          }
        }
        break;
      case 5: // always true
        break;
      case 6:
        boolean wantPortrait = conditionCodes[codePos++] != 0;
        // Passes when the wanted flag matches whether the player has an active pending action.
        boolean hasPortrait = Game.hero.pendingAction != null && Game.hero.pendingAction.active;
        if (wantPortrait && !hasPortrait) {
          result = false;
        }
        else if (!wantPortrait && hasPortrait) {
          result = false;
        }
        break;
      case 7: // random chance in percent
        short chance = conditionCodes[codePos++];
        // Fails when the roll exceeds the chance, so larger chance values pass more often.
        if (Game.randomRange(0, 100) > chance) {
          result = false;
        }
        break;
      case 8: // always false
        result = false;
        break;
      case 9:
        result = entity.marked;
        break;
      case 10:
        if (entity.marked) {
          result = false;
        }
        break;
      case 11: // room to spawn: entity limit and free tiles around the entity
        // Fails first if the world already holds 10 or more entities.
        boolean canSpawn = WorldManager.getInstance().entityCount() < 10;
        if (!canSpawn) {
          result = false;
          break;
        }
        int tileX = entity.worldX >> 4;
        int tileY = entity.worldY >> 4;
        // Scans the 5x5 tile square centred on the entity's tile (16-unit tiles) without its four
        // corners, 21 tiles in all; one blocked tile fails at once.
        for (int tx = tileX - 2; tx <= tileX + 2; tx++) {
          for (int ty = tileY - 2; ty <= tileY + 2; ty++) {
            if (tx == tileX - 2 && ty == tileY - 2
            || tx == tileX + 2 && ty == tileY - 2
            || tx == tileX - 2 && ty == tileY + 2
            || tx == tileX + 2 && ty == tileY + 2) {
              continue;
            }
            boolean walkable = Game.tileMap.isWalkable(tx, ty);
            if (!walkable) {
              result = false;
              return result;
            }
          }
        }
        break;
      case 12: // health above or below a threshold
        short threshold = conditionCodes[codePos++];
        short mode = conditionCodes[codePos++];
        // Mode 1 requires hpPercent at or above the threshold; any other mode requires it below.
        // Example threshold 30, mode 0: 25 passes, 30 fails.
        if (mode == 1 && entity.hpPercent < threshold) {
          result = false;
        }
        else if (mode != 1 && entity.hpPercent >= threshold) {
          result = false;
        }
        break;
      case 13: // whether the entity is roughly in line with the player
        short wantLine = conditionCodes[codePos++];
        int targetX = Game.hero.worldX;
        int targetY = Game.hero.worldY;
        if (Game.hero.hasParent()) {
          targetX = Game.hero.parentNode.worldX;
          targetY = Game.hero.parentNode.worldY;
        }
        // After the swap minDelta holds the smaller axis gap and maxDelta the larger.
        int minDelta = Math.abs(entity.worldX - targetX);
        int maxDelta = Math.abs(entity.worldY - targetY);
        if (minDelta > maxDelta) {
          int swap = minDelta;
          minDelta = maxDelta;
          maxDelta = swap;
        }
        // Both gaps zero means the same spot, which counts as in line.
        if (maxDelta == 0) {
          result = (wantLine == 1);
        }
        else if ((minDelta + (minDelta << 3) + minDelta) <= (maxDelta << 2)) {
          result = (wantLine == 1);
        }
        else if (wantLine == 1) {
          result = false;
        }
        break;
      case 14: // elapsed game time
        // Both operands are read as unsigned. Example: operands 50 and 300 pass once 50 frames
        // have elapsed and set waitValue to 300.
        int minElapsed = conditionCodes[codePos++] & 0xFFFF;
        long value = conditionCodes[codePos++] & 0xFFFF;
        // Elapsed time is measured from gameScreen.startFrame, the same base used for registry
        // start times.
        if (GameCanvas.fpsCounter - Game.gameScreen.startFrame < minElapsed) {
          result = false;
        }
        else {
          waitValue = (int)(~0L & value);
        }
        break;
      case 15: // passes once per bit, then marks the bit as used
        short bit = conditionCodes[codePos++];
        // The first check of a bit sets it and passes; later checks fail while the bit stays set
        // in entity.boss.
        if ((entity.boss >>> bit & 1) == 0) {
          entity.boss |= 1 << bit;
        }
        else {
          result = false;
        }
        break;
      case 16: // entity near a given point
        short pointX = conditionCodes[codePos++];
        short pointY = conditionCodes[codePos++];
        // Passes only within 3 units of the point on both axes.
        if (Math.abs(entity.worldX - pointX) >= 4 || Math.abs(entity.worldY - pointY) >= 4) {
          result = false;
        }
        break;
      case 17:
        short wantParent = conditionCodes[codePos++];
        // Flag 0 requires no parent; any other value requires one.
        if (wantParent == 0) {
          if (entity.hasParent()) {
            result = false;
          }
        }
        else {
          result = entity.hasParent();
        }
        break;
      case 18:
        short stateId = conditionCodes[codePos++];
        result = entity.isState(stateId);
        break;
      case 19:
        short directionCode = conditionCodes[codePos++];
        result = checkDirection(entity, directionCode);
        break;
      // Unknown opcodes fail and consume no operands.
      default:
        result = false;
        break;
    }
    return result;
  }

  /**
   * Compares the entity's position with the player's.
   * The high byte selects the check (0 and 1 compare Y positions,
   * 2 and 3 compare X positions); the low byte is a flag (1 = set).
   *
   * Returns true if the condition is met.
   */
  private boolean checkDirection(Monster entity, short directionCode)
  {
    boolean result = true;
    // Example: 513 unpacks to check 2 with the flag set.
    int check = directionCode >> 8 & 0xFF;
    boolean negate = (directionCode & 0xFF) == 1;

    // Check 0 passes when the entity's Y is at most the player's, or at least it when the flag is
    // set; check 1 is the mirror, so check 1 without the flag equals check 0 with it. Checks 2 and
    // 3 do the same on X, and equal coordinates pass every check.
    if (check == 0) { // up/down check
      if (negate) {
        if (entity.worldY < Game.hero.worldY) {
          result = false;
        }
      }
      else if (entity.worldY > Game.hero.worldY) {
        result = false;
      }
    }
    else if (check == 1) { // up/down check
      if (negate) {
        if (entity.worldY > Game.hero.worldY) {
          result = false;
        }
      }
      else if (entity.worldY < Game.hero.worldY) {
        result = false;
      }
    }
    else if (check == 2) { // left/right check
      if (negate) {
        if (entity.worldX < Game.hero.worldX) {
          result = false;
        }
      }
      else if (entity.worldX > Game.hero.worldX) {
        result = false;
      }
    }
    else if (check == 3) { // left/right check
      if (negate) {
        if (entity.worldX > Game.hero.worldX) {
          result = false;
        }
      }
      else if (entity.worldX < Game.hero.worldX) {
        result = false;
      }
    }
    else {
      // Check values above 3 always fail.
      result = false;
    }
    return result;
  }

  //---------------------------------------------------------------------------
  // Action execution
  //---------------------------------------------------------------------------

  /**
   * Checks whether the entity is ready to act.
   * Returns true if the action should execute, false if still waiting.
   */
  public boolean canAct(Monster entity)
  {
    boolean result = true;
    // entity.waitTime selects the action slot, for this and the other action methods.
    int actionIndex = entity.waitTime;
    short opcode = actionTypes[actionIndex];
    switch (opcode) {
      case 0: // route toward the player
        int playerX = Game.hero.worldX;
        int playerY = Game.hero.worldY;
        // Readiness depends on isReady only when the route direction matches the entity's facing;
        // otherwise the action counts as done.
        int direction = Game.tileMap.findPathDirection(entity, entity.worldX >> 4, entity.worldY >> 4, playerX >> 4, playerY >> 4, entity.template.invincible);
        if (direction == entity.direction) {
          result = entity.isReady();
        }
        break;
      case 1:
        // executeAction sets the facing to 0 and updateAction adds one each time the delay passes,
        // so this finishes after three turns reach facing 3.
        if (entity.direction != 3 || !entity.isReady()) {
          result = false;
        }
        break;
      case 6:
        if (entity.delayTicks == 0) {
          result = entity.isReady();
        }
        else {
          // Nonzero delayTicks switches from isReady to a pure timer measured from
          // entity.startTime.
          result = GameCanvas.fpsCounter - entity.startTime >= entity.delayTicks;
        }
        break;
      case 8: // wait
        // executeAction sets startTime and delayTicks for this wait; 1500 ms gives 15 ticks.
        if (GameCanvas.fpsCounter - entity.startTime < entity.delayTicks) {
          result = false;
        }
        break;
      case 9: // done at once
      case 10:
      case 11:
      case 12:
      case 14:
      case 20:
      case 23:
      case 24:
      case 26:
      case 29:
        break;
      case 18:
      case 19:
        result = entity.isReady();
        break;
      case 21: // back at the home position
        // homePacked keeps x in its high 16 bits and y in its low 16; arrival needs exact
        // equality.
        int targetX = entity.homePacked >> 16 & 0xFFFF;
        int targetY = entity.homePacked & 0xFFFF;
        if (targetX != entity.worldX || targetY != entity.worldY) {
          result = false;
        }
        break;
      case 22:
        if (entity.delayTicks > 0) {
          if (GameCanvas.fpsCounter - entity.startTime < entity.delayTicks) {
            result = false;
          }
          break;
        }
        StateRecord moveTarget = (StateRecord)actionArgs[actionIndex];
        // With no delay the action ends only on exact arrival, with the record's duration and
        // repeat fields serving as x and y.
        if (entity.worldX != moveTarget.duration || entity.worldY != moveTarget.repeat) {
          result = false;
        }
        break;
      case 25: // running script finished
        // Finished when no script is set or the script reports done, in which case the reference
        // is dropped.
        if (entity.script != null) {
          if (entity.script.isDone()) {
            entity.script = null;
          }
          else {
            result = false;
          }
        }
        break;
      case 27:
        // Stays blocked while effectIndex is 0 or more; executeAction 27 sets it from the packed
        // low byte.
        if (entity.effectIndex >= 0) {
          result = false;
        }
        break;
      case 28:
        // updateAction decrements level once per tick, so a count of 3 finishes after three
        // updates.
        if (entity.level > 0) {
          result = false;
        }
        break;
      default:
        // Types 2 to 5, 7, 13, 15 to 17 and above 29 have no case and never report ready.
        result = false;
        break;
    }
    return result;
  }

  /**
   * Records the action's time in the registry and resets the entity's state
   * for the current action.
   */
  public void beginAction(Monster entity)
  {
    int actionIndex = entity.waitTime;
    short opcode = actionTypes[actionIndex];
    // Stores the start relative to gameScreen.startFrame, matching how isOnCooldown reads it
    // back. The registry key is entity.idleTime.
    updateStart(entity, entity.idleTime, (int)(GameCanvas.fpsCounter - Game.gameScreen.startFrame));
    switch (opcode) {
      case 0:
      case 18:
      case 19:
      case 21:
      case 22:
        entity.phase = 2;
        entity.start();
        break;
      case 1:
        // Restores the facing that executeAction 1 saved in bonusPercent.
        entity.direction = entity.bonusPercent;
        entity.start();
        break;
      case 6:
        // Clears the paused flag, delay and bonus that executeAction 6 set from its FrameInfo.
        entity.paused = false;
        entity.delayTicks = 0;
        entity.bonusPercent = 0;
        if (entity.isState(1)) {
          entity.phase = 2;
          entity.start();
          entity.refreshParent();
        }
        break;
      case 25:
        entity.script = null;
        break;
    }
  }

  /**
   * Runs the per-tick part of the entity's current action.
   */
  public void updateAction(Monster entity)
  {
    int actionIndex = entity.waitTime;
    short opcode = actionTypes[actionIndex];
    switch (opcode) {
      case 1: // turn once the delay has passed
        // Each pass of the delay turns the entity one step, which canAct 1 watches for facing 3.
        if (GameCanvas.fpsCounter - entity.startTime >= entity.delayTicks) {
          entity.direction++;
          entity.start();
        }
        break;
      case 21:
        int homeX = entity.homePacked >> 16 & 0xFFFF;
        int homeY = entity.homePacked & 0xFFFF;
        entity.moveToward(homeX, homeY);
        break;
      case 22:
        StateRecord moveTarget = (StateRecord)actionArgs[actionIndex];
        if (entity.delayTicks == 0) {
          entity.moveToward(moveTarget.duration, moveTarget.repeat);
        }
        else {
          entity.moveToward(moveTarget.duration, moveTarget.repeat);
        }
        break;
      case 28: // follow the named entity, or the player
        // Falls back to the player when no entity has the stored name.
        RoutedSprite followed = WorldManager.getInstance().getEntityByName(entity.name);
        if (followed == null) {
          followed = Game.hero;
        }
        // Copies the followed sprite's facing only when it differs, so updateDirection runs on
        // changes alone.
        if (entity.direction != followed.direction) {
          entity.direction = followed.direction;
          entity.updateDirection();
        }
        entity.chaseAt(followed.worldX, followed.worldY);
        // The counter set by executeAction 28 and polled by canAct 28.
        entity.level--;
        break;
    }
  }

  /**
   * Starts the entity's current action from its stored arguments.
   * Records the action type and its start time on the entity.
   */
  public void executeAction(Monster entity)
  {
    int actionIndex = entity.waitTime;
    // actionTypes is null until load has run; in that case nothing is recorded or executed.
    if (actionTypes != null) {
      short opcode = actionTypes[actionIndex];
      // The tick and type are recorded before the player check, so they are set even when the
      // action is skipped.
      entity.lastTick = GameCanvas.fpsCounter;
      entity.statusType = opcode;
      boolean playerReady = Game.hero.canBeAttacked();
      // When canBeAttacked returns false, only opcodes 6, 11 and 12 are skipped, and routing is
      // cleared instead. All other opcodes run either way.
      if (playerReady || (opcode != 6 && opcode != 11 && opcode != 12)) {
        switch (opcode) {
          case 0:
            entity.pathTo(Game.hero.worldX, Game.hero.worldY);
            break;
          case 1:
            // Random turn delay in ticks; the old facing is saved in bonusPercent and restored by
            // beginAction 1.
            entity.delayTicks = Game.randomRange(5, 20);
            entity.bonusPercent = entity.direction;
            entity.direction = 0;
            entity.phase = 2;
            entity.start();
            break;
          case 6: // face the player (or its parent) and apply the config
            FrameInfo config = (FrameInfo)actionArgs[actionIndex];
            int dx = entity.worldX - Game.hero.worldX;
            int dy = entity.worldY - Game.hero.worldY;
            // The player's parent is targeted only when the player has a parent and the entity has
            // none.
            if (Game.hero.hasParent() && !entity.hasParent()) {
              dx = entity.worldX - Game.hero.parentNode.worldX;
              dy = entity.worldY - Game.hero.parentNode.worldY;
            }
            // The axis with the larger gap picks the facing. Example: entity (100, 50), player
            // (60, 40) gives dx 40, dy 10, so it is horizontal with dx > 0, giving facing 2.
            if (Math.abs(dx) < Math.abs(dy)) {
              entity.direction = dy > 0 ? 0 : 1;
            }
            else {
              entity.direction = dx > 0 ? 2 : 3;
            }
            entity.phase = 0;
            entity.mover = config.path;
            entity.attackEffect = config.shape;
            entity.setState(config.active ? 1 : 0);
            entity.activate(true);
            entity.replan();
            entity.reset();
            entity.paused = config.active;
            entity.bonusPercent = config.delay;
            // Milliseconds to ticks, so 800 becomes 8.
            entity.delayTicks = config.durationMs / 100;
            break;
          case 8:
            entity.startTime = GameCanvas.fpsCounter;
            int millis = ((Integer)actionArgs[actionIndex]).intValue();
            entity.delayTicks = millis / 100;
            break;
          case 9:
            entity.marked = ((Boolean)actionArgs[actionIndex]).booleanValue();
            break;
          case 10:
            entity.removed = ((Boolean)actionArgs[actionIndex]).booleanValue();
            break;
          case 11:
            SpawnSet spawnPoint = (SpawnSet)actionArgs[actionIndex];
            spawnPoint.spawnAt(entity);
            break;
          case 12:
            ActorGroup actorBatch = (ActorGroup)actionArgs[actionIndex];
            actorBatch.spawnActors(entity);
            break;
          case 14: // move to a free tile next to the player
            int playerX = Game.hero.worldX;
            int playerY = Game.hero.worldY;
            int playerDir = Game.hero.direction;
            int tileX = playerX >> 4;
            int tileY = playerY >> 4;
            // Checks the four tiles touching the player's tile; if none is free, the entity is not
            // moved.
            boolean freeAbove = Game.tileMap.isWalkable(tileX, tileY - 1);
            boolean freeBelow = Game.tileMap.isWalkable(tileX, tileY + 1);
            boolean freeLeft = Game.tileMap.isWalkable(tileX - 1, tileY);
            boolean freeRight = Game.tileMap.isWalkable(tileX + 1, tileY);
            if (freeAbove || freeBelow || freeLeft || freeRight) {
              // 10 marks that no side has been chosen yet.
              entity.direction = 10;
              // Prefers the free tile on the side the player faces.
              if (playerDir == 0 && freeAbove) {
                entity.direction = 1;
                placeNextTo(entity, 0);
              }
              else if (playerDir == 1 && freeBelow) {
                entity.direction = 0;
                placeNextTo(entity, 1);
              }
              else if (playerDir == 2 && freeLeft) {
                entity.direction = 3;
                placeNextTo(entity, 2);
              }
              else if (playerDir == 3 && freeRight) {
                entity.direction = 2;
                placeNextTo(entity, 3);
              }
              // Fallback: every free side is applied in turn and the last one wins, because
              // placeNextTo overwrites both target and facing, including the random facing.
              // Example: with only below and left free, the left tile and facing 3 are kept.
              if (entity.direction == 10) {
                entity.direction = Game.randomRange(0, 3);
                if (freeAbove) {
                  placeNextTo(entity, 0);
                }
                if (freeBelow) {
                  placeNextTo(entity, 1);
                }
                if (freeLeft) {
                  placeNextTo(entity, 2);
                }
                if (freeRight) {
                  placeNextTo(entity, 3);
                }
              }
              entity.chaseAt(entity.targetX, entity.targetY);
            }
            break;
          case 18: // keep the current facing if it matches one of the two candidates
            // horizontalDir is 2 when the entity is left of (smaller X than) the player, else 3;
            // verticalDir is 1 when its Y is at least the player's, else 0.
            int horizontalDir = 3;
            int verticalDir = 0;
            if (entity.worldX < Game.hero.worldX) {
              horizontalDir = 2;
            }
            if (entity.worldY >= Game.hero.worldY) {
              verticalDir = 1;
            }
            int preferredDir = Math.abs(entity.worldX - Game.hero.worldX) < Math.abs(entity.worldY - Game.hero.worldY) ? verticalDir : horizontalDir;
            int currentDir = entity.direction;
            // Keeps the current facing if it matches either candidate, otherwise takes the axis
            // with the larger gap. Example: entity (10, 0), player (50, 5) gives candidates 2 and
            // 0; a facing of 0 is kept.
            entity.direction = currentDir == horizontalDir || currentDir == verticalDir ? currentDir : preferredDir;
            entity.phase = 1;
            entity.start();
            break;
          case 19:
            entity.wander();
            break;
          case 20:
            entity.marked = true;
            entity.setFrozen(true);
            break;
          case 21:
            entity.pathTo(entity.homePacked >> 16 & 0xFFFF, entity.homePacked & 0xFFFF);
            break;
          case 22:
            StateRecord target = (StateRecord)actionArgs[actionIndex];
            entity.delayTicks = target.delay / 100;
            // Retargets to 60 units above the player. This writes into the shared StateRecord, so
            // every later read of this action sees the new point.
            if (target.active && target.delay != 0) {
              target.duration = Game.hero.worldX;
              target.repeat = Game.hero.worldY - 60;
            }
            entity.pathTo(target.duration, target.repeat);
            break;
          case 23: // 0 targets the player, otherwise packed x/y
            int packedTarget = ((Integer)actionArgs[actionIndex]).intValue();
            // A packed value of 0 targets the player. Otherwise x is sign-extended from the high
            // half and y is taken unsigned from the low half, so 0x00640032 places at (100, 50).
            if (packedTarget == 0) {
              entity.placeAt(Game.hero.worldX, Game.hero.worldY);
            }
            else {
              entity.placeAt(packedTarget >> 16, packedTarget & 0xFFFF);
            }
            break;
          case 24:
            // Shares the loaded TextLines object and restarts it from the first position.
            Game.gameScreen.textLines = (TextLines)actionArgs[actionIndex];
            Game.gameScreen.textPos = 0;
            break;
          case 25:
            entity.phase = 2;
            entity.start();
            entity.script = (ScriptRunner)actionArgs[actionIndex];
            // The slot's single ScriptRunner is reset before each run; canAct 25 waits for it to
            // report done.
            entity.script.reset();
            Game.currentScript = entity.script;
            break;
          case 26:
            entity.customFlag = ((Boolean)actionArgs[actionIndex]).booleanValue();
            break;
          case 27: // effect id, animation id and effect index packed in one int
            int packedEffect = ((Integer)actionArgs[actionIndex]).intValue();
            int effectId = (packedEffect >> 16) & 0xFFFF;
            // Effect id 0 removes the sub-sprite and leaves effectIndex unchanged.
            if (effectId == 0) {
              entity.subSprite = null;
            }
            else {
              entity.subSprite = new AnimatedSprite();
              AnimManager.getInstance().bindAnim((short)effectId, entity.subSprite);
              entity.subSprite.animId = (short)((packedEffect >> 8) & 0xFF);
              entity.subSprite.worldX = entity.worldX;
              entity.subSprite.worldY = entity.worldY;
              entity.subSprite.reset();
              entity.effectIndex = packedEffect & 0xFF;
            }
            break;
          case 28:
            String nameAndLevel = (String)actionArgs[actionIndex];
            // Splits at the first '|': "boss|3" gives name "boss" and level 3.
            entity.name = nameAndLevel.substring(0, nameAndLevel.indexOf("|"));
            entity.level = Integer.parseInt(nameAndLevel.substring(nameAndLevel.indexOf("|") + 1));
            entity.phase = 2;
            entity.start();
            break;
          case 29:
            entity.setState(((Integer)actionArgs[actionIndex]).intValue());
            break;
        }
      }
      else {
        // Reached only for opcodes 6, 11 and 12 when the player cannot be attacked.
        entity.routing = false;
      }
    }
  }

  /**
   * Sets the entity's target to the tile next to the player on the given side
   * (0: row above, 1: row below, 2: column left, 3: column right) and sets its facing.
   */
  private void placeNextTo(Monster entity, int side)
  {
    int playerX = Game.hero.worldX;
    int playerY = Game.hero.worldY;
    // The target is the centre of the neighbouring tile (tile * 16 + 8) on the offset axis, and
    // the player's exact coordinate on the other. Example: player (40, 40) is in tile (2, 2); side
    // 0 targets (40, 24).
    int tileX = playerX >> 4;
    int tileY = playerY >> 4;
    if (side == 0) {
      entity.targetX = playerX;
      entity.targetY = (tileY - 1 << 4) + 8;
      // Each side sets the facing back toward the player; a side outside 0 to 3 changes nothing.
      entity.direction = 1;
    }
    if (side == 1) {
      entity.targetX = playerX;
      entity.targetY = (tileY + 1 << 4) + 8;
      entity.direction = 0;
    }
    if (side == 2) {
      entity.targetX = (tileX - 1 << 4) + 8;
      entity.targetY = playerY;
      entity.direction = 3;
    }
    if (side == 3) {
      entity.targetX = (tileX + 1 << 4) + 8;
      entity.targetY = playerY;
      entity.direction = 2;
    }
  }
}
