/*
 * Checked exception with the four standard Exception constructors, each passing its arguments
 * straight to the superclass.
 */
package com.galvetix.util;

public class DummyException extends Exception {

    public DummyException() {

        super();

    }

    public DummyException(String s) {

        super(s);

    }

    public DummyException(String s, Throwable cause) {

        super(s, cause);

    }

    public DummyException(Throwable cause) {

        super(cause);

    }

}
