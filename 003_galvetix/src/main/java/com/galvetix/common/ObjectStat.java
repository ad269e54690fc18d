/*
 * Builds indented text dumps of an object's public fields along its class chain, and of threads
 * and their thread groups, for diagnostics. Each dump method takes an indent level and a depth
 * limit. The indent level becomes two spaces per level, and every nested call decrements the
 * limit, so recursion stops once the limit reaches zero. dumpObject leads into dumpClass, which
 * walks the superclasses and calls dumpField for each level. dumpThreadGroup lists its threads
 * through dumpThread and climbs to parent groups, and dumpThread in turn dumps the thread's own
 * group. Lines end with CRLF, but the thread divider lines end with LF only.
 */
package com.galvetix.common;

import com.galvetix.thread.ThreadCommon;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ObjectStat
{

	/**
	 * With limit 3, the object lines take one level, dumpClass a second and its fields the third.
	 * With limit 2, dumpClass runs at limit 1, so its fields and superclass get limit 0. Only the
	 * class name and one empty super-class header then appear.
	 */
	public static String dumpObject(Object obj, int indent, int limit)
	{
		if (limit <= 0) return "";

		StringBuffer sb = new StringBuffer();
		String space = space(indent * 2);
		indent++;
		limit--;

		sb.append(space).append("hashcode: ").append(obj.hashCode()).append("\r\n");
		sb.append(space).append("class: ").append("\r\n");
		sb.append(dumpClass(obj, obj.getClass(), indent, limit));

		return sb.toString();
	}

	public static String dumpClass(Object obj, Class cls, int indent, int limit)
	{
		if (limit <= 0) return "";

		StringBuffer sb = new StringBuffer();
		String space = space(indent * 2);
		indent++;
		limit--;

		sb.append(space).append("class-name: ").append(cls.getName()).append("\r\n");

		// getFields returns only public fields, inherited ones included. The declaring-class check
		// keeps each field at the level that declares it, because the superclass recursion below
		// prints the inherited ones.
		Field[] fs = cls.getFields();
		if (fs != null && fs.length > 0) {
			for (int i = 0; i < fs.length; i++) {
				if (cls.equals(fs[i].getDeclaringClass())) {
					sb.append(dumpField(obj, fs[i], indent, limit));
				}
			}
		}

		cls = cls.getSuperclass();
		if (cls != null) {
			sb.append("\r\n").append(space).append("super-class: ").append("\r\n");
			sb.append(dumpClass(obj, cls, indent, limit));
		}

		return sb.toString();
	}

	public static String dumpField(Object obj, Field fld, int indent, int limit)
	{
		if (limit <= 0) return "";

		StringBuffer sb = new StringBuffer();
		String space = space(indent * 2);
		indent++;
		limit--;

		int m = fld.getModifiers();
		// Final fields, public constants included, are skipped and produce no line at all.
		if ((m & Modifier.FINAL) != 0) return "";

		Class cls = fld.getType();

		sb.append(space).append(getClassName(cls.getName()));
		sb.append("  ").append(fld.getName());
		// Access or toString failures are swallowed, so the line keeps only type and name, as it
		// also does for a null obj or a null value.
		try {
			if (obj != null) {
				Object value = fld.get(obj);
				if (value != null) sb.append(" = ").append(value.toString());
			}
		} catch (Exception e) {
		}
		sb.append(" ;").append("\r\n");

		return sb.toString();
	}

	public static String dumpThread(Thread[] ths, int indent, int limit, boolean all)
	{
		if (limit <= 0) return "";

		StringBuffer sb = new StringBuffer();
		String space = space(indent * 2);

		// dumpThreadGroup calls this with limit 1, so in all mode no divider lines are printed and
		// each thread takes a single line.
		boolean divider = (all && limit <= 1) ? false : true;
		for (int i = 0; i < ths.length; i++) {
			if (ths[i] != null) {
				if (divider) {
					sb.append(space);
					sb.append("----------------------------------------------------------------------\n");
				}
				sb.append(dumpThread(ths[i], indent, limit, all));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * A ThreadCommon shows its tid and any other thread shows a dash. All mode puts the simple
	 * class name, state and priority on one line. Otherwise the full class name is printed,
	 * followed by a second stat line. The thread's group is dumped afterwards with the decremented
	 * limit, so limit 1 leaves it out.
	 */
	public static String dumpThread(Thread th, int indent, int limit, boolean all)
	{
		if (limit <= 0) return "";

		StringBuffer sb = new StringBuffer();
		String space = space(indent * 2);
		indent++;
		limit--;

		sb.append(space);
		if (th instanceof ThreadCommon) {
			sb.append(((ThreadCommon)th).tid);
		} else {
			sb.append('-');
		}
		sb.append(": ");
		
		if (all) {
			sb.append(getClassName(th.getClass().getName()));
			sb.append(" (").append(th.getName()).append(')');
			sb.append(" [");
			if (th.isAlive())       sb.append("alive ");
			if (th.isDaemon())      sb.append("daemon ");
			if (th.isInterrupted()) sb.append("interrupted ");
			sb.append(th.getPriority());
			sb.append(']');
			sb.append("\r\n");
		} else {
			sb.append(th.getClass().getName());
			sb.append(" (").append(th.getName()).append(')');
			sb.append("\r\n");
			sb.append(space).append("stat=");
			if (th.isAlive())       sb.append("alive ");
			if (th.isDaemon())      sb.append("daemon ");
			if (th.isInterrupted()) sb.append("interrupted ");
			sb.append("priority=").append(th.getPriority());
			sb.append("\r\n");
		}

		ThreadGroup tg = th.getThreadGroup();
		if (tg != null) {
			sb.append(dumpThreadGroup(tg, indent, limit, all));
		}

		return sb.toString();
	}

	/**
	 * Resolves the name through findThreadGroup, and an unknown name yields an empty string.
	 */
	public static String dumpThreadGroup(String name, int indent, int limit, boolean all)
	{
		ThreadGroup tg = findThreadGroup(name);
		if (tg == null) return "";

		return dumpThreadGroup(tg, indent, limit, all);
	}

	public static String dumpThreadGroup(ThreadGroup tg, int indent, int limit, boolean all)
	{
		if (limit <= 0) return "";

		StringBuffer sb = new StringBuffer();
		String space = space(indent * 2);
		indent++;
		limit--;

		sb.append(space);
		sb.append("group=").append(tg.getName());
		sb.append("  stat=");
		if (tg.isDaemon())    sb.append("daemon");
		if (tg.isDestroyed()) sb.append("destroyed");
		// activeCount is only an estimate, and enumerate fills at most n slots, so m can be
		// smaller, which the warning reports. Unfilled slots stay null and the array overload
		// skips them.
		int n = tg.activeCount();
		sb.append("  act-cnt=").append(n);
		Thread th[] = new Thread[n];
		int m = tg.enumerate(th);
		sb.append("  valid-cnt=").append(m);
		sb.append("  act-grp-cnt=").append(tg.activeGroupCount());
		sb.append("  max-pri=").append(tg.getMaxPriority());
		sb.append("\r\n");
		if (n != m) {
			sb.append(space).append("warning: ").append(n - m);
			sb.append(" invalid threads are existence. such as un-started.");
			sb.append("\r\n");
		}

		// Threads are always listed with limit 1, so none of them dumps its group again. The
		// parent is followed only while at least two levels remain. Start limit 3 shows this group
		// and its parent, each with its thread list. Start limit 2 shows only this group.
		if (limit > 0) {
			sb.append(dumpThread(th, indent, 1, all));
		}

		if (limit > 1) {
			ThreadGroup ptg = tg.getParent();
			if (ptg != null) {
				sb.append("\r\n").append(space).append("parent-thread-group:").append("\r\n");
				sb.append(dumpThreadGroup(ptg, indent, limit, all));
			}
		}
		return sb.toString();
	}

	static String getClassName(String cname)
	{
		int pos = cname.lastIndexOf('.');
		if (pos > 0) {
			cname = cname.substring(pos + 1); // sample0.TaskA$TaskOut -> TaskA$TaskOut
		}
		return cname;
	}

	/**
	 * Returns exactly indent spaces, and callers pass twice the nesting level.
	 */
	static String space(int indent)
	{
		byte b[] = new byte[indent];
		for (int i = 0; i < indent; i++) b[i] = ' ';
		String s = new String(b);
		return s;
	}

	/**
	 * Searches only the current thread's group and its ancestors, by exact name. A null or empty
	 * name returns the current group. "/" returns the root group unless an ancestor is literally
	 * named "/". Any other name that never matches returns null.
	 */
	public static ThreadGroup findThreadGroup(String name)
	{
		Thread th = Thread.currentThread();
		ThreadGroup tg = th.getThreadGroup();
		if (name == null || name.length() == 0) {
			return tg;
		}

		boolean top = name.equals("/");

		while (tg != null) {
			if (tg.getName().equals(name)) return tg;

			ThreadGroup ptg = tg.getParent();
			if (ptg == null) {
				return top ? tg : null;
			}
			tg = ptg;
		}

		return tg;
	}

	public static boolean isSuperClass(Object obj, String cname)
	{
		return isSuperClass(obj.getClass(), cname);
	}
	
	/**
	 * Compares the simple name after the last dot against cname, starting at the direct
	 * superclass, so cls itself never matches. For a class extending Thread, both "Thread" and
	 * "Object" give true.
	 */
	public static boolean isSuperClass(Class cls, String cname)
	{
		cls = cls.getSuperclass();
		while (cls != null) {
			if (getClassName(cls.getName()).equals(cname)) return true;
			cls = cls.getSuperclass();
		}

		return false;
	}

}
