package com.ea.sdk;

/**
 * Game callbacks: init, tick, paint, resume, pause and key press (the key's bit).
 */
public interface g {
	public void a();

	public void a(long now);

	public void a(Painter painter);

	public void b();

	public void c();

	public void b(int key);
}
