/*
 * Frames one input event for UDP: the "17WE" marker, a length field fixed at 24, the event type,
 * two arguments and three zero values.
 */
package com.privaria.project.flashgame4.service;

public class UDP_MSGPacket extends MSGPacket {

	/**
	 * length is set by its field initializer before either constructor runs init(), so it is
	 * already 24 then.
	 */
	protected int type,arguments1,arguments2,length=24;
	public UDP_MSGPacket(int newtype, int newArguments){
		type = newtype;
		this.arguments1 = newArguments;
		this.arguments2 = 0;
		init();
	}
	public UDP_MSGPacket(int newtype,int key, int newArguments){
		type = newtype;
		this.arguments1 = key;
		this.arguments2 = newArguments;
		init();
	}
	@Override
	protected void computeByteArray(OSCJavaToByteArrayConverter stream)
	{
	    stream.write('1');
	    stream.write('7');
	    stream.write('W');
	    stream.write('E');
	    stream.write(length);
	    stream.write(type);
	    stream.write(arguments1);
	    stream.write(arguments2);
	    stream.write(0);
	    stream.write(0);
	    stream.write(0);
	    byteArray = stream.toByteArray();
	}
}
