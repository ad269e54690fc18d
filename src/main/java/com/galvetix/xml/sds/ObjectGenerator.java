/*
 * Dispatches values to serializers by class: the first serializer in the list whose isSerializable
 * accepts the class converts it, and GenericObjectSerializer takes any class none of them accepts.
 * Serializers call back into this generator for nested values, so one call walks a whole object
 * graph. The list is read and filled under its own lock, which the nested calls re-enter on the
 * same thread.
 */
package com.galvetix.xml.sds;

import com.galvetix.util.GenericException;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ObjectGenerator {

	protected ArrayList vecSerializer = new ArrayList();
	protected ObjectSerializer defaultSerializer;

	public ObjectGenerator() {
		loadSerializer();
	}
	
	/**
	 * List order is lookup order, so when two serializers accept the same class the earlier one
	 * wins.
	 */
	protected void loadSerializer() {
		synchronized(vecSerializer) {
			vecSerializer.add(new BooleanSerializer());
			vecSerializer.add(new NumberSerializer());
			vecSerializer.add(new StringSerializer());
			vecSerializer.add(new ArraySerializer());
			defaultSerializer = new GenericObjectSerializer();
		}
	}
	
	public Element toXML(Class clazz, Object obj, String elementName, Document document) throws GenericException {
		synchronized(vecSerializer) {
			int size = vecSerializer.size();
			for (int i = 0; i < size; i++) {
				ObjectSerializer o = (ObjectSerializer) vecSerializer.get(i);
				if (o.isSerializable(clazz)) {
					return o.toXML(clazz, obj, elementName, document, this);
				}
			}
			return defaultSerializer.toXML(clazz, obj, elementName, document, this);
		}
	}
	
	public Object createInstance(Class clazz) throws GenericException {
		try {
			// Class.newInstance needs an accessible no-argument constructor; any failure becomes a
			// GenericException.
			Object object = clazz.newInstance();
			return object;
		} catch (Exception e) {
			throw new GenericException("can not create an instance of" + clazz, e);
		}
	}
	
 	public Object fromXML(Class clazz, Element element) throws GenericException {
 		if (element == null) return null;
 		
		synchronized(vecSerializer) {
			int size = vecSerializer.size();
			for (int i = 0; i < size; i++) {
				ObjectSerializer o = (ObjectSerializer) vecSerializer.get(i);
				if (o.isSerializable(clazz)) {
					return o.fromXML(clazz, element, this);
				}
			}
			return defaultSerializer.fromXML(clazz, element, this);
		}
	}
}
