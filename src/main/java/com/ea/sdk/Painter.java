/*
 * Thin adapter over a MIDP Graphics: setTarget installs the Graphics, and each drawing method
 * forwards to it, passing a Picture's image field where one is given.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Graphics;

/**
 * Painter that forwards calls to MIDP Graphics.
 */
public class Painter {
	/**
	 * Null until setTarget runs, so any draw call before that throws NullPointerException.
	 */
	Graphics graphics;
	
	/**
	 * The argument must be a Graphics, otherwise the cast throws ClassCastException.
	 */
	public void setTarget(Object target) {
		graphics = (Graphics) target;
	}
	
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// Always draws the full ellipse; the angle arguments are ignored.
		graphics.drawArc(x, y, width, height, 0, 360);
	}
	
	public void drawLine(int sx, int sy, int ex, int ey) {
		graphics.drawLine(sx, sy, ex, ey);
	}
	
	public void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	public void drawRegion(Picture src, int sx, int sy, int w, int h, int trans, int dx, int dy, int anch) {
		graphics.drawRegion(src.image, sx, sy, w, h, trans, dx, dy, anch);
	}
	
	public void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}
	
	public void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}
	
	public void setColor(int color) {
		graphics.setColor(color);
	}
	
	public void translate(int x, int y) {
		graphics.translate(x, y);
	}
	
	public void drawImage(Picture img, int x, int y, int anch) {
		graphics.drawImage(img.image, x, y, anch);
	}

	/**
	 * Package-private constructor: only code in this package can create one.
	 */
	Painter() {}
}
