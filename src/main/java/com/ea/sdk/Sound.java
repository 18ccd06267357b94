package com.ea.sdk;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Music player and vibration. A device that cannot play a sound plays nothing.
 */
public class Sound {
	private static Sound instance;
	private DataProvider provider;
	private int loops = 1;
	private boolean enabled = true;
	private Player player;

	public static Sound getInstance() {
		if (instance == null) {
			instance = new Sound();
		}
		return instance;
	}

	/** The provider of the sound data. */
	public void setProvider(DataProvider source) {
		provider = source;
	}

	/** Loop count of the next sound: 1 once, -1 for ever. */
	public void setLoopCount(int count) {
		loops = count;
	}

	public void setEnabled(boolean on) {
		enabled = on;
	}

	public void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public void play(int id) {
		// Any sound playing stops first, even when sound is disabled.
		stop();
		if (!enabled) {
			return;
		}
		try {
			// All data is played as WAV; any failure, including null data, closes the player and
			// leaves silence.
			player = Manager.createPlayer(new ByteArrayInputStream(provider.getData(id)), "audio/x-wav");
			// The loop count holds for every later play until it is changed.
			player.setLoopCount(loops);
			player.start();
		} catch (Exception ex) {
			stop();
		}
	}

	/** Vibrates for the given milliseconds. */
	public void vibrate(int millis) {
		Display.getDisplay((MIDlet) Application.getMIDlet()).vibrate(millis);
	}
}
