/*
 * Keeps sprites in depth order for drawing and updating. paintAll and updateAll visit rows from
 * smallest to largest worldY, and each row from smallest worldX, so later sprites draw over
 * earlier ones. Row nodes come from one static pool shared by every list, and the within-row chain
 * reuses each sprite's parent field, so a sprite can sit in only one list at a time. A sprite must
 * be removed at the coordinates it was added with.
 */
package com.game.core;

// Rows are kept sorted by worldY; the sprites of a row are chained by ascending worldX.
public class SortedSpriteList
{
  /**
   * Shared pool of 200 row nodes for all lists; index -1000 marks a free node, and allocNode
   * returns null once all are used.
   */
  private static SpriteNode[] nodePool = new SpriteNode[200];
  SpriteNode head = null;

  static
  {
    for (int i = 0; i < 200; i++)
    {
      nodePool[i] = new SpriteNode();
      nodePool[i].index = -1000;
    }
  }

  /**
   * Frees every pool node, including those still linked from any list, so each list must be
   * cleared or refilled afterwards.
   */
  public static void clearAll()
  {
    int i = 0;
    while (true)
    {
      if (i >= 200)
        return;
      nodePool[i].index = -1000;
      nodePool[i].next = null;
      nodePool[i].sprite = null;
      i++;
    }
  }

  private static void freeNode(SpriteNode node)
  {
    node.index = -1000;
    node.sprite = null;
    node.next = null;
  }

  private static SpriteNode allocNode()
  {
    for (int i = 0; i < 200; i++)
    {
      if (nodePool[i].index == -1000)
      {
        // 0 only marks the node as taken; callers set the real row value.
        nodePool[i].index = 0;
        return nodePool[i];
      }
    }
    return null;
  }

  public void remove(AnimatedSprite sprite)
  {
    // A sprite whose worldY is smaller than the head row's cannot be in the list, so nothing is
    // searched.
    if ((sprite != null) && (this.head != null) && (this.head.index <= sprite.worldY))
    {
      SpriteNode node = this.head;
      SpriteNode previousNode = this.head;
      while (true)
      {
        if ((node == null) || (node.index > sprite.worldY))
          return;
        if (node.index < sprite.worldY)
        {
          previousNode = node;
          node = node.next;
        }
        else
        {
          AnimatedSprite first = node.sprite;
          if (first == sprite)
          {
            // Removing a row's first sprite promotes the next one in the chain; a row left empty
            // is unlinked and returned to the pool.
            node.sprite = first.parent;
            if (node.sprite == null)
            {
              if (node == this.head)
                this.head = node.next;
              else
                previousNode.next = node.next;
              freeNode(node);
            }
            sprite.parent = null;
            return;
          }
          AnimatedSprite previous = first;
          for (AnimatedSprite current = first; current != null; current = current.parent)
          {
            if (current == sprite)
            {
              previous.parent = current.parent;
              sprite.parent = null;
              return;
            }
            previous = current;
          }
          return;
        }
      }
    }
  }

  public void moveTo(AnimatedSprite sprite, int x, int y)
  {
    // Removal must use the old coordinates, since remove finds the row by worldY.
    remove(sprite);
    sprite.worldX = x;
    sprite.worldY = y;
    add(sprite);
  }

  public void paintAll(javax.microedition.lcdui.Graphics g, int x, int y)
  {
    for (SpriteNode node = this.head; node != null; node = node.next)
    {
      for (AnimatedSprite sprite = node.sprite; sprite != null; sprite = sprite.parent)
        sprite.render(g, x, y);
    }
  }

  public void clear()
  {
    // Only drops the head; its nodes stay marked in use until clearAll resets the pool.
    this.head = null;
  }

  public void add(AnimatedSprite sprite)
  {
    if (sprite != null)
    {
      if (this.head == null)
      {
        // allocNode gives null when all 200 nodes are taken, and add then fails with a
        // NullPointerException.
        this.head = allocNode();
        this.head.sprite = sprite;
        this.head.index = sprite.worldY;
      }
      else
      {
        if (this.head.index <= sprite.worldY)
        {
          SpriteNode node = this.head;
          SpriteNode previousNode = this.head;
          while (node != null)
          {
            if (node.index > sprite.worldY)
            {
              SpriteNode newNode = allocNode();
              newNode.index = sprite.worldY;
              newNode.sprite = sprite;
              newNode.next = node;
              previousNode.next = newNode;
              return;
            }
            if (node.index < sprite.worldY)
            {
              previousNode = node;
              node = node.next;
              continue;
            }
            AnimatedSprite first = node.sprite;
            // Within a row, a sprite goes before the first one with a larger worldX and after any
            // with an equal one; for example, a chain with x 10, 30 plus a sprite at x 20 becomes
            // 10, 20, 30.
            if (first.worldX > sprite.worldX)
            {
              node.sprite = sprite;
              sprite.parent = first;
              return;
            }
            AnimatedSprite previous = first;
            for (AnimatedSprite current = first; current != null; current = current.parent)
            {
              if (current.worldX > sprite.worldX)
              {
                previous.parent = sprite;
                sprite.parent = current;
                return;
              }
              // A sprite already in the row before its insert point is not added twice.
              if (current == sprite)
                return;
              previous = current;
            }
            previous.parent = sprite;
            return;
          }
          // A worldY larger than every row gets a new tail row.
          SpriteNode tailNode = allocNode();
          tailNode.index = sprite.worldY;
          tailNode.sprite = sprite;
          previousNode.next = tailNode;
          return;
        }
        // A worldY smaller than the head row gets a new first row.
        SpriteNode headNode = allocNode();
        headNode.index = sprite.worldY;
        headNode.sprite = sprite;
        headNode.next = this.head;
        this.head = headNode;
      }
    }
  }

  public void updateAll()
  {
    for (SpriteNode node = this.head; node != null; node = node.next)
    {
      for (AnimatedSprite sprite = node.sprite; sprite != null; sprite = sprite.parent)
        sprite.tick();
    }
  }

  /**
   * Registers every sprite except the player after AnimManager.reset(), in row order.
   */
  public void releaseSprites()
  {
    SpriteNode node = this.head;
    AnimManager.reset();
    for (; node != null; node = node.next)
    {
      for (AnimatedSprite sprite = node.sprite; sprite != null; sprite = sprite.parent)
      {
        if (sprite == Game.hero)
          continue;
        sprite.register();
      }
    }
  }
}
