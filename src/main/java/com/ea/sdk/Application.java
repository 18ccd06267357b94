package com.ea.sdk;

/**
 * The running MIDlet.
 */
public final class Application {
	/**
	 * Null until the SDKMIDlet constructor has run and set the instance.
	 */
	public static Object getMIDlet() {
		return SDKMIDlet.instance;
	}
}
