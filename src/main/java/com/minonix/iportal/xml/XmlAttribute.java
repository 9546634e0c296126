package com.minonix.iportal.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 表示该修饰的类型的属性不是xml的子元素，而是xml元素的属性
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlAttribute {
	/** 属性名 */
	String name();
}
