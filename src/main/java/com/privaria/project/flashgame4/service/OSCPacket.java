/*
 * Packet base whose getByteArray calls the subclass's computeByteArray with a fresh
 * OSCJavaToByteArrayConverter while isByteArrayComputed is false, then returns byteArray.
 */
package com.privaria.project.flashgame4.service;

public abstract class OSCPacket {

	protected byte[] byteArray;
	protected boolean isByteArrayComputed;

	protected abstract void computeByteArray(OSCJavaToByteArrayConverter stream);

	protected void init() {
	}

	protected void computeByteArray() {
		OSCJavaToByteArrayConverter stream = new OSCJavaToByteArrayConverter();
		computeByteArray(stream);
	}

	public byte[] getByteArray() {
		if (!this.isByteArrayComputed)
			computeByteArray();
		return byteArray;
	}

}
