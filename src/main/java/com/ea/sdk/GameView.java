/*
 * Callback contract a game screen implements: lifecycle, timed tick, painting and key input.
 */
package com.ea.sdk;

/**
 * Simple game loop contract.
 */
public interface GameView {
	public void start();
	public void stop();
	public void release();
	public void tick(long now);
	public void paint(Painter painter);
	public void onKey(int key);
}
