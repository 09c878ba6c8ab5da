/*
 * Writes one value to a properties file and one to an XML file in a temporary folder, then reads
 * both back with separate PorpertyUtil instances. This shows that the written files can be read
 * back on their own.
 */
package com.privaria.project.flashgame4.updateUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PorpertyUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writtenValuesReadBack() throws Exception {
		File prop = new File(folder.getRoot(), "a.properties");
		File xml = new File(folder.getRoot(), "a.xml");
		// The two-path constructor names the files that the setters write; the no-argument
		// instances below only read streams.
		PorpertyUtil util = new PorpertyUtil(prop.getPath(), xml.getPath());
		util.setProperties("server", "http://127.0.0.1/");
		util.setPropToXML("game", "10004");
		assertEquals("http://127.0.0.1/", new PorpertyUtil().getProperties(new FileInputStream(prop), "server"));
		// Values come back in the order the keys were asked for, and a key missing from the XML,
		// such as "none", reads as an empty string.
		assertArrayEquals(new String[] { "10004", "" },
				new PorpertyUtil().getproFromXML(new FileInputStream(xml), new String[] { "game", "none" }));
	}
}
