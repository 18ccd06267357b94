package com.ea.sdk;

import javax.microedition.lcdui.Image;

/**
 * An image the game draws through a Painter; a mutable one also gives a Painter that draws into it.
 */
public class Picture {
	Image image;

	Picture(Image image) {
		this.image = image;
	}

	/**
	 * Image.getGraphics throws for immutable images, so only pictures from createPicture can give
	 * a painter.
	 */
	public Painter getPainter() {
		Painter painter = new Painter();
		painter.setTarget(image.getGraphics());
		return painter;
	}
}
