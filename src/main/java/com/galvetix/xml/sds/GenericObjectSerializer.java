/*
 * Fallback mapping for classes no other serializer accepts. toXML writes an "obj" element with one
 * child per public instance field, named after the field and built by the generator for the
 * field's declared type. fromXML creates an instance through the generator, then sets each public
 * instance field whose name a child element carries. Field values go back through the generator,
 * so the same serializer chain handles nested objects.
 */
package com.galvetix.xml.sds;

import com.galvetix.util.GenericException;
import com.galvetix.xml.DOMUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class GenericObjectSerializer implements ObjectSerializer {

	public boolean isSerializable(Class clazz) {
		return ! clazz.isPrimitive();
	}

	public Element toXML(Class clazz, Object obj
	 , String elementName, Document document, ObjectGenerator generator)
	 throws GenericException {
		
		if (obj == null) {
			Element element = document.createElement("null");
			element.setAttribute("name", elementName);
			return element;
		}
		
		Element element = document.createElement("obj");
		if (elementName != null) {
			element.setAttribute("name", elementName);
		}
		
		// getFields returns public fields only, inherited ones included; static fields are skipped
		// below so only per-instance state is written.
		Field[] fields = clazz.getFields();
		for (int i = 0; i < fields.length; i++) {
			int modifier = fields[i].getModifiers();
			if (Modifier.isStatic(modifier)) continue;
			
			String name = fields[i].getName();
			try {
				Object fieldObject = fields[i].get(obj);
				Element fieldElement = generator.toXML(fields[i].getType(), fieldObject, name, document);
				element.appendChild(fieldElement);
			} catch (Throwable t) {
				Dump.out.error("GenericObjectSerializer.toXML() can not encode field " + name);
				throw new GenericException("ObjectGenerator.toXML() can not encode field " + name, t);
			}
		}
		
		return element;
	}

 	public Object fromXML(Class clazz, Element element, ObjectGenerator generator) throws GenericException {
		if ("null".equals(element.getTagName())) {
			return null;
		}
		
		Object object = generator.createInstance(clazz);
		
		Element[] childElements = DOMUtil.getChildElements(element);
		
		for (int i = 0; i < childElements.length; i++) {
			try {
				String name = childElements[i].getAttribute("name");
				// A child without a name attribute can't be matched to a field; the DOM returns an
				// empty string for a missing attribute.
				if (name == null || name.length() <= 0) continue;
				
				Field field = clazz.getField(name);
				int modifier = field.getModifiers();
				if (Modifier.isStatic(modifier)) continue;
				
				Object value = generator.fromXML(field.getType(), childElements[i]);
				
				// A failure on one child, such as no public field of that name or a value of the
				// wrong type, is dropped, and that field keeps the value the new instance was
				// created with.
				field.set(object, value);
			} catch (Exception e) {}
		}
		
		return object;
	}
}
