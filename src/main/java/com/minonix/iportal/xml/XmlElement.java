package com.minonix.iportal.xml;

/**
 * 表示该修饰的类型的属性是xml的子元素
 */
public @interface XmlElement {
	String name();
}
