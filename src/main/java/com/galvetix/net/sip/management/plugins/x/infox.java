/*
 * Runs a plug-in class named by the first parameter and returns what its get method gives for the
 * optional second parameter, or for null. The class is loaded through this class's loader and
 * instantiated once. The instance and its name are cached in static fields shared by every caller
 * until a different name arrives. Problems come back as "failed: ..." strings, not exceptions.
 */
package com.galvetix.net.sip.management.plugins.x;

import com.galvetix.net.sip.management.ManagementThread;

/**
 * Extend plug-in invoker. Invoke plug-in class given by name in the first
 * parameter; the second parameter, if any, is passed to it.
 */
public class infox extends ManagementThread {

	public static InfoXInterface x = null;

	public static String clsX = null;

	public static interface InfoXInterface {
		public String get(String info);
	}

	public String pluginMain(String[] param) throws Exception {
		if (param.length < 1)
			return "failed: no parameters";

		InfoXInterface inst;
		String name;
		// The class lock keeps clsX and x consistent with each other. inst and name are copied out
		// so that get runs outside the lock.
		synchronized (infox.class) {
			try {
				if (clsX == null || !clsX.equals(param[0])) {
					clsX = param[0];
					// x is cleared before loading. If loading fails or the class does not
					// implement InfoXInterface, clsX keeps the new name, so later calls with that
					// name return the cannot-create message without retrying the load.
					x = null;
					java.lang.Class<?> c = java.lang.Class.forName(clsX, false,
							infox.class.getClassLoader());
					if (InfoXInterface.class.isAssignableFrom(c))
						x = (InfoXInterface)c.newInstance();
				}
			} catch (Exception e) {
				return "failed: Exception=" + e.getMessage();
			}
			inst = x;
			name = clsX;
		}

		if (inst == null)
			return "failed: Cannot create instance of " + name;

		String request = null;
		if (param.length > 1)
			request = param[1];

		return inst.get(request);
	}
}
