/*
 * Command-line tool that sends one management command to a server and prints the reply. The first
 * argument is parsed by SIPaddrPort and the second is the command. The remaining arguments are
 * joined into one string and passed to ManagementClient.invokeManagementPacket.
 */
import com.galvetix.net.content.ContentCanNotLoadException;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.net.sip.ua.management.UnknownCommandException;

import java.net.SocketTimeoutException;

public class svctl
{
	static void usage()
	{
		System.out.println("usage:\n  svctl <server-address:port> <command> [parameters ...]");
	}

	public static void main(String[] args)
	{
		System.out.println("Management tool for Galvetix's telephony server\n");

		// With fewer than two arguments it prints usage and exits with status 0.
		if (args.length < 2)
		{
			usage();
			System.exit(0);
		}

		try
		{
			SIPaddrPort mc = new SIPaddrPort(args[0]);
			String command = args[1];
			StringBuffer margs = new StringBuffer();
			for (int i = 2; i < args.length; i++)
			{
				margs.append(args[i]);
				// Each parameter is followed by a space, so the joined string ends with one, and
				// no parameters give an empty string.
				margs.append(' ');
			}
			String response = ManagementClient.invokeManagementPacket(mc, command, margs.toString(), true);

			System.out.println("============================================================================");
			System.out.println(response);
			System.out.println("============================================================================");
		}
		catch (UnknownCommandException e)
		{
			System.out.println("error: unkown command");
			System.exit(1);
		}
		catch (ContentCanNotLoadException e)
		{
			System.out.println("error: can not load content plug-in");
			System.exit(1);
		}
		catch (SocketTimeoutException e)
		{
			System.out.println("error: time out");
			System.exit(1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}

}
