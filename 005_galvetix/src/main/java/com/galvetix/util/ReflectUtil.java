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
 * reflection util
 **/
public class ReflectUtil {

    /**
     * throws all of exception
     *
     * invoke class method for class initialization
     * must be static method.
     * the parameter is the class name and the method name joined by the last ".".
     */
    public static void invokeClassMethod( String className )
        throws ClassNotFoundException,
                NoSuchMethodException,
                IllegalAccessException,
                InvocationTargetException {

        // A name such as "a.b.C.init" splits at its last "." into class "a.b.C" and method "init".
        // The method must be public, take no arguments and be static, because it is invoked with a
        // null target.
        String classname = StringUtil.getLeftLastOf( className,  "." );
        String methodname = StringUtil.getRightLastOf( className, "." );
        Class cls = Class.forName( classname );
        Method  meth = cls.getMethod( methodname );
        meth.invoke( null );
    }

    /**
     * set Object to Field
     */
    public static void setField(Field f, Object obj, String param)
        throws Exception {

        f.set( obj,createObject( f.getType(),param) );
    }

    /**
     * set Member Field to Object by Map
     * if map is String data, convert to suitable type,
     * if map is other data, set direct.
     */
    public static void setMember(Object obj, Map map)
    throws GenericException {

        Field[]  fields = obj.getClass().getFields();

        Object data;
        // Any failure on one field, such as a bad number or a type mismatch, is swallowed and the
        // loop goes on. Null map values and missing names leave the field unchanged.
        for ( int i = 0; i < fields.length; ++i ) {
            try {
                if ( (data = map.get(fields[i].getName())) != null ) {
                    if ( data instanceof String )
                        fields[i].set(obj, createObject(fields[i].getType(),(String)data) );
                    else
                        fields[i].set(obj, data);
                }
            } catch ( Throwable e ) {
                // do nothing
            }
        }
    }

    /**
     * set Member Field to Object by List
     * if item is String data, convert to suitable type,
     * if item is other data, set direct.
     */
    public static void setMember(Object obj, List list)
        throws GenericException {

        Field[]  fields = obj.getClass().getFields();

        Object data;
        // Fields pair with list items by position in getFields() order, which the JVM does not
        // fix. A list shorter than the fields throws on each missing index, and that is swallowed,
        // so those fields stay unchanged. Extra items are ignored.
        for ( int i = 0; i < fields.length; ++i ) {
            try {
                if ( (data = list.get(i) ) != null ) {
                    if ( data instanceof String )
                        fields[i].set(obj, createObject(fields[i].getType(),(String)data) );
                    else
                        fields[i].set(obj, data);
                }
            } catch ( Throwable e ) {
                // do nothing
            }
        }
    }

    /**
     * set Member Field to Object by Object[]
     * if item is String data, convert to suitable type,
     * if item is other data, set direct.
     */
    public static void setMember(Object obj, Object[] array)
        throws GenericException {

        Field[]  fields = obj.getClass().getFields();

        Object data;
        // Same rules as the List overload. Indexes past the array end are caught per field, so
        // trailing fields are left as they were.
        for ( int i = 0; i < fields.length; ++i ) {
            try {
                data = array[i];
                if ( data != null ) {
                    if ( data instanceof String )
                        fields[i].set(obj, createObject(fields[i].getType(),(String)data) );
                    else
                        fields[i].set(obj, data);

                }
            } catch ( Throwable e ) {
                // do nothing
            }
        }
    }

    public static void setStaticField( Properties props, ClassLoader loader )
        throws GenericException {

        setStaticField( props, loader, false );
    }

    /**
     * set value to static field of the class,
     * field class should be next item of field name.
     * class name should start with a letter.
     * @param props properties
     * @param ignoreErrors fail safe flag
     */
    public static void setStaticField( Properties props, ClassLoader loader,
            boolean ignoreErrors ) throws GenericException {

        String keyName = null, param;
        Field f;
        Enumeration e =  props.keys();
        int i;

        while ( e.hasMoreElements() ) {

            keyName = null;
            param = null;

            try {
                keyName = (String) e.nextElement();

                // find last "." and key should start with a letter
                if (( (i = keyName.lastIndexOf(".")) >= 0 ) &&
                        (Character.isLetter(keyName.charAt(0))) ) {
                    param = (String) props.get(keyName);
                    // The class is initialized through the given loader before its field is set,
                    // so its static initializer runs first and cannot overwrite the value
                    // afterwards.
                    f = Class.forName( keyName.substring(0,i), true, loader )
                            .getField(keyName.substring(i+1));
                    f.set(null, createObject(f.getType(),param));
                }
            } catch ( Throwable t ) {
                // Without ignoreErrors the first failure ends the loop. Fields already set by
                // earlier keys keep their new values, and the keys come in Hashtable order.
                if ( ! ignoreErrors ) throw new GenericException( t );
            }
        }
    }

    public static void setStaticField( Properties props )
        throws GenericException {

        setStaticField( props, false );
    }

    /**
     * set value to static field of the class,
     * field class should be next item of field name.
     * class name should start with a letter.
     * @param props properties
     * @param ignoreErrors fail safe flag
     */
    public static void setStaticField( Properties props,
            boolean ignoreErrors ) throws GenericException {

        String keyName = null, param;
        Field f;
        Enumeration e =  props.keys();
        int i;

        while ( e.hasMoreElements() ) {

            keyName = null;
            param = null;

            try {
                keyName = (String) e.nextElement();

                // find last "." and key should start with a letter
                if (( (i = keyName.lastIndexOf(".")) >= 0 ) &&
                    (Character.isLetter(keyName.charAt(0))) ){
                    param = (String) props.get(keyName);
                    // Class.forName with one argument resolves through the class loader of
                    // ReflectUtil, not a caller-supplied one.
                    f = Class.forName(keyName.substring(0,i))
                        .getField(keyName.substring(i+1));
                    f.set(null, createObject(f.getType(),param));
                }
            } catch ( Throwable t ) {
                if ( ! ignoreErrors ) throw new GenericException( t );
            }
        }
    }

    /*
     * create Object data
     */
    static public Object createObject(Class type, String value)
        throws InstantiationException,IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {

        // Wrapper types such as Integer.class are not matched here and fall through to their
        // String constructor below. For boolean, any text other than "true" in any case gives
        // false. Bad numeric text throws NumberFormatException.
        if ( type.equals(boolean.class) ) {
            return new Boolean(value);
        } else if ( type.equals(byte.class) ) {
            return new Byte(value);
        } else if ( type.equals(char.class) ) {
            // Only the first character is kept. An empty string throws
            // StringIndexOutOfBoundsException.
            return new Character(value.charAt(0));
        } else if ( type.equals(short.class) ) {
            return new Short(value);
        } else if ( type.equals(int.class) ) {
            return new Integer(value);
        } else if ( type.equals(long.class) ) {
            return new Long(value);
        } else if ( type.equals(double.class) ) {
            return new Double(value);
        } else if ( type.equals(float.class) ) {
            return new Float(value);
        } else if ( type.equals(String.class) ) {
            return (Object) value;
        } else {
            // Any other type needs a public constructor taking one String.
            return type.getConstructor(
                            new Class[] { String.class } )
                    .newInstance(new Object[] {value });
        }
    }

    /**
     * get static field values of class as String
     */
    static public String[] getStaticValueStrings( Class cls )
            throws GenericException {

        try {
            // The list comes from a shared cache. It is cleared after copying so it holds no
            // entries when this returns.
            AryLst al = LibCache.getAryLstLCache( 0 );
            try {
                getStaticValueStrings( al, cls );
                String[] ret = new String[ al.size() ];
                al.toArray( ret );
                return ret;
            } finally {
                al.clear();
            }
        } catch ( Throwable e ) {
            throw new GenericException( e );
        }
    }

    /**
     * get static field values of class as String
     * and store to items of parameter List.
     */
    static public void getStaticValueStrings( List list, Class cls )
        throws GenericException {

        try {
            Field[] flds = cls.getFields();

            for ( int i = 0; i < flds.length; ++i ) {
                // A static field holding null fails on toString. Values added before that failure
                // stay in the list.
                if ( Modifier.isStatic(flds[i].getModifiers()) )
                    list.add(flds[i].get(null).toString() );
            }
        } catch ( Throwable e ) {
            throw new GenericException( e );
        }
    }

    /**
     * Logging friendly
     *
     * object to String
     */
    public static String toString(Object data) {
        try {
            StringWriter sw;
            writeFieldsTo(
                data,
                sw = new StringWriter(),
                "", " ");
            return sw.toString();
        } catch ( Exception e ) {
            // This fallback covers only Exceptions. A StackOverflowError from deep nesting passes
            // through.
            return "[" + data.getClass().getName() + "]";
        }
    }

    /**
     * fields of object to Writer
     *
     * Log style
     *
     * {indent}{name}[{class name of data}]  followed by
     * the public fields of data, one level deeper each.
     * Numbers, CharSequences and Booleans are written by toString
     *
     * @param data data object
     * @param sw   output stream
     * @param indentStr  first indent String
     * @param separateStr indent level
     */
    public static void writeFieldsTo(
        Object data, Writer sw,
        String indentStr, String separateStr)
        throws IOException, IllegalAccessException {

        // Starts with an empty name, so the first line reads like "[java.lang.Integer]  5".
        writeFieldsTo( "", data, sw, indentStr, separateStr);
    }

    /**
     * fields of object to Writer
     *
     * Log style
     *
     * {indent}{name}[{class name of data}]  followed by
     * the public fields of data, one level deeper each.
     * Numbers, CharSequences and Booleans are written by toString
     *
     *
     * @param objName setting name
     * @param data data object
     * @param sw   output stream
     * @param indentStr  first indent String
     * @param separateStr indent level
     */
    public static void writeFieldsTo(
        String objName, Object data, Writer sw,
        String indentStr, String separateStr)
        throws IOException, IllegalAccessException {

        if ( data == null )  {
            sw.write( indentStr );
            sw.write( objName );
            sw.write( "[ null ]\n" );
            return;
        }
        Class cls = data.getClass();
        Field fields[] = cls.getFields();

        sw.write( indentStr );
        sw.write( objName );
        sw.write( "[" );
        sw.write( cls.getName() );
        sw.write( "]  " );

        // array
        if ( cls.isArray() ) {
            int length;
            sw.write( "array length= " );
            // Each element gets the name with its index, as in "items(0)", and one more level of
            // indent.
            sw.write( String.valueOf( length = Array.getLength( data ) ) );
            for ( int i = 0; i < length; ++ i ) {
                writeFieldsTo(
                    new StrBuf(objName.length() + 32).
                        append(objName).append("(").append(i).append(")").toString(),
                    Array.get(data, i),
                    sw,
                    indentStr + separateStr, separateStr
                );
            }
        } else if ( data instanceof Number ||
                    data instanceof CharSequence ||
                    data instanceof Boolean) {
            // These values end the recursion. Any other object is expanded by its public fields,
            // static ones included.
            sw.write(data.toString());
            sw.write("\n");
        } else {
           for (int i = 0; i < fields.length; i++) {
               int modifier = fields[i].getModifiers();
               Object child = fields[i].get(data);
               Class  cls2 = fields[i].getType();

               sw.write("\n");
                // Each nested value adds one separateStr to the indent, and there is no depth
                // limit. An object that reaches itself through public fields recurses until the
                // stack runs out.
                writeFieldsTo(
                    fields[i].getName(), child, sw,
                    indentStr + separateStr, separateStr);
            }
        }
    }

    /**
     * get Object values of each field as ArrayList
     */
    public static ArrayList getMemberObjectArrayList( Object obj )
            throws GenericException {

        try {
            Field[]  fields = obj.getClass().getFields();
            ArrayList results = new ArrayList();

            for ( int i = 0; i < fields.length; ++i ) {
                int modifier = fields[i].getModifiers();
                results.add( fields[i].get( obj ) );
            }
            return results;
        } catch ( Throwable e ) {
            throw new GenericException( e );
        }
    }

    /**
     * get name String array of each field
     */
    public static String[] getFieldNames( Class c )
            throws GenericException {

        try {
            Field[] flds = c.getFields();
            String[] ret = new String[ flds.length ];
            for ( int i = 0; i < flds.length; ++i ) {
                ret[i] =  flds[i].getName() ;
            }
            return ret;
        } catch ( Throwable e ) {
            throw new GenericException( e );
        }
    }

    /**
     * extended Class.forName
     */
    public static Class getClass( String str )
            throws ClassNotFoundException {

        // Class.forName cannot resolve primitive names, so these are mapped here. "void" is not
        // among them.
        if ( "int".equals( str  ) )  {
            // int
            return int.class;
        } else if ( "long".equals( str  ) )  {
            // long
            return long.class;
        } else if ( "short".equals( str  ) )  {
            // short
            return short.class;
        } else if ( "char".equals( str  ) )  {
            // char
            return char.class;
        } else if ( "byte".equals( str  ) )  {
            // byte
            return byte.class;
        } else if ( "float".equals( str  ) ) {
            // float
            return float.class;
        } else if ( "double".equals( str  ) ) {
            // double
            return double.class;
        } else if ( "boolean".equals( str  ) ) {
            // boolean
            return boolean.class;
        }
        return Class.forName( str );
    }
}
