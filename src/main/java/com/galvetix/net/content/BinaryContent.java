/*
 * Holds content as a raw byte array, with the media parameters kept in the inherited mediaparam.
 * One setData keeps the caller's array as given, and the other copies a slice of it. duplicate
 * builds a new object of the same kind with its own cloned array. Subclasses supply the content
 * type name and code.
 */
package com.galvetix.net.content;

/**BinaryContent<br>
 */
public abstract class BinaryContent extends Content {
	
	public byte[] data = null;

//------------------------------------------------------------------------------------------
// Action
//------------------------------------------------------------------------------------------
	/** clear data */
	public void clear() {
		data = null;
	}


//------------------------------------------------------------------------------------------
// Data
//------------------------------------------------------------------------------------------
	/** set data */
	public void setData(byte[] data) {
		this.data = data;
	}	
	
	/** set data */
	public void setData(byte[] data, int st, int len) {
		// Copies len bytes from index st into a new array; for example, st=2 and len=3 takes
		// source indexes 2 to 4.
		this.data = new byte[len];
		System.arraycopy(data, st, this.data, 0, len);
	}
	
	/** get data */
	public byte[] getData() {
		return this.data;
	}
	
	/** get data size */
	public int getSize() {
		// Needs data to be set; after clear() the array is null.
		return this.data.length;
	}
	

//------------------------------------------------------------------------------------------
// for Utility
//------------------------------------------------------------------------------------------
	/** duplicate this content */
	public Content duplicate() throws Exception {
		BinaryContent obj;
		// RawContent and UnkownContent take their type string in the constructor, so they are
		// built directly; other subclasses are built through the no-argument constructor.
		if (this instanceof RawContent) {
			obj = new RawContent(getContentType());
		}
		else
		if (this instanceof UnkownContent) {
			obj = new UnkownContent(getContentType());
		}
		else obj = (BinaryContent)getClass().newInstance();
		
		obj.mediaparam	= this.mediaparam;
		// The copy gets its own array, so writes to one object's bytes do not show in the other.
		obj.data		= this.data.clone();
		return obj;
	}

	/** get string */
	public String toString() {
		// Decodes with the platform default charset.
		if (data != null) return new String(data);
		else return "";
	}

}
