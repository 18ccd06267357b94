package com.ea.sdk;

/**
 * Text buffer: a growable run of chars that the text engine measures and draws.
 */
public class e {
	char[] chars;
	int length;

	public e() {
		chars = new char[16];
	}

	public e(String s) {
		chars = new char[s.length() + 16];
		a(s);
	}

	public e(char[] data, int offset, int count) {
		chars = new char[count + 16];
		System.arraycopy(data, offset, chars, 0, count);
		length = count;
	}

	public e(int capacity, int unused) {
		chars = new char[capacity];
	}

	public int a() {
		return length;
	}

	public char b(int index) {
		return chars[index];
	}

	public void e(int newLength) {
		ensure(newLength);
		for (int i = length; i < newLength; i++) {
			chars[i] = 0;
		}
		length = newLength;
	}

	public void a(int value) {
		a(String.valueOf(value));
	}

	public void a(String s) {
		ensure(length + s.length());
		s.getChars(0, s.length(), chars, length);
		length += s.length();
	}

	public e a(e other) {
		ensure(length + other.length);
		System.arraycopy(other.chars, 0, chars, length, other.length);
		length += other.length;
		return this;
	}

	public e b(String s) {
		a(s);
		return this;
	}

	public e d(int value) {
		a(value);
		return this;
	}

	public String toString() {
		return new String(chars, 0, length);
	}

	private void ensure(int capacity) {
		if (capacity > chars.length) {
			char[] grown = new char[capacity + 16];
			System.arraycopy(chars, 0, grown, 0, length);
			chars = grown;
		}
	}
}
