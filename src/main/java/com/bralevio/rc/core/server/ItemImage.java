/*
 * Serializable holder for image bytes and a stretchable flag.
 */
package com.bralevio.rc.core.server;

public class ItemImage implements java.io.Serializable {
	private byte[] bytes;
	private boolean stretchable;

	public ItemImage(byte[] bytes, boolean stretchable) {
		this.bytes = bytes;
		this.stretchable = stretchable;
	}
	
	public byte[] getBytes() { return bytes; }	
	public boolean isStretchable() { return stretchable; }	
	
	@Override
	public String toString() {
		// Prints the byte count rather than the content, e.g. {2048 b,true}, or {null,false} when
		// there are no bytes.
		return "{" + (bytes != null ? bytes.length + " b" : "null") + "," + stretchable + "}";
	}	
}
