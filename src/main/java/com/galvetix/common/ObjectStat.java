/*
 * Renders objects, classes, fields, threads and thread groups as indented text for diagnostics,
 * using reflection and the thread-group tree. Each dump method takes a level, which sets
 * indentation at two spaces per level, and a nestMax budget, which each call decrements. Once the
 * budget is zero a call returns an empty string, so the mutual recursion dumpObject → dumpClass →
 * dumpField → dumpObject, and dumpThread → dumpThreadGroup → dumpThread, always ends. Smaller
 * helpers shorten class names, find thread groups by name, format stack traces, report heap use
 * and search superclass names.
 */
package com.galvetix.common;

import com.galvetix.net.sip.common.SIPsessionImple;
import com.galvetix.thread.ThreadCommon;

import java.lang.reflect.Field;

public class ObjectStat {
	static Runtime rt = java.lang.Runtime.getRuntime();

	/**
	 * Dump object data
	 */
	public static String dumpObject(Object obj, int level, int nestMax) {

		if (nestMax <= 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		String indent = space(level * 2);

		// Indent is taken before the increment, so callees print one step deeper. With nestMax 3,
		// this call, dumpClass and dumpField use one level each, and dumpObject then gets 0 for a
		// field's value, so it prints (to be continued) instead of recursing.
		level++;
		nestMax--;

		sb.append(indent);
		sb.append("hashcode: ");
		sb.append(obj.hashCode());
		sb.append("\r\n");
		sb.append(indent);
		sb.append("class: ");
		sb.append("\r\n");
		sb.append(dumpClass(obj, obj.getClass(), level, nestMax));

		return sb.toString();
	}

	public static String dumpClass(Object obj, Class c, int level, int nestMax) {

		if (nestMax <= 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		String indent = space(level * 2);

		level++;
		nestMax--;

		sb.append(indent);
		sb.append("class-name: ");
		sb.append(c.getName());
		sb.append("\r\n");
		// getFields returns only public fields, inherited ones included. The declaring-class check
		// prints each field once, under the class that declares it, which the superclass walk
		// below reaches.
		Field[] f = c.getFields();
		if (f != null && f.length > 0) {
			for (int i=0; i<f.length; i++) {
				if (!c.equals(f[i].getDeclaringClass())) {
					continue;
				}
				sb.append(dumpField(obj, f[i], level, nestMax));
			}
		}

		Class sup = c.getSuperclass();
		if (sup != null) {
			sb.append(indent);
			sb.append("super-class: ");
			sb.append("\r\n");
			// Each ancestor uses another level of the already-decremented budget, so a deep
			// hierarchy may stop before reaching Object.
			sb.append(dumpClass(obj, sup, level, nestMax));
		}

		return sb.toString();
	}

	public static String dumpField(Object obj, Field f, int level, int nestMax) {

		if (nestMax <= 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		String indent = space(level * 2);

		level++;
		nestMax--;

		int mode = f.getModifiers();
		// Returning before anything is appended means a final field leaves no line at all, not
		// even its type and name.
		if ((mode & 0x10) != 0) {
			return ""; // final
		}

		String cname = f.getType().getName();
		sb.append(indent);
		sb.append(getClassName(cname));
		sb.append("  ");
		sb.append(f.getName());

		if (obj != null) {
			try {
				// If get throws, for example IllegalAccessException on a non-public field, the
				// exception is swallowed and the line keeps only the type and name.
				Object o = f.get(obj);
				if (o == null) {
					sb.append(" = null");
				}
				else if (cname.indexOf('.') >= 0 && cname.indexOf("java.") != 0) {
					String x = dumpObject(o, level, nestMax);
					if (x.length() > 0) {
						sb.append(x);
					}
					else {
						sb.append(" = (to be continued)");
					}
				}
				else {
					sb.append(" = ");
					sb.append(o.toString());
				}
			}
			catch(Exception ex) {
				// ignore
			}
		}
		sb.append("\r\n");
		return sb.toString();
	}

	//---------------------------------------------------------------------
	//
	//   Thread related.
	//
	//---------------------------------------------------------------------
	public static String dumpThread(Thread t[],int level,int nestMax,boolean bDetail) {

		if (nestMax <= 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		String indent = space(level * 2);
		// Separator lines are dropped only in detailed mode with a budget of 1, which is the
		// budget dumpThreadGroup passes when listing its members.
		boolean sepflag = !bDetail || nestMax > 1;

		for (int i=0; i<t.length; i++) {
			// enumerate may fill fewer slots than the array holds, and the trailing nulls it
			// leaves are skipped.
			if (t[i] == null) {
				continue;
			}
			if (sepflag) {
				sb.append(indent);
				sb.append("----------------------------------------------------------------------\n");
			}
			sb.append(dumpThread(t[i], level, nestMax, bDetail));
		}
		return sb.toString();
	}

	/**
	 * Dump thread data
	 */
	public static String dumpThread(Thread t,int level,int nestMax,boolean bDetail) {

		if (nestMax <= 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		String indent = space(level * 2);

		level++;
		nestMax--;

		sb.append(indent);
		sb.append(t.getId());
		sb.append(',');
		if (t instanceof ThreadCommon) {
			sb.append(((ThreadCommon)t).tid);
		}
		else {
			sb.append('-');
		}
		sb.append(": ");

		// Detailed mode puts short class name, name, stat and priority on one line. The other mode
		// prints the full class name and adds a second line for stat and priority.
		if (bDetail) {
			sb.append(getClassName(t.getClass().getName()));
			if (t instanceof SIPsessionImple) {
				sb.append(" <");
				sb.append(((SIPsessionImple)t).getSID());
				sb.append('>');
			}
			sb.append(" (");
			sb.append(t.getName());
			sb.append(") [");
			if (t instanceof ThreadCommon) {
				sb.append(((ThreadCommon)t).getThreadStat());
			}
			else {
				sb.append(ThreadCommon.getThreadStat(t));
			}
			sb.append(' ');
			sb.append(t.getPriority());
			sb.append(']');
			sb.append("\r\n");
		}
		else {
			sb.append(t.getClass().getName());
			if (t instanceof SIPsessionImple) {
				sb.append(" <");
				sb.append(((SIPsessionImple)t).getSID());
				sb.append('>');
			}
			sb.append(" (");
			sb.append(t.getName());
			sb.append(')');
			sb.append("\r\n");
			sb.append(indent);
			sb.append("stat=");
			if (t instanceof ThreadCommon) {
				sb.append(((ThreadCommon)t).getThreadStat());
			}
			else {
				sb.append(ThreadCommon.getThreadStat(t));
			}
			sb.append(" priority=");
			sb.append(t.getPriority());
			sb.append("\r\n");
		}

		// When dumpThreadGroup lists members it passes a budget of 1, which is 0 by here, so the
		// group is not dumped again for every member.
		ThreadGroup tg = t.getThreadGroup();
		if (tg != null) {
			sb.append(dumpThreadGroup(tg, level, nestMax, bDetail));
		}

		return sb.toString();
	}

	/**
	 * Dump thread-group data
	 */
	public static String dumpThreadGroup(String groupname,int level,int nestMax,boolean bDetail) {
		ThreadGroup tg = findThreadGroup(groupname);
		if (tg == null) {
			return "";
		}

		return dumpThreadGroup(tg, level, nestMax, bDetail);
	}
	public static String dumpThreadGroup(ThreadGroup tg,int level,int nestMax,boolean bDetail) {

		if (nestMax <= 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		String indent = space(level * 2);

		level++;
		nestMax--;

		sb.append(indent);
		sb.append("group=");
		sb.append(tg.getName());

		sb.append("  stat=");
		// stat= is followed by daemon, destroyed, both run together, or nothing.
		if (tg.isDaemon()) {
			sb.append("daemon");
		}
		if (tg.isDestroyed()) {
			sb.append("destroyed");
		}
		int acount = Thread.activeCount();
		sb.append("  act-cnt=");
		sb.append(acount);

		// The array is sized from Thread.activeCount(). enumerate stores at most that many threads
		// of tg and its subgroups and returns how many it stored, which is reported as valid-cnt.
		Thread[] t = new Thread[acount];
		int lenacount = tg.enumerate(t);
		sb.append("  valid-cnt=");
		sb.append(lenacount);

		sb.append("  act-grp-cnt=");
		sb.append(tg.activeGroupCount());

		sb.append("  max-pri=");
		sb.append(tg.getMaxPriority());
		sb.append("\r\n");

		if (acount != lenacount) {
			sb.append(indent);
			sb.append("warning: ");
			sb.append(acount-lenacount);
			sb.append(" invalid threads are existence. such as un-started.");
			sb.append("\r\n");
		}

		if (nestMax > 0) {
			sb.append(dumpThread(t, level, 1, bDetail));
		}

		// Parents are walked only while at least two levels remain, one level per step, until the
		// root's null parent ends the walk.
		if (nestMax > 1) {
			ThreadGroup tg2 = tg.getParent();
			if (tg2 != null) {
				sb.append("\r\n");
				sb.append(indent);
				sb.append("parent-thread-group:");
				sb.append("\r\n");
				sb.append(dumpThreadGroup(tg2, level, nestMax, bDetail));
			}
		}
		return sb.toString();
	}

	public static String getClassName(String cname) {
		// Keeps the text after the last dot: java.lang.String gives String, and a.B$C gives B$C. A
		// name with no dot, or whose only dot is first, is returned whole.
		int pos = cname.lastIndexOf('.');
		if (pos > 0) {
			return cname.substring(pos+1);
		}
		else {
			return cname;
		}
	}

	public static String getClassName(Object obj) {
		return getClassName(obj.getClass().getName());
	}

	static String space(int length) {
		byte[] a = new byte[length];
		for (int i=0; i<length; i++) {
			a[i] = (byte)' ';
		}
		return new String(a);
	}

	public static ThreadGroup findThreadGroup(String name) {
		// The search starts from the calling thread's group, which a null or empty name returns
		// directly.
		ThreadGroup g = Thread.currentThread().getThreadGroup();

		if (name == null || name.length() == 0) {
			return g;
		}

		// "/" selects the root thread group
		boolean rootroot = name.equals("/");
		// Climbs parents until a name matches. If the root is reached without a match, only "/"
		// returns the root; any other name gives null.
		while (g != null && !g.getName().equals(name)) {
			ThreadGroup p = g.getParent();
			if (p == null) {
				return rootroot ? g : null;
			}
			g = p;
		}

		return g;
	}

	public static String getExceptionMessage(Throwable e) {
	    StringBuilder s = new StringBuilder();
	    // Output is toString and the depth, then one indented line per frame as class.method
	    // (file:line). Each frame is guarded separately, so one failing frame does not drop the
	    // rest.
	    StackTraceElement[] trc = e.getStackTrace();
	    int len = trc.length;
		s.append(e.toString());
		s.append(":  (depth=");
		s.append(len);
		s.append(")");
	    for (int i=0; i<len; i++) {
	    	try {
	    		s.append("\n    ");
	    		s.append(trc[i].getClassName());
	    		s.append('.');
	    		s.append(trc[i].getMethodName());
	    		s.append(" (");
	    		s.append(trc[i].getFileName());
	    		s.append(':');
	    		s.append(trc[i].getLineNumber());
	    		s.append(')');
	    	} catch(Exception ee) {
	    		// ignore
	    	}
	    }
	    s.append('\n');
	    return s.toString();
	}

	public static long getUsedMemorySize() {
		// Heap in use, in KiB by truncating division; for example, 1536 bytes gives 1.
		long sa = rt.totalMemory() - rt.freeMemory();
		return sa / 1024;
	}

	public static boolean isSuperClass(Object obj, String cname)
	{
		return isSuperClass(obj.getClass(), cname);
	}
	
	public static boolean isSuperClass(Class cls, String cname)
	{
		// The search starts at the superclass, so the class itself never matches, and it compares
		// short names only. For an ArrayList, AbstractList gives true but ArrayList gives false.
		cls = cls.getSuperclass();
		while (cls != null) {
			if (getClassName(cls.getName()).equals(cname)) return true;
			cls = cls.getSuperclass();
		}

		return false;
	}

}
