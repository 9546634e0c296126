package com.minonix.iportal.xml;

/**
 * 类上有该修饰，表示这个类作为xml最外层标签，
 * 其属性表示了下一级的子节点、文本节点和属性
 * <pre>
 * 1、如果字段是包含内部元素的子元素，则在该字段上加上{@link com.minonix.iportal.xml.XmlElement}
 * 2、如果字段是简单元素，则在该字段上加上{@link com.minonix.iportal.xml.XmlAttribute}
 * </pre>
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface XmlRoot {
	/** 标签名字 */
	String name();
}
