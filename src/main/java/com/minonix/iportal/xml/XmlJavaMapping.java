/*
 * Describes one node of a mapping between an XML structure and a Java type: its name, root element
 * name and Java type name, its attribute and child mappings, and a link to its parent. A node with
 * no parent counts as the root. XmlParser builds these trees and hands out clones of cached ones.
 */
package com.minonix.iportal.xml;

import com.minonix.iportal.util.SeuLogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Xml与Java结构型之间的对应关系。
 * 
 */
public class XmlJavaMapping implements Cloneable {

	private String name;
	private String rootName;
	private String javaType;

	private ArrayList<XmlJavaMapping> attributes;
	private ArrayList<XmlJavaMapping> children;
	private XmlJavaMapping parent;

	public String getName() {
		return name;
	}

	public boolean isRoot() {
		return parent == null;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<XmlJavaMapping> getChildren() {
		return children;
	}

	/**
	 * An ArrayList is kept as the same instance, so later additions by the caller show up here;
	 * any other list is copied.
	 */
	public void setChildren(List<XmlJavaMapping> children) {
		if (children instanceof ArrayList<?>) {
			this.children = (ArrayList<XmlJavaMapping>) children;
		} else {
			this.children = new ArrayList<>(children);
		}
	}

	public String getJavaType() {
		return javaType;
	}

	public void setJavaType(String javaType) {
		this.javaType = javaType;
	}

	public XmlJavaMapping getParent() {
		return parent;
	}

	public void setParent(XmlJavaMapping parent) {
		this.parent = parent;
	}

	public String getRootName() {
		return rootName;
	}

	public void setRootName(String rootName) {
		this.rootName = rootName;
	}

	public List<XmlJavaMapping> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<XmlJavaMapping> attributes) {
		if (attributes instanceof ArrayList<?>) {
			this.attributes = (ArrayList<XmlJavaMapping>) attributes;
		} else {
			this.attributes = new ArrayList<>(attributes);
		}
	}

	@Override
	public XmlJavaMapping clone() {
		XmlJavaMapping clone = null;
		try {
			clone = (XmlJavaMapping) super.clone();
			// 根节点没有父节点
			clone.parent = parent == null ? null : parent.clone();
			// ArrayList.clone is shallow, so the new lists hold the same child and attribute
			// objects as the source.
			clone.children = (ArrayList<XmlJavaMapping>) children.clone();
			clone.attributes = (ArrayList<XmlJavaMapping>) attributes.clone();
		} catch (CloneNotSupportedException e) {
			SeuLogUtil.error(e);
			e.printStackTrace();
		}
		return clone;
	}

}
