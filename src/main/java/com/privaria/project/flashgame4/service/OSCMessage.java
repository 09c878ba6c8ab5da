package com.privaria.project.flashgame4.service;

/**
 * Fixed-layout frame: marker, length, type, two arguments, then three zeros.
 */
public class OSCMessage extends OSCPacket{

	/**
	 * Represents the length of the packet in bytes
	 */
	protected int length = 32;

 
	
	protected int type;
	
	protected int arguments1;
	protected int arguments2;
	
	public OSCMessage(int newtype, int newArguments){
		this.type = newtype;
		this.arguments1 = newArguments;
		// A single-argument message sends 0 as its second argument.
		this.arguments2 = 0;
		init();
	}

	public OSCMessage(int newtype, int arguments1,int arguments2){
		this.type = newtype;
		this.arguments1 = arguments1;
		this.arguments2 = arguments2;
		init();
	}
	

	/**
	 * writes the type into the stream
	 * @param stream
	 */
	protected void computeTypeByteArray(OSCJavaToByteArrayConverter stream) {
		
			stream.write(this.type);
	}

	/**
	 * writes header, length, type and arguments into the byte array
	 * @param stream
	 */
	@Override
	protected void computeByteArray(OSCJavaToByteArrayConverter stream) {

		// The same marker GameService's reader checks at the start of each frame.
		stream.write('1');
		stream.write('7');
		stream.write('W');
		stream.write('E');
		
		// Always 32, whatever the type or arguments; it is not computed from the written bytes.
		stream.write(this.length);
		
		stream.write(this.type);

		stream.write(this.arguments1);			
		stream.write(this.arguments2);
		stream.write(0);
		stream.write(0);
		stream.write(0);
		
		
		this.byteArray = stream.toByteArray();
	}
}
