package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameEngine;

/**
 * The application: makes the full-screen canvas and the game on it, and runs the game loop at 12 ticks a second.
 */
public class SDKMIDlet extends MIDlet {
	static SDKMIDlet instance;
	private SDKCanvas canvas;

	public SDKMIDlet() {
		instance = this;
	}

	/** An application property of the jad or manifest, or null. */
	public static String getProperty(String key) {
		return instance.getAppProperty(key);
	}

	/** Quits the application. */
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	protected void startApp() {
		// startApp also runs on resume from a pause; the canvas and the game are made only once.
		if (canvas == null) {
			canvas = new SDKCanvas();
			canvas.setFullScreenMode(true);
			canvas.game = new GameEngine(canvas);
			canvas.game.init();
			Display.getDisplay(this).setCurrent(canvas);
		}
		// Each start makes a new loop thread; the old one sees it is no longer loop and ends.
		if (!canvas.running) {
			canvas.running = true;
			(canvas.loop = new Thread(canvas)).start();
		}
	}

	protected void pauseApp() {
		canvas.running = false;
		// Locks the canvas so the game is not paused in the middle of a tick or a key event.
		synchronized (canvas) {
			canvas.game.pause();
		}
	}

	protected void destroyApp(boolean unconditional) {
		canvas.running = false;
	}
}
