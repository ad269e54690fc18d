package com.galvetix.util;

import com.galvetix.lite.AryLst;
import com.galvetix.lite.LibCache;
import com.galvetix.lite.StrBuf;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 *	Reflect utilities
 */
public class ReflectUtil {
	
	/**
	 * Invoke static method.
	 *	@param method_name  method name
	 */
	public static void invokeClassMethod(String method_name) 
			throws ClassNotFoundException, NoSuchMethodException, 
			IllegalAccessException, InvocationTargetException {
		// For example, "a.b.C.run" gives class "a.b.C" and method "run". The method must be public
		// and take no arguments. It is invoked with a null target, so it must be static.
		String class_name = StringUtil.getLeftLastOf(method_name, ".");
		method_name = StringUtil.getRightLastOf(method_name, ".");
		
		Class cls=Class.forName(class_name);
		Method mth = cls.getMethod(method_name);
		mth.invoke(null);
	}
	
	/**
	 * Set a value to an object field.
	 *
	 * @param f field
	 * @param o object including the field
	 * @param value the value to set to the field
	 */
	public static void setField(Field f, Object o, String value) throws Exception {
		f.set(o, createObject(f.getType(), value));
	}
	
	/**
	 * Set member
	 *
	 * @param o Object for setting
	 * @param p Map for getting values
	 */
	public static void setMember(Object o, Map p) throws GenericException
	{
		// getFields returns only public fields, inherited ones included. Each field is looked up
		// by its name. A missing or null entry leaves the field unchanged. String values are
		// converted to the field type, and other values are set as they are. A failure on one
		// field is swallowed, so the remaining fields are still set.
		Field FA[] = o.getClass().getFields();
        for (int i=0; i<FA.length; i++)
		{
			try
			{
				Object v = p.get(FA[i].getName());
				if (v != null)
				{
					if (v instanceof String)
					{
						FA[i].set(o, createObject(FA[i].getType(), (String)v));
					}
					else
					{
						FA[i].set(o, v);
					}
				}
			}
			catch (Throwable t)
			{
				// continue
			}
		}
	}
	
	/**
	 * Set member
	 *
	 * @param o Object for setting
	 * @param p List for getting values
	 */
	public static void setMember(Object o, List p) throws GenericException
	{
		// Values are matched to fields by position in getFields order, which the JDK does not
		// specify. An index past the list's end throws and is swallowed, so a shorter list leaves
		// the later fields untouched.
		Field FA[] = o.getClass().getFields();
        for (int i=0; i<FA.length; i++)
		{
			try
			{
				Object v = p.get(i);
				if (v != null)
				{
					if (v instanceof String)
					{
						FA[i].set(o, createObject(FA[i].getType(), (String)v));
					}
					else
					{
						FA[i].set(o, v);
					}
				}
			}
			catch (Throwable t)
			{
				// continue
			}
		}
	}
	
	/**
	 * Set member
	 *
	 * @param o Object for setting
	 * @param p Array for getting values
	 */
	public static void setMember(Object o, Object[] p) throws GenericException
	{
		// Matching is positional, as in the List version. A shorter array leaves the later fields
		// untouched.
		Field FA[] = o.getClass().getFields();
        for (int i=0; i<FA.length; i++)
		{
			try
			{
				Object v = p[i];
				if (v != null)
				{
					if (v instanceof String)
					{
						FA[i].set(o, createObject(FA[i].getType(), (String)v));
					}
					else
					{
						FA[i].set(o, v);
					}
				}
			}
			catch (Throwable t)
			{
				// continue
			}
		}
	}
	
	/**
	 * Set Properties to public static field in Properties.
	 * For example, prop has {com.galvetix.TrUDP.UDPTRAN_ID_MAX=9999} and run {setStaticField(prop)}
	 *   then UDPTRAN_ID_MAX = 9999.
	 *
	 * @param prop Properties including field name, class name, and value.
	 * @exception GenericException setting causes error
	 */
	public static void setStaticField(Properties prop, ClassLoader cl) throws GenericException {
		setStaticField(prop, cl, false);
	}
	
	/**
	 * Set Properties to public static field in Properties.
	 * For example, prop has {com.galvetix.TrUDP.UDPTRAN_ID_MAX=9999} and run {setStaticField(prop)}
	 *   then UDPTRAN_ID_MAX = 9999.
	 * @param prop Properties including field name, class name, and value.
	 * @param ignoreError skip all errors and keep procedure going on
	 * @exception GenericException setting causes error
	 */
	public static void setStaticField(Properties prop, ClassLoader cl, boolean ignoreError) throws GenericException {
		int i;
		// Keys have the form "package.Class.FIELD" and are split at the last dot.
		Enumeration ekey = prop.keys();
		while (ekey.hasMoreElements()) {
			String k = null, v = null;
			try {
				k = (String)ekey.nextElement();
				i = k.lastIndexOf(".");
				// Keys with no dot, or whose first char is not a letter, are silently skipped even
				// when ignoreError is false.
				if (i < 0) {
					continue;
				}
				if (!Character.isLetter(k.charAt(0))) {
					continue;
				}
				v = (String)prop.get(k);

				// Passing true initializes the class through cl before the field is set. Its
				// static initializer therefore runs first and cannot later overwrite the value.
				Field f = Class.forName(k.substring(0,i),true,cl).getField(k.substring(i+1));
				// The null target means the field must be public and static. A final field makes
				// set throw.
				f.set(null, createObject(f.getType(), v));
			} catch( Throwable t ) {
				if (ignoreError) {
					continue;
				} else {
					// The first failure aborts the loop. Keys already applied keep their new
					// values, and Properties enumerates keys in no fixed order.
					throw new GenericException(t);
				}
			}
		}
	}

	public static void setStaticField(Properties prop) throws GenericException {
		setStaticField(prop, false);
	}
	
	/**
	 * Set Properties to public static field in Properties.
	 * For example, prop has {com.galvetix.TrUDP.UDPTRAN_ID_MAX=9999} and run {setStaticField(prop)}
	 *   then UDPTRAN_ID_MAX = 9999.
	 * 
	 * @param prop Properties including field name, class name, and value.
	 * @param ignoreError skip all errors and keep procedure going on
	 * @exception GenericException setting causes error
	 */
	public static void setStaticField(Properties prop, boolean ignoreError) throws GenericException {
		int i;
		Enumeration ekey = prop.keys();
		while (ekey.hasMoreElements()) {
			String k = null, v = null;
			try {
				k = (String)ekey.nextElement();
				i = k.lastIndexOf(".");
				if (i < 0) {
					continue;
				}
				if (!Character.isLetter(k.charAt(0))) {
					continue;
				}
				v = (String)prop.get(k);

				// Classes are resolved through the caller's class loader.
				Field f = Class.forName(k.substring(0,i)).getField(k.substring(i+1));
				f.set(null, createObject(f.getType(), v));
			} catch( Throwable t ) {
				if (ignoreError) {
					continue;
				} else {
					throw new GenericException(t);
				}
			}
		}
	}

	/**
	 * Create an object of primitive data type or String class or other class by using String constructor.
	 * When the Class name is "boolean","byte","char","short","int","long","double" or "float",
	 * the object of the corresponding wrapper class is returned.
	 *
	 * @param cls Class to make an object
	 * @param value parameter for the constructor
	 */
	public static Object createObject(Class cls, String value) throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Boolean is true only for "true" in any case; any other text, null included, gives false.
		// The number wrappers throw NumberFormatException on bad text. The char case takes the
		// first char and throws on an empty string.
		if (cls.equals(boolean.class)) {
			return new Boolean(value);
		} else if (cls.equals(byte.class)) {
			return new Byte(value);
		} else if (cls.equals(char.class)) {
			return new Character(value.charAt(0));
		} else if (cls.equals(short.class)) {
			return new Short(value);
		} else if (cls.equals(int.class)) {
			return new Integer(value);
		} else if (cls.equals(long.class)) {
			return new Long(value);
		} else if (cls.equals(double.class)) {
			return new Double(value);
		} else if (cls.equals(float.class)) {
			return new Float(value);
		} else if (cls.equals(stringClass == null ? (stringClass= loadClassForName("java.lang.String")) : stringClass)) {
			return value;
		} else {
			return cls.getConstructor(stringClass == null ? (stringClass= loadClassForName("java.lang.String")) : stringClass).newInstance(new Object[] { value });
		}
	}
	
	/**
	 * Cached java.lang.String class, filled on first use by createObject.
	 */
	static Class stringClass = null;
	
	/**
	 * Get the string values of static fields of the class.
	 *
	 * @param cls the class
	 * @return string array of the values
	 */
	public static String[] getStaticValueStrings(Class cls) throws GenericException {
		try {
			// The list is cleared after copying, so it holds no references once the array is
			// returned.
			AryLst arr = LibCache.getAryLstLCache(0);
			getStaticValueStrings(arr, cls);
			String str[] = new String[arr.size()];
			arr.toArray(str);
			arr.clear();
			return str;
		} catch(Throwable t) {
			throw new GenericException(t);
		}
	}
	
	/**
	 * Put the string values of static fields of the class to a List
	 *
	 * @param arr List for getting values
	 * @param cls the class
	 */
	public static void getStaticValueStrings(List arr, Class cls) throws GenericException {
		try {
			Field[] allf = cls.getFields();
			for (int i=0; i<allf.length; i++) {
				if (Modifier.isStatic( allf[i].getModifiers() )) {
					// Instance fields are skipped. A static field holding null throws
					// NullPointerException, which is wrapped in GenericException.
					arr.add(allf[i].get(null).toString());
				}
			}
		} catch(Throwable t) {
			throw new GenericException(t);
		}
	}
	
	/**
	 * Gets a String-listing of an object members.
	 *
	 * @param o Object for listing
	 * @return listing of an object members
	 */	
	public static String toString(Object o) {
		try {
			StringWriter sw = new StringWriter();
			writeFieldsTo(o, sw, "", " ");
			return sw.toString();
		} catch(Exception e) {
			return new StringBuffer().append("[").append(o.getClass().getName()).append("]").toString();
		}
	}
	
	/**
	 * Write object member information to a Writer.
	 *
	 * @param o an object
	 * @param w writer to get the object's information
	 * @param indent indent for a member
	 * @param onestep indent to add to indent
	 */
	public static void writeFieldsTo(Object o, Writer w, String indent, String onestep) throws IOException, IllegalAccessException {
		writeFieldsTo("", o, w, indent, onestep);
	}

	/**
	 * Write object member information to a Writer.
	 *
	 * @param tag a name for a member
	 * @param o an object
	 * @param w writer to get the object's information
	 * @param indent indent for a member
	 * @param onestep indent to add to indent
	 */
	public static void writeFieldsTo(String tag, Object o, Writer w, String indent, String onestep) throws IOException, IllegalAccessException {
		if(o == null) {
			w.write(indent);
			w.write(tag);
			w.write("[ null ]\n");
			return;
		}

		Class cls = o.getClass();
		Field[] FA = cls.getFields();

		// Object name
		w.write(indent);
		w.write(tag);
		w.write("[");
		w.write(cls.getName());
		w.write("]  ");
		// Arrays recurse per element with tags like "tag(0)", "tag(1)", one indent step deeper.
		if (cls.isArray()) {
			int len = Array.getLength(o);
			w.write("array length= ");
			w.write(String.valueOf(len));
			for (int i=0; i<len; i++) {
				writeFieldsTo(new StrBuf(tag.length() + 32).append(tag).append("(").append(i).append(")").toString(),
				              Array.get(o, i), w, indent + onestep, onestep);
			}
		} else
		if ((o instanceof Number) || (o instanceof CharSequence) || (o instanceof Boolean)) {
			w.write(o.toString());
			w.write("\n");
		} else {
			for (int i=0; i<FA.length; i++) {
				int mod = FA[i].getModifiers();
				// A static field of the object's own type, e.g. an enum constant, recurses endlessly.
				if (Modifier.isStatic(mod) && FA[i].getType().isAssignableFrom(cls)) {
					continue;
				}
				Object oa = FA[i].get(o);
				Class cls2 = FA[i].getType();
				w.write("\n");
				writeFieldsTo(FA[i].getName(), oa, w, indent + onestep, onestep);
			}
		}
	}

	/**
	 * return values of object fields in ArrayList.
	 * NOTE: sequence of values and that of field names are corresponding.
	 *
	 * @param o object
	 * @return values
	 */
	public static ArrayList getMemberObjectArrayList(Object o) throws GenericException
	{
	    try
		{
		    // Static public fields are included alongside instance fields.
		    Field F[] = o.getClass().getFields();
		    ArrayList array = new ArrayList();
		    for (int i=0; i<F.length; i++)
			{
		        int m = F[i].getModifiers();
				Object oa = F[i].get(o);
				array.add(oa);
			}
		    return array;
		}
		catch (Throwable e)
		{
		    throw new GenericException(e);
		}
	}
	
	/**
	 * return field names of an Class.
	 * NOTE: sequence of values and that of field names are corresponding.
	 *
	 * @param cls class
	 * @return field names
	 */
	public static String[] getFieldNames(Class cls) throws GenericException
	{
	    try
		{
		    Field F[] = cls.getFields();
		    String[] array = new String[F.length];
			Field f;
		    for (int i=0; i<F.length; i++)
			{
				f = F[i];
				array[i] = f.getName();
			}
		    return array;
		}
		catch (Throwable e)
		{
		    throw new GenericException(e);
		}
	}
	
	/**
	 * Get class object from argument cls (fully qualified class name).
	 *
	 * @param cls Specify fully qualified class name
	 * @return Specified class
	 */
	public static Class getClass(String cls) throws ClassNotFoundException
	{
		// Primitive names map to their TYPE objects, since Class.forName cannot load primitives.
		if ("int".equals(cls)) return Integer.TYPE;
		if ("long".equals(cls)) return Long.TYPE;
		if ("short".equals(cls)) return Short.TYPE;
		if ("char".equals(cls)) return Character.TYPE;
		if ("byte".equals(cls)) return Byte.TYPE;
		if ("float".equals(cls)) return Float.TYPE;
		if ("double".equals(cls)) return Double.TYPE;
		if ("boolean".equals(cls)) return Boolean.TYPE;
		return Class.forName(cls);
	}
	
	static Class loadClassForName(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
