package com.galvetix.xml.sds;

import static org.junit.jupiter.api.Assertions.*;

import com.galvetix.xml.DOMUtil;

import java.io.ByteArrayInputStream;
import java.sql.Time;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ObjectGeneratorTest {

	public static class Rec {
		public int port;
		public Long count;
		public String name;
		public boolean active;
		public double[] rates;
		public Rec next;
		public String none;
		public Time start;
		public Object[] items;
	}

	@Test
	void turnsAnObjectIntoXmlAndBack() throws Exception {
		Rec r = new Rec();
		r.port = 5060;
		r.count = 12345678901L;
		r.name = "sv <1> & co";
		r.active = true;
		r.rates = new double[] {0.5, 2};
		r.next = new Rec();
		r.next.name = "inner";
		r.start = new Time(1234567000L);
		r.items = new Object[] {"x", 7, 8L, true, null};

		ObjectGenerator gen = new ObjectGenerator();
		Document doc = DOMUtil.createDocument();
		Element root = gen.toXML(Rec.class, r, "rec", doc);
		doc.appendChild(root);
		byte[] xml = DOMUtil.toByteArray(root, "UTF-8", false);
		Rec back = (Rec) gen.fromXML(Rec.class, DOMUtil.read(new ByteArrayInputStream(xml)));

		assertEquals(5060, back.port);
		assertEquals(Long.valueOf(12345678901L), back.count);
		assertEquals("sv <1> & co", back.name);
		assertTrue(back.active);
		assertArrayEquals(new double[] {0.5, 2}, back.rates);
		assertEquals("inner", back.next.name);
		assertNull(back.next.next);
		assertNull(back.none);
		assertEquals(r.start, back.start);
		assertArrayEquals(r.items, back.items);
	}
}
