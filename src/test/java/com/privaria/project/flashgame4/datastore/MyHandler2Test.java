/*
 * Parses XML strings with MyHandler2, using the same namespace-aware SAX factory as CustomMade. It
 * checks the sensor list and the nested view table that the handler builds, and which exception
 * each malformed input raises.
 */
package com.privaria.project.flashgame4.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.SAXParseException;

public class MyHandler2Test {

	private static MyHandler2 parse(String xml) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		MyHandler2 handler = new MyHandler2();
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes()), handler);
		return handler;
	}

	@Test
	public void buildsNestedViewsAndSensors() throws Exception {
		// Feedback "on" reads as true and "maybe" as false. The second view's buttons leave the
		// position and size out.
		MyHandler2 h = parse("<ui><sensor_list style=\"2\"><sensor action=\"left\" key=\"37\" feedback=\"on\"/>"
				+ "<sensor action=\"right\" key=\"39\" feedback=\"maybe\"/></sensor_list>"
				+ "<view_table num=\"2\"><view id=\"1\" bg=\"a.png\" orientation=\"landscape\">"
				+ "<button id=\"5\" x=\"1\" y=\"2\" width=\"3\" height=\"4\" type=\"key\"/></view>"
				+ "<view id=\"2\"><button id=\"6\" bg=\"b.png\" press=\"c.png\"/><button id=\"7\"/></view></view_table></ui>");
		SensorListData sensors = h.getSensorListDate();
		assertEquals(2, sensors.getStyle());
		assertEquals(2, sensors.size());
		assertEquals(37, sensors.get(0).getKey());
		assertTrue(sensors.get(0).isFeedback());
		assertEquals(false, sensors.get(1).isFeedback());
		viewtabledata table = h.getViewTableData();
		assertEquals(2, table.size());
		assertEquals("landscape", table.get(0).orientation);
		buttondata b = table.get(0).get(0);
		assertEquals("5 1 2 3 4 key", b.getid() + " " + b.getx() + " " + b.gety() + " " + b.getwidth() + " " + b.getheight() + " " + b.gettype());
		assertEquals(2, table.get(1).size());
		assertEquals("c.png", table.get(1).get(0).press);
		// Without a view_table the table is null, which is the case that makes CustomMade finish.
		assertNull(parse("<ui/>").getViewTableData());
	}

	@Test
	public void malformedInputThrows() {
		// The unclosed view is a syntax error raised by the parser itself.
		assertThrows(SAXParseException.class, () -> parse("<view_table><view></view_table>"));
		// A non-numeric coordinate fails with NumberFormatException, and a view outside a
		// view_table fails with NullPointerException.
		assertThrows(NumberFormatException.class, () -> parse("<view_table><view><button x=\"left\"/></view></view_table>"));
		assertThrows(NullPointerException.class, () -> parse("<view><button id=\"1\"/></view>"));
	}
}
