package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.management.ManagementThread;

/**
 * Build-in Command Plug-in - (log).<br>
 * <br>
 * Switches the listener's log to a new log file and responds with the result.<br>
 */
public class log extends ManagementThread
{

    @Override
    public void run()
    {
        log.println("log: processing.", loglevel, 1);

        Throwable th = null;
        try
        {
            SIPpacket packet = receive();
            String say;
                // Inner try so that a failed log switch still gets a "failed" reply, while th
                // keeps the cause for close.
                try
                {
                    listener.log.newLogfile();
                    say = RESULT_SUCCEEDED;
                }
                catch (Throwable th1)
                {
                    th = th1;
                    say = RESULT_FAILED;
                }
            sendResponseSession(packet, null, say);
        }
        catch (Throwable ex)
        {
            th = ex;
        }

        // Reached on every path; th is null only when nothing failed.
        close(th);
    }

}
