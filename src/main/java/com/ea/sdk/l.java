package com.ea.sdk;

/**
 * Stand-in for the maker's "more games" portal component, an ad service that is not rebuilt here.
 * It takes the data and fonts it is handed and offers no portal, so a() answers false and the
 * game's own "More games" item shows.
 */
public class l {
	public l(int width, int height) {
	}

	public void a(byte[] data) {
	}

	public void a(Object[] fonts) {
	}

	public boolean a() {
		return false;
	}
}
