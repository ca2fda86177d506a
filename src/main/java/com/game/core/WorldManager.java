/*
 * Keeps the live world state as a singleton, with caches of role, group and animation data loaded
 * lazily by numeric id. It also holds the live Monster entities, indexed both by position and by
 * label, a list of entities waiting to revive, and arrays of NpcActor items and ChaseSprite
 * effects. Each frame updateAll ticks entities, drops dying ones and revives timed ones after 600
 * counter ticks, while resolveHits matches attack boxes against body boxes and collects hit
 * positions for the screen. Placement and movement checks test small boxes around a point against
 * entities and item frames, and save and load stream the three lists in one fixed layout. Each
 * array holds 80 entries, and appends do no bounds check.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class WorldManager {
   private static WorldManager instance;
   /**
    * Written as the first value of a save; load reads that value back but always sets this to
    * false.
    */
   static boolean recordingEnabled;
   ShortSortedMap roleCache;
   ShortSortedMap groupCache;
   ShortSortedMap unitCache;
   ShortSortedMap animationSetCache;
   /**
    * Maps each label to its Monster. Its size is also the number of valid slots at the front of
    * entityList, so labels must be unique for the two to stay in step.
    */
   Hashtable entityByName;
   /**
    * Slots 0 to entityByName.size() - 1 hold the live entities. A removal fills the gap with the
    * last entity, so order is not kept.
    */
   Monster[] entityList;
   /**
    * Set by clearAllEntities and cleared by flushTimed; while it is set, expireTimed revives
    * nothing.
    */
   boolean suspended;
   /**
    * Parallel to timestamps. Each stamp is either the GameCanvas.fpsCounter value when the entity
    * was queued, or -1 for an entity that waits for flushTimed.
    */
   Monster[] timedEntities;
   int[] timestamps;
   int timedCount;
   NpcActor[] items;
   int itemCount;
   ChaseSprite[] effects;
   int effectCount;
   /**
    * The entity whose label is shown as the screen message; only entities whose template has
    * triggersEnabled become active.
    */
   Monster activeEntity;
   public int positionCount;
   /**
    * Scratch rectangles shared by the box tests; each method overwrites them, so their contents
    * mean nothing between calls.
    */
   Rect viewBounds = new Rect();
   Rect entityBounds = new Rect();
   Rect tmpBounds = new Rect();
   final int packSize = 5;
   public int[] packedPositions;

   public static WorldManager getInstance() {
      if (instance == null) {
         instance = new WorldManager();
      }

      return instance;
   }

   private WorldManager() {
      this.packedPositions = new int[this.packSize];
      this.resetState();
   }

   /**
    * Builds the resource name for an id: 12 gives "role12.dat", and parseRoleId reverses it.
    */
   public static String roleFileName(short id) {
      return (new StringBuffer("role")).append(id).append(".dat").toString();
   }

   /**
    * Packs a hit into one int: worldX in the upper 16 bits, worldY minus half the box height in
    * the lower 16, and bit 31 set when the entity is flipped. For worldX 100, worldY 200 and a box
    * 20 high, this gives 100 << 16 | 190 = 6553790. The count stops at the last slot, so after
    * five hits each further one overwrites slot 4.
    */
   private void recordPosition(Rect bounds, Monster entity) {
      this.packedPositions[this.positionCount] = entity.worldX << 16 | entity.worldY - (bounds.height() >> 1) & '\uffff';
      if (entity.flipped) {
         this.packedPositions[this.positionCount] |= -2147483648;
      }

      ++this.positionCount;
      if (this.positionCount >= this.packedPositions.length) {
         this.positionCount = this.packedPositions.length - 1;
      }

   }

   /**
    * An absent script is written as an empty string, which readNullableUtf turns back into null.
    */
   public static void writeNullableUtf(DataOutputStream stream, ScriptRunner script) throws IOException {
      if (script == null) {
         stream.writeUTF("");
      } else {
         stream.writeUTF(script.scriptName);
      }

   }

   /**
    * Removes target from the first count slots by moving the last element into its slot and
    * nulling the last slot, so element order changes. The result is false for count 0, and for
    * counts above 1 when the target is not found. Callers lower their own count only on true.
    */
   private boolean removeFromArray(Object[] array, int count, Object target) {
      boolean removed = false;
      if (count != 0) {
         if (count != 1) {
            int found = -1;

            for(int index = 0; index < count; ++index) {
               if (target == array[index]) {
                  found = index;
                  break;
               }
            }

            if (found >= 0) {
               if (found == count - 1) {
                  array[found] = null;
               }

               // move the last element into the freed slot
               array[found] = array[count - 1];
               array[count - 1] = null;
               removed = true;
            }

            return removed;
         }

         array[0] = null;
         removed = true;
      }

      return removed;
   }

   public static ScriptRunner readNullableUtf(DataInputStream stream) throws IOException {
      String name = stream.readUTF();
      return name != null && name.length() != 0 ? new ScriptRunner(name) : null;
   }

   /**
    * Cuts four characters from each end and parses the rest, so "role12.dat" gives 12. A name
    * whose middle is not a number throws NumberFormatException.
    */
   public static short parseRoleId(String fileName) {
      return (short)Integer.parseInt(fileName.substring(4, fileName.length() - 4));
   }

   /**
    * The bound is read again on each pass, and index steps back after a removal. This is because
    * removeEntity moves the last entity into the freed slot, and that entity must be checked too.
    * A respawnable entity is queued with the current counter value; any other entity only has
    * register called.
    */
   private void removeDeadEntities() {
      for(int index = 0; index < this.entityByName.size(); ++index) {
         Monster entity = this.entityList[index];
         if (entity.isDying()) {
            this.removeEntity(entity);
            entity.deactivate();
            --index;
            if (entity.canRespawn()) {
               this.addTimed(entity);
            } else {
               entity.register();
            }
         }
      }

   }

   /**
    * Returns the first other entity whose frame bounds, moved to its world position, contain the
    * sprite's origin, or null. It allocates its own Rect rather than using the shared scratch
    * ones.
    */
   public RoutedSprite findCollidingEntity(RoutedSprite sprite) {
      Rect bounds = new Rect();
      int size = this.entityByName.size();

      for(int index = 0; index < size; ++index) {
         Monster entity = this.entityList[index];
         if (entity != sprite) {
            entity.fillFrameBounds(bounds);
            bounds.translate(entity.worldX, entity.worldY);
            if (bounds.contains(sprite.worldX, sprite.worldY)) {
               return entity;
            }
         }
      }

      return null;
   }

   public DataInputStream openRoleStream(String fileName) throws IOException {
      return GfxUtil.openDataStream("/role/" + fileName);
   }

   /**
    * Both the template flag and enabled must be true; otherwise activeEntity and the message stay
    * unchanged.
    */
   public void trackActiveEntity(Monster entity) {
      if (entity.template.triggersEnabled && entity.enabled) {
         this.activeEntity = entity;
         Game.gameScreen.setMessage(entity.label);
      }
   }

   /**
    * slot must be the entity's index in timedEntities. The last timestamp is moved into slot to
    * mirror the swap that removeFromArray makes in the entity array, which keeps the two arrays
    * aligned.
    */
   public void removeTimed(Monster entity, int slot) {
      this.timestamps[slot] = this.timestamps[this.timedCount - 1];
      this.timestamps[this.timedCount - 1] = 0;
      if (this.removeFromArray(this.timedEntities, this.timedCount, entity) && this.timedCount > 0) {
         --this.timedCount;
      }

   }

   public void addEffect(ChaseSprite effect) {
      this.effects[this.effectCount] = effect;
      ++this.effectCount;
   }

   public void addItem(NpcActor item) {
      this.items[this.itemCount] = item;
      ++this.itemCount;
   }

   /**
    * The layout must match save() field for field and in the same order. The leading boolean is
    * read but ignored, and recordingEnabled is reset instead.
    */
   public void load(DataInputStream stream) throws IOException {
      stream.readBoolean();
      recordingEnabled = false;
      short entityTotal = stream.readShort();

      for(int index = 0; index < entityTotal; ++index) {
         Monster entity = new Monster();
         entity.load(stream);
         this.addEntity(entity);
         // Enabled entities also join a draw layer by side: player side goes to the top layer,
         // enemy side to the middle layer, and anything else to the ground layer. Disabled ones
         // stay only in the list.
         if (entity.enabled) {
            if (entity.template.playerSide) {
               Game.topLayer.add(entity);
            } else if (entity.template.enemySide) {
               Game.middleLayer.add(entity);
            } else {
               Game.groundLayer.add(entity);
            }
         }
      }

      short timedTotal = stream.readShort();

      for(int index = 0; index < timedTotal; ++index) {
         Monster entity = new Monster();
         entity.load(stream);
         // The stored counter value is not restored. A negative value queues the entity for
         // flushTimed; any other value puts it straight back among the live entities.
         if (stream.readInt() < 0) {
            this.addPendingRemoval(entity);
         } else {
            this.addEntity(entity);
            if (entity.enabled) {
               if (entity.template.playerSide) {
                  Game.topLayer.add(entity);
               } else if (entity.template.enemySide) {
                  Game.middleLayer.add(entity);
               } else {
                  Game.groundLayer.add(entity);
               }
            }
         }
      }

      short itemTotal = stream.readShort();
      AnimManager animManager = AnimManager.getInstance();

      for(int index = 0; index < itemTotal; ++index) {
         short roleId = stream.readShort();
         byte phase = stream.readByte();
         short worldX = stream.readShort();
         short worldY = stream.readShort();
         boolean enabled = stream.readBoolean();
         byte direction = stream.readByte();
         String label = stream.readUTF();
         NpcActor item = new NpcActor(label, worldX, worldY);
         // save writes item.animation.spriteCount in this position, and getObjectById sets
         // spriteCount to the id it loaded, so the value read back names the same animation set.
         item.animation = this.getObjectById(roleId);
         animManager.bindAnim(item.animation.imageId, item);
         item.enabled = enabled;
         item.direction = direction;
         item.phase = phase;
         item.onStart();
         this.addItem(item);
         if (enabled) {
            Game.groundLayer.add(item);
         }

         item.pathTarget = readNullableUtf(stream);
         item.pathAlt = readNullableUtf(stream);
      }

      // Trailing value that save always writes as 0; it is read only to consume it.
      stream.readShort();
   }

   public void save(DataOutputStream stream) throws IOException {
      stream.writeBoolean(recordingEnabled);
      stream.writeShort(this.entityByName.size());
      int size = this.entityByName.size();

      for(int index = 0; index < size; ++index) {
         this.entityList[index].save(stream);
      }

      stream.writeShort(this.timedCount);

      for(int index = 0; index < this.timedCount; ++index) {
         this.timedEntities[index].save(stream);
         stream.writeInt(this.timestamps[index]);
      }

      stream.writeShort(this.itemCount);

      for(int index = 0; index < this.itemCount; ++index) {
         NpcActor item = this.items[index];
         stream.writeShort(item.animation.spriteCount);
         stream.writeByte(item.phase);
         stream.writeShort(item.worldX);
         stream.writeShort(item.worldY);
         stream.writeBoolean(item.enabled);
         stream.writeByte(item.direction);
         stream.writeUTF(item.label);
         writeNullableUtf(stream, item.pathTarget);
         writeNullableUtf(stream, item.pathAlt);
      }

      stream.writeShort(0);
   }

   /**
    * Tests the box from (x - 5, y - 4) to (x + 5, y). It is blocked by the same box around any
    * enabled entity that is not both hostile and solid, or when (x, y) lies inside an enabled
    * item's frame bounds. It returns true only when nothing blocks.
    */
   public boolean canPlaceAt(int x, int y) {
      boolean free = false;
      this.viewBounds.set(x - 5, y - 4, x + 5, y);
      int size = this.entityByName.size();

      for(int index = 0; index < size; ++index) {
         Monster entity = this.entityList[index];
         if ((!entity.hostile || !entity.solid) && entity.enabled) {
            this.entityBounds.set(entity.worldX - 5, entity.worldY - 4, entity.worldX + 5, entity.worldY);
            if (this.viewBounds.intersects(this.entityBounds)) {
               return free;
            }
         }
      }

      for(int index = 0; index < this.itemCount; ++index) {
         NpcActor item = this.items[index];
         if (item.enabled) {
            item.fillFrameBounds(this.viewBounds);
            this.viewBounds.translate(item.worldX, item.worldY);
            if (this.viewBounds.contains(x, y)) {
               return free;
            }
         }
      }

      free = true;
      return free;
   }

   /**
    * Uses the same probe box as canPlaceAt, but only other enabled entities with the same hostile
    * flag block it. Overlapping the hero's box also blocks, and items are checked last.
    */
   public boolean canMoveTo(Monster entity, int x, int y) {
      boolean free = false;
      this.viewBounds.set(x - 5, y - 4, x + 5, y);
      int size = this.entityByName.size();

      for(int index = 0; index < size; ++index) {
         Monster other = this.entityList[index];
         if (entity != other && other.enabled && entity.hostile == other.hostile) {
            this.entityBounds.set(other.worldX - 5, other.worldY - 4, other.worldX + 5, other.worldY);
            if (this.viewBounds.intersects(this.entityBounds)) {
               return free;
            }
         }
      }

      this.entityBounds.set(Game.hero.worldX - 5, Game.hero.worldY - 4, Game.hero.worldX + 5, Game.hero.worldY);
      if (!this.viewBounds.intersects(this.entityBounds)) {
         for(int index = 0; index < this.itemCount; ++index) {
            NpcActor item = this.items[index];
            if (item.enabled) {
               item.fillFrameBounds(this.viewBounds);
               this.viewBounds.translate(item.worldX, item.worldY);
               if (this.viewBounds.contains(x, y)) {
                  return free;
               }
            }
         }

         free = true;
      }

      return free;
   }

   /**
    * Tests the box swept from the sprite's position to the target (x, y), and may rewrite
    * sprite.targetX or targetY. Directions 0 and 1 sweep a 10-wide box along y; the others sweep
    * an 8-high box along x. It returns false whenever something blocks, even after moving the
    * target, and true only when nothing does.
    */
   public boolean resolveMove(RoutedSprite sprite, int x, int y) {
      boolean free = false;
      int direction = sprite.direction;
      if (direction <= 1) {
         this.viewBounds.set(sprite.worldX - 5, sprite.worldY, x + 5, y);
      } else {
         this.viewBounds.set(sprite.worldX, sprite.worldY - 4, x, y + 4);
      }

      int size = this.entityByName.size();

      for(int index = 0; index < size; ++index) {
         Monster entity = this.entityList[index];
         // Skips entities that are hostile and solid, visible and solid, disabled, or invisible
         // with triggers. A solid entity that reaches the else branch below is therefore neither
         // hostile nor visible.
         if ((!entity.hostile || !entity.solid) && (!entity.template.visible || !entity.solid) && entity.enabled && (entity.template.visible || entity.template.triggers.length == 0)) {
            // A non-solid entity blocks only when the target point lies inside its frame; the move
            // is then cancelled by setting the target back to the current position.
            if (!entity.solid) {
               entity.fillFrameBounds(this.entityBounds);
               this.entityBounds.translate(entity.worldX, entity.worldY);
               if (this.entityBounds.contains(x, y)) {
                  sprite.targetX = sprite.worldX;
                  sprite.targetY = sprite.worldY;
                  return free;
               }
            } else {
               // A solid entity gets a 10 by 8 box around its origin.
               this.entityBounds.set(entity.worldX - 5, entity.worldY - 4, entity.worldX + 5, entity.worldY + 4);
               if (this.viewBounds.intersects(this.entityBounds)) {
                  int next;
                  // When the sprite lies on the far side (greater y for 0, smaller y for 1,
                  // greater x for 2, smaller x for 3), its target moves 9 pixels in y or 11 in x
                  // past the entity's origin on that side, but only if that tile is walkable.
                  // Otherwise the target is left as is. A sprite on the near side has its move
                  // cancelled. For direction 0 and an entity at worldY 100, next is 109, tested in
                  // tile row 109 >> 4 = 6.
                  switch(direction) {
                  case 0:
                     if (sprite.worldY > entity.worldY) {
                        next = entity.worldY + 8 + 1;
                        if (Game.tileMap.isWalkable(x >> 4, next >> 4)) {
                           sprite.targetY = next;
                        }

                        return free;
                     }

                     sprite.targetX = sprite.worldX;
                     sprite.targetY = sprite.worldY;
                     return free;
                  case 1:
                     if (sprite.worldY < entity.worldY) {
                        next = entity.worldY - 8 - 1;
                        if (Game.tileMap.isWalkable(x >> 4, next >> 4)) {
                           sprite.targetY = next;
                        }

                        return free;
                     }

                     sprite.targetX = sprite.worldX;
                     sprite.targetY = sprite.worldY;
                     return free;
                  case 2:
                     if (sprite.worldX > entity.worldX) {
                        next = entity.worldX + 10 + 1;
                        if (Game.tileMap.isWalkable(next >> 4, y >> 4)) {
                           sprite.targetX = next;
                        }

                        return free;
                     }

                     sprite.targetX = sprite.worldX;
                     sprite.targetY = sprite.worldY;
                     return free;
                  case 3:
                     if (sprite.worldX < entity.worldX) {
                        next = entity.worldX - 10 - 1;
                        if (Game.tileMap.isWalkable(next >> 4, y >> 4)) {
                           sprite.targetX = next;
                        }

                        return free;
                     }

                     sprite.targetX = sprite.worldX;
                     sprite.targetY = sprite.worldY;
                     return free;
                  default:
                     return free;
                  }
               }
            }
         }
      }

      for(int index = 0; index < this.itemCount; ++index) {
         NpcActor item = this.items[index];
         if (item.enabled) {
            // viewBounds is overwritten with each item's frame, so items block only by containing
            // the target point, not by meeting the swept box.
            item.fillFrameBounds(this.viewBounds);
            this.viewBounds.translate(item.worldX, item.worldY);
            if (this.viewBounds.contains(x, y)) {
               // push the target just outside the blocking item
               switch(direction) {
               // Each case places the target 2 pixels past the item's edge. With maxY 50, case 0
               // gives targetY + (50 - targetY + 2) = 52; case 1 likewise ends at minY - 2.
               case 0:
                  sprite.targetY += this.viewBounds.maxY - sprite.targetY + 2;
                  break;
               case 1:
                  sprite.targetY -= sprite.targetY - this.viewBounds.minY + 2;
                  break;
               case 2:
                  sprite.targetX += this.viewBounds.maxX - sprite.targetX + 2;
                  break;
               case 3:
                  sprite.targetX -= sprite.targetX - this.viewBounds.minX + 2;
               }

               return free;
            }
         }
      }

      free = true;
      return free;
   }

   /**
    * Loads the animation set for an id from its role file on first request and caches it.
    * getObjectByName shares this cache because both key it by id.
    */
   public AnimationSet getObjectById(short id) {
      AnimationSet object = (AnimationSet)this.animationSetCache.get(id);
      if (object == null) {
         String roleFile = roleFileName(id);
         object = new AnimationSet();
         object.spriteCount = id;
         object.load(roleFile);
         this.animationSetCache.put(id, object);
      }

      return object;
   }

   /**
    * Replaces every cache, list and counter with fresh empty ones; the sizes of 80 are the
    * capacity limits for entities, timed entries, items and effects.
    */
   public void resetState() {
      this.packedPositions = new int[this.packSize];
      this.roleCache = new ShortSortedMap(30);
      this.groupCache = new ShortSortedMap(30);
      this.animationSetCache = new ShortSortedMap(30);
      this.unitCache = new ShortSortedMap(30);
      this.entityByName = new Hashtable();
      this.entityList = new Monster[80];
      this.timedEntities = new Monster[80];
      this.timestamps = new int[80];
      this.timedCount = 0;
      this.itemCount = 0;
      this.items = new NpcActor[80];
      this.effects = new ChaseSprite[80];
      this.effectCount = 0;
      this.activeEntity = null;
   }

   /**
    * The entity is written at index size before the table put, so it lands just past the live
    * entities. The put then raises the size by one unless the label is already present.
    */
   public void addEntity(Monster entity) {
      int size = this.entityByName.size();
      this.entityList[size] = entity;
      if (entity.template.triggersEnabled) {
         this.trackActiveEntity(entity);
      }

      this.entityByName.put(entity.label, entity);
   }

   public void removeEffect(ChaseSprite effect) {
      if (this.removeFromArray(this.effects, this.effectCount, effect) && this.effectCount > 0) {
         --this.effectCount;
      }

   }

   public void removeItem(NpcActor item) {
      if (this.removeFromArray(this.items, this.itemCount, item) && this.itemCount > 0) {
         --this.itemCount;
      }

   }

   /**
    * Shares roleCache with getSpriteById, keyed by the id parsed from the name, so loading a role
    * by name and then by id reads the file once.
    */
   public RoleDefinition getSpriteByName(String fileName) {
      short id = parseRoleId(fileName);
      RoleDefinition spriteDef = (RoleDefinition)this.roleCache.get(id);
      if (spriteDef == null) {
         spriteDef = new RoleDefinition();
         spriteDef.kind = id;
         spriteDef.load(fileName);
         this.roleCache.put(id, spriteDef);
      }

      return spriteDef;
   }

   public RoleDefinition getSpriteById(short id) {
      RoleDefinition spriteDef = (RoleDefinition)this.roleCache.get(id);
      if (spriteDef == null) {
         String roleFile = roleFileName(id);
         spriteDef = new RoleDefinition();
         spriteDef.kind = id;
         spriteDef.load(roleFile);
         this.roleCache.put(id, spriteDef);
      }

      return spriteDef;
   }

   public void tickItems() {
      for(int index = 0; index < this.itemCount; ++index) {
         this.items[index].onTick();
      }

   }

   /**
    * Stamps the current counter value so that expireTimed can revive the entity 600 ticks later.
    * There is no capacity check.
    */
   public void addTimed(Monster entity) {
      this.timestamps[this.timedCount] = GameCanvas.fpsCounter;
      this.timedEntities[this.timedCount] = entity;
      ++this.timedCount;
   }

   public int entityCount() {
      return this.entityByName.size();
   }

   /**
    * Reads groups from the same role file name as roles and animation sets, but caches them
    * separately.
    */
   public SpriteDef getGroupById(short id) {
      SpriteDef group = (SpriteDef)this.groupCache.get(id);
      if (group == null) {
         String groupFile = roleFileName(id);
         group = new SpriteDef();
         group.load(groupFile);
         this.groupCache.put(id, group);
      }

      return group;
   }

   public AnimationSet getObjectByName(String fileName) {
      short id = parseRoleId(fileName);
      AnimationSet object = (AnimationSet)this.animationSetCache.get(id);
      if (object == null) {
         object = new AnimationSet();
         object.spriteCount = id;
         object.load(fileName);
         this.animationSetCache.put(id, object);
      }

      return object;
   }

   /**
    * Stamps -1, which expireTimed skips, so only flushTimed revives such an entity.
    */
   public void addPendingRemoval(Monster entity) {
      this.timestamps[this.timedCount] = -1;
      this.timedEntities[this.timedCount] = entity;
      ++this.timedCount;
   }

   public NpcActor findItemByName(String label) {
      for(int index = 0; index < this.itemCount; ++index) {
         if (this.items[index].label.equals(label)) {
            return this.items[index];
         }
      }

      return null;
   }

   /**
    * Runs only when no script is running and the world is not suspended. An entry revives once at
    * least 600 counter ticks have passed since its stamp: it leaves the timed list, is revived, is
    * flagged effectActive and rejoins the live entities. index steps back because removeTimed
    * moves the last entry into this slot.
    */
   public void expireTimed() {
      if ((Game.currentScript == null || Game.currentScript.isDone()) && !this.suspended) {
         for(int index = 0; index < this.timedCount; ++index) {
            Monster entity = this.timedEntities[index];
            if (this.timestamps[index] >= 0 && GameCanvas.fpsCounter - this.timestamps[index] >= 600) {
               this.removeTimed(entity, index);
               entity.revive();
               entity.effectActive = true;
               this.addEntity(entity);
               --index;
            }
         }

      }
   }

   /**
    * size is read before the table removal because removeFromArray needs the old count. If the
    * active entity is removed, the last remaining entity in list order with triggersEnabled
    * becomes active. Unlike trackActiveEntity, this neither checks enabled nor sets the message.
    */
   public void removeEntity(Monster entity) {
      int size = this.entityByName.size();
      this.entityByName.remove(entity.label);
      this.removeFromArray(this.entityList, size, entity);
      if (entity == this.activeEntity) {
         this.activeEntity = null;
         int remaining = this.entityByName.size();

         for(int index = 0; index < remaining; ++index) {
            Monster other = this.entityList[index];
            if (other.template.triggersEnabled) {
               this.activeEntity = other;
            }
         }
      }

   }

   public Monster getEntityByName(String label) {
      return (Monster)this.entityByName.get(label);
   }

   /**
    * The bound is refreshed after each tick so that entities added or removed during a tick are
    * accounted for. Dead entities are swept, and timed ones revived, only after every entity has
    * ticked.
    */
   public void updateAll() {
      int size = this.entityByName.size();

      for(int index = 0; index < size; ++index) {
         Monster entity = this.entityList[index];
         if (entity != null) {
            entity.onTick();
            size = this.entityByName.size();
         }
      }

      this.removeDeadEntities();
      this.expireTimed();
   }

   /**
    * An effect that is inactive after its tick leaves the list and the top layer. index steps back
    * because the removal moved the last effect into this slot.
    */
   public void updateEffects() {
      for(int index = 0; index < this.effectCount; ++index) {
         ChaseSprite effect = this.effects[index];
         effect.onTick();
         if (!effect.active) {
            this.removeEffect(effect);
            --index;
            Game.topLayer.remove(effect);
         }
      }

   }

   void clearEffectFlags() {
      for(int index = 0; index < this.effectCount; ++index) {
         this.effects[index].active = false;
      }

   }

   /**
    * Permanently removes every enabled hostile entity without triggers, since these are
    * deactivated but not queued for revival. Effects are taken off the top layer and marked
    * inactive, but they stay in the effects array. The hero is then reset to phase 2 and
    * restarted.
    */
   void clearWorld() {
      Game.gameScreen.clear();
      this.activeEntity = null;
      ScriptRunner2.clearRegistry();

      for(int index = 0; index < this.entityByName.size(); ++index) {
         Monster entity = this.entityList[index];
         if (!entity.template.triggersEnabled && entity.hostile && entity.enabled) {
            this.removeEntity(entity);
            entity.deactivate();
            --index;
         }
      }

      for(int index = 0; index < this.effectCount; ++index) {
         ChaseSprite effect = this.effects[index];
         Game.topLayer.remove(effect);
         effect.active = false;
      }

      Game.hero.superActive = false;
      Game.gameScreen.setState(0);
      Game.hero.phase = 2;
      Game.hero.start();
   }

   public void clearBitmaps() {
      int size = this.entityByName.size();

      for(int index = 0; index < size; ++index) {
         this.entityList[index].parentNode = null;
      }

   }

   /**
    * Runs only when the hero can be attacked, is not dead and no script is running. In every pass,
    * the box from setFrameBounds is the attacker's box and the one from fillFrameBounds is the
    * target's. Hits on entities go into a fresh buffer through recordPosition, which is passed to
    * the screen when at least one hit was recorded.
    */
   public void resolveHits() {
      if (Game.hero.canBeAttacked()) {
         Hero hero = Game.hero;
         if (hero != null && (Game.currentScript == null || Game.currentScript.isDone()) && !Game.hero.dead) {
            this.positionCount = 0;
            this.packedPositions = new int[this.packSize];
            // the hero's own attack against hostile entities
            if (hero.isIdle()) {
               this.viewBounds.reset();
               // An empty box means the hero has no attack now, so hostile entities are not tested
               // against it.
               hero.setFrameBounds(this.viewBounds);
               boolean hasRange = !this.viewBounds.isEmpty();
               if (hasRange) {
                  if (hasRange) {
                     this.viewBounds.translate(hero.worldX, hero.worldY);
                  }

                  int size = this.entityByName.size();

                  for(int index = 0; index < size; ++index) {
                     Monster entity = this.entityList[index];
                     if (entity.hostile && entity.enabled && !entity.removed) {
                        entity.fillFrameBounds(this.entityBounds);
                        this.entityBounds.translate(entity.worldX, entity.worldY);
                        if (hasRange && this.viewBounds.intersects(this.entityBounds)) {
                           entity.takeDamage(hero);
                           this.recordPosition(this.entityBounds, entity);
                        }
                     }
                  }
               }
            }

            // attacks of non-hostile entities against hostile ones
            int size = this.entityByName.size();

            for(int index = 0; index < size; ++index) {
               Monster attacker = this.entityList[index];
               // Any enabled entity that is not hostile can attack hostile entities. For
               // attackRange 0 an overlap of boxes is enough; otherwise the target's origin must lie
               // inside the attack box.
               if (!attacker.hostile && attacker.enabled) {
                  attacker.setFrameBounds(this.tmpBounds);
                  if (!this.tmpBounds.isEmpty()) {
                     this.tmpBounds.translate(attacker.worldX, attacker.worldY);

                     for(int other = 0; other < size; ++other) {
                        Monster target = this.entityList[other];
                        if (target.hostile && target.enabled && !target.removed) {
                           target.fillFrameBounds(this.entityBounds);
                           this.entityBounds.translate(target.worldX, target.worldY);
                           if (this.tmpBounds.intersects(this.entityBounds) && (attacker.template.attackRange == 0 || this.tmpBounds.contains(target.worldX, target.worldY))) {
                              target.takeDamageFrom(attacker);
                              this.recordPosition(this.entityBounds, target);
                           }
                        }
                     }
                  }
               }
            }

            // attacks of hostile entities against the hero
            Game.hero.fillFrameBounds(this.viewBounds);
            // viewBounds now holds the hero's body box in world position, and it keeps that box
            // through the effect pass below.
            this.viewBounds.translate(hero.worldX, hero.worldY);
            int hostileSize = this.entityByName.size();

            for(int index = 0; index < hostileSize; ++index) {
               Monster entity = this.entityList[index];
               if (entity.hostile && entity.enabled) {
                  entity.setFrameBounds(this.entityBounds);
                  if (!this.entityBounds.isEmpty()) {
                     this.entityBounds.translate(entity.worldX, entity.worldY);
                     if (this.viewBounds.intersects(this.entityBounds)) {
                        Game.hero.hitBy(entity);
                     }
                  }
               }
            }

            // effects hit either the hero or hostile entities
            for(int index = 0; index < this.effectCount; ++index) {
               ChaseSprite effect = this.effects[index];
               effect.setFrameBounds(this.entityBounds);
               this.entityBounds.translate(effect.worldX, effect.worldY);
               // A looping effect can only hit the hero; any other effect hits every enabled,
               // non-removed hostile entity it overlaps.
               if (effect.def.loop) {
                  if (this.entityBounds.intersects(this.viewBounds)) {
                     Game.hero.hitBy(effect);
                  }
               } else {
                  int entitySize = this.entityByName.size();

                  for(int other = 0; other < entitySize; ++other) {
                     Monster entity = this.entityList[other];
                     if (entity.hostile && entity.enabled && !entity.removed) {
                        entity.fillFrameBounds(this.tmpBounds);
                        this.tmpBounds.translate(entity.worldX, entity.worldY);
                        if (this.entityBounds.intersects(this.tmpBounds)) {
                           entity.takeProjectileHit(effect);
                           this.recordPosition(this.tmpBounds, entity);
                        }
                     }
                  }
               }
            }

            if (this.positionCount != 0) {
               Game.gameScreen.showHits(this.packedPositions, this.positionCount + 1);
            }

         }
      }
   }

   /**
    * Looks for an enabled non-hostile entity in a 32 by 17 pixel region in front of the hero. For
    * facing 0, dy runs from -16 to 0; for facing 1, from 0 to 16; for facing 2, dx runs from -16
    * to 0; for facing 3, from 0 to 16. The other axis spans -16 to 15. The first entity found
    * decides the result: if it has no attachment 0, the search ends with null.
    */
   public ScriptRunner findInteraction() {
      ScriptRunner result = null;
      int size = this.entityByName.size();
      Hero hero = Game.hero;
      int facing = hero.direction;
      int heroX = hero.worldX;
      int heroY = hero.worldY;

      for(int index = 0; index < size; ++index) {
         Monster entity = this.entityList[index];
         if (!entity.hostile && entity.enabled) {
            int dx = entity.worldX - heroX;
            int dy = entity.worldY - heroY;
            if (facing == 0 && dx >= -16 && dx < 16 && dy >= -16 && dy <= 0 || facing == 1 && dx >= -16 && dx < 16 && dy <= 16 && dy >= 0 || facing == 2 && dy >= -16 && dy < 16 && dx >= -16 && dx <= 0 || facing == 3 && dy >= -16 && dy < 16 && dx <= 16 && dx >= 0) {
               ScriptRunner script = entity.getAttachment(0);
               if (script == null) {
                  return result;
               }

               script.reset();
               hero.phase = 2;
               hero.start();
               Game.gameScreen.targetEntity = entity;
               Game.gameScreen.targetDirection = entity.direction;
               // turn the entity to face the hero
               if (facing != 0 && facing != 2) {
                  entity.direction = hero.direction - 1;
               } else {
                  entity.direction = hero.direction + 1;
               }

               entity.updateDirection();
               return script;
            }
         }
      }

      return result;
   }

   /**
    * The hero's probe box runs from (heroX - 8, heroY - 8) to (heroX + 16, heroY + 8). An item
    * qualifies when it is not busy, is enabled, has a target and has a non-empty hit box
    * overlapping the probe. It must also lie on the hero's facing side, or overlap the probe by
    * more than its width and height. The first such item is returned after the hero is set to
    * phase 2 and restarted.
    */
   public NpcActor findNearbyItem() {
      Hero hero = Game.hero;
      if (hero == null) {
         return null;
      } else {
         int facing = hero.direction;
         int heroX = hero.worldX;
         int heroY = hero.worldY;
         this.entityBounds.set(heroX - 8, heroY - 8, heroX + 16, heroY + 8);

         for(int index = 0; index < this.itemCount; ++index) {
            NpcActor item = this.items[index];
            if (!item.isBusy() && item.enabled && item.getTarget() != null) {
               item.fillHitBounds(this.viewBounds);
               if (!this.viewBounds.isEmpty()) {
                  this.viewBounds.translate(item.worldX, item.worldY);
                  if (this.viewBounds.intersects(this.entityBounds) && (facing == 0 && item.worldY <= heroY || facing == 1 && item.worldY >= heroY || facing == 2 && item.worldX <= heroX || facing == 3 && item.worldX >= heroX || this.viewBounds.overlapY(this.entityBounds) > this.entityBounds.height() && this.viewBounds.overlapX(this.entityBounds) > this.entityBounds.width())) {
                     hero.phase = 2;
                     hero.start();
                     return item;
                  }
               }
            }
         }

         return null;
      }
   }

   public void refreshEntities() {
      int size = this.entityByName.size();

      for(int index = 0; index < size; ++index) {
         this.entityList[index].register();
      }

   }

   public void refreshTimed() {
      for(int index = 0; index < this.timedCount; ++index) {
         this.timedEntities[index].register();
      }

   }

   public void refreshItems() {
      for(int index = 0; index < this.itemCount; ++index) {
         this.items[index].register();
      }

   }

   public void refreshEffects() {
      AnimManager.getInstance();

      for(int index = 0; index < this.effectCount; ++index) {
         ChaseSprite effect = this.effects[index];
         if (effect.def.loop) {
            effect.register();
         }
      }

   }

   /**
    * Revives every timed entry, including those stamped -1, and returns each to the live entities
    * before emptying the list. It also clears suspended, so expireTimed runs again.
    */
   public void flushTimed() {
      this.suspended = false;

      for(int index = 0; index < this.timedCount; ++index) {
         Monster entity = this.timedEntities[index];
         entity.revive();
         entity.effectActive = true;
         this.addEntity(entity);
         this.timedEntities[index] = null;
      }

      this.timedCount = 0;
   }

   /**
    * Sets suspended, then moves each hostile respawnable entity into the timed list stamped -1, so
    * nothing revives until flushTimed. The bound is re-read and index steps back after each move,
    * because the removal fills the slot with the last entity.
    */
   public void clearAllEntities() {
      this.suspended = true;
      int size = this.entityByName.size();

      for(int index = 0; index < size; ++index) {
         Monster entity = this.entityList[index];
         if (entity.hostile && entity.canRespawn()) {
            entity.deactivate();
            this.addPendingRemoval(entity);
            this.removeEntity(entity);
            size = this.entityByName.size();
            --index;
         }
      }

      // Always takes slot 0, since removeEffect moves the last effect into it; the loop stops once
      // the count reaches 0.
      for(int remaining = this.effectCount; remaining > 0; remaining = this.effectCount) {
         ChaseSprite effect = this.effects[0];
         Game.topLayer.remove(effect);
         this.removeEffect(effect);
      }

   }
}
