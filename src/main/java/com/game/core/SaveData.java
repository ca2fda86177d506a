package com.game.core;

import javax.microedition.storage.RecordStore;

/**
 * Small texts kept across runs (Game.saveData): store holds one text per pay type, in the record
 * store "payText" under record id payType + 1.
 */
public class SaveData {
	static final String STORE_NAME = "payText";

	public final SaveData store = this;

	/** The text kept for this pay type, or "" when none is. */
	public String getText(int payType) {
		try {
			byte[] data = RecordStore.open(STORE_NAME, true).getRecord(payType + 1);
			if (data != null) {
				return new String(data, "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public void setText(int payType, String text) {
		try {
			RecordStore rs = RecordStore.open(STORE_NAME, true);
			byte[] data = text.getBytes("UTF-8");
			rs.setRecord(payType + 1, data, 0, data.length);
			rs.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
