/*
 * Loads one map from a binary resource: tile layers, a walkability byte map, scenery sprites
 * (handed to the game's draw layers), a loot mode and an optional scrolling background. The view
 * is drawn through a static off-screen buffer that works as a wrap-around ring of tiles. Each
 * scroll redraws only the column or row entering view, and the first draw after a load fills the
 * buffer completely. The same class turns sprite moves into wall-clamped slides and runs a short
 * best-first search to pick monster directions. It also keeps tile-keyed script pages and event
 * markers that saveState and loadState write and read in the same order, and animates item pickups
 * that fly to the hero. The buffer fields are static, so every instance shares them; loadMap
 * creates the buffer once and resets it on each load.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    /**
     * Static off-screen tile buffer shared by all maps; its width and height are whole tiles, one
     * tile larger than the screen on each axis.
     */
    static Graphics bufferGraphics;
    public static Image bufferImage;
    static int viewTilesHigh;
    static int viewTilesWide;
    static int bufferWidth;
    static int bufferHeight;
    /**
     * False until resetViewport has filled the buffer for the current map; loadMap clears it so
     * the next draw repaints everything.
     */
    static boolean primed = false;

    /**
     * Tile counts are read as unsigned bytes, so each dimension is 0 to 255.
     */
    public int tilesX;
    public int tilesY;
    int tileCount;
    /**
     * Map size in pixels; tiles are 16 pixels square, hence the shift by 4.
     */
    int pixelWidth;
    int pixelHeight;

    Image groundSheet;
    /**
     * Each entry packs the sheet column in bits 16-23, the sheet row in bits 8-15 and a transform
     * in the low byte; 0xFF in column or row means no tile.
     */
    int[] groundIndices;
    Image overlaySheet;
    int[] overlayIndices;
    /**
     * One byte per tile, indexed as rowOffsets[x] + y. Value 3 blocks movement, 4 marks cells
     * collected into specialCells, 10 spawns ring items, and 5-8 and 11-14 are matched against the
     * hero's facing.
     */
    byte[] walkMap;
    int[] specialCells;
    boolean hasOverlay;
    Image overlayImage;
    int overlayWidth;
    int overlayHeight;
    /**
     * Horizontal pixel phase of the scrolling background; it advances once per
     * drawScrollingBackground call and wraps at overlayWidth.
     */
    int scrollPhase;

    /**
     * Each record packs x in bits 16-31, y in bits 0-15 and the event type in bits 32-39;
     * eventSprites holds the marker sprite at the same index.
     */
    public long[] eventRecords;
    public AnimatedSprite[] eventSprites;
    public int eventCount;
    /**
     * Ring buffer of EFFECT_SLOTS pickup effects; entries from effectReadIndex onward,
     * pendingEffects long, are live, wrapping modulo EFFECT_SLOTS.
     */
    private int[] effectFrames;
    private int[] effectPositions;
    private int[] effectData;
    private int pendingEffects;
    private int effectReadIndex;

    /**
     * Pixel offsets in the wrap-around buffer of the tile column and row at the view's top-left;
     * both always move in 16-pixel steps and wrap at the buffer size.
     */
    int offsetX;
    int offsetY;
    /**
     * Pixel offset of the view inside its top-left tile, normally 0 to 15.
     */
    int subTileX;
    int subTileY;
    /**
     * View position used by the previous draw; scrollView compares against it to find the
     * direction and amount moved.
     */
    int lastViewX;
    int lastViewY;

    /**
     * Index of the lowest-cost node in the doubly linked open list kept inside nodeLinks.
     */
    int openListHead;
    int openCount;
    /**
     * Per-tile search marks: 0 unvisited, MARK_START, MARK_GOAL, or NODE_MARK_BASE plus a node
     * index, all stored as bytes.
     */
    byte[] tileStatus;
    int[] nodePositions;
    int[] nodeLinks;
    boolean targetFound;
    int targetX;
    int targetY;

    /**
     * rowOffsets[x] is x * tilesY, so tile (x, y) lives at index rowOffsets[x] + y in every
     * per-tile array; the arrays are column-major.
     */
    short[] rowOffsets;
    /**
     * Script pages keyed by packKey(tileX, tileY); previousPages is non-null only between
     * pushPages and popPages.
     */
    public ShortSortedMap currentPages;
    public ShortSortedMap previousPages;
    String mapName;
    public int mapId;
    /** 0 on maps where slain monsters give no experience and drop nothing. */
    public int lootMode;
    int centerOffsetX;
    int centerOffsetY;

    final byte MARK_START = -100;
    final byte MARK_GOAL = -101;
    /**
     * Sizes the event arrays, the special-cell table and the page maps, and bounds the number of
     * search expansions in findPathDirection.
     */
    final int EVENT_CAPACITY = 20;
    final int EFFECT_SLOTS = 50;
    final int NODE_MARK_BASE = 50;

    /**
     * Builds an empty map with its effect and event arrays; no map data is loaded, so drawing or
     * pathing needs a later loadState.
     */
    public TileMap() {
        effectFrames = new int[EFFECT_SLOTS];
        effectPositions = new int[EFFECT_SLOTS];
        effectData = new int[EFFECT_SLOTS];
        eventRecords = new long[EVENT_CAPACITY];
        eventSprites = new AnimatedSprite[EVENT_CAPACITY];
    }

    /**
     * The name must parse as an integer, otherwise parseInt throws before anything is loaded; it
     * also names the resource under /map/.
     */
    public TileMap(String name) {
        effectFrames = new int[EFFECT_SLOTS];
        effectPositions = new int[EFFECT_SLOTS];
        effectData = new int[EFFECT_SLOTS];
        eventRecords = new long[EVENT_CAPACITY];
        eventSprites = new AnimatedSprite[EVENT_CAPACITY];
        mapName = name;
        mapId = Integer.parseInt(name);
        loadMap(name);
        // Center maps that are smaller than the visible area
        centerOffsetX = pixelWidth < Game.gameScreen.viewWidth ? (pixelWidth - GameScreen.screenWidth) / 2 : 0;
        centerOffsetY = pixelHeight < Game.gameScreen.viewHeight ? (pixelHeight - GameScreen.screenHeight) / 2 : 0;
    }

	/**
	 * Reads bits 16-23 of the packed node position.
	 */
	private int nodeX(int node) { // unsigned: maps are up to 255 tiles wide
		return nodePositions[node] >> 16 & 0xff;
	}

	/**
	 * Open node records are packed into one byte per field. nodePositions holds x, y and the parent
	 * direction; nodeLinks holds the next link, the previous link, cost and g. Coordinates and
	 * indices must therefore fit in a byte, and the tables hold 80 nodes.
	 */
	private void addOpenNode(int x, int y, int parent, int next, int prev, int cost, int g) {
		// The node index is offset by NODE_MARK_BASE so a node mark can be told apart from 0,
		// MARK_START and MARK_GOAL.
		setTileStatus(x, y, openCount + NODE_MARK_BASE);
		nodePositions[openCount] = (x & 0xff) << 16 | (y & 0xff) << 8 | parent & 0xff;
		nodeLinks[openCount] = (next & 0xff) << 24 | (prev & 0xff) << 16 | (cost & 0xff) << 8 | g & 0xff;
		// Must run before openCount is incremented: index equals openCount here, and
		// insertSorted's empty-list test compares openCount with openListHead.
		insertSorted(openCount, cost);
		openCount++;
	}

	/**
	 * Applies findSidestep's packed x << 16 | y result; 0 means no sidestep was found, and the
	 * sprite keeps its current target.
	 */
	private void trySidestep(RoutedSprite sprite) {
		int pos = findSidestep(sprite);
		if (pos != 0) {
			sprite.targetX = pos >> 16;
			sprite.targetY = pos & 65535;
		}
	}

    /**
     * Clamps an upward move so the sprite stops 4 pixels into the last open tile before a wall. It
     * scans upward from the origin tile at most as many tiles as the move spans. If the sprite
     * cannot move at all, the target falls back to the origin and a sidestep is tried.
     */
    private void slideUp(RoutedSprite sprite, int originX, int originY, int targetX, int targetY) {
        int tileX = originX >> 4;
        int tileY = originY >> 4;
        int targetTileY = targetY >> 4;
        // originX minus its tile start is originX mod 16. A sprite off the column boundary passes
        // at once; one exactly on a boundary straddles two columns, and both must be open at the
        // target row.
        if (originX - (originX >> 4 << 4) != 0 || (isWalkable(originX - 1 >> 4, targetTileY) && isWalkable(tileX, targetTileY))) {
            int distance = Math.abs(tileY - targetTileY) + 1;
            int i = 0;
            // Stops early when canEnterCell is true, so the hero halts on a tile holding a script
            // page. Example: originY 100 (tile 6), targetY 60 (tile 3), tile 3 blocked: distance
            // 4, tileY goes 6, 5, 4, safeY = 68, and the target is raised to 68.
            while (i < distance && (isWalkable(tileX, tileY - 1)) &&
                    !this.canEnterCell(sprite, tileX << 4, tileY << 4)) {
                --tileY;
                ++i;
            }
            int safeY = (tileY << 4) + 4;
            if (targetY < safeY) {
                targetY = safeY;
            }
            // A clamped target equal to the origin means no progress; in phase 1 the sprite then
            // tries to step around the corner.
            if (targetY == originY && sprite.phase == 1) {
                sprite.targetX = targetX;
                sprite.targetY = targetY;
                trySidestep(sprite);
                return;
            }
            sprite.targetX = targetX;
            sprite.targetY = targetY;
            return;
        }
        sprite.targetX = originX;
        sprite.targetY = originY;
        trySidestep(sprite);
    }

    /**
     * Reads three big-endian bytes per tile, x outer and y inner, matching the column-major index.
     * At end of stream read() returns -1, which the mask turns into 255, so missing data reads as
     * empty tiles.
     */
    private void readTileIndices(DataInputStream stream, int[] layer) throws IOException {
        for (int x = 0; x < tilesX; ++x) {
            for (int y = 0; y < tilesY; ++y) {
                int index = this.rowOffsets[x] + y;
                int high = (stream.read() & 0xFF) << 16;
                int mid = (stream.read() & 0xFF) << 8;
                int low = stream.read() & 0xFF;
                layer[index] = high | mid | low;
            }
        }
    }

    private void loadMap(String path) {
        try {
            // Field order in the map stream is: UTF header, one skipped byte, width, height,
            // ground sheet id, ground indices, overlay sheet id, overlay indices, sprites, walk
            // map, loot mode byte, overlay flag. Reading out of order would misalign every later
            // field.
            DataInputStream data = GfxUtil.openDataStream("/map/" + path);
            data.readUTF();
            // One header byte that is read and discarded.
            data.read();

            // Masks make both dimensions unsigned, so 0 to 255 tiles.
            tilesX = data.read() & 0xFF;
            tilesY = data.read() & 0xFF;
            this.rowOffsets = new short[this.tilesX];
            for (int x = 0; x < tilesX; ++x) {
                // Example: tilesY 20 puts column 3 at index 60.
                this.rowOffsets[x] = (short) (tilesY * x);
            }
            tileCount = tilesX * tilesY;
            pixelWidth = tilesX << 4;
            pixelHeight = tilesY << 4;

            short groundSheetId = data.readShort();
            ImageBank bank = ImageBank.getInstance();
            groundSheet = bank.getImage(groundSheetId);
            groundIndices = new int[tileCount];
            readTileIndices(data, groundIndices);

            overlaySheet = bank.getImage(data.readShort());
            overlayIndices = new int[tileCount];
            readTileIndices(data, overlayIndices);

            // Scenery sprites go straight into Game's static layers, which is why readSprites
            // needs no instance state.
            readSprites(data);
            // readWalkMap relies on rowOffsets and tileCount, which are set above.
            readWalkMap(data);
            // Pages start empty on every load; loadState fills them again after this call returns.
            currentPages = new ShortSortedMap(EVENT_CAPACITY);
            lootMode = data.read();

            // Image id 4 is evicted before the overlay flag is read, and is fetched again below
            // only when this map uses a background.
            bank.evict((short) 4);
            hasOverlay = data.readBoolean();
            if (hasOverlay) {
                overlayImage = bank.getImage((short) 4);
                overlayWidth = overlayImage.getWidth();
                overlayHeight = overlayImage.getHeight();
            } else {
                bank.evictImage(overlayImage);
                overlayImage = null;
            }

            try {
                data.close();
            } catch (Exception ignored) {
            }

            // The buffer is built only while bufferImage is null, so later maps reuse it until
            // clearBuffer. Example: screen 240 x 320 gives 15 + 1 = 16 tiles wide (256 px) and 20
            // + 1 = 21 tiles high (336 px); the spare tile covers a partly scrolled edge.
            if (bufferImage == null) {
                viewTilesWide = GameScreen.screenWidth >> 4;
                if (viewTilesWide << 4 < GameScreen.screenWidth) {
                    ++viewTilesWide;
                }
                viewTilesHigh = GameScreen.screenHeight >> 4;
                if (viewTilesHigh << 4 < GameScreen.screenHeight) {
                    ++viewTilesHigh;
                }
                ++viewTilesHigh;
                ++viewTilesWide;
                bufferWidth = viewTilesWide << 4;
                bufferHeight = viewTilesHigh << 4;
                bufferImage = Image.createImage(bufferWidth, bufferHeight);
                bufferGraphics = bufferImage.getGraphics();
            }

            // Clears leftover tiles from the previous map and forces a full redraw on the next
            // draw call.
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            primed = false;
            offsetX = 0;
            offsetY = 0;
            // Must come after tileCount is known, since tileStatus is sized from it.
            allocateTables();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Treats the buffer as a torus whose view origin is (srcX, srcY) and copies up to four
	 * rectangles so the screen sees one continuous image. Example: bufferWidth 256, srcX 200,
	 * screen 240: the left part is 56 px wide, and the remaining 184 px come from buffer x 0 and
	 * are drawn at screen x 56.
	 */
	private void drawWrappedBuffer(Graphics g) {
		int srcX = this.offsetX + this.subTileX;
		int srcY = this.offsetY + this.subTileY;
		int leftWidth = bufferWidth - srcX;
		if (leftWidth > GameScreen.screenWidth)
			leftWidth = GameScreen.screenWidth;
		int topHeight = bufferHeight - srcY;
		if (topHeight > GameScreen.screenHeight)
			topHeight = GameScreen.screenHeight;
		if (leftWidth > 0 && topHeight > 0)
			GfxUtil.drawImageClipped(g, bufferImage, 0, 0, srcX, srcY, leftWidth, topHeight);
		int bottomHeight = GameScreen.screenHeight - topHeight;
		if (leftWidth > 0 && bottomHeight > 0)
			GfxUtil.drawImageClipped(g, bufferImage, 0, topHeight, srcX, 0, leftWidth, bottomHeight);
		int rightWidth = GameScreen.screenWidth - leftWidth;
		if (rightWidth > 0 && topHeight > 0)
			GfxUtil.drawImageClipped(g, bufferImage, leftWidth, 0, 0, srcY, rightWidth, topHeight);
		int lowerHeight = GameScreen.screenHeight - topHeight;
		if (rightWidth > 0 && lowerHeight > 0)
			GfxUtil.drawImageClipped(g, bufferImage, leftWidth, topHeight, 0, 0, rightWidth, lowerHeight);
	}

    /**
     * Ground first, then the overlay on top, so overlay tiles with transparency show the ground
     * beneath.
     */
    private void drawLayers(Graphics g, int tileX, int tileY, int x, int y) {
        drawTileLayer(g, tileX, tileY, x, y, groundSheet, groundIndices);
        drawTileLayer(g, tileX, tileY, x, y, overlaySheet, overlayIndices);
    }

    /**
     * Skips tiles off the map or with walk value 3, and adds unvisited tiles, or the goal, as open
     * nodes. Cost is the Manhattan distance to the goal and g is always 0, so the search is greedy
     * best-first. Returns true only if the goal was already found before this call;
     * findPathDirection ignores the result.
     */
    private boolean expandCell(int tileX, int tileY, int parent) {
        boolean result = false;
        if (targetFound) {
            result = true;
        } else if (tileX >= 0 && tileX < tilesX && tileY >= 0 && tileY < tilesY
                && walkMap[rowOffsets[tileX] + tileY] != 3) {
            if (getStatus(tileX, tileY) == MARK_GOAL) {
                targetFound = true;
            }

            // A tile already holding a node or the start mark is never added twice.
            if (getStatus(tileX, tileY) == 0 || getStatus(tileX, tileY) == MARK_GOAL) {
                addOpenNode(tileX, tileY, parent, -1, -1, manhattanTo(tileX, tileY), 0);
            }
        }

        return result;
    }

    /**
     * Checks every tile between the origin tile and the target tile, inclusive, in the origin's
     * column (directions 0 up and 1 down) or row (2 left and 3 right). Any other direction value
     * checks nothing and returns true.
     */
    private boolean isSegmentClear(int originX, int originY, int targetX, int targetY, int direction) {
        int tileOriginX = originX >> 4;
        int tileOriginY = originY >> 4;
        int tileTargetX = targetX >> 4;
        int tileTargetY = targetY >> 4;
        switch (direction) {
            case 0:
                for (int i = tileTargetY; i <= tileOriginY; ++i) {
                    if (!isWalkable(tileOriginX, i)) {
                        return false;
                    }
                }
                break;
            case 1:
                for (int i = tileOriginY; i <= tileTargetY; ++i) {
                    if (!isWalkable(tileOriginX, i)) {
                        return false;
                    }
                }
                break;
            case 2:
                for (int i = tileTargetX; i <= tileOriginX; ++i) {
                    if (!isWalkable(i, tileOriginY)) {
                        return false;
                    }
                }
                break;
            case 3:
                for (int i = tileOriginX; i <= tileTargetX; ++i) {
                    if (!isWalkable(i, tileOriginY)) {
                        return false;
                    }
                }
        }

        return true;
    }

    /**
     * True only for the hero, only where a script page sits at that pixel, and only while no
     * script is running or the current one is done; the slide loops stop scanning there.
     */
    private boolean canEnterCell(RoutedSprite sprite, int x, int y) {
        return sprite == Game.hero && this.getPageAt(x, y) != null
                && (Game.currentScript == null || Game.currentScript.isDone());
    }

	/**
	 * Reads bits 8-15 of the packed node position.
	 */
	private int nodeY(int node) { // unsigned: maps are up to 255 tiles tall
		return nodePositions[node] >> 8 & 0xff;
	}

	/**
	 * Looks for a one-step move sideways to the blocked direction of travel, so a sprite stuck on
	 * a corner can slip past it. It only runs in phase 1, when the sprite has reached its target
	 * on the travel axis, and away from the map's outer ring of tiles. For vertical travel a right
	 * step beats a left one; for horizontal travel up beats down. Returns x << 16 | y, or 0 if
	 * none.
	 */
	private int findSidestep(RoutedSprite sprite) {
		if (sprite.phase != 1) {
			return 0;
		}
		if (sprite.worldX != sprite.targetX && (sprite.direction == 2 || sprite.direction == 3)) {
			return 0;
		}
		if (sprite.worldY != sprite.targetY && (sprite.direction == 0 || sprite.direction == 1)) {
			return 0;
		}
		int x = sprite.worldX;
		int y = sprite.worldY;
		int tileX = x >> 4;
		int tileY = y >> 4;
		if (tileX < 1 || tileY < 1 || tileX >= tilesX - 1 || tileY >= tilesY - 1) {
			return 0;
		}
		// Candidate positions one stepSize away, clamped to the map's pixel bounds.
		int up = y - sprite.stepSize;
		if (up < 0) {
			up = 0;
		}
		int down = y + sprite.stepSize;
		if (down > pixelHeight) {
			down = pixelHeight;
		}
		int left = x - sprite.stepSize;
		if (left < 0) {
			left = 0;
		}
		int right = x + sprite.stepSize;
		if (right > pixelWidth) {
			right = pixelWidth;
		}
		// A side is free only if its tiles are open and WorldManager allows placing a sprite at
		// the new spot.
		boolean upFree = isSegmentClear(sprite.worldX, sprite.worldY, x, up, 0)
				&& WorldManager.getInstance().canPlaceAt(x, up);
		boolean downFree = isSegmentClear(sprite.worldX, sprite.worldY, x, down, 1)
				&& WorldManager.getInstance().canPlaceAt(x, down);
		boolean leftFree = isSegmentClear(sprite.worldX, sprite.worldY, left, y, 2)
				&& WorldManager.getInstance().canPlaceAt(left, y);
		boolean rightFree = isSegmentClear(sprite.worldX, sprite.worldY, right, y, 3)
				&& WorldManager.getInstance().canPlaceAt(right, y);
		int bestX = 0;
		int bestY = 0;
		switch (sprite.direction) {
			case 0:
				boolean upLeftOpen = isWalkable(tileX - 1, tileY - 1);
				boolean upRightOpen = isWalkable(tileX + 1, tileY - 1);
				// The diagonal tile ahead must also be open, so the step leads somewhere. Example:
				// moving up at (100, 100) with stepSize 2 and right free gives 102 << 16 | 100.
				if (leftFree && upLeftOpen) {
					bestX = sprite.worldX - sprite.stepSize;
					bestY = sprite.worldY;
				}
				if (rightFree && upRightOpen) {
					bestX = sprite.worldX + sprite.stepSize;
					bestY = sprite.worldY;
				}
				break;
			case 1:
				boolean downLeftOpen = isWalkable(tileX - 1, tileY + 1);
				boolean downRightOpen = isWalkable(tileX + 1, tileY + 1);
				if (leftFree && downLeftOpen) {
					bestX = sprite.worldX - sprite.stepSize;
					bestY = sprite.worldY;
				}
				if (rightFree && downRightOpen) {
					bestX = sprite.worldX + sprite.stepSize;
					bestY = sprite.worldY;
				}
				break;
			case 2:
				boolean leftDownOpen = isWalkable(tileX - 1, tileY + 1);
				boolean leftUpOpen = isWalkable(tileX - 1, tileY - 1);
				if (downFree && leftDownOpen) {
					bestY = sprite.worldY + sprite.stepSize;
					bestX = sprite.worldX;
				} else {
					bestX = 0;
					bestY = 0;
				}
				if (upFree && leftUpOpen) {
					bestY = sprite.worldY - sprite.stepSize;
					bestX = sprite.worldX;
				}
				break;
			case 3:
				boolean rightUpOpen = isWalkable(tileX + 1, tileY - 1);
				boolean rightDownOpen = isWalkable(tileX + 1, tileY + 1);
				if (downFree && rightDownOpen) {
					bestY = sprite.worldY + sprite.stepSize;
					bestX = sprite.worldX;
				} else {
					bestX = 0;
					bestY = 0;
				}
				if (upFree && rightUpOpen) {
					bestY = sprite.worldY - sprite.stepSize;
					bestX = sprite.worldX;
				}
		}
		return bestX << 16 | bestY;
	}

    /**
     * Masks to a byte; callers pass tile coordinates already inside the map, since there is no
     * bounds check here.
     */
    private void setTileStatus(int tileX, int tileY, int value) {
        int index = this.rowOffsets[tileX] + tileY;
        this.tileStatus[index] = (byte) (value & 0xFF);
    }

    /**
     * Mirror of slideUp for downward moves. Scanning starts one tile below the origin, and the
     * sprite stops 1 pixel above the first blocked tile. Example: originY 100 (tile 6), targetY
     * 130, tile 8 blocked: the scan stops with tileY 8, safeY = 127, and the target becomes 127.
     */
    private void slideDown(RoutedSprite sprite, int originX, int originY, int targetX, int targetY) {
        int tileX = originX >> 4;
        int tileY = originY >> 4;
        int targetTileY = targetY >> 4;
        if (originX - (originX >> 4 << 4) != 0 || (isWalkable(originX - 1 >> 4, targetTileY) && isWalkable(tileX, targetTileY))) {
            int distance = Math.abs(tileY - targetTileY) + 1;
            tileY += 1;
            int i = 0;
            while (i < distance && (isWalkable(tileX, tileY)) &&
                    !this.canEnterCell(sprite, tileX << 4, tileY - 1 << 4)) {
                ++tileY;
                ++i;
            }

            int safeY = (tileY << 4) - 1;
            if (targetY > safeY) {
                targetY = safeY;
            }

            if (targetY == originY && sprite.phase == 1) {
                sprite.targetX = targetX;
                sprite.targetY = targetY;
                trySidestep(sprite);
                return;
            }
            sprite.targetX = targetX;
            sprite.targetY = targetY;
            return;
        }
        sprite.targetX = originX;
        sprite.targetY = originY;
        trySidestep(sprite);
    }

    /**
     * Writes a short count, then each 64-bit record unchanged; readEvents reads the same layout.
     */
    private void writeEvents(DataOutputStream data) throws IOException {
        data.writeShort(eventCount);
        for (int i = 0; i < eventCount; ++i) {
            long value = eventRecords[i];
            data.writeLong(value);
        }
    }

	/**
	 * The low byte holds the parent node; -1 is stored as 0xFF and comes back as -1 through the
	 * byte cast, which ends the back-trace.
	 */
	private byte nodeParent(int node) {
		return (byte) (nodePositions[node] & 0xff);
	}

	/**
	 * Mirror of slideUp for leftward moves, but with a 5-pixel margin inside the last open column.
	 * Example: originX 100 (tile 6), targetX 40, tile 3 blocked: tileX stops at 4, safeX = 69, and
	 * the target becomes 69.
	 */
	private void slideLeft(RoutedSprite sprite, int originX, int originY, int targetX, int targetY) {
		int tileX = originX >> 4;
		int tileY = originY >> 4;
		int targetTileX = targetX >> 4;
		if (originY - (originY >> 4 << 4) != 0 || (isWalkable(targetTileX, originY - 1 >> 4)
				&& isWalkable(targetTileX, tileY))) {
			int distance = Math.abs(tileX - targetTileX) + 1;
			int i = 0;
			while (i < distance && (isWalkable(tileX - 1, tileY)) && !canEnterCell(sprite, tileX << 4, tileY << 4)) {
				--tileX;
				++i;
			}
			int safeX = (tileX << 4) + 5;
			if (targetX < safeX) {
				targetX = safeX;
			}
			if (targetX == originX && sprite.phase == 1) {
				sprite.targetX = targetX;
				sprite.targetY = targetY;
				trySidestep(sprite);
				return;
			} else {
				sprite.targetX = targetX;
				sprite.targetY = targetY;
				return;
			}
		}
		sprite.targetX = originX;
		sprite.targetY = originY;
		trySidestep(sprite);
	}

    /**
     * Rebuilds each record through addEventRecord so the marker sprites are recreated too;
     * loadState resets eventCount before this runs. The byte cast keeps only bits 32-39 of the
     * type field.
     */
    private void readEvents(DataInputStream data) throws IOException {
        this.eventRecords = new long[EVENT_CAPACITY];

        short recordCount = data.readShort();
        for (int i = 0; i < recordCount; ++i) {
            long value = data.readLong();
            this.addEventRecord((short) (value >> 16 & 0xFFFFL), (short) (value & 0xFFFFL), (byte) (value >> 32 & 0xFFFFL));
        }
    }

	/**
	 * Bits 24-31 hold the next link; a stored 0xFF reads back as -1, so a negative value marks the
	 * end of the list.
	 */
	private byte nextLink(int node) {
		return (byte) (nodeLinks[node] >> 24 & 0xff);
	}

	/**
	 * x goes in the high byte and y in the low byte, e.g. (3, 5) gives 773; x of 128 or more gives
	 * a negative key.
	 */
	private static short packKey(int x, int y) {
		int full = (x << 8) | y;
		return (short) full;
	}

	/**
	 * Mirror of slideLeft for rightward moves. The scan starts one tile right of the origin and
	 * stops 5 pixels before the first blocked column. Example: originX 100 (tile 6), tile 8
	 * blocked, target 140: tileX stops at 8, safeX = 123, and the target becomes 123.
	 */
	private void slideRight(RoutedSprite sprite, int originX, int originY, int targetX, int targetY) {
		int tileX = originX >> 4;
		int tileY = originY >> 4;
		int targetTileX = targetX >> 4;
		if (originY - (originY >> 4 << 4) != 0 || (isWalkable(targetTileX, originY - 1 >> 4)
				&& isWalkable(targetTileX, tileY))) {
			int distance = Math.abs(tileX - targetTileX) + 1;
			tileX += 1;
			int i = 0;
			while (i < distance && (isWalkable(tileX, tileY)) && !canEnterCell(sprite, tileX - 1 << 4, tileY << 4)) {
				++tileX;
				++i;
			}
			int safeX = (tileX << 4) - 5;
			if (targetX > safeX) {
				targetX = safeX;
			}
			if (targetX == originX && sprite.phase == 1) {
				sprite.targetX = targetX;
				sprite.targetY = targetY;
				trySidestep(sprite);
				return;
			} else {
				sprite.targetX = targetX;
				sprite.targetY = targetY;
				return;
			}
		}
		sprite.targetX = originX;
		sprite.targetY = originY;
		trySidestep(sprite);
	}

    /**
     * Reads, for each sprite, an animation set id, an animation id, tile x and y bytes, and a
     * layer byte. The position is the bottom centre of the tile, so tile (2, 3) becomes (40, 64).
     * A layer byte other than 0-2 creates the sprite but adds it to no layer.
     */
    private static void readSprites(DataInputStream data) throws IOException {
        short spriteCount = data.readShort();
        AnimManager manager = AnimManager.getInstance();

        for (int i = 0; i < spriteCount; ++i) {
            AnimatedSprite sprite = new AnimatedSprite();
            manager.bindAnim(data.readShort(), sprite);
            sprite.animId = data.readShort();
            sprite.resetAnim();
            int tileX = data.read() & 255;
            int tileY = data.read() & 255;
            sprite.worldX = (short) ((tileX << 4) + 8);
            sprite.worldY = (short) (tileY + 1 << 4);

            switch (data.readByte()) {
                case 0:
                    Game.groundLayer.add(sprite);
                    break;
                case 1:
                    Game.topLayer.add(sprite);
                    break;
                case 2:
                    Game.middleLayer.add(sprite);
            }
        }
    }

    /**
     * Repaints the whole buffer every frame instead of using the wrap offsets. It draws the
     * background image tiled and shifted by scrollPhase plus x, then only the overlay tile layer
     * on top, then copies the buffer with the sub-tile offset. Example: overlayWidth 64,
     * scrollPhase 10, x 100 gives bgX = -(110 % 64) = -46.
     */
    private void drawScrollingBackground(Graphics g, int x, int y) {
        int bgX = -((this.scrollPhase + x) % this.overlayWidth);
        for (int row = 0; row < GameScreen.screenHeight; row += this.overlayHeight) {
            for (int col = bgX; col < GameScreen.screenWidth; col += this.overlayWidth) {
                bufferGraphics.drawImage(this.overlayImage, col, row, 0);
            }
        }

        int startTileX = x >> 4;
        int startTileY = y >> 4;
        int drawX = 0;

        for (int i = 0; i < viewTilesWide && i + startTileX < tilesX; ++i) {
            int drawY = 0;

            for (int j = 0; j < viewTilesHigh && j + startTileY < tilesY; ++j) {
                drawTileLayer(bufferGraphics, i + startTileX, j + startTileY, drawX, drawY, overlaySheet, overlayIndices);
                drawY += 16;
            }

            drawX += 16;
        }

        int fineX = x & 15;
        int fineY = y & 15;
        GfxUtil.drawImageClipped(g, bufferImage, 0, 0, fineX, fineY, bufferWidth - fineX, bufferHeight - fineY);
        ++this.scrollPhase;
        if (this.scrollPhase >= this.overlayWidth) {
            this.scrollPhase = 0;
        }
    }

	/**
	 * Bits 16-23 hold the previous link, read back as a signed byte.
	 */
	private byte prevLink(int node) {
		return (byte) (nodeLinks[node] >> 16 & 0xff);
	}

	/**
	 * Full repaint: puts the tile under (x, y) at the buffer's top-left corner with both offsets
	 * at 0 and keeps the pixel remainder in subTileX and subTileY. Tiles past the map edge are not
	 * drawn, so they keep the black fill from loadMap.
	 */
	private void resetViewport(int x, int y) {
		int tileX = x >> 4;
		int tileY = y >> 4;
		int drawX = 0;
		for (int i = 0; i < viewTilesWide; i++) {
			if (i + tileX >= tilesX) {
				break;
			}
			int drawY = 0;
			for (int j = 0; j < viewTilesHigh; j++) {
				if (j + tileY >= tilesY) {
					break;
				}
				drawLayers(bufferGraphics, i + tileX, j + tileY, drawX, drawY);
				drawY += 16;
			}
			drawX += 16;
		}

		this.subTileX = x - (tileX << 4);
		this.subTileY = y - (tileY << 4);
		this.offsetX = 0;
		this.offsetY = 0;
	}

	/**
	 * Bits 8-15 hold the node's cost, read back as a signed byte.
	 */
	private byte nodeCost(int node) {
		return (byte) (nodeLinks[node] >> 8 & 0xff);
	}

    /**
     * Splits a move into steps of at most 16 pixels, first horizontal and then vertical, because
     * scrollView redraws only one column or row per call. lastViewX and lastViewY are updated
     * after each step so the next step's delta is measured from it. Example: lastViewX 0, x 40
     * gives scrollView calls at 16, 32 and 40.
     */
    private void moveViewTo(int x, int y) {
        int horizontalDelta = Math.abs(x - this.lastViewX);
        int verticalDelta = Math.abs(y - this.lastViewY);
        int viewX = this.lastViewX;
        int viewY = this.lastViewY;
        int verticalStep = -16;
        if (horizontalDelta != 0) {
            int horizontalStep = x - viewX > 0 ? 16 : -16;
            while (x - viewX != 0) {
                if (horizontalDelta < 16) {
                    viewX = x;
                } else {
                    viewX += horizontalStep;
                }

                scrollView(viewX, viewY);
                this.lastViewX = viewX;
                horizontalDelta = Math.abs(x - viewX);
            }
        }

        if (verticalDelta != 0) {

            if (y - viewY > 0) {
                verticalStep = 16;
            }

            while (y - viewY != 0) {
                if (verticalDelta < 16) {
                    viewY = y;
                } else {
                    viewY += verticalStep;
                }

                scrollView(viewX, viewY);
                this.lastViewY = viewY;
                verticalDelta = Math.abs(y - viewY);
            }

        }
    }

    /**
     * The first draw after a load repaints fully. After that, a move of up to 16 px on one axis
     * goes straight to scrollView, a zero move does nothing, and diagonal or longer moves go
     * through moveViewTo, since scrollView handles only one axis per call.
     */
    private void scrollToCell(int x, int y) {
        if (!primed) {
            resetViewport(x, y);
            primed = true;
        } else {
            int dx = Math.abs(x - this.lastViewX);
            int dy = Math.abs(y - this.lastViewY);
            if (dx == 0 || dy == 0) {
                if (dx <= 16 && dy <= 16) {
                    if (dx != 0 || dy != 0) {
                        this.scrollView(x, y);
                    }
                } else {
                    this.moveViewTo(x, y);
                }
            } else {
                this.moveViewTo(x, y);
            }
        }
    }

    private byte getStatus(int x, int y) {
        int index = this.rowOffsets[x] + y;
        return tileStatus[index];
    }

    /**
     * Manhattan distance to the goal stored in targetX and targetY, which findPathDirection sets
     * before searching.
     */
    private int manhattanTo(int x, int y) {
        return Math.abs(x - targetX) + Math.abs(y - targetY);
    }

	// Links the node into the open list, which is kept ordered by cost.
	private void insertSorted(int index, int cost) {
		int prev = 0;
		// The list counts as empty when the head and openCount are both 0; the first node then
		// becomes the head with the links addOpenNode gave it.
		if (openListHead != 0 || openCount != openListHead) {
			int cur = openListHead;
			byte curCost = nodeCost(cur);
			// A node costing more than the head walks forward to the first node with a higher
			// cost, so ties go after existing nodes of equal cost. A node costing no more than the
			// head becomes the new head.
			if (curCost < cost) {
				boolean reachedEnd;
				while (true) {
					if (curCost > cost) {
						reachedEnd = false;
						break;
					}
					byte next = nextLink(cur);
					if (next < 0) {
						reachedEnd = true;
						break;
					}
					curCost = nodeCost(next);
					cur = next;
				}
				if (!reachedEnd && prevLink(cur) != -1 && nextLink(prevLink(cur)) != -1) {
					prev = prevLink(cur);
				}
				// On reaching the end of the list, the new node is appended after the last node
				// and gets no next link.
				if (reachedEnd) {
					prev = cur;
				}
				setNextLink(prev, index);
				setPrevLink(index, prev);
				if (!reachedEnd) {
					setPrevLink(cur, index);
					setNextLink(index, cur);
				}
				if (!reachedEnd && cur == openListHead) {
					openListHead = index;
				}
				return;
			}
			setNextLink(index, cur);
			setPrevLink(cur, index);
			openListHead = index;
		}
	}

	/**
	 * Replaces bits 24-31 with the next index and leaves the other fields unchanged.
	 */
	private void setNextLink(int position, int nextIndex) {
		nodeLinks[position] &= 0xffffff;
		nodeLinks[position] |= (nextIndex & 0xff) << 24;
	}

	/**
	 * -16711681 is 0xFF00FFFF, which clears bits 16-23 before the previous index is written there.
	 */
	private void setPrevLink(int position, int prevIndex) {
		nodeLinks[position] &= -16711681;
		nodeLinks[position] |= (prevIndex & 0xff) << 16;
	}

    /**
     * Direction codes are 0 up, 1 down, 2 left and 3 right, with 10 for no move on that axis. The
     * monster keeps its current direction while it still leads toward the target; otherwise
     * horizontal is preferred. Example: facing 1, from (5, 5) to (8, 2): horizontal 3 and vertical
     * 0 both differ from 1, so the result is 3.
     */
    public int pickDirection(Monster monster, int fromX, int fromY, int targetX, int targetY) {
        int horizontal;
        int vertical;
        if (fromX != targetX) {
            if (fromX < targetX) {
                horizontal = 3;
            } else {
                horizontal = 2;
            }
        } else {
            horizontal = 10;
        }

        if (fromY != targetY) {
            if (fromY < targetY) {
                vertical = 1;
            } else {
                vertical = 0;
            }
        } else {
            vertical = 10;
        }

        if (monster.direction != horizontal && monster.direction != vertical) {
            if (horizontal != 10) {
                if (vertical != 10) {
                    if (monster.direction != horizontal) {
                        return horizontal;
                    }
                } else {
                    return horizontal;
                }
            } else if (vertical != 10) {
                return vertical;
            }

            return 10;
        } else {
            return monster.direction;
        }
    }

    /**
     * Tile coordinates in, a direction code out; 10 means stay or no step found. The diagnostic
     * flag skips the search and uses pickDirection. Otherwise the search expands the start once,
     * then pops the open-list head up to 19 more times, adding up to four neighbours each time.
     * The tables must be allocated and both tiles must be inside the map, since marking them is
     * unchecked.
     */
    public int findPathDirection(Monster monster, int fromX, int fromY, int targetX, int targetY, boolean diagnostic) {
        int direction = 0;
        if (fromX == targetX && targetY == fromY) {
            direction = 10;
        } else if (diagnostic) {
            direction = pickDirection(monster, fromX, fromY, targetX, targetY);
        } else {
            this.targetX = targetX;
            this.targetY = targetY;
            setTileStatus(targetX, targetY, MARK_GOAL);
            setTileStatus(fromX, fromY, MARK_START);
            this.targetFound = false;
            int currentY = fromY;
            int currentX = fromX;
            for (int step = 0; step < EVENT_CAPACITY && !this.targetFound; ++step) {
                int parentNode;
                if (step == 0) {
                    parentNode = -1;
                } else {
                    parentNode = this.openListHead;
                    byte next = this.nextLink(this.openListHead);
                    currentX = this.nodeX(this.openListHead);
                    currentY = this.nodeY(this.openListHead);
                    this.setPrevLink(this.openListHead, -1);
                    this.setNextLink(this.openListHead, -1);
                    if (next >= 0) {
                        this.setPrevLink(next, -1);
                        this.openListHead = next;
                    } else {
                        this.openListHead = 0;
                    }
                }

                this.expandCell(currentX, currentY - 1, parentNode);
                this.expandCell(currentX, currentY + 1, parentNode);
                this.expandCell(currentX - 1, currentY, parentNode);
                this.expandCell(currentX + 1, currentY, parentNode);
            }

            // Follow the parent links back to the first step taken from the start.
            int node = this.openListHead;
            int stepY = 0;
            int stepX = 0;
            int pathLength = 0;
            byte parent;
            for (; node != -1; node = parent) {
                stepX = this.nodeX(node);
                stepY = this.nodeY(node);
                parent = this.nodeParent(node);
                pathLength++;
            }

            this.setTileStatus(fromX, fromY, 0);
            this.setTileStatus(targetX, targetY, 0);

            // Clears the marks of all 80 node slots, including unused ones, so the next search
            // starts from zeroed tiles.
            for (int i = 0; i < nodeLinks.length; ++i) {
                this.setTileStatus(this.nodeX(i), this.nodeY(i), 0);
            }

            this.openListHead = 0;
            this.openCount = 0;
            byte result = 10;
            // A first step at tile (0, 0) is read as no path and gives 10.
            if (stepX == 0 && stepY == 0) {
                result = 10;
            } else if (fromX > stepX) {
                result = 2;
            } else if (fromX < stepX) {
                result = 3;
            } else if (fromY > stepY) {
                result = 0;
            } else if (fromY < stepY) {
                result = 1;
            }

            direction = result;
        }

        return direction;
    }

    /**
     * Takes pixel coordinates and looks the page up by the tile that contains them.
     */
    public ScriptRunner getPageAt(int x, int y) {
        short key = packKey(x >> 4, y >> 4);
        return (ScriptRunner) currentPages.get(key);
    }

    /**
     * Saves the current page table and starts an empty one; until popPages, putPage writes into
     * the saved table.
     */
    public void pushPages() {
        previousPages = currentPages;
        currentPages = new ShortSortedMap(EVENT_CAPACITY);
    }

    /**
     * Ignores targets whose tile is outside the map. A sprite with a parent is clamped into the
     * parent's frame rectangle and moved without wall checks. Others are slid against walls in the
     * travel direction, may trigger a ring item on a tile with walk value 10, and are placed in
     * the layer that chaser and floater choose.
     */
    public void moveEntity(RoutedSprite mover, int direction, int originX, int originY, int targetX, int targetY, boolean chaser, boolean floater) {
        int tileX = targetX >> 4;
        int tileY = targetY >> 4;
        if (tileX >= 0 && tileX < tilesX && tileY >= 0 && tileY < tilesY) {
            Rect clampRect = new Rect();
            if (mover.hasParent()) {
                RoutedSprite parent = mover.parentNode;
                parent.setFrameBounds(clampRect);
                clampRect.translate(parent.worldX, parent.worldY);
                if (!clampRect.isEmpty() && !clampRect.contains(targetX, targetY)) {
                    if (targetX < clampRect.minX) {
                        targetX = clampRect.minX;
                    }
                    if (targetX > clampRect.maxX) {
                        targetX = clampRect.maxX;
                    }
                    if (targetY > clampRect.maxY) {
                        targetY = clampRect.maxY;
                    }
                    if (targetY < clampRect.minY) {
                        targetY = clampRect.minY;
                    }
                }

                if (chaser) {
                    Game.topLayer.moveTo(mover, targetX, targetY);
                } else if (floater) {
                    Game.middleLayer.moveTo(mover, targetX, targetY);
                } else {
                    Game.groundLayer.moveTo(mover, targetX, targetY);
                }
            } else {
                // A negative stepSize means the sprite travels opposite to its facing, so the
                // direction is flipped to pick the slide that matches the actual motion.
                if (mover.stepSize < 0) {
                    switch (direction) {
                        case 0:
                            direction = 1;
                            break;
                        case 1:
                            direction = 0;
                            break;
                        case 2:
                            direction = 3;
                            break;
                        case 3:
                            direction = 2;
                            break;
                        default:
                            break;
                    }
                }

                switch (direction) {
                    case 0:
                        slideUp(mover, originX, originY, targetX, targetY);
                        break;
                    case 1:
                        slideDown(mover, originX, originY, targetX, targetY);
                        break;
                    case 2:
                        slideLeft(mover, originX, originY, targetX, targetY);
                        break;
                    case 3:
                        slideRight(mover, originX, originY, targetX, targetY);
                }

                int resolvedX = mover.targetX;
                int resolvedY = mover.targetY;

                // At most one ring item every 500 ms per mover; startMillis 0 counts as never
                // triggered.
                if (walkMap[rowOffsets[resolvedX >> 4] + (resolvedY >> 4)] == 10
                        && (mover.startMillis == 0 || GameCanvas.lastUpdateTime - mover.startMillis > 500)) {
                    mover.startMillis = GameCanvas.lastUpdateTime;
                    Game.gameScreen.addRingItem(resolvedX, resolvedY);
                }
                if (chaser) {
                    Game.topLayer.moveTo(mover, resolvedX, resolvedY);
                } else if (floater) {
                    Game.middleLayer.moveTo(mover,resolvedX, resolvedY);
                } else {
                    int resolvedTileX = resolvedX >> 4;
                    int resolvedTileY = resolvedY >> 4;

                    try {
                        // A ground mover landing on a blocked tile is only reported with a printed
                        // stack trace that names it; it is still moved below.
                        if (!isWalkable(resolvedTileX, resolvedTileY)) {
                            throw new RuntimeException("名字=" + mover.label);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Game.groundLayer.moveTo(mover, resolvedX, resolvedY);
                }
            }
        }
    }

    /**
     * Takes tile coordinates. While pages are pushed, the runner goes into previousPages so it
     * survives popPages.
     */
    public void putPage(ScriptRunner runner, int tileX, int tileY) {
        short key = packKey(tileX, tileY);
        if (previousPages != null) {
            previousPages.put(key, runner);
        } else {
            currentPages.put(key, runner);
        }
    }

    /**
     * Sparse format: a short count of (x, y, value) byte triples, and every unlisted tile stays 0.
     * Cells with value 4 are packed as x << 16 | y. More than EVENT_CAPACITY of them overflow
     * foundCells, and loadMap catches the resulting exception.
     */
    public void readWalkMap(DataInputStream data) throws IOException {
        walkMap = new byte[tileCount];
        short count = data.readShort();
        int[] foundCells = new int[EVENT_CAPACITY];
        int foundCount = 0;

        for (int i = 0; i < count; ++i) {
            int tileX = data.read() & 255;
            int tileY = data.read() & 255;
            int cellIndex = rowOffsets[tileX] + tileY;
            walkMap[cellIndex] = (byte) (data.read() & 255);

            if (walkMap[cellIndex] == 4) {
                foundCells[foundCount++] = tileX << 16 | tileY;
            }
        }

        specialCells = new int[foundCount];
        System.arraycopy(foundCells, 0, specialCells, 0, foundCount);
    }

    /**
     * Writes the map name and id, then each page table as a short count with a key and script name
     * per entry, 0 when nothing is pushed, then the event records. Only script names are stored,
     * not runner state.
     */
    public void saveState(DataOutputStream output) throws IOException {
        output.writeUTF(mapName);
        output.writeShort(mapId);

        int pageCount = currentPages.size();
        output.writeShort(pageCount);
        for (int i = 0; i < pageCount; i++) {
            output.writeShort(currentPages.keyAt(i));
            output.writeUTF(((ScriptRunner) currentPages.valueAt(i)).scriptName);
        }
        if (previousPages == null) {
            output.writeShort(0);
        } else {
            pageCount = previousPages.size();
            output.writeShort(pageCount);
            for (int i = 0; i < pageCount; i++) {
                output.writeShort(previousPages.keyAt(i));
                output.writeUTF(((ScriptRunner) previousPages.valueAt(i)).scriptName);
            }
        }
        writeEvents(output);
    }

    /**
     * Markers draw and advance their animation only while no script is running or the current one
     * is done, so they freeze during scripts.
     */
    public void drawEffects(Graphics g, int viewX, int viewY) {
        if (Game.currentScript == null || Game.currentScript.isDone()) {
            for (int i = 0; i < this.eventCount; i++) {
                eventSprites[i].render(g, viewX, viewY);
                eventSprites[i].tick();
            }
        }
    }

    /**
     * Tiles outside the map draw nothing, leaving the old buffer contents. An empty ground tile is
     * filled black, while an empty overlay tile draws nothing so the ground shows through. The
     * clip is reset to the whole buffer after each region draw, and any exception just skips the
     * tile.
     */
    public void drawTileLayer(Graphics g, int tileX, int tileY, int x, int y, Image sheet, int[] layer) {
        if (tileX >= 0 && tileY >= 0 && tileX < this.tilesX && tileY < this.tilesY) {
            try {
                int index = layer[this.rowOffsets[tileX] + tileY];
                int sheetX = index >> 16 & 0xFF;
                int sheetY = index >> 8 & 0xFF;
                if (sheetX != 0xFF && sheetY != 0xFF) {
                    // Sheet cells are 16 px, so the column and row are shifted by 4. The anchor 20
                    // is the MIDP TOP | LEFT constant.
                    GfxUtil.drawImageRegion(g, sheet, sheetX << 4, sheetY << 4, 16, 16, index & 0xFF, x, y, 20);
                    g.setClip(0, 0, bufferWidth, bufferHeight);
                } else if (layer == groundIndices) {
                    g.setColor(0);
                    g.fillRect(x, y, 16, 16);
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Queues a pickup effect in the first free ring slot after the pending ones; the request is
     * dropped when all EFFECT_SLOTS are in use. x and y must fit in 16 bits each, and itemId lands
     * in the high half of effectData.
     */
    public void addEffect(short itemId, int x, int y, int iconX, int iconY) {
        if (this.pendingEffects < EFFECT_SLOTS) {
            int startTick = Game.randomRange(4, 6);
            byte driftX = (byte) Game.randomRange(-8, 8);
            byte driftY = (byte) Game.randomRange(-20, -20);
            int index = (this.effectReadIndex + this.pendingEffects) % EFFECT_SLOTS;
            effectFrames[index] = 0;
            effectPositions[index] = 0;
            effectData[index] = 0;
            // Packs iconX, iconY and startTick into the top three bytes, with the tick counter in
            // the low byte.
            effectFrames[index] = startTick << 8 | (iconX << 24 | iconY << 16);
            effectPositions[index] = x << 16 | y;
            effectData[index] = ((driftX & 255) << 8 | driftY & 255) & 65535 | itemId << 16;
            ++this.pendingEffects;
        }
    }

    /**
     * No capacity check: callers must keep eventCount below EVENT_CAPACITY. The given coordinates
     * become the marker sprite's world position unchanged, and eventType selects its animation in
     * set 36.
     */
    public void addEventRecord(short tileX, short tileY, byte eventType) {
        eventRecords[eventCount] = tileX << 16 | (long) tileY | (long) (eventType & 255) << 32;
        AnimatedSprite sprite = new AnimatedSprite();
        AnimManager.getInstance().bindAnim((short) 36, sprite);
        sprite.animId = eventType;
        sprite.worldX = tileX;
        sprite.worldY = tileY;
        sprite.resetAnim();
        this.eventSprites[this.eventCount] = sprite;
        ++eventCount;
    }

    /**
     * Drops the current table and restores the one saved by pushPages; called without a push, it
     * leaves currentPages null.
     */
    public void popPages() {
        currentPages.clear();
        currentPages = previousPages;
        previousPages = null;
    }

    /**
     * Moves on one axis per call, and horizontal wins because of the else-if chain. Within a tile
     * only the sub-tile offset changes. On crossing a tile edge, the buffer column or row
     * scrolling out is overwritten with the map tiles entering, and the offset advances with
     * wrap-around. Callers keep each move to 16 pixels or less.
     */
    public void scrollView(int viewX, int viewY) {
        int leftTile = viewX >> 4;
        int topTile = viewY >> 4;
        // + binds tighter than >>, so this is the tile at the view's right edge: (screenWidth +
        // viewX) / 16.
        int rightTile = GameScreen.screenWidth + viewX >> 4;
        int bottomTile = GameScreen.screenHeight + viewY >> 4;
        if (viewX > this.lastViewX) {
            int delta = viewX - this.lastViewX;
            if (this.subTileX + delta < 16) {
                this.subTileX += delta;
            } else {
                int next = this.offsetX + 16;
                int nextOffset = next >= bufferWidth ? next - bufferWidth : next;
                int column = this.offsetX;
                int subRows = this.subTileY >> 4;
                int wrapRows = this.offsetY >> 4;
                int drawY = 0;
                // The buffer's rows are rotated by offsetY, so the column is drawn in two runs.
                // Example: viewTilesHigh 21, offsetY 32 gives wrapRows 2; buffer rows 0-1 get map
                // rows topTile + 19 and + 20, and rows 2-20 get topTile to topTile + 18.
                int firstRow = topTile - subRows + viewTilesHigh - wrapRows;
                for (int i = 0; i < wrapRows; i++) {
                    drawLayers(bufferGraphics, rightTile, i + firstRow, column, drawY);
                    drawY += 16;
                }
                int rowCount = viewTilesHigh - wrapRows;
                int startRow = topTile - subRows;
                for (int i = 0; i < rowCount; i++) {
                    drawLayers(bufferGraphics, rightTile, i + startRow, column, drawY);
                    drawY += 16;
                }
                this.subTileX = this.subTileX + delta - 16;
                this.offsetX = nextOffset;
            }
        } else if (viewX < this.lastViewX) {
            int delta = this.lastViewX - viewX;
            if (this.subTileX - delta >= 0) {
                this.subTileX -= delta;
            } else {
                // Scrolling left reuses the column before offsetX, wrapping to the buffer's right
                // end, and fills it with the tile entering at the left edge.
                int column = this.offsetX - 16;
                if (column < 0) {
                    column += bufferWidth;
                }
                int subRows = this.subTileY >> 4;
                int wrapRows = this.offsetY >> 4;
                int drawY = 0;
                int firstRow = topTile - subRows + viewTilesHigh - wrapRows;
                for (int i = 0; i < wrapRows; i++) {
                    drawLayers(bufferGraphics, leftTile, i + firstRow, column, drawY);
                    drawY += 16;
                }
                int rowCount = viewTilesHigh - wrapRows;
                int startRow = topTile - subRows;
                for (int i = 0; i < rowCount && i + startRow < tilesY; i++) {
                    drawLayers(bufferGraphics, leftTile, i + startRow, column, drawY);
                    drawY += 16;
                }
                this.subTileX = this.subTileX - delta + 16;
                this.offsetX = column;
            }
        } else if (viewY < this.lastViewY) {
            int delta = this.lastViewY - viewY;
            if (this.subTileY - delta >= 0) {
                this.subTileY -= delta;
            } else {
                // Scrolling up reuses the row before offsetY, wrapping to the bottom, and splits
                // the columns by offsetX the same way as the horizontal case.
                int row = this.offsetY - 16;
                if (row < 0) {
                    row += bufferHeight;
                }
                int subColumns = this.subTileX >> 4;
                int wrapColumns = this.offsetX >> 4;
                int drawX = 0;
                int firstColumn = leftTile - subColumns + viewTilesWide - wrapColumns;
                for (int i = 0; i < wrapColumns; i++) {
                    drawLayers(bufferGraphics, i + firstColumn, topTile, drawX, row);
                    drawX += 16;
                }
                int columnCount = viewTilesWide - wrapColumns;
                int startColumn = leftTile - subColumns;
                for (int i = 0; i < columnCount; i++) {
                    drawLayers(bufferGraphics, i + startColumn, topTile, drawX, row);
                    drawX += 16;
                }
                this.subTileY = this.subTileY - delta + 16;
                this.offsetY = row;
            }
        } else if (viewY > this.lastViewY) {
            int delta = viewY - this.lastViewY;
            if (this.subTileY + delta < 16) {
                this.subTileY += delta;
            } else {
                // Scrolling down overwrites the row at offsetY, which is leaving at the top, with
                // the map row entering at the bottom.
                int next = this.offsetY + 16;
                int nextOffset = next >= bufferHeight ? next - bufferHeight : next;
                int row = this.offsetY;
                int subColumns = this.subTileX >> 4;
                int wrapColumns = this.offsetX >> 4;
                int drawX = 0;
                int firstColumn = leftTile - subColumns + viewTilesWide - wrapColumns;
                for (int i = 0; i < wrapColumns; i++) {
                    drawLayers(bufferGraphics, i + firstColumn, bottomTile, drawX, row);
                    drawX += 16;
                }
                int columnCount = viewTilesWide - wrapColumns;
                int startColumn = leftTile - subColumns;
                for (int i = 0; i < columnCount; i++) {
                    drawLayers(bufferGraphics, i + startColumn, bottomTile, drawX, row);
                    drawX += 16;
                }
                this.subTileY = this.subTileY + delta - 16;
                this.offsetY = nextOffset;
            }
        }

    }

    /**
     * Reads what saveState wrote, in the same order. Events are reset before loadMap so readEvents
     * appends from zero. Within each page table one ScriptRunner is shared per script name; the
     * cache is cleared between tables, so the two tables never share a runner. previousPages
     * exists only when its count is nonzero.
     */
    public void loadState(DataInputStream input) throws IOException {
        this.eventRecords = new long[EVENT_CAPACITY];
        this.eventSprites = new AnimatedSprite[EVENT_CAPACITY];
        this.eventCount = 0;
        this.mapName = input.readUTF();
        this.mapId = input.readShort();
        loadMap(mapName);

        this.currentPages.clear();
        this.previousPages = null;
        Hashtable runnerCache = new Hashtable();

        short count = input.readShort();
        int index = 0;

        while (index < count) {
            short key = input.readShort();
            String scriptName = input.readUTF();
            ScriptRunner runner = (ScriptRunner) runnerCache.get(scriptName);
            if (runner == null) {
                runner = new ScriptRunner(scriptName);
                runnerCache.put(scriptName, runner);
            }

            this.currentPages.put(key, runner);
            ++index;
        }

        runnerCache.clear();
        count = input.readShort();
        if (count != 0) {
            this.previousPages = new ShortSortedMap();

            for (index = 0; index < count; ++index) {
                short key = input.readShort();
                String scriptName = input.readUTF();
                ScriptRunner runner = (ScriptRunner) runnerCache.get(scriptName);
                if (runner == null) {
                    runner = new ScriptRunner(scriptName);
                    runnerCache.put(scriptName, runner);
                }

                this.previousPages.put(key, runner);
            }
        }

        this.readEvents(input);
    }

    /**
     * Draws and steps every live effect, then retires finished ones from the read index in order.
     * While the tick is below startTick the item drifts and falls. At startTick it holds for one
     * frame. After that it moves halfway to the hero each frame, and once within 11 px
     * horizontally and 6 px vertically its tick jumps so it retires this frame.
     */
    public void updateEffects(Graphics g, int viewX, int viewY) {
        int index;
        if (this.pendingEffects != 0) {
            Hero hero = Game.hero;
            GameScreen2 gameScreen = Game.gameScreen;

            index = this.effectReadIndex;
            int end = this.effectReadIndex + this.pendingEffects;

            for (int slot = index; slot < end; ++slot) {
                index = slot % EFFECT_SLOTS;
                int iconX = this.effectFrames[index] >> 24 & 255;
                int iconY = this.effectFrames[index] >> 16 & 255;
                int startTick = this.effectFrames[index] >> 8 & 255;
                int currentTick = this.effectFrames[index] & 255;
                int effectX = (this.effectPositions[index] >> 16) & '\uffff';
                int effectY = this.effectPositions[index] & '\uffff';
                byte driftX = (byte) (this.effectData[index] >> 8 & 255);
                byte driftY = (byte) (this.effectData[index] & 255);
                // The frame image is drawn 8 px below the item's icon, which is a 16 px cell cut
                // from the icon sheet.
                g.drawImage(Item.frameImage, effectX - viewX, effectY - viewY + 8, 0);
                GfxUtil.drawImageClipped(g, Item.iconImage, effectX - viewX, effectY - viewY, iconX, iconY, 16, 16);
                if (currentTick < startTick) {
                    this.effectPositions[index] = 0;
                    this.effectFrames[index] = 0;
                    // The fall speed grows with the tick: each frame y moves by 8 * tick + driftY
                    // + 4 and x by driftX.
                    this.effectPositions[index] = (effectX + driftX << 16) | (8 * currentTick + driftY + 4 + effectY);
                } else if (currentTick > startTick) {
                    // Example: effect at (100, 50), hero at (140, 90): moveX = (140 - 100 - 8 >>
                    // 1) + 100 = 116 and moveY = (40 >> 1) + 50 = 70.
                    int moveX = (hero.worldX - effectX - 8 >> 1) + effectX;
                    int moveY = (hero.worldY - effectY >> 1) + effectY;
                    this.effectPositions[index] = 0;
                    this.effectPositions[index] = (moveX << 16) | moveY;
                    if (Math.abs(hero.worldX - moveX) < 11 && Math.abs(hero.worldY - moveY) < 6) {
                        currentTick = startTick + 20;
                    }
                }

                ++currentTick;
                this.effectFrames[index] = (currentTick & 255) | (iconX << 24 | iconY << 16 | startTick << 8);
            }

            // Only the effect at the read index is tested, so a later effect that finishes first
            // waits until every earlier one has retired.
            index = this.effectFrames[this.effectReadIndex];
            PointTextLookup textRepo = PointTextLookup.getInstance();

            // Retires effects in order from the read index once their tick exceeds start plus 20.
            // Item ids above 1000 stand for gold of id - 1000, tripled when the money boost
            // is owned.
            while ((index & 255) > (index >> 8 & 255) + 20) {
                int itemId = (short) (this.effectData[this.effectReadIndex] >> 16 & '\uffff');
                StringBuffer buffer;
                if (itemId > 1000) {
                    itemId -= 1000;
                    if (PurchaseScreen.money3xBought) {
                        itemId *= 3;
                    }

                    Game.hero.addStat(itemId);
                    buffer = new StringBuffer();
                    textRepo.appendText((short) 24, buffer);
                    textRepo.appendText((short) 83, buffer);
                    gameScreen.addMessage(buffer.append(itemId).toString().toCharArray());
                } else {
                    Item item = Game.getItemTemplate((short) itemId);
                    StringBuffer itemBuffer = new StringBuffer();
                    textRepo.appendText((short) 24, itemBuffer);
                    itemBuffer.append(item.nameChars);
                    // Stat-effect items are applied at once through the shared emptyItem instance;
                    // other items go to the hero's inventory, then levels and missions are
                    // refreshed.
                    if (ItemInstance.isStatEffect((short) itemId)) {
                        ItemInstance.emptyItem.template = item;
                        ItemInstance.emptyItem.use();
                        itemBuffer.append(", 已自动使用");
                    } else {
                        hero.giveItemOnce((short) itemId, true);
                        Game.gameScreen.resetLevels();
                        MissionManager.getInstance().updateMissions();
                    }

                    gameScreen.addMessage(itemBuffer.toString().toCharArray());
                }

                // The slot is zeroed and the read index wraps at EFFECT_SLOTS, so the next loop
                // test reads the next effect's packed frame word.
                this.effectFrames[this.effectReadIndex] = 0;
                ++this.effectReadIndex;
                if (this.effectReadIndex >= EFFECT_SLOTS) {
                    this.effectReadIndex = 0;
                }

                index = this.effectFrames[this.effectReadIndex];
                --this.pendingEffects;
            }
        }
    }

    /**
     * Releases the tile sheets and index layers; the map cannot be drawn again until it is
     * reloaded.
     */
    void releaseImages() {
        ImageBank.getInstance().evictImage(groundSheet);
        ImageBank.getInstance().evictImage(overlaySheet);
        groundSheet = null;
        groundIndices = null;
        overlaySheet = null;
        overlayIndices = null;
    }

    /**
     * Maps with a background repaint in full every frame. Other maps update the wrap buffer
     * incrementally and must record the view afterwards, because scrollView measures movement from
     * lastViewX and lastViewY.
     */
    public void draw(Graphics g, int viewX, int viewY) {
        if (this.hasOverlay) {
            this.drawScrollingBackground(g, viewX, viewY);
        } else {
            this.scrollToCell(viewX, viewY);
            this.drawWrappedBuffer(g);
            this.lastViewX = viewX;
            this.lastViewY = viewY;
        }

    }

    /**
     * Tiles off the map count as blocked; inside it only walk value 3 blocks.
     */
    public boolean isWalkable(int x, int y) {
        return x >= 0 && y >= 0 && x < this.tilesX && y < this.tilesY && this.walkMap[this.rowOffsets[x] + y] != 3;
    }

    /**
     * The next loadMap sees null and builds a new buffer sized from the current screen.
     */
    void clearBuffer() {
        bufferImage = null;
    }

    void releaseAll() {
        releaseImages();
        clearBuffer();
    }

    /**
     * True when the hero's tile holds 11 plus the hero's facing direction, so values 11-14 each
     * match one facing.
     */
    boolean isOnSpecialTileA() {
        boolean result = false;
        int tileX = Game.hero.worldX >> 4;
        int tileY = Game.hero.worldY >> 4;
        int facing = Game.hero.direction;
        if (tileX >= 0 && tileY >= 0 && tileX < this.tilesX && tileY < this.tilesY && walkMap[rowOffsets[tileX] + tileY] >= 11 && facing + 11 == walkMap[rowOffsets[tileX] + tileY]) {
            result = true;
        }

        return result;
    }

    /**
     * True when the hero's tile holds 5 plus the hero's facing direction, so values 5-8 each match
     * one facing.
     */
    public boolean isOnSpecialTileB() {
        boolean result = false;
        int tileX = Game.hero.worldX >> 4;
        int tileY = Game.hero.worldY >> 4;
        int facing = Game.hero.direction;
        if (tileX >= 0 && tileY >= 0 && tileX < this.tilesX && tileY < this.tilesY && this.walkMap[this.rowOffsets[tileX] + tileY] >= 5 && facing + 5 == this.walkMap[this.rowOffsets[tileX] + tileY]) {
            result = true;
        }

        return result;
    }

    /**
     * Steps from the hero's tile in the facing direction past every tile with walk value 3, then
     * one tile further, and returns x << 16 | y. There is no bounds check, so the run must end
     * inside the map. Example: hero at (5, 5) facing right, (6, 5) blocked and (7, 5) open gives
     * tile (8, 5).
     */
    public int probeForward() {
        int tileX = Game.hero.worldX >> 4;
        int tileY = Game.hero.worldY >> 4;
        int direction = Game.hero.direction;

        do {
            if (direction == 0) {
                --tileY;
            }

            if (direction == 1) {
                ++tileY;
            }

            if (direction == 2) {
                --tileX;
            }

            if (direction == 3) {
                ++tileX;
            }
        } while (this.walkMap[this.rowOffsets[tileX] + tileY] == 3);

        switch (direction) {
            case 0:
                --tileY;
                break;
            case 1:
                ++tileY;
                break;
            case 2:
                --tileX;
                break;
            case 3:
                ++tileX;
        }

        return tileY | tileX << 16;
    }

    /**
     * Counts the same steps as probeForward, adds one if the tile beyond is open, and returns the
     * count in pixels. Example: the same layout with (8, 5) open gives 3 steps, so 48.
     */
    public int probeDistance() {
        int tileX = Game.hero.worldX >> 4;
        int tileY = Game.hero.worldY >> 4;
        int direction = Game.hero.direction;
        int steps = 0;

        do {
            if (direction == 0) {
                --tileY;
            }

            if (direction == 1) {
                ++tileY;
            }

            if (direction == 2) {
                --tileX;
            }

            if (direction == 3) {
                ++tileX;
            }

            ++steps;
        } while (this.walkMap[this.rowOffsets[tileX] + tileY] == 3);

        switch (direction) {
            case 0:
                --tileY;
                break;
            case 1:
                ++tileY;
                break;
            case 2:
                --tileX;
                break;
            case 3:
                ++tileX;
        }

        if (this.walkMap[tileY + this.rowOffsets[tileX]] != 3) {
            ++steps;
        }

        return steps << 4;
    }

    /**
     * loadMap calls this last, and findPathDirection needs it; the node tables are fixed at 80
     * entries, so node indices fit the byte fields.
     */
    public void allocateTables() {
        this.tileStatus = new byte[tileCount];
        this.nodeLinks = new int[80];
        this.nodePositions = new int[80];
    }
}
