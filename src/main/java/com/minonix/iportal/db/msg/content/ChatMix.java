/*
 * Holds mixed-format chat content as an ordered list of items plus a Decoration describing the
 * bubble and border style. format walks the items in order and keeps track of the current font.
 * Each FontItem replaces that font, and each TextItem that reports canIgnoreFont inherits its
 * colour, format and size. getTextContent joins the text of all items in list order.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.mix.FontItem;
import com.minonix.iportal.db.msg.content.mix.Item;
import com.minonix.iportal.db.msg.content.mix.TextItem;

import java.util.List;

public class ChatMix {
	
	
	private Decoration decoration;
	
	private List<Item> items;
	
	//将字体格式统一（用于静态处理）
	public void format(){
		// Text before any FontItem falls back to this default of opaque black at size 12.
		FontItem currency = new FontItem();
		currency.setFontColor("#FF000000");
		currency.setSize(12);
		
		//这里要进行显示优化
		//主要是要对整体格式有个设定
	    //1,如果字体有特殊格式设置，就要按特殊的来
		//2,当字体没有特殊规则时，要按前序文本的规则来，如果没有前续文本，就按缺省的默认来
		//这里把默认设置为黑色，大小12号字
		for(Item item:items){
			if(item instanceof TextItem){
				TextItem textItem = (TextItem)item;
				// Only items that report canIgnoreFont are overwritten; others keep their own
				// styling.
				if(textItem.canIgnoreFont()){
					textItem.setColor(currency.getFontColor());
					textItem.setFormat(currency.getFormat());
					textItem.setSize(currency.getSize());
				}
			}
			
			if(item instanceof FontItem){
				// A FontItem only affects the items after it, because the current font is replaced
				// after the TextItem check.
				currency = (FontItem)item;
			}
		}
		
		
		
	}
	
	public void clean(){
		
		
		
	}
	
	public Decoration getDecoration() {
		return decoration;
	}

	public void setDecoration(Decoration decoration) {
		this.decoration = decoration;
	}

	public List<Item> getItems() {
		return items;
	}
	public void setItems(List<Item> items) {
		this.items = items;
	}
	
	/**
	 * Each item supplies its own text, and the pieces are appended in list order with no
	 * separator.
	 */
	public String getTextContent(){
		StringBuilder sb = new StringBuilder();
		for(Item item:items){
			sb.append(item.getTextContent());
		}
		return sb.toString();
	}
	
    /**
     * Visual styling for the whole message: bubble flag and colour, border visibility and corner
     * style, background colour and line spacing.
     */
    public static class Decoration{
		
        private boolean bubble;
        private boolean showBorder;
		private String borderCorner;
		private String bgColor;
		private String bubbleColor;
		private float lineSpacing;
		
		/**
		 * Intended values for borderCorner; the field itself accepts any string.
		 */
		public static final String BoderCorner_rightAngle = "rightAngle"; //直角边框
		public static final String BoderCorner_arc = "arc "; //圆角
		
		public boolean isBubble() {
			return bubble;
		}
		public void setBubble(boolean bubble) {
			this.bubble = bubble;
		}
		public boolean isShowBorder() {
			return showBorder;
		}
		public void setShowBorder(boolean showBorder) {
			this.showBorder = showBorder;
		}
		public String getBorderCorner() {
			return borderCorner;
		}
		public void setBorderCorner(String borderCorner) {
			this.borderCorner = borderCorner;
		}
		public String getBgColor() {
			return bgColor;
		}
		public void setBgColor(String bgColor) {
			this.bgColor = bgColor;
		}
		public String getBubbleColor() {
			return bubbleColor;
		}
		public void setBubbleColor(String bubbleColor) {
			this.bubbleColor = bubbleColor;
		}
		public float getLineSpacing() {
			return lineSpacing;
		}
		public void setLineSpacing(float lineSpacing) {
			this.lineSpacing = lineSpacing;
		}
		

	}

}
