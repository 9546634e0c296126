/*
 * Turns a chat message written as XML into a ChatMix of display items, walking only the direct
 * children of the root element in document order. Text nodes become text items split on line
 * breaks. The br, font, a, img, line, icon and location elements each add one matching item, while
 * a decoration element replaces the message's styling. Attribute values come through
 * getXmlAttribute, and numbers through parseInt and parseFloat, which fall back to defaults. If
 * parsing fails anywhere, domParser retries with a fixed notice message instead.
 */
package com.minonix.iportal.xml;

import com.minonix.iportal.db.msg.content.ChatMix;
import com.minonix.iportal.db.msg.content.mix.BrItem;
import com.minonix.iportal.db.msg.content.mix.FontItem;
import com.minonix.iportal.db.msg.content.mix.IconItem;
import com.minonix.iportal.db.msg.content.mix.ImageItem;
import com.minonix.iportal.db.msg.content.mix.Item;
import com.minonix.iportal.db.msg.content.mix.LineItem;
import com.minonix.iportal.db.msg.content.mix.LinkItem;
import com.minonix.iportal.db.msg.content.mix.LocationItem;
import com.minonix.iportal.db.msg.content.mix.TextItem;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Dom {

	/**
	 * A null from a failed parse is replaced by the parse of a fixed notice message. A parse fails
	 * on malformed XML, a bad URL escape or an unparsable lineSpacing.
	 */
	public ChatMix domParser(String text) {
		ChatMix chatMix = parse(text);
		if (chatMix == null) {
			String txt = "<xml><font size=\"14\" format=\"\" fontColor=\"#FFFF0000\"/>不可识别的消息</xml>";
			chatMix = parse(txt);
		}
		return chatMix;
	}

	/**
	 * Any exception inside the parse is logged and turns the whole result into null, so one bad
	 * child discards the items already collected.
	 */
	private ChatMix parse(String text) {
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(
					text.getBytes(Charset.forName("UTF-8")));
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// 禁止DOCTYPE声明，防止外部实体注入
			try {
				// With this feature, a document carrying a DOCTYPE fails to parse and ends in the
				// fallback message; a parser that rejects the feature keeps its default settings.
				factory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持该特性时沿用默认配置
			}
			DocumentBuilder build = factory.newDocumentBuilder();
			Document doc = build.parse(input);
			// 获取元素
			Element root = doc.getDocumentElement();
			// getChildNodes gives only direct children, so elements nested inside font or other
			// children are not walked, apart from the text an a element collects.
			NodeList nodes = root.getChildNodes();
			ChatMix mix = new ChatMix();
			// Default styling, used unless a decoration child replaces it.
			ChatMix.Decoration decoration = new ChatMix.Decoration();
			decoration.setBubble(true);
			decoration.setBorderCorner("rightAngle");
			mix.setDecoration(decoration);
			List<Item> items = new ArrayList<Item>();
			mix.setItems(items);
			// Children are handled in document order, so the items list keeps the order of the
			// message.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// 如果是纯文本
				if (node instanceof Text) {
					String context = node.getTextContent();
					// CRLF is turned into LF before lone CR is, so a Windows line end yields one
					// break instead of two.
					context = context.replaceAll("\\r\\n", "\n");
					context = context.replaceAll("\\r", "\n");
					// Limit -1 keeps trailing empty pieces: "a\nb\n" gives a, b and an empty
					// piece, producing text a, break, text b, break.
					String[] splits = context.split("\\n", -1);
					TextItem textItem = new TextItem();
					// The first piece is added even when empty. URLDecoder turns '+' into a space,
					// and a malformed percent escape throws, which fails the whole parse.
					textItem.setText(URLDecoder.decode(splits[0], "utf-8"));
					items.add(textItem);
					for (int j = 1; j < splits.length; j++) {
						BrItem br = new BrItem();
						items.add(br);
						TextItem splitItem = new TextItem();
						// An empty piece after a break adds only the break, so two line ends in a
						// row give two breaks with no text between them.
						if (splits[j].length() != 0) {
							splitItem.setText(URLDecoder.decode(splits[j], "utf-8"));
							items.add(splitItem);
						}
					}
				}

				// Text nodes are named "#text", so they match none of the element names below.
				if (node.getNodeName().equals("br")) {
					BrItem br = new BrItem();
					items.add(br);
				}
				if (node.getNodeName().equals("decoration")) {
					// The new decoration starts from the Decoration defaults, not from the bubble
					// and rightAngle settings applied above.
					ChatMix.Decoration nodeDecoration = new ChatMix.Decoration();
					mix.setDecoration(nodeDecoration);
					nodeDecoration.setBgColor(getXmlAttribute(node, "bgColor",
							nodeDecoration.getBgColor()));
					nodeDecoration.setBorderCorner(getXmlAttribute(node,
							"borderCorner", nodeDecoration.getBorderCorner()));
					// showBorder is true only for the exact value "true", while bubble stays true
					// unless it is given some other non-empty value.
					nodeDecoration.setShowBorder("true".equals(getXmlAttribute(
							node, "showBorder", null)));
					nodeDecoration.setBubble("true".equals(getXmlAttribute(node,
							"bubble", "true")));
					nodeDecoration.setBubbleColor(getXmlAttribute(node,
							"bubbleColor", null));
					// Uses Float.parseFloat directly, so a non-numeric lineSpacing throws and the
					// whole message falls back; an absent or empty value gives 0.
					nodeDecoration.setLineSpacing(Float
							.parseFloat(getXmlAttribute(node, "lineSpacing",
									"0")));
				}
				if (node.getNodeName().equals("font")) {
					FontItem fontItem = new FontItem();
					fontItem.setFormat(getXmlAttribute(node, "format",
							fontItem.getFormat()));
					// An absent size keeps the item's own size by round-tripping it through a
					// string; a non-integer such as "abc" is logged and gives 12.
					fontItem.setSize(parseInt(
							getXmlAttribute(node, "size", fontItem.getSize()
									+ ""), 12));
					fontItem.setFontColor(getXmlAttribute(node, "fontColor",
							fontItem.getFontColor()));
					items.add(fontItem);
				}
				if (node.getNodeName().equals("a")) {
					LinkItem link = new LinkItem();
					link.setFormat(getXmlAttribute(node, "format",
							link.getFormat()));
					link.setSize(parseInt(
							getXmlAttribute(node, "size", link.getSize() + ""),
							12));
					link.setColor(getXmlAttribute(node, "fontColor",
							link.getColor()));
					link.setHref(getXmlAttribute(node, "href", null));
					// getTextContent joins all text inside the element, including nested elements,
					// and this text is not URL-decoded the way plain text is.
					link.setText(node.getTextContent());
					items.add(link);
				}
				if (node.getNodeName().equals("img")) {
					ImageItem image = new ImageItem();
					image.setFormat(getXmlAttribute(node, "format",
							image.getFormat()));
					image.setSrc(getXmlAttribute(node, "src", null));
					image.setResId(getXmlAttribute(node, "resId", null));
					// Missing or non-integer dimensions become 0.
					image.setSrcHeight(parseInt(
							getXmlAttribute(node, "height", null), 0));
					image.setSrcWidth(parseInt(
							getXmlAttribute(node, "width", null), 0));
					image.setThumbHeight(parseInt(
							getXmlAttribute(node, "thumbHeight", null), 0));
					image.setThumbResId(getXmlAttribute(node, "thumbResId",
							null));
					image.setThumbSrc(getXmlAttribute(node, "thumbSrc", null));
					image.setThumbWidth(parseInt(
							getXmlAttribute(node, "thumbWidth", null), 0));
					items.add(image);
				}
				if (node.getNodeName().equals("line")) {
					LineItem line = new LineItem();
					items.add(line);
				}
				if (node.getNodeName().equals("icon")) {
					IconItem icon = new IconItem();
					icon.setHeight(parseInt(
							getXmlAttribute(node, "height", null), 0));
					icon.setEmbed(getXmlAttribute(node, "embed", null));
					icon.setFormat(getXmlAttribute(node, "format", null));
					icon.setWidth(parseInt(
							getXmlAttribute(node, "width", null), 0));
					icon.setSrc(getXmlAttribute(node, "src", null));
					icon.setResId(getXmlAttribute(node, "resId", null));
					items.add(icon);
				}
				if(node.getNodeName().equals("location")){
					LocationItem location = new LocationItem();
					// Reads attributes named with capital X and Y; missing or non-numeric
					// coordinates and scale become 0.
					location.setX(parseFloat(getXmlAttribute(node, "X", null),0));
					location.setY(parseFloat(getXmlAttribute(node, "Y", null),0));
					location.setAddress(getXmlAttribute(node, "address", null));
					location.setScale(parseFloat(getXmlAttribute(node, "scale", null),0));
					items.add(location);
				}
				
			}
			// Called once, after every child has been turned into items.
			mix.format();
			return mix;
		} catch (Exception e) {
			SeuLogUtil.error(e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the parsed value, or the given default when the string is null or not a number;
	 * failures are logged, not thrown.
	 */
	private float parseFloat(String string, float defaultFloat) {
		if (string != null) {
			try {
				defaultFloat = Float.valueOf(string);
			} catch (NumberFormatException e) {
				SeuLogUtil.error(e);
			}
		}
		return defaultFloat;
	}

	/**
	 * Works like parseFloat but for ints: "42" gives 42, while null or "4.2" gives the default.
	 */
	private int parseInt(String string, int defaultInt) {
		if (string != null) {
			try {
				defaultInt = Integer.valueOf(string);
			} catch (NumberFormatException e) {
				SeuLogUtil.error(e);
			}
		}
		return defaultInt;
	}

	/**
	 * Returns the default when the node has no attribute map (as with text nodes), lacks the
	 * attribute, or has it with an empty value, so empty attributes count as absent.
	 */
	private String getXmlAttribute(Node node, String name, String defaultValue) {
		NamedNodeMap attrs = node.getAttributes();
		if (attrs != null) {
			Node attr = attrs.getNamedItem(name);
			if (attr != null) {
				String value = attr.getTextContent();
				if (value != null && value.length() != 0) {
					defaultValue = value;
				}
			}
		}

		return defaultValue;
	}
	/**
	 * Small element tree: each SElement holds its child elements, BlockElement adds no members,
	 * and Line adds an integer size.
	 */
	class SElement{
		List<SElement> elements;
	}
	class Line extends BlockElement{
		int size;
	}
	class BlockElement extends SElement{
		
	}

}
