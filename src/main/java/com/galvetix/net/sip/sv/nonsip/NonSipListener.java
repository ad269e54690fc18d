/*
 * Separates packet reception from plugin handling with a worker thread. put offers packets into a
 * bounded queue, and run takes them one at a time and hands each, with the listening port, to the
 * plugin. Once the loop ends, run closes the plugin.
 */
package com.galvetix.net.sip.sv.nonsip;

import com.galvetix.thread.ThreadCommon;

import java.net.DatagramPacket;
import java.util.concurrent.LinkedBlockingQueue;

public class NonSipListener extends ThreadCommon {

	
	public static final int DEFAULT_SIZE_QUEUE=128;
	private NonSipHandlerPlugin plugin = null;
	
	/**
	 * incoming packet queue
	 */
	private LinkedBlockingQueue queue = null;
	private int portListen = 0;


	public NonSipListener(int portlisten, NonSipHandlerPlugin plugin, int sizequeue) throws Exception {
		portListen = portlisten;
		this.plugin = plugin;
		setName(getPluginName());
		// The capacity comes from the caller; DEFAULT_SIZE_QUEUE is a value callers can pass.
		queue = new LinkedBlockingQueue(sizequeue); 
		
	}
	
	public String getPluginName() {
		return plugin.getClass().getName();
	}
	private void close(){
		try {
			plugin.close();
		} catch (Throwable throwable) {
		}
	}

	/**
	 * stop thread
	 */
	public void toDie() {
		super.toDie();
		//stop thread
		try { interrupt(); } catch (Throwable e) {}
	}
	
	public void put(DatagramPacket packet){
		// offer does not block: when the queue is full it returns false and the packet is dropped.
		queue.offer(packet);
	}

	public void run(){
		DatagramPacket packet = null;
		while (isRunning()) {
			try {
				packet = (DatagramPacket) queue.take();
				// Any failure from take or from the plugin is swallowed, so one bad packet does
				// not end the loop.
				plugin.receive(portListen, packet);
			} catch (Throwable ioerr) {
			}
			packet = null;
		}
		close();
	}

}
