/*
 * Describes what to play, either a text or a file name, together with a pointer value that stays 0
 * unless it is set.
 */
package com.galvetix.tel;

public class PlayParam {

	protected String strText = null;
	protected String strFileName = null;
	protected int pointer = 0;

	public void setText(String strText) {
		this.strText = strText;
	}
	
	public void setFileName(String strFileName) {
		this.strFileName = strFileName;
	}
	
	public String getFileName() {
		return strFileName;
	}

	public String getText() {
		return strText;
	}

	public void setPointer(int pointer) {
		this.pointer = pointer;
	}

	public int getPointer() {
		return pointer;
	}
}
