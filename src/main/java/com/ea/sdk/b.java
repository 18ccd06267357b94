package com.ea.sdk;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Music player and vibration. A device that cannot play a sound plays nothing.
 */
public class b {
	private static b instance;
	private j provider;
	private int loops = 1;
	private boolean enabled = true;
	private Player player;

	public static b a() {
		if (instance == null) {
			instance = new b();
		}
		return instance;
	}

	/** The provider of the sound data. */
	public void a(j source) {
		provider = source;
	}

	/** Loop count of the next sound: 1 once, -1 for ever. */
	public void a(int count) {
		loops = count;
	}

	public void a(boolean on) {
		enabled = on;
	}

	public void c() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public void c(int id) {
		c();
		if (!enabled) {
			return;
		}
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(provider.a(id)), "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
		} catch (Exception ex) {
			c();
		}
	}

	/** Vibrates for the given milliseconds. */
	public void d(int millis) {
		Display.getDisplay((MIDlet) h.a()).vibrate(millis);
	}
}
