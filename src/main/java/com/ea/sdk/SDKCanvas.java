package com.ea.sdk;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen game canvas: key state as bits, the frame clock, and the game loop, which paints each
 * frame into one off-screen image that persists between frames.
 */
public class SDKCanvas extends Canvas implements Runnable {
	/**
	 * Integer division: 83 ms a tick, about 12 ticks a second.
	 */
	static final int TICK_MILLIS = 1000 / 12;
	private static int held;
	private static int pressed;
	private static int released;
	/**
	 * Edges arrive on the event thread between ticks; tick() moves them into pressed and released
	 * so they last one whole tick.
	 */
	private static int pendingPressed;
	private static int pendingReleased;
	/**
	 * Keys held when flushKeys ran: their release is swallowed, and a fresh press of the key
	 * clears the mark.
	 */
	private static int ignored;
	private static long frameTime;
	/**
	 * The frame is always 240x320, whatever the screen size.
	 */
	final Image frame = Image.createImage(240, 320);
	private final Painter painter = new Painter();
	Game game;
	volatile boolean running;
	/** The thread that runs the loop; a loop left over from before a pause ends when it wakes. */
	volatile Thread loop;

	/** The time of the current tick, in milliseconds. */
	public static long now() {
		return frameTime;
	}

	/** True while a key of mask is held. */
	public static boolean isHeld(int mask) {
		return (held & mask) != 0;
	}

	/** True when a key of mask was pressed this tick. */
	public static boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}

	/** True when a key of mask was released this tick. */
	public static boolean isReleased(int mask) {
		return (released & mask) != 0;
	}

	/** Consumes this tick's key edges; from level 1 on, the keys held now count no more until released. */
	public static void flushKeys(int level) {
		pressed = 0;
		released = 0;
		if (level >= 1) {
			ignored |= held;
			held = 0;
			pendingPressed = 0;
			pendingReleased = 0;
		}
	}

	public void run() {
		// The thread check ends an old loop once startApp has started a new one.
		while (running && loop == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			tick(start);
			repaint();
			serviceRepaints();
			// Sleeps the rest of the tick, and at least 1 ms even when the tick ran over.
			long rest = TICK_MILLIS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 1 ? rest : 1);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	/** One tick: latch the key edges, tick the game, paint the frame, clear the edges. */
	synchronized void tick(long now) {
		pressed = pendingPressed;
		released = pendingReleased;
		pendingPressed = 0;
		pendingReleased = 0;
		frameTime = now;
		game.tick(now);
		painter.setTarget(frame.getGraphics());
		game.paint(painter);
		// Edges are cleared after painting, so isPressed and isReleased are false outside a tick.
		pressed = 0;
		released = 0;
	}

	protected synchronized void paint(Graphics graphics) {
		graphics.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected synchronized void keyPressed(int keyCode) {
		int bit = bitOf(keyCode);
		if (bit != 0) {
			held |= bit;
			// A fresh press cancels the swallowed release left by flushKeys.
			ignored &= ~bit;
			pendingPressed |= bit;
			game.onKey(bit);
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		int bit = bitOf(keyCode);
		// An unmapped key has bit 0 and matches neither branch.
		if ((ignored & bit) != 0) {
			ignored &= ~bit;
		} else if ((held & bit) != 0) {
			held &= ~bit;
			pendingReleased |= bit;
		}
	}

	protected synchronized void hideNotify() {
		game.pause();
	}

	protected synchronized void showNotify() {
		game.resume();
	}

	/** Up 0, down 1, left 2, right 3, fire 4, left soft 5, right soft 6, digits 7-16, * 17, # 18, clear 19. */
	private int bitOf(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// KEY_NUM0 gives 128 (bit 7) and KEY_NUM9 gives bit 16.
			return 128 << (keyCode - KEY_NUM0);
		}
		switch (keyCode) {
			case KEY_STAR:
				return 1 << 17;
			case KEY_POUND:
				return 1 << 18;
			// Negative codes for the soft keys and clear are tested before getGameAction sees
			// them.
			case -6:
				return 1 << 5;
			case -7:
				return 1 << 6;
			case -8:
				return 1 << 19;
			default:
				break;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 4;
			case RIGHT:
				return 8;
			case FIRE:
				return 16;
			default:
				return 0;
		}
	}
}
