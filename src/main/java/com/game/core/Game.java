package com.game.core;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.version.DeviceInfo;

import payment.PayTask;
import login.Account;
import share.ShareView;

/**
 * The game's shared state and rules, reached statically from every part: one member for each
 * thing, whatever name a part gave it before.
 */
public class Game {
	/** The running Activity, for files, broadcasts and billing. */
	public static Context context;
	public static Display display;
	public static MainMIDlet midlet;
	public static GameCanvas canvas;
	/** The MIDlet's services: application properties, web addresses, exit. */
	public static DeviceInfo deviceInfo;
	/** The channel the game was published for: the major number of its version. */
	public static int platformType;
	/** 2 offers a free revive. */
	public static int difficulty;
	public static ShareView shareView;
	public static PayTask payTask;
	/** The server named in /logo.fs. */
	public static String host;
	public static String port;

	public static GameScreen2 gameScreen;
	public static Hero hero;
	public static TileMap tileMap;
	public static PurchaseScreen purchaseScreen;
	public static ShooterScreen shooter;
	public static RouteController routeController;
	/** The script that holds the game until it is done. */
	public static ScriptRunner currentScript;
	/** The sprite layers, painted from the ground up. */
	public static SortedSpriteList groundLayer;
	public static SortedSpriteList middleLayer;
	public static SortedSpriteList topLayer;
	/** The hero shown walking on the loading screen. */
	public static AnimatedSprite sprite;
	public static Object page;
	public static Object activeDialog;

	/** The raw save game, empty when there is none. */
	public static byte[] savedData;
	/** Per-map NPC levels per progress page: map id to its table. */
	public static Hashtable saves = new Hashtable();
	public static int maxProgress;
	/** Named scripts that items start. */
	public static Hashtable scripts = new Hashtable();
	/** The main menu's help page and info page (texts HELP_TEXT and INFO_TEXT of /txt_point.dat). */
	public static char[] helpText;
	public static char[] settingsText;
	static final short HELP_TEXT = 900;
	static final short INFO_TEXT = 901;
	public static char[] defaultText;
	/** The platform's sign-in service. */
	public static Account account;
	/** The name offered for signing in, and the sign-in address; null or "null" means none. */
	public static String accountName;
	public static String accountUrl;
	/** A system dialog still open; the main menu dismisses it. */
	public static android.app.Dialog popup;
	/** The screen effect now running, or null. */
	public static Transition transition;
	/** The save game writer. */
	public static SaveGame store;

	/** The named numbers that scripts, counters and achievements share. */
	private static final Hashtable variables = new Hashtable();
	/** The item table: id to Item. */
	private static final Hashtable items = new Hashtable();
	private static final Random random = new Random();

	/**
	 * A name never set reads as 0, so counters and flags need no setup before first use.
	 */
	public static int getVariable(String name) {
		Integer value = (Integer) variables.get(name);
		return value == null ? 0 : value.intValue();
	}

	public static void setVariable(String name, int value) {
		variables.put(name, Integer.valueOf(value));
	}

	/**
	 * A name never set starts from 0. Adding 1 to an unset name stores 1.
	 */
	public static void addCounter(String name, int delta) {
		setVariable(name, getVariable(name) + delta);
	}

	/** The named numbers as the save game holds them: a count, then name and value pairs. */
	public static void writeVariables(DataOutputStream out) throws IOException {
		// The count is written as a short and readVariables reads it back with readShort. Pairs
		// come out in Hashtable order, and reading does not depend on that order.
		out.writeShort(variables.size());
		for (Enumeration e = variables.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			out.writeUTF(name);
			out.writeInt(getVariable(name));
		}
	}

	public static void readVariables(DataInputStream in) throws IOException {
		// Cleared first so no name from the game in play survives a load. A count of 0 or less
		// leaves the table empty.
		variables.clear();
		for (int n = in.readShort(); n > 0; n--) {
			setVariable(in.readUTF(), in.readInt());
		}
	}

	/** A random number from min to max, both included. */
	public static int randomRange(int min, int max) {
		// max must not be below min, or nextInt gets a bound of 0 or less and throws. For (3, 5)
		// this is 3 + nextInt(3), giving 3, 4 or 5.
		return min + random.nextInt(max - min + 1);
	}

	public static boolean rollChance(int chance, int min, int max) {
		// True when the roll falls below chance. With min 0, max 99 and chance 30, 30 of the 100
		// values hit.
		return randomRange(min, max) < chance;
	}

	public static boolean isInRect(int px, int py, int x, int y, int w, int h) {
		// Left and top edges are inside, right and bottom edges outside. A rect at x 0, 10 wide,
		// holds px 0 to 9.
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/** The item with this id, or null. */
	public static Item getItemTemplate(short id) {
		return (Item) items.get(Short.valueOf(id));
	}

	public static Image createFilledImage(int width, int height, int rgb, int alpha) {
		int[] pixels = new int[width * height];
		// ARGB with alpha in the top byte. rgb is masked to 24 bits so its own top byte cannot
		// change the alpha. Alpha 0x80 and rgb 0x123456 give 0x80123456.
		java.util.Arrays.fill(pixels, (alpha << 24) | (rgb & 0xFFFFFF));
		return Image.createRGBImage(pixels, width, height, true);
	}

	public static boolean hasSaveData() {
		// A null save and an empty one both mean there is no save game.
		return savedData != null && savedData.length > 0;
	}

	/** Clears what one game sets in the named numbers. */
	public static void clearWorldState() {
		variables.clear();
	}

	public static void initConfig() {
		account = new Account();
		store = new SaveGame();
	}

	public static void initData() {
		// The texts are read before the tables. An IOException from the tables becomes unchecked,
		// so callers need not handle it.
		helpText = PointTextLookup.getInstance().getChars(HELP_TEXT);
		settingsText = PointTextLookup.getInstance().getChars(INFO_TEXT);
		try {
			loadTables();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The item table (/items.dat), the monster stat table (/monsters.dat) and the per-map NPC
	 * tables (/npcs.dat). */
	static void loadTables() throws IOException {
		// Cleared so a reload keeps no id the file dropped. An id repeated in the file keeps its
		// last entry.
		items.clear();
		DataInputStream in = GfxUtil.openDataStream("/items.dat");
		for (int n = in.readShort(); n > 0; n--) {
			Item item = new Item();
			item.read(in);
			items.put(Short.valueOf(item.id), item);
		}
		in.close();
		in = GfxUtil.openDataStream("/monsters.dat");
		// One flat table: row i, column j sits at i * statStride + j. A count of 3 and a stride of
		// 5 read 15 ints.
		Monster.statCount = in.readShort();
		Monster.statStride = in.readShort();
		Monster.statTable = new int[Monster.statCount * Monster.statStride];
		for (int i = 0; i < Monster.statTable.length; i++) {
			Monster.statTable[i] = in.readInt();
		}
		in.close();
		in = GfxUtil.openDataStream("/npcs.dat");
		// Read in file order: maxProgress, the map count, then per map its id, byte length and
		// bytes.
		maxProgress = in.readShort();
		for (int n = in.readShort(); n > 0; n--) {
			// Keys are the id as text, so map 7 is stored under "7". saves is not cleared, so a
			// second load adds or replaces entries.
			String mapId = "" + in.readShort();
			byte[] table = new byte[in.readShort()];
			in.readFully(table);
			saves.put(mapId, table);
		}
		in.close();
	}

	public static void resetAll() {
		// The three layers must already exist here. The named numbers and the world are cleared
		// before the references are dropped.
		clearWorldState();
		WorldManager.getInstance().resetState(); // no role of the last game stays in the next
		groundLayer.clear();
		middleLayer.clear();
		topLayer.clear();
		hero = null;
		tileMap = null;
		currentScript = null;
		shooter = null;
		routeController = null;
	}

	public static void loadAssets() {
	}

	public static void loadSaves() {
		// May be null or empty. hasSaveData treats both as no save.
		savedData = SaveGame.load();
	}

	public static void prepareAssets() {
	}
}
