package com.galvetix.xml.sds;

import com.galvetix.util.GenericException;
import com.galvetix.xml.DOMUtil;

import java.lang.reflect.Array;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maps any array type to an "ary" element whose child elements hold the items in index order.
 */
class ArraySerializer implements ObjectSerializer {
	
	public boolean isSerializable(Class clazz) {
		return clazz.isArray();
	}
	
	public Element toXML(Class clazz, Object obj
	 , String elementName, Document document, ObjectGenerator generator)
	 throws GenericException {
		if (obj == null) {
			Element element = document.createElement("null");
			element.setAttribute("name", elementName);
			return element;
		}
		
		Element element = document.createElement("ary");
		if (elementName != null) {
			element.setAttribute("name", elementName);
		}
		
		Class componentType = clazz.getComponentType();
		
		int length = Array.getLength(obj);
		for (int i = 0; i < length; i++) {
			Element childElement = null;
			// Primitive items are dispatched by the declared component type. Object items are
			// dispatched by their runtime class, so a subclass instance is written with its own
			// public fields.
			if (componentType.isPrimitive()) {
				childElement = generator.toXML(componentType, Array.get(obj, i), null, document);
				element.appendChild(childElement);
			} else {
				Object objectInArray = Array.get(obj, i);
				if (objectInArray == null) {
					// A null item is written as an unnamed "null" element, so its slot is kept and
					// indices still line up when read back.
					childElement = document.createElement("null");
				} else {
					childElement = generator.toXML(objectInArray.getClass(), objectInArray, null, document);
				}
				element.appendChild(childElement);
			}
		}
		
		return element;
	}
	
 	public Object fromXML(Class clazz, Element element, ObjectGenerator generator)
	 throws GenericException {
		if ("null".equals(element.getTagName())) {
			return null;
		}
		
		Element[] childElements = DOMUtil.getChildElements(element);
		
		Class componentType = clazz.getComponentType();
		// The array length is the number of child elements. Each child is read back as the
		// declared component type.
		Object array = Array.newInstance(componentType, childElements.length);
		
		for (int i = 0; i < childElements.length; i++) {
			Object component = generator.fromXML(componentType, childElements[i]);
			Array.set(array, i, component);
		}
		
		return array;
	}
}
