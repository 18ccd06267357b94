package com.ea.sdk;

/**
 * Stand-in for the maker's "more games" portal component, an ad service that is not rebuilt here.
 * It takes the data and fonts it is handed and offers no portal, so isAvailable() answers false and the
 * game's own "More games" item shows.
 */
public class Portal {
	/**
	 * Size, data and fonts are ignored; only isAvailable answers, and always false.
	 */
	public Portal(int width, int height) {
	}

	public void load(byte[] data) {
	}

	public void setFonts(Object[] fonts) {
	}

	public boolean isAvailable() {
		return false;
	}
}
