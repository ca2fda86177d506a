package com.game.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.storage.RecordStore;

/**
 * The save game (Game.store): GameScreen2.writeSave's bytes, kept in Game.savedData and in record 1
 * of the record store "save". The loading screen's thread saves through it while state is 0.
 */
public class SaveGame {
	static final String STORE_NAME = "save";

	/** 0 idle, 1 while a save is being written. */
	public int state;

	/**
	 * state stays 1 for the whole write and goes back to 0 even when writing fails, because every
	 * exception is caught.
	 */
	public void save() {
		state = 1;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GameScreen2.writeSave(new DataOutputStream(bytes));
			byte[] data = bytes.toByteArray();
			// This is set before the store is opened, so it holds the new bytes even if the record
			// write fails.
			Game.savedData = data;
			RecordStore store = RecordStore.open(STORE_NAME, true);
			if (store.getRecord(1) == null) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		state = 0;
	}

	/** The saved game from the record store, or null when there is none. */
	public static byte[] load() {
		try {
			return RecordStore.open(STORE_NAME, true).getRecord(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
