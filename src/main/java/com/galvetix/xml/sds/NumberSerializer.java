package com.galvetix.xml.sds;

import com.galvetix.util.GenericException;
import com.galvetix.xml.DOMUtil;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles the numeric primitives, their wrappers, BigInteger and BigDecimal, written as "num" text
 * elements. The declared class chooses the parser on the way back.
 */
class NumberSerializer implements ObjectSerializer {

	NumberSerializer() {
	}

	public boolean isSerializable(Class clazz) {
		if (Number.class.isAssignableFrom(clazz)) return true;
		return clazz.equals(Integer.TYPE) || clazz.equals(Long.TYPE) || clazz.equals(Short.TYPE)
				|| clazz.equals(Byte.TYPE) || clazz.equals(Float.TYPE) || clazz.equals(Double.TYPE);
	}

	public Element toXML(Class clazz, Object obj
	 , String elementName, Document document, ObjectGenerator generator)
	 throws GenericException {
		if (obj == null) {
			Element element = document.createElement("null");
			element.setAttribute("name", elementName);
			return element;
		}
		Element element = document.createElement("num");
		if (elementName != null) {
			element.setAttribute("name", elementName);
		}
		element.appendChild(document.createTextNode(obj.toString()));
		return element;
	}

	public Object fromXML(Class clazz, Element element, ObjectGenerator generator) throws GenericException {
		if ("null".equals(element.getTagName())) {
			return null;
		}
		String text = DOMUtil.getTextInElement(element).trim();
		try {
			if (clazz.equals(Integer.class) || clazz.equals(Integer.TYPE)) return Integer.valueOf(text);
			if (clazz.equals(Long.class) || clazz.equals(Long.TYPE)) return Long.valueOf(text);
			if (clazz.equals(Short.class) || clazz.equals(Short.TYPE)) return Short.valueOf(text);
			if (clazz.equals(Byte.class) || clazz.equals(Byte.TYPE)) return Byte.valueOf(text);
			if (clazz.equals(Float.class) || clazz.equals(Float.TYPE)) return Float.valueOf(text);
			if (clazz.equals(Double.class) || clazz.equals(Double.TYPE)) return Double.valueOf(text);
			if (clazz.equals(BigInteger.class)) return new BigInteger(text);
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			throw new GenericException("not a number: " + text, e);
		}
	}
}
