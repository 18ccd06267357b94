package com.ea.sdk;

/**
 * Data provider: the bytes of a resource by id.
 */
public interface DataProvider {
	/**
	 * A null result makes Sound.play fail inside its catch and play nothing.
	 */
	public byte[] getData(int id);
}
