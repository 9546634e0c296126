/*
 * Runtime-retained annotation carrying a child element's tag name, readable through reflection.
 */
package com.minonix.iportal.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 表示该修饰的类型的属性是xml的子元素
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlElement {
	/**
	 * Required, because no default value is declared.
	 */
	String name();
}
