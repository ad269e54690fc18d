package com.galvetix.lite;

import static org.junit.jupiter.api.Assertions.*;

import com.galvetix.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class AryLstTest {

	@Test
	void behavesAsAList() {
		AryLst l = new AryLst(1);
		for (String s : new String[] {"a", "b", "c", "b"})
			l.add(s);
		assertEquals(4, l.size);
		assertEquals("a,b,c,b", StringUtil.join(l, ","));
		assertTrue(l.remove("b"));
		assertEquals("c", l.remove(1));
		assertEquals(Arrays.asList("a", "b"), l);
		assertEquals(new ArrayList<Object>(l), l);
		assertEquals("a", l.removeFirst());
		assertArrayEquals(new String[] {"b"}, l.toArray(new String[0]));
		assertThrows(IndexOutOfBoundsException.class, () -> l.get(1));
		l.clear();
		assertTrue(l.isEmpty());
		assertNull(l.removeFirst());
	}

	@Test
	void identifyRSetLeavesHolesAndReusesThem() {
		IdentifyRSet s = new IdentifyRSet(2);
		String a = new String("x"), b = new String("x");
		s.setIfNotContains(a);
		s.setIfNotContains(b);
		s.setIfNotContains(a);
		assertEquals(2, s.objectCount());
		assertTrue(s.remove(a));
		assertEquals(2, s.referSize());
		s.setNew("y");
		assertEquals("y", s.getRefer()[0]);
	}

	@Test
	void lstFindsValuesBesideANullElement() {
		Lst l = new Lst();
		l.add(null);
		l.add("a");
		assertEquals(1, l.indexOf("a"));
		assertEquals(1, l.lastIndexOf("a"));
		assertTrue(l.remove(null));
		assertEquals(Arrays.asList("a"), new ArrayList<Object>(l));
	}

	@Test
	void primitiveListsGrowFromCapacityZero() {
		IntList i = new IntList(0);
		i.addInt(5);
		assertEquals(5, i.getInt(0));
		LongList l = new LongList(0);
		l.addLong(7);
		assertEquals(7L, l.getLong(0));
	}

	@Test
	void longListHashesLikeAListOfLongs() {
		HashSet<Object> set = new HashSet<Object>();
		set.add(Arrays.asList(3L, 4L));
		assertTrue(set.contains(new LongList(new long[] {3, 4})));
	}
}
