/*
 * Builds an XmlJavaMapping tree for a class by reflecting over its public fields and their
 * XmlElement and XmlAttribute annotations, reading the root element name from XmlRoot. Results are
 * cached per class name in a static map. Callers get a clone, so they can rename or reparent it
 * without touching the cached tree.
 */
package com.minonix.iportal.xml;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlParser {

	/**
	 * Keyed by fully qualified class name; holds the uncloned mapping for each class parsed so
	 * far.
	 */
	private static final Map<String, XmlJavaMapping> mapings = // Cache
	new HashMap<String, XmlJavaMapping>();

	private XmlJavaMapping parseMapping(Class<?> cls) {
		final String type = cls.getName();
		XmlJavaMapping mapping = mapings.get(type);
		if (mapping == null) { //此类从未解析过
			mapping = new XmlJavaMapping();
			Field[] fields = cls.getFields();
			XmlRoot root = cls.getAnnotation(XmlRoot.class);
			mapping.setRootName(root.name());
			mapping.setJavaType(type);
			// The lists are handed to the setters before being filled, which works because
			// XmlJavaMapping keeps an ArrayList as the same instance.
			List<XmlJavaMapping> attributes = new ArrayList<XmlJavaMapping>();
			mapping.setAttributes(attributes);
			List<XmlJavaMapping> children = new ArrayList<XmlJavaMapping>();
			mapping.setChildren(children);
			List<Field> selfs = new ArrayList<Field>();
			if (fields != null) {
				for (Field field : fields) {
					boolean simpleType = isBasic(field);
					// 针对每一个对应的注解进行不同的处理
					if (field.isAnnotationPresent(XmlElement.class)) {
						XmlElement annotation = field
								.getAnnotation(XmlElement.class);
						if (simpleType) {
							XmlJavaMapping simpleMapping = new XmlJavaMapping();
							simpleMapping.setJavaType(field.getType().getName());
							simpleMapping.setName(annotation.name()); // 属性名
							children.add(simpleMapping);
						} else if (isSelf()) {
							selfs.add(field);
						} else { // 非基本类型
							// Nested types are parsed recursively, and the child is named after
							// the Java field rather than the annotation name, unlike simple
							// children.
							XmlJavaMapping child = parseMapping(field.getType());
							child.setName(field.getName());
							child.setParent(mapping);
							children.add(child);
						}
					}

					if (field.isAnnotationPresent(XmlAttribute.class)) {
						XmlAttribute annotation = field
								.getAnnotation(XmlAttribute.class);
						// 只对基本类型进行处理
						if (!simpleType) {
							throw new RuntimeException();
						}
						XmlJavaMapping simpleMapping = new XmlJavaMapping();
						simpleMapping.setJavaType(field.getType().getName());
						simpleMapping.setName(annotation.name()); // 属性名
						attributes.add(simpleMapping);
					}
				}
			}
			// Self fields are added after the loop, so each clone copies the children collected up
			// to that point.
			for (Field field : selfs) {
				XmlJavaMapping clone = mapping.clone();
				clone.setName(field.getName());
				clone.setParent(mapping);
				children.add(clone);
			}
			mapings.put(type, mapping);
			return mapping.clone();
		} else { // 此类已经被解析过了
			return mapping.clone();
		}
	}

	private boolean isSelf() {
		return false;
	}

	private boolean isBasic(Field field) {
		return false;
	}

}
