/*
 * Loads log4j settings from a properties file, with the working-path and suffix markers filled in,
 * and applies them. Each resulting category is then pushed into the static setter of the class
 * that has the same name. The current category is kept in a static field that callers can read or
 * replace.
 */
package com.galvetix.util;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 *
 * <pre>
 * デバッグ用出力ユーティリティ
 * </pre>
 *
 */
public class Dump {

    /**
     * The category is named after this class, and its Class object is cached in dumpClass. That
     * field has no initializer, so the value stored here is kept.
     */
    static Category out =
            Category.getInstance((Dump.dumpClass == null ? (Dump.dumpClass = classForName("com.galvetix.util.Dump"))
                    : Dump.dumpClass).getName());

    public static void setCategory(Category out) {

        Dump.out = out;

    }

    public static Category getCategory() {

        return out;

    }

    public static Logger getLogger() {

        // A stored Logger is returned as is. Any other category is swapped for the Logger with the
        // same name.
        return out instanceof Logger ? (Logger) out : Logger.getLogger(out.getName());

    }

    public static void load(String file, String workPath) {

        load(file, workPath,
                (dumpClass == null ? (dumpClass = classForName("com.galvetix.util.Dump")) : dumpClass).getClassLoader());

    }

    public static void load(String file, String workPath, ClassLoader cl) {

        // An empty suffix replaces the %FILE_SUFFIX% marker.
        load(file, workPath, "", cl);

    }

    public static void load(String file, String workPath, String suffix, ClassLoader cl) {

        try {
            FileInputStream fis = new FileInputStream(file);
            java.util.Properties prop = new java.util.Properties();
            try {
                prop.load(fis);
            } finally {
                // Closing in finally releases the file even when parsing throws.
                fis.close();
            }
            // Backslashes in workPath become forward slashes, so C:\logs is inserted as C:/logs.
            Util.replaceValueString(prop, "%WORK_PATH%", StringUtil.replace(workPath, "\\", "/"));
            Util.replaceValueString(prop, "%FILE_SUFFIX%", suffix);
            load(prop, cl);
        } catch (Exception e) {
            // Failures are only printed, and the log4j configuration is left unchanged.
            e.printStackTrace();
        }

    }

    /**
     * Configures log4j from prop, then hands every configured category to the class of the same
     * name (its setCategory(Category) or setLogger(Logger)).
     */
    public static void load(java.util.Properties prop, ClassLoader cl) {

        org.apache.log4j.PropertyConfigurator.configure(prop);

        // hand every configured category to the class of the same name
        Class[] pt = new Class[] {categoryClass == null ? (categoryClass =
                classForName("org.apache.log4j.Category")) : categoryClass};
        Enumeration e = Category.getCurrentCategories();
        while (e.hasMoreElements()) {

            Category cat = (Category)e.nextElement();

            try {

                // A category with no matching class fails here and is skipped.
                Class c = Class.forName(cat.getName(), false, cl);
                Method m;
                try {
                    m = c.getMethod("setCategory", pt);
                } catch (NoSuchMethodException nsm) {
                    m = c.getMethod("setLogger", new Class[] {Logger.class});
                }
                // The null target means the setter must be static.
                m.invoke(null, new Object[] {cat});

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    static Class dumpClass;

    static Class categoryClass;

    static Class classForName(String cn) {

        try {
            return Class.forName(cn);
        } catch (java.lang.ClassNotFoundException e) {
            // The checked exception is rethrown as an Error so static initializers can call this.
            throw new NoClassDefFoundError(e.getMessage());
        }

    }

}
