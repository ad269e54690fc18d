/*
 * Maps Boolean and primitive boolean values to a "bool" element holding the value's text, and back
 * again, with a "null" element standing for a null reference.
 */
package com.galvetix.xml.sds;

import com.galvetix.util.GenericException;
import com.galvetix.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class BooleanSerializer implements ObjectSerializer {
	
	BooleanSerializer() {
	}
	
	public boolean isSerializable(Class clazz) {
		return clazz.equals(Boolean.class) || clazz.equals(Boolean.TYPE);
	}
	
	public Element toXML(Class clazz, Object obj
	 , String elementName, Document document, ObjectGenerator generator)
	 throws GenericException {
		if (obj == null) {
			Element element = document.createElement("null");
			element.setAttribute("name", elementName);
			return element;
		}
		Element element = document.createElement("bool");
		if (elementName != null) {
			element.setAttribute("name", elementName);
		}
		// Boolean.toString gives "true" or "false", which is the text fromXML reads back.
		element.appendChild(document.createTextNode(obj.toString()));
		
		return element;
	}
	
 	public Object fromXML(Class clazz, Element element, ObjectGenerator generator) throws GenericException {
		if ("null".equals(element.getTagName())) {
			return null;
		}
		// The Boolean(String) constructor yields true only for "true" in any letter case; any
		// other text gives false.
		return new Boolean(DOMUtil.getTextInElement(element));
	}
}
