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
					// Names an item class other than the declared one, for fromXML.
					if (objectInArray.getClass() != componentType) {
						childElement.setAttribute("cls", objectInArray.getClass().getName());
					}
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
		// declared component type, or as the value class (text, number, boolean, date) that its
		// "cls" attribute names; other classes are not built from the name given in the input.
		Object array = Array.newInstance(componentType, childElements.length);
		
		for (int i = 0; i < childElements.length; i++) {
			Class itemType = componentType;
			String cls = childElements[i].getAttribute("cls");
			if (cls.length() > 0) {
				try {
					Class c = Class.forName(cls, false, ArraySerializer.class.getClassLoader());
					if (componentType.isAssignableFrom(c) && (c == String.class || c == Boolean.class || c == Character.class
							|| Number.class.isAssignableFrom(c) || java.util.Date.class.isAssignableFrom(c))) {
						itemType = c;
					}
				} catch (ClassNotFoundException e) {}
			}
			Object component = generator.fromXML(itemType, childElements[i]);
			Array.set(array, i, component);
		}
		
		return array;
	}
}
