package com.ea.sdk;

/**
 * Game callbacks: init, tick, paint, resume, pause and key press (the key's bit).
 */
public interface Game {
	public void init();

	public void tick(long now);

	public void paint(Painter painter);

	public void resume();

	public void pause();

	/**
	 * Called at key-press time with the key's one bit, before the next tick latches it.
	 */
	public void onKey(int key);
}
