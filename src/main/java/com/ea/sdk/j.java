package com.ea.sdk;

/**
 * Data provider: the bytes of a resource by id.
 */
public interface j {
	public byte[] a(int id);
}
