/*
 * An exception for JSON handling that can carry the name of the value involved and a wrapped
 * exception. getMessage appends that name after ": ", so the message "bad type" with the name
 * "age" reads "bad type: age".
 */
package com.galvetix.format.json;

public class JsonException extends Exception {
	protected String nameValue = null;
	protected Throwable rootException = null;


	public JsonException(String s) {
		super(s);
	}


	public JsonException(String s, String nv) {
		super(s);
		nameValue = nv;
	}


	/**
	 * The wrapped exception is kept only in rootException and is not passed to super, so getCause
	 * stays null and getRootCause is the way to reach it.
	 */
	public JsonException(Exception e) {
		super(e.getMessage());
		rootException = e;
	}


	public JsonException(Exception e, String nv) {
		super(e.getMessage());
		rootException = e;
		nameValue = nv;
	}


	public Throwable getRootCause() {
		return rootException;
	}


	public void setValueName(String nv) {
		nameValue = nv;
	}


	public String getValueName() {
		return nameValue;
	}


	public String getMessage() {
		String msg = super.getMessage();
		if (nameValue != null) {
			// String.valueOf lets a null message be sized and appended as "null"; the capacity
			// covers the message, the name and the two characters of ": ".
			StringBuilder sb = new StringBuilder(String.valueOf(msg).length()+nameValue.length()+2);
			sb.append(msg);
			sb.append(": ");
			sb.append(nameValue);
			msg = sb.toString();
		}

		return msg;
	}
}
