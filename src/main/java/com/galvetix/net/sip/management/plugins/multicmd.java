package com.galvetix.net.sip.management.plugins;

import com.galvetix.common.ObjectStat;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.management.ManagementCallback;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.str.StrEscape;

/**
 * Runs several management commands from the Param header in one request, separated by ';'. An
 * optional last entry starting with '-' holds flags. All results are returned in one response.
 */
public class multicmd extends ManagementThread implements ManagementCallback {

	public multicmd() {
		super();
	}

	public static long DEFAULT_TIMEOUT = 3 * 1000;

	/**
	 * max number of commands 
	 * (set this when start due not to refer to array length after we set objCallback)
	 */
	int maxCommand = -1;

	/**
	 * number of commands which are finished 
	 * (or commands whose result containing one or more characters -- means finished or not)
	 */
	int cntFinishedCommand = -1;

	/**
	 * results (one by one)
	 */
	String[] arrResult = null;

	/**
	 * flag -s is specified or not
	 */
	boolean flagSerialMode = false;



	/**
	 * Receives one packet and always answers it unless an exception occurs. Any throwable ends up
	 * in close().
	 */
	public void runImple() {
		Throwable t = null;

		try {
			// receive packet
			SIPpacket i = receive();

			// param: commands separated with ;
			String result = null;
			String param = i.header.get("Param", "param");
			if (param != null) {
				// detect and adjust when quoted
				if ((param.length() >= 2) &&
					(param.charAt(0) == '"') &&
					(param.charAt(param.length() - 1) == '"')) {

					// remind inside
					param = StrEscape.remind(param.substring(1, param.length() - 1));
				}

				// separate by ; (;"" represents ;)
				String[] arrParam = StrEscape.split(param, ';');
				if (arrParam.length > 0) {
					// set max command
					maxCommand = arrParam.length;

					// timeout (for -t option)
					long timeout = DEFAULT_TIMEOUT;

					// check flags
					String f = arrParam[maxCommand - 1].trim();
					// The last entry counts as a flag group only when it starts with '-', and it
					// is then removed from the commands. For example "a;b;-s -t5000" gives two
					// commands, serial mode and a 5000 ms timeout.
					if ((f.length() > 0) && (f.charAt(0) == '-')) {
						maxCommand--;

						String[] temp = StrEscape.split(f, ' ');
						for (String o : temp) {
							// trim
							o = o.trim();

							// parse
							if (o.startsWith("-t")) {
								// parse number (millisecond)
								try {
									// A -t value that does not parse leaves the timeout unchanged.
									timeout = Long.valueOf(o.substring(2));
								} catch (Exception ee) {
									// something error
								}
							} else if (o.equals("-s")) {
								// serial mode: run commands one by one
								flagSerialMode = true;
							}
						}
					}

					// only after we set maxCommand
					if (maxCommand > 0) {
						// reset threads and results
						ManagementThread[] arrThread = new ManagementThread[maxCommand];
						arrResult = new String[maxCommand];
						cntFinishedCommand = 0;

						// load and start
						for (int j = 0; j < maxCommand; j++) {
							// split by ' '
							String[] temp = StrEscape.split(arrParam[j].trim(), ' ');
							String cmdName = temp[0].trim();

							// load
							try {
								// Start is attempted only when loading produced a thread and
								// recorded no failure text.
								arrThread[j] = ManagementThread.load(null, cmdName, null, listener, env, rulematch);
							} catch (Throwable th) {
								try {
									arrResult[j] = "failed: " + cmdName + ": load: exception: " + th.toString() + "\r\n" + ObjectStat.getExceptionMessage(th);
								} catch (Exception ee) {
									arrResult[j] = ee.toString();
								}
							}
							if ((arrThread[j] == null) && (arrResult[j] == null)) {
								// load failed
								arrResult[j] = "failed: " + cmdName + ": load: command not found";
							} else if (arrResult[j] == null) {
								// set callback
								arrThread[j].objCallback = this;
								// procEnd stores the result at this index.
								arrThread[j].idCallback = j;

								// set params
								if (temp.length > 1) {
									arrThread[j].param = new String[temp.length - 1];
									System.arraycopy(temp, 1, arrThread[j].param, 0, arrThread[j].param.length);
								}

								// start
								try {
									arrThread[j].start();
								} catch (Throwable th) {
									arrThread[j] = null;
									try {
										arrResult[j] = "failed: " + cmdName + ": start: exception: " + th.toString() + "\r\n" + ObjectStat.getExceptionMessage(th);
									} catch (Exception ee) {
										arrResult[j] = ee.toString();
									}
								}

								// check mode
								synchronized (this) {
									// Checked under the lock, so a result that arrives before
									// wait() is not missed. After a serial timeout the next
									// command still starts.
									if (flagSerialMode && (arrResult[j] == null)) {
										// serial-mode, and result not returned: wait
										try {
											wait(timeout);
										} catch (Exception ee) {
											// ignore
										}
									}
								}
							}

							// check result
							synchronized(this) {
								if ((arrThread[j] == null) && (arrResult[j] != null)) {
									cntFinishedCommand++;
								}
							}
						}

						// overall-timeout
						synchronized(this) {
							// A single extra wait; procEnd notifies once every command has a
							// result, or after each result in serial mode.
							if (cntFinishedCommand < maxCommand) {
								// wait for the remaining commands
								try {
									wait(timeout);
								} catch (Exception ee) {
									// ignore
								}
							}
						}

						// ensure async termination at the end
						synchronized (this) {
							// Runs under the lock. After this every slot is non-null, so a late
							// procEnd for a killed command is ignored.
							for (int j = 0; j < maxCommand; j++) {
								if (arrResult[j] == null) {
									// timeout
									arrResult[j] = "failed: timeout: " + arrParam[j].trim();

									// kill thread if necessary
									if (arrThread[j] != null) {
										try {
											arrThread[j].toDie();
										} catch (Throwable thr) {
											// ignore
										}
									}
								}
							}
						}

						// arrange the result
						synchronized (this) {
							// Each result is framed with its length and command, e.g. "####
							// length=2 command=pid ####\r\nOK\r\n".
							StringBuilder sb = new StringBuilder();
							for (int j = 0; j < maxCommand; j++) {
								if (arrResult[j] != null) {
									sb.append("#### length=");
									sb.append(arrResult[j].length());
									sb.append(" command=");
									sb.append(arrParam[j].trim());
									sb.append(" ####\r\n");
									sb.append(arrResult[j]);
									sb.append("\r\n");
								}
							}

							// set result
							result = sb.toString();
						}
					}
				}

				// no valid commands found
				if (result == null) {
					// Reached when Param has no entries or holds only a flag group.
					result = "failed: no command";
				}
			} else {
				// no parameters
				result = "failed: no parameters";
			}

			// send response
			sendResponseSession(i, null, result);
		} catch (Throwable th) {
			// Failures while sending the response also go to close().
			t = th;
		}

		// close
		close(t);
	}

	/**
	 * callback invoked from sub threads
	 */
	public synchronized void procEnd(int id, String result) {
		// accept only the first result of a known command
		if ((id >= 0) && (maxCommand >= 0) && (arrResult != null) && (arrResult[id] == null)) {
			// Only the first result for a slot is kept. Calls arriving before the arrays are set
			// up are ignored.
			arrResult[id] = result;
			cntFinishedCommand++;

			// in serial mode, or when all commands are finished
			if (flagSerialMode || (cntFinishedCommand == maxCommand)) {
				// resume
				try {
					// Wakes the runImple thread waiting on this object.
					notify();
				} catch (Exception ee) {
					// no need to report
				}
			}
		}
	}

}
