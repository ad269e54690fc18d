/*
 * Converts Boolean objects and boolean primitives to and from DOM elements. toXML writes a "bool"
 * element holding the value's text, or a "null" element for a null value, and fromXML reverses
 * this by checking the tag name.
 */
package com.galvetix.xml.sds;

import com.galvetix.util.GenericException;
import com.galvetix.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class BooleanSerializer implements ObjectSerializer {

    /**
     * Filled lazily by isSerializable on first use and then reused for later calls.
     */
    static Class booleanClass;

    public boolean isSerializable(Class cls) {
        return cls.equals(booleanClass==null?(booleanClass=classForName("java.lang.Boolean")):booleanClass) ||
                cls.equals(boolean.class);
    }

    public Element toXML(Class cls, Object obj, String name,
                         Document root, ObjectGenerator generator) throws GenericException {

        if (obj == null) {
            Element curobj = root.createElement("null");
            curobj.setAttribute("name", name);
            return curobj;
        }
        else {
            Element curobj = root.createElement("bool");
            if (name != null) curobj.setAttribute("name", name);
            curobj.appendChild(root.createTextNode(obj.toString()));
            return curobj;
        }
    }

    public Object fromXML(Class cls, Element el,
                          ObjectGenerator generator) throws GenericException {
        if ("null".equals(el.getTagName())) return null;
        // Boolean(String) yields true only for "true" in any letter case, so any other text, such
        // as "yes", reads as false.
        return new Boolean(DOMUtil.getTextInElement(el));
    }

    /**
     * Turns the checked lookup failure into an unchecked NoClassDefFoundError that keeps the
     * cause, so it can be called inside conditional expressions without a try block.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }
}
