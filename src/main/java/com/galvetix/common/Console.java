/*
 * Reads operator input from standard input through one shared BufferedReader, so text buffered by
 * one call stays available to the next. gets turns end of input or a read error into
 * ConsoleInterruptException, and the prompt and number helpers build on it.
 */
package com.galvetix.common;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Console {
	private static final BufferedReader reader = new BufferedReader(
			new InputStreamReader(System.in));

	/**
	 * Returns the first char of the line and discards the rest up to LF. An error yields 0.
	 */
	public static int getch() {
		int c = 0;
		try {
			c = reader.read();
			int b;
			// Discards the rest of the line so the next read starts on a fresh line; it also stops
			// at end of input.
			while ((b = reader.read()) != '\n' && b != -1)
				;

		} catch (Exception e) {
		}
		return c;
	}

	public static String gets() throws Exception {
		String s = null;
		try {
			s = reader.readLine();
		} catch (Exception e) {
		}
		if (s == null) {
			throw new ConsoleInterruptException();
		}
		return s;
	}

	public static int getNum() throws Exception {
		String s = gets().trim();
		return Integer.parseInt(s);
	}

	/**
	 * Any failure, including a bad number or ConsoleInterruptException from gets at end of input,
	 * yields def.
	 */
	public static int getNum(int def) throws Exception {
		int ret = def;
		try {
			String s = gets().trim();
			ret = Integer.parseInt(s);
		} catch (Exception e) {
		}
		return ret;
	}

	public static String consoleInput(String text) throws Exception {
		return consoleInput(text, null);
	}

	public static String consoleInput(String text, String def) throws Exception {
		if (def != null) {
			System.out.print(text + "(" + def + ")> ");
		} else {
			System.out.print(text + "> ");
		}
		String s = gets().trim();
		if (s.length() > 0) {
			return s;
		} else {
			return def;
		}
	}

	public static int consoleInput(String text, int def) throws Exception {
		System.out.print(text + "(" + def + ")> ");
		return getNum(def);
	}

}
