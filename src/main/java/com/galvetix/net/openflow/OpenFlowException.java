/*
 * Exception for OpenFlow processing that either carries a message or wraps another throwable,
 * whose class name and message it then reports and whose stack trace it also prints.
 */
package com.galvetix.net.openflow;

public class OpenFlowException extends Exception {
	protected Throwable rootException = null;

	public OpenFlowException(String msg) {
		super(msg);
	}
	public OpenFlowException(Throwable th) {
		rootException = th;
	}
	
	public Throwable getRootCause() {
		return rootException;
	}
	
	/**
	 * With a wrapped cause the result looks like "java.io.IOException: reset"; otherwise it is the
	 * message given to the constructor.
	 */
	public String getMessage() {
		if (rootException != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(rootException.getClass().getName()).append(": ").append(rootException.getMessage());
			return sb.toString();
		} else {
			return super.getMessage();
		}
	}
	
	public void printStackTrace() {
		super.printStackTrace();
		if (rootException != null) {
			rootException.printStackTrace();
		}
	}
}
