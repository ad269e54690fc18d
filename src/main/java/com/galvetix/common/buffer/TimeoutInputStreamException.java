/*
 * Thrown by a timed read when no data arrives before its wait ends.
 */
package com.galvetix.common.buffer;

import java.io.InterruptedIOException;

public class TimeoutInputStreamException extends InterruptedIOException {
}
