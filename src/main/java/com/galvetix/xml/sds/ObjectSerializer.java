/*
 * Contract for one family of classes: isSerializable picks the serializer, then toXML and fromXML
 * convert, calling the generator for nested values.
 */
package com.galvetix.xml.sds;

import com.galvetix.util.GenericException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ObjectSerializer {
	
	public boolean isSerializable(Class clazz);
	
	public Element toXML(Class clazz, Object obj
	 , String elementName, Document document, ObjectGenerator generator)
	 throws GenericException;
	
 	public Object fromXML(Class clazz, Element element, ObjectGenerator generator) throws GenericException;
}
