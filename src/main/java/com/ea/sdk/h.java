package com.ea.sdk;

/**
 * The running MIDlet.
 */
public final class h {
	public static Object a() {
		return SDKMIDlet.instance;
	}
}
