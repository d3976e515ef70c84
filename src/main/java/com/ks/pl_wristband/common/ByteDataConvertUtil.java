/*
 * Formats raw bytes as hex text.
 */
package com.ks.pl_wristband.common;

public class ByteDataConvertUtil {

	/**
	 * One two-digit upper-case hex string per byte, e.g. {0x0A, (byte) 0xFF} gives {"0A", "FF"}.
	 * Callers join them, high byte first, to read little-endian numbers.
	 */
	public static String[] bytesToHexStrings(byte[] data) {
		String[] hex = new String[data.length];
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xFF makes a negative byte such as -1 print as FF rather than FFFFFFFF.
			hex[i] = String.format("%02X", data[i] & 0xFF);
		}
		return hex;
	}
}
