package com.galvetix.util.proptool;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PropertiesTemplateLoaderTest {

	@Test
	void loadsATemplateAndChecksValues() throws Exception {
		Properties t = new Properties();
		t.load(new StringReader("_title=SIP\n"
				+ "1.type=section\n1.caption=Ports\n"
				+ "2.type=number\n2.key=net.sip.port.local\n2.caption=SIP port\n2.default=5060\n2.min=1\n2.max=65535\n"
				+ "3.type=select\n3.key=net.upnp.use\n3.caption=UPnP\n3.options=Yes, No\n3.values=true,false\n"
				+ "4.type=password\n4.key=userdir.password\n4.caption=Password\n4.maxlength=8\n"
				+ "6.type=text\n6.key=after.gap\n"));
		PropertyInfo[] pia = PropertiesTemplateLoader.load(t);

		assertEquals(4, pia.length, "entries stop at the first missing number");
		assertFalse(pia[0].hasValue());
		assertEquals("Ports", pia[0].strCaption);
		assertEquals(NumberPropertyInfo.TYPE, pia[1].getType());
		assertEquals("5060", pia[1].getDefault());
		assertEquals("", pia[1].getProperty("comment"));
		assertEquals("5070", pia[1].toValue("05070", new Properties()));
		PropWrongValueException e = assertThrows(PropWrongValueException.class, () -> pia[1].toValue("70000", new Properties()));
		assertTrue(e.getMessage().startsWith("SIP port"));
		assertThrows(PropWrongValueException.class, () -> pia[1].toValue("x", new Properties()));
		assertArrayEquals(new String[] {"Yes", "No"}, ((SelectPropertyInfo) pia[2]).getOptions());
		assertEquals("false", pia[2].toValue("false", new Properties()));
		assertThrows(PropWrongValueException.class, () -> pia[2].toValue("maybe", new Properties()));
		assertEquals(8, ((TextPropertyInfo) pia[3]).getMaxLength());
		assertThrows(PropWrongValueException.class, () -> pia[3].toValue("123456789", new Properties()));
		assertEquals(2, PropToolUtils.getIndexByKey(pia, "net.upnp.use"));
	}
}
