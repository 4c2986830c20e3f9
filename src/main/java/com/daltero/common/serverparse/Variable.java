package com.daltero.common.serverparse;

/**
 * Marks of the wire format shared by requests and replies.
 */
public interface Variable {
	/** Item delimiter, written on a line of its own. */
	public static final byte[] BDELIMIT = "-_#@~!".getBytes();
	/** Mark before each list or table element. */
	public static final byte[] A001 = { (byte) 0xA0, (byte) 0x01 };
	/** End of a list or of a table row. */
	public static final byte[] AA01 = { (byte) 0xAA, (byte) 0x01 };
}
