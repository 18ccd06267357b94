/*
 * A growable char run: chars holds the text in its first length entries, and Text reads both
 * fields directly to measure, draw and wrap. Every append goes through ensure, which swaps in a
 * larger array when needed.
 */
package com.ea.sdk;

/**
 * Text buffer: a growable run of chars that the text engine measures and draws.
 */
public class TextBuffer {
	char[] chars;
	int length;

	public TextBuffer() {
		chars = new char[16];
	}

	public TextBuffer(String s) {
		chars = new char[s.length() + 16];
		append(s);
	}

	public TextBuffer(char[] data, int offset, int count) {
		chars = new char[count + 16];
		System.arraycopy(data, offset, chars, 0, count);
		length = count;
	}

	/**
	 * Only capacity sizes the array; the second argument is not read.
	 */
	public TextBuffer(int capacity, int unused) {
		chars = new char[capacity];
	}

	public int length() {
		return length;
	}

	public char charAt(int index) {
		return chars[index];
	}

	/**
	 * Growing pads the new tail with zero chars, while shrinking only lowers length and leaves the
	 * old chars in place.
	 */
	public void setLength(int newLength) {
		ensure(newLength);
		for (int i = length; i < newLength; i++) {
			chars[i] = 0;
		}
		length = newLength;
	}

	public void append(int value) {
		append(String.valueOf(value));
	}

	public void append(String s) {
		ensure(length + s.length());
		s.getChars(0, s.length(), chars, length);
		length += s.length();
	}

	public TextBuffer append(TextBuffer other) {
		ensure(length + other.length);
		System.arraycopy(other.chars, 0, chars, length, other.length);
		length += other.length;
		return this;
	}

	public TextBuffer concat(String s) {
		append(s);
		return this;
	}

	public TextBuffer concat(int value) {
		append(value);
		return this;
	}

	public String toString() {
		return new String(chars, 0, length);
	}

	/**
	 * Copies only the used prefix into the need plus 16 spare chars; e.g. length 10 needing 20 on
	 * a 16-char array gets a 36-char array.
	 */
	private void ensure(int capacity) {
		if (capacity > chars.length) {
			char[] grown = new char[capacity + 16];
			System.arraycopy(chars, 0, grown, 0, length);
			chars = grown;
		}
	}
}
