/*
 * Thin wrapper over java.util.zip.CRC32; the cast keeps the low 32 bits, so values above
 * 0x7FFFFFFF come out negative.
 */
package com.bralevio.rc.core.utils;

public class CRC32 {

	// CRC-32 of the bytes, as the int the request header prints in hex.
	public static int compute(byte[] bytes) {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(bytes);
		return (int) crc.getValue();
	}
}
