package org.mozilla.javascript.tools.debugger.downloaded;

import javax.swing.tree.TreeModel;

/**
 * 一颗树节点拥有多个属性 树节点label用来表示树的第一列值，columnValue用来表示树的第二列，以此类推
 * columnName用来表示列标题
 * 
 */
public interface TreeTableModel extends TreeModel {
	/**
	 * 返回节点所对应的value（注意，树节点对应的value不一定等于树节点上的label，比如JsObject） 返回节点第0列对应的值
	 */
	public Object getValueAt(Object node, int column);

	/**
	 * 设置第node行第column列的值
	 * 
	 * @param aValue
	 * @param node
	 * @param column
	 */
	public void setValueAt(Object aValue, Object node, int column);

	/**
	 * 返回列数
	 * 
	 * @return
	 */
	public int getColumnCount();

	/**
	 * 返回第column的网格值的name String,即列名
	 * 
	 * @param column
	 * @return
	 */
	public String getColumnName(int column);

	/**
	 * 设置该单元格是不是可修改的，可通过改变column来实现哪些可修改哪些不可修改 返回第node行第column列的可编辑性
	 * 
	 * @param node
	 * @param column
	 * @return
	 */
	public boolean isCellEditable(Object node, int column);

	public Class getColumnClass(int column);
}
