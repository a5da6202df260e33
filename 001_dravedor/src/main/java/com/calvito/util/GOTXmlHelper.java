/*
 * Helpers for model XML whose root GOT holds one group element per entity type, with entity
 * elements inside. One helper parses a file to that root, one climbs from any nested node to its
 * entity element, and one builds an empty root with every group present.
 */
package com.calvito.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * GOT模型文档工具：模型文档根节点GOT下按实体类型分组存放实体节点（GOT/Tables/Table等）
 */
public class GOTXmlHelper {

	/** 读取模型文件的GOT根节点 */
	public static Element loadGOTElement(File gotFile) {
		try {
			return new SAXReader().read(gotFile).getRootElement();
		} catch (DocumentException e) {
			throw new ERPException(String.format("模型文件解析错误：%s", gotFile.getName()), e);
		}
	}

	/** 节点所属的实体节点 */
	public static Element getEntityElement(Element node) {
		// Climbs until the element's great-grandparent is null, that is, to depth two below the
		// root. From GOT/Tables/Table/Columns/Column this stops at Table. A node at the root or
		// group level is returned unchanged.
		Element entity = node;
		while (entity.getParent() != null && entity.getParent().getParent() != null
				&& entity.getParent().getParent().getParent() != null) {
			entity = entity.getParent();
		}
		return entity;
	}

	/** 空的GOT根节点，各实体类型分组节点齐全 */
	public static Element obtainGOTElement() {
		Element gotElement = DocumentHelper.createDocument().addElement("GOT");
		// Drops the first two characters of each entity type's XPath to get the group element
		// name.
		EntityType.stream().forEach(entityType -> gotElement.addElement(entityType.getEntityTypeXPath().substring(2)));
		return gotElement;
	}
}
