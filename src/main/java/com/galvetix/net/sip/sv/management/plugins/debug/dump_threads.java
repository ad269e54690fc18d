/*
 * Builds a text report of every thread that enumerate returns from the caller's thread group: each
 * thread's toString line is followed by up to twenty of its stack frames, each prefixed with "--".
 */
package com.galvetix.net.sip.sv.management.plugins.debug;

import com.galvetix.net.sip.management.ManagementThread;

/**
 * get threads report
 *
 */
public class dump_threads extends ManagementThread{

	public dump_threads() {}

	@Override
	public String pluginMain(String a[]) throws Exception {

        ThreadGroup group = Thread.currentThread().getThreadGroup();
        final int count = group.activeCount();
        Thread[] threads = new Thread[count];
        // activeCount is only an estimate; use the number actually filled in
        final int filled = group.enumerate(threads);
        
        // count * 40 only sets the starting capacity, and the buffer grows past it as needed.
        final StringBuffer sb = new StringBuffer(count * 40);
        for (int i = 0; i < filled; i++) {
            Thread t = threads[i];
            sb.append(t.toString());
            sb.append("\n");
            final StackTraceElement[] els = t.getStackTrace();
            final int len = els.length;
            // Caps each stack at twenty frames, so a thread 35 frames deep contributes its
            // innermost 20 frames (indexes 0 to 19).
            for (int j = 0, e = Math.min(len, 20); j < e; j++) {
                sb.append("--").append(els[j].toString()).append("\n");
            }
        }
		
		return sb.toString();
	}
}
