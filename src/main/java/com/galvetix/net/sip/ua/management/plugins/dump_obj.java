package com.galvetix.net.sip.ua.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * "dump_obj [name]": the text of an object registered for debugging by addDebugObject, or the
 * list of the registered names.
 */
public class dump_obj extends ManagementThread
{
    private static final Map tblObject = new LinkedHashMap();

    public static void addDebugObject(String name, Object obj)
    {
	synchronized (tblObject) {
	    tblObject.put(name, obj);
	}
    }

    public String pluginMain(String[] argv) throws java.lang.Exception
    {
	synchronized (tblObject) {
	    if (argv == null || argv.length == 0 || argv[0] == null || argv[0].length() == 0) {
		StringBuilder sb = new StringBuilder();
		for (Iterator it = tblObject.keySet().iterator(); it.hasNext(); ) {
		    sb.append(it.next()).append('\n');
		}
		return sb.toString();
	    }
	    Object obj = tblObject.get(argv[0]);
	    return obj == null ? "failed" : obj.toString();
	}
    }
}
