/*
 * Sets and reads public fields through reflection, turning strings into field values with
 * createObject, and dumps object graphs as indented text. setMember and setStaticField pass each
 * string value to createObject. writeFieldsTo walks public fields recursively and carries an
 * identity map of the objects on the current path, so cycles end. Only public members are seen,
 * because every lookup uses getFields or getField.
 */
package com.galvetix.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ReflectUtil {
  /**
   * fullName := pkgQualifiedClassName "." methodName
   * 
   * @param fullName
   */
  public static void invokeClassMethod(String fullName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    // Following the format above, "com.x.Main.init" gives class name "com.x.Main" and method name
    // "init".
    String cn = StringUtil.getLeftLastOf(fullName, ".");
    String mn = StringUtil.getRightLastOf(fullName, ".");
    Class c = Class.forName(cn);
    // Only a public method with no parameters is found. It is invoked with a null target, so it
    // must be static, and its return value is dropped.
    Method m = c.getMethod(mn, new Class[0]);
    m.invoke(null, new Object[0]);
  }
  
  public static void setField(Field f, Object src, String value) throws Exception {
    f.set(src, createObject(f.getType(), value));
  }
  
  /**
   * Copies map entries into the public fields whose names match the keys. String values are
   * converted to the field's type by createObject, and other values are assigned as they are. A
   * missing or null entry leaves the field unchanged. A failed conversion or assignment is
   * dropped, so the remaining fields are still set.
   */
  public static void setMember(Object src, Map map) throws GenericException {
    Field[] fields = src.getClass().getFields();
    for(int i = 0; i < fields.length; i++) {
      try{
        Object val = map.get(fields[i].getName());
        if(val != null) {
          if(val instanceof String) {
            fields[i].set(src, createObject(fields[i].getType(), (String)val));
          } else {
            fields[i].set(src, val);
          }
        }
      }catch(Throwable e){
      }
    }
  }
  
  /**
   * Assigns list element i to public field i in getFields order, which is the order
   * getMemberObjectArrayList reads in. If the list is shorter, the later fields are left
   * unchanged, because the index error is caught.
   */
  public static void setMember(Object src, List list) throws GenericException {
    Field[] fields = src.getClass().getFields();
    for(int i = 0; i < fields.length; i++) {
      try{
        Object val = list.get(i);
        if(val != null) {
          if(val instanceof String) {
            fields[i].set(src, createObject(fields[i].getType(), (String)val));
          } else {
            fields[i].set(src, val);
          }
        }
      }catch(Throwable e){
      }
    }
  }
  
  /**
   * Works like the List form, matching array elements to fields by index.
   */
  public static void setMember(Object src, Object[] list) throws GenericException {
    Field[] fields = src.getClass().getFields();
    for(int i = 0; i < fields.length; i++) {
      try{
        Object val = list[i];
        if(val != null) {
          if(val instanceof String) {
            fields[i].set(src, createObject(fields[i].getType(), (String)val));
          } else {
            fields[i].set(src, val);
          }
        }
      }catch(Throwable e){
      }
    }
  }
  
  public static void setStaticField(Properties p, ClassLoader loader) throws GenericException {
    setStaticField(p, loader, false);
  }
  /**
   * Each key is a fully qualified class name, a dot and a public static field name. For example,
   * com.x.Conf.port=80 loads and initializes com.x.Conf through loader and sets its port field to
   * createObject(int, "80"). Keys with no dot, or not starting with a letter, are skipped. Unless
   * ignoreError is set, the first failure is thrown as a GenericException and the keys not yet
   * visited are not applied.
   */
  public static void setStaticField(Properties p, ClassLoader loader, boolean ignoreError) throws GenericException {
    Enumeration em = p.keys();
    Field f = null;
    Object val = null;
    while(em.hasMoreElements()) {
      try{
        String fullname = (String)em.nextElement();
        int pos = fullname.lastIndexOf(".");
        if(pos >= 0 && Character.isLetter(fullname.charAt(0))) {
          String value = (String)p.get(fullname);
          Class cls = Class.forName(fullname.substring(0, pos), true, loader);
          f = cls.getField(fullname.substring(pos+1));
          val = createObject(f.getType(), value);
          f.set(null, val);
        }
      }catch(Throwable e){
        if(!ignoreError) {
          throw new GenericException(e);
        }
      }
    }
  }
  
  public static void setStaticField(Properties p) throws GenericException {
    setStaticField(p, false);
  }
  /**
   * Works like the loader form, but resolves classes with Class.forName(String), that is, through
   * the loader of this class.
   */
  public static void setStaticField(Properties p, boolean ignoreError) throws GenericException {
    Enumeration em = p.keys();
    Field f = null;
    Object val = null;
    while(em.hasMoreElements()) {
      try{
        String fullname = (String)em.nextElement();
        int pos = fullname.lastIndexOf(".");
        if(pos >= 0 && Character.isLetter(fullname.charAt(0))) {
          String value = (String)p.get(fullname);
          Class cls = Class.forName(fullname.substring(0, pos));
          f = cls.getField(fullname.substring(pos+1));
          val = createObject(f.getType(), value);
          f.set(null, val);
        }
      }catch(Throwable e){
        if(!ignoreError) {
          throw new GenericException(e);
        }
      }
    }
  }
  
  /**
   * Each primitive type is parsed into its wrapper: boolean is true only for "true" in any case,
   * and char takes only the first character, so an empty string throws. String is returned
   * unchanged. Any other class needs a public one-String constructor; for example, Integer.class
   * with "5" calls new Integer("5"). In that branch a constructor failure arrives wrapped in
   * InvocationTargetException, while primitive parse errors such as NumberFormatException
   * propagate directly.
   */
  public static Object createObject(Class clazz, String val) 
        throws InstantiationException, 
               IllegalAccessException, 
               NoSuchMethodException, 
               InvocationTargetException {
    if(clazz.equals(Boolean.TYPE)) {
      return new Boolean(val);
    } else if(clazz.equals(Byte.TYPE)) {
      return new Byte(val);
    } else if(clazz.equals(Character.TYPE)) {
      return new Character(val.charAt(0));
    } else if(clazz.equals(Short.TYPE)) {
      return new Short(val);
    } else if(clazz.equals(Integer.TYPE)) {
      return new Integer(val);
    } else if(clazz.equals(Long.TYPE)) {
      return new Long(val);
    } else if(clazz.equals(Double.TYPE)) {
      return new Double(val);
    } else if(clazz.equals(Float.TYPE)) {
      return new Float(val);
    } else if(clazz.equals(String.class)) {
      return val;
    } else {
      Constructor constructor = clazz.getConstructor(new Class[]{String.class});
      return constructor.newInstance(new Object[]{val});
    }
  }
  
  public static String[] getStaticValueStrings(Class cls) throws GenericException {
    try {
      ArrayList list = new ArrayList();
      getStaticValueStrings(list, cls);
      String[] array = new String[list.size()];
      list.toArray(array);
      list.clear();
      return array;
    } catch (Throwable e) {
      throw new GenericException(e);
    }
  }
  
  /**
   * Appends the toString of each public static field value in getFields order. Any failure,
   * including a null static value, is rethrown as GenericException.
   */
  public static void getStaticValueStrings(List list, Class cls) throws GenericException {
    try {
      Field[] fields = cls.getFields();
      for(int i = 0; i < fields.length; i++) {
        if(Modifier.isStatic(fields[i].getModifiers())) {
          Object value = fields[i].get(null);
          list.add(value.toString());
        }
      }
    } catch (Throwable e) {
      throw new GenericException(e);
    }
  }
  
  public static String toString(Object obj) {
    return toString(obj, 0);
  }
  /**
   * modifiersExcluded is a java.lang.reflect.Modifier bit mask, and fields having any of its bits
   * are not printed: Modifier.STATIC skips static fields, and 0 prints all of them. If the dump
   * fails, only the bracketed class name is returned and the partial output is discarded.
   */
  public static String toString(Object obj, int modifiersExcluded) {
    try{
      StringWriter w = new StringWriter();
      ReflectUtil.writeFieldsTo(obj.getClass(), obj, w, "", " ", modifiersExcluded);
      return w.toString();
    }catch(Exception e){
      return new StringBuffer()
                     .append("[")
                     .append(obj.getClass().getName())
                     .append("]")
                     .toString();
    }
  }
  /**
   * @param fieldType
   * @param obj
   * @param w
   * @param baseIndent
   * @param indent
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   * @throws IOException
   */
  public static void writeFieldsTo(Class fieldType, 
                                   Object obj, 
                                   Writer w, 
                                   String baseIndent,
                                   String indent,
                                   int modifiersExcluded) throws IOException, IllegalAccessException {
    writeFieldsTo("", fieldType, obj, w, baseIndent, indent, modifiersExcluded);
  }
  /**
   * @param fieldName
   * @param fieldType
   * @param obj
   * @param w
   * @param baseIndent
   * @param indent
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   * @throws IOException
   */
  public static void writeFieldsTo(String fieldName, 
                                   Class fieldType, 
                                   Object obj, 
                                   Writer w, 
                                   String baseIndent,
                                   String indent,
                                   int modifiersExcluded) throws IOException, IllegalAccessException {
    writeFieldsTo(fieldName, fieldType, obj, w, baseIndent, indent, modifiersExcluded, new IdentityHashMap());
  }
  /**
   * Worked example: for a pkg.Foo with public int x = 3, empty baseIndent and indent " ", the
   * output is "[pkg.Foo]  ", a newline, then " x[int]  3" and a newline. Each nesting level
   * appends one indent to baseIndent.
   */
  private static void writeFieldsTo(String fieldName, 
                                   Class fieldType, 
                                   Object obj, 
                                   Writer w, 
                                   String baseIndent,
                                   String indent,
                                   int modifiersExcluded,
                                   Map ancestors) throws IOException, IllegalAccessException {
    if(obj == null) {
      w.write(baseIndent);
      w.write(fieldName);
      w.write("[ null ]\n");
      return;
    }
    
    Field[] fields = fieldType.getFields();
    
    w.write(baseIndent);
    w.write(fieldName);
    w.write("[");
    w.write(fieldType.getName());
    w.write("]  ");
    // ancestors holds only the objects on the path from the root, compared by identity, so a
    // reference back to one of them prints "(repeated)" and ends the recursion on cycles. Removing
    // obj at the end lets a sibling field that shares the same object print in full.
    if(ancestors.containsKey(obj)) {
      w.write("(repeated)\n");
      return;
    }
    ancestors.put(obj, obj);
    
    // Each element is printed one indent deeper and named fieldName(i). No newline follows the
    // length, so the first element starts on the same line.
    if(fieldType.isArray()) {
      int count = Array.getLength(obj);
      w.write("array length= ");
      w.write(String.valueOf(count));
      for(int i = 0; i < count; i++) {
        Class cls = fieldType.getComponentType();
        Object value = Array.get(obj, i);
        // For a non-null reference the runtime class replaces the declared type, so the element's
        // own public fields are printed. Primitive elements arrive boxed but keep the primitive
        // class.
        if(!cls.isPrimitive() && value!=null) {
          cls = value.getClass();
        }
        ReflectUtil.writeFieldsTo(
            new StringBuffer(fieldName.length()+32).append(fieldName).append("(").append(i).append(")").toString(),
            cls, 
            value, 
            w,
            new StringBuffer().append(baseIndent).append(indent).toString(),
            indent,
            modifiersExcluded,
            ancestors
        );
      }
    } else {
      // These values print their toString on the header line instead of being expanded field by
      // field.
      boolean simple = obj instanceof Number || obj instanceof CharSequence || obj instanceof Boolean || obj instanceof Enum; 
      if(simple) {
        w.write(obj.toString());
        w.write("\n");
      } else {
        boolean newline = false;
        for(int i = 0; i < fields.length; i++) {
          if((fields[i].getModifiers() & modifiersExcluded) != 0) {
            continue;
          }
          Object value = fields[i].get(obj);
          Class cls = fields[i].getType();
          // The newline that ends the header is written only when the first field is printed.
          if(!newline) {
            w.write("\n");
            newline = true;
          }
          if(!cls.isPrimitive() && value!=null) {
            cls = value.getClass();
          }
          ReflectUtil.writeFieldsTo(fields[i].getName(),
                                    cls, 
                                    value, 
                                    w, 
                                    new StringBuffer()
                                              .append(baseIndent)
                                              .append(indent).toString(),
                                    indent,
                                    modifiersExcluded,
                                    ancestors
          );
        }
      } // if
    }// if
    ancestors.remove(obj);
  }
  
  /**
   * Returns the values of all public fields, static ones included, in getFields order.
   * setMember(Object, List) takes them back by the same index.
   */
  public static ArrayList getMemberObjectArrayList(Object src) throws GenericException {
    try{
      Field[] fields = src.getClass().getFields();
      ArrayList list = new ArrayList();
      for(int i = 0; i < fields.length; i++) {
        fields[i].getModifiers();
        Object value = fields[i].get(src);
        list.add(value);
      }
      return list;
    }catch(Throwable th){
      throw new GenericException(th);
    }
  }
  
  public static String[] getFieldNames(Class cls) throws GenericException {
    try{
      Field[] fields = cls.getFields();
      String[] names = new String[fields.length];
      for(int i = 0; i < fields.length; i++) {
        names[i] = fields[i].getName();
      }
      return names;
    }catch(Throwable th){
      throw new GenericException(th);
    }
  }
  /**
   * Class.forName cannot resolve primitive names such as "int", so the eight primitive names map
   * to their TYPE classes, which createObject recognizes. Any other name goes to Class.forName.
   */
  public static Class getClass(String cls) throws ClassNotFoundException {
    if("int".equals(cls)) {
      return Integer.TYPE;
    } else if("long".equals(cls)) {
      return Long.TYPE;
    } else if("short".equals(cls)) {
      return Short.TYPE;
    } else if("char".equals(cls)) {
      return Character.TYPE;
    } else if("byte".equals(cls)) {
      return Byte.TYPE;
    } else if("float".equals(cls)) {
      return Float.TYPE;
    } else if("double".equals(cls)) {
      return Double.TYPE;
    } else if("boolean".equals(cls)) {
      return Boolean.TYPE;
    }
    return Class.forName(cls);
  }
}
