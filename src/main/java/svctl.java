/*
 * Command-line client for a management port. A command starting with -f runs
 * Effluent.doEffluentLoop with args[2] and options parsed from index 3. Otherwise optional
 * prefixes set quoting, content type and timeout, the remaining words become an escaped parameter
 * string, and the reply from ManagementClient.invokeManagementPacket is printed between rules.
 * Known failures print a short message, and failures exit with status 1.
 */
import com.galvetix.net.content.ContentCanNotLoadException;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.net.sip.ua.management.UnknownCommandException;
import com.galvetix.net.sip.util.Effluent;
import com.galvetix.str.StrEscape;

import java.net.SocketTimeoutException;

public class svctl {

	// 	 Display usage
	static void usage() {
		System.out
		    .println("usage:\n"
		        + "  svctl <server-address:port> <command> [parameters ...]\noption:\n  -403   Compatible rev.403 and before.");
	}

	public static void main(String[] args) {
		if (args.length < 2) {
			usage();
			System.exit(0);
		}

		try {
			SIPaddrPort addr = new SIPaddrPort(args[0]);
			String cmd = args[1];
			if (cmd.startsWith("-f")) {

				// Defaults used when -m, -c, -wr, -ws or -l is absent.
				int mode = 0;
				int cnt = 1;				
				int wr = 100;
				int ws = 0;
				String log = null;

				for (int j = 3; j < args.length; j++) {
					if (args[j].equals("-m")) {
						// An option's value must follow it and must not begin with '-', so '-c -5'
						// is rejected; unrecognised arguments are skipped.
						if (args.length <= j + 1 || args[j + 1].charAt(0) == '-') {
							System.out.println("error: -m: invalid parameter.");
							System.exit(1);
						} else {
							j++;
							mode = Integer.parseInt(args[j]);
						}
					} else
						if (args[j].equals("-c")) {
							if (args.length <= j + 1 || args[j + 1].charAt(0) == '-') {
								System.out.println("error: -c: invalid parameter.");
								System.exit(1);
							} else {
								j++;
								cnt = Integer.parseInt(args[j]);
							}
						} else
							if (args[j].equals("-ws")) {
								if (args.length <= j + 1 || args[j + 1].charAt(0) == '-') {
									System.out.println("error: -ws: invalid parameter.");
									System.exit(1);
								} else {
									j++;
									ws = Integer.parseInt(args[j]);
								}
							} else
								if (args[j].equals("-wr")) {
									if (args.length <= j + 1 || args[j + 1].charAt(0) == '-') {
										System.out.println("error: -wr: invalid parameter.");
										System.exit(1);
									} else {
										j++;
										wr = Integer.parseInt(args[j]);
									}
								} else
									if (args[j].equals("-l")) {
										if (args.length <= j + 1 || args[j + 1].charAt(0) == '-') {
											System.out.println("error: -l: invalid parameter.");
											System.exit(1);
										} else {
											j++;
											log = args[j];
										}
									}
					}

				Effluent.doEffluentLoop(mode, addr, args[2], log, wr, cnt, ws);
				System.out.println("finished");

			} 
			else {
    	// i points at the next unused argument; -403, -C and -T each consume one and must appear
    	// in that order, with the next word becoming the command. For '-403 -T5s status' this
    	// gives quot false, tm 5000 and command status.
    	int i = 2;
    	int tm = 3 * 1000;
    	int re = 6;
    	boolean quot = true;
        String str_content_type = null;
    	if (cmd.equals("-403")) {
      	cmd = args[i++];
      	quot = false;
    	}
        // -Ctext/plain sets the content type to text/plain; a bare -C leaves it null.
        if (cmd.startsWith("-C")) {
            if (cmd.length() > 2) {
                str_content_type = cmd.substring(2);
            }
            cmd = args[i++];
        }
    	if (cmd.startsWith("-T")) {
      	if (cmd.length() > 2) {
        	char c = cmd.charAt(cmd.length() - 1);
        	// A trailing s multiplies by 1000: -T5s gives 5000, while -T500 gives 500, the same
        	// unit as the 3000 default.
        	if (c == 's' || c == 'S')
          	tm = Integer.parseInt(cmd.substring(2, cmd.length() - 1)) * 1000;
        	else
          	tm = Integer.parseInt(cmd.substring(2));
      	}
      	cmd = args[i++];
    	}
    	StringBuilder sbuf = new StringBuilder();
    	String content = null;
    	for (int j = i; j < args.length; j++) {
    		// A word wrapped in braces becomes the content, with the last such word winning; other
    		// words are escaped and joined, each followed by a space and quoted unless -403 was
    		// given, so a b becomes "a" "b" with a trailing space.
    		if (args[j].length() >= 2 && args[j].charAt(0) == '{'
							&& args[j].charAt(args[j].length() - 1) == '}') {
						content = args[j].substring(1, args[j].length() - 1);
					} else {
						if (quot) {
							sbuf.append("\"");
							sbuf.append(StrEscape.escape(args[j]));
							sbuf.append("\" ");
						} else {
							sbuf.append(StrEscape.escape(args[j]));
							sbuf.append(" ");
						}
					}
				}
				System.setProperty("java.net.preferIPv4Stack", "true");
				System.setProperty("java.net.preferIPv6Addresses", "false");
    	String res = null;
				// The overload with content also receives the content type, which may be null.
				if (content != null) {
					res = ManagementClient.invokeManagementPacket(addr, cmd,
		      	sbuf.toString(), content, str_content_type, true, tm, re);
				} else {
					res = ManagementClient.invokeManagementPacket(addr, cmd,
		      	sbuf.toString(), true, tm, re);
				}

    	System.out.println("============================================================================");
				System.out.println(res);
    	System.out.println("============================================================================");
 			}
		} catch (UnknownCommandException e) {
			System.out.println("error: unkown command");
			System.exit(1);
		} catch (ContentCanNotLoadException e) {
			System.out.println("error: can not load content plug-in");
			System.exit(1);
		} catch (SocketTimeoutException e) {
			System.out.println("error: time out");
			System.exit(1);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
