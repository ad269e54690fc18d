/*
 * Prints a start line with this object's string form, sleeps three seconds, then prints an end
 * line.
 */
package com.galvetix.util;

class RunTest implements Runnable {
	public void run() {
		System.out.println( this.toString() + "  run start" );
		try {
			// An interrupted or failed sleep is ignored, so the end line still prints.
			Thread.sleep( 3000 );
		} catch( Exception e ) {}
		System.out.println( this.toString() + "  run end" );
	}
}
