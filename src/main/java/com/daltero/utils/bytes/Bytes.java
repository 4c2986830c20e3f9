package com.daltero.utils.bytes;

public class Bytes {
	/**
	 * Returns a new array holding a followed by b.
	 */
	public static byte[] append(byte[] a, byte[] b) {
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	public static byte[] append(byte[] a, byte[] b, byte[] c) {
		return append(append(a, b), c);
	}
}
