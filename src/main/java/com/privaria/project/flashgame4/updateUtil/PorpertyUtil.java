package com.privaria.project.flashgame4.updateUtil;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PorpertyUtil {
	private InputStream is;
	private OutputStream os;
	private String propPath = "";
	private String xmlPath = "";
	/**
	 * Every call shares one Properties object, so keys loaded or set earlier stay in it and are
	 * written out again by setProperties and setPropToXML.
	 */
	private Properties prop = new Properties();

	public PorpertyUtil() throws Exception {
	}

	/**
	 * @param propPath 属性文件路径, setProperties 写入
	 * @param xmlPath XML文件路径, setPropToXML 写入
	 */
	public PorpertyUtil(String propPath, String xmlPath) {
		this.propPath = propPath;
		this.xmlPath = xmlPath;
	}

	/**
	 * 取得属性文件中的值
	 * 
	 * @param is 输入流
	 * @param key 键
	 * @return 属性对应的值
	 * @throws Exception
	 *             异常
	 */
	public String getProperties(InputStream is, String key) throws Exception {

		// Properties.load leaves the stream open, so the caller still owns it.
		prop.load(is);

		return prop.getProperty(key);
	}

	/**
	 * 取得属性文件中的值
	 * 
	 * @param is 输入流
	 * @param key 键组合
	 * @return 属性对应的值
	 * @throws Exception
	 *             异常
	 */
	public String[] getproFromXML(InputStream is, String[] key) throws Exception {

		prop.loadFromXML(is);
		for (int i = 0; i < key.length; i++) {
			// The caller's array is overwritten in place: each key becomes its value, or "" when
			// the key is absent.
			key[i] = prop.getProperty(key[i], "");
		}
		is.close();
		return key;
	}

	/**
	 * 设置属性文件中的值
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            值
	 * @throws Exception
	 *             异常
	 */
	public void setProperties(String key, String value) throws Exception {

		// The file is truncated and rewritten with every property held, not only this key.
		os = new FileOutputStream(propPath);
		prop.setProperty(key, value);
		prop.store(os, "prop comment");
		os.close();
	}

	/**
	 * 设置XML文件中的值
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            值
	 * @throws Exception
	 *             异常
	 */
	public void setPropToXML(String key, String value) throws Exception {
		os = new FileOutputStream(xmlPath);
		prop.setProperty(key, value);
		prop.setProperty(key, value);
		prop.storeToXML(os, "xml comment", "UTF-8");
		os.close();
	}
}
