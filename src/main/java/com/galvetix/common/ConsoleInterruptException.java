/*
 * Checked exception Console.gets throws when standard input ends or reading fails.
 */
package com.galvetix.common;

public class ConsoleInterruptException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConsoleInterruptException() {
		super();
	}

	public ConsoleInterruptException(String mes) {
		super(mes);
	}
}
