package com.galvetix.format.json;

/**
 * Command-line test of a JsonParser (JsonByteParser's main).
 */
public class JsonStringParser
{
	/**
	 * Parses the whole data and prints it indented; then, for each of args[1..], prints the value
	 * of that key. Errors are printed, not thrown.
	 *
	 * @param parser parser holding the data
	 * @param args args[0] is the file name, the rest are keys to look up
	 */
	public static void doTest(JsonParser parser, String[] args) {
		try {
			Object obj = parser.parse();
			System.out.println("size=" + parser.size());
			System.out.println(JsonIndenter.toJsonWithIndent(obj));
			for (int i = 1; i < args.length; i++) {
				System.out.println(JsonIndenter.toJsonWithIndent(args[i], parser.getValue(args[i])));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
