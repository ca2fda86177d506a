package com.game.core;

import android.content.res.AssetManager;
import android.os.Bundle;

import com.lorriro.mmpay.IAPListener;

import javax.microedition.lcdui.Display;
import javax.microedition.version.DeviceInfo;

import share.CmChannel;

/**
 * The launcher Activity: sets what the canvas reads before it is built, then builds the MIDlet.
 */
public class GameMain extends Display {
	/** The packaged files: images, texts, maps, music. */
	public static AssetManager assets;
	/** 1: the images are the encoded .fs containers; 0 would read them as plain PNG files. */
	public static int resourceMode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Comes first, as Activity.onCreate requires.
		super.onCreate(savedInstanceState);
		// The assets, the context and the device info are set before the MIDlet is built, because
		// the canvas reads them.
		assets = getAssets();
		Game.context = this;
		Game.deviceInfo = new DeviceInfo();
		CmChannel.cmListener = new IAPListener();
		// The screen size must be known before MainMIDlet builds the canvas.
		GameScreen.setScreenSize(canvasWidth, canvasHeight);
		midlet = new MainMIDlet();
	}
}
