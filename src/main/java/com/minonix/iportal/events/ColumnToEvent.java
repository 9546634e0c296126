/*
 * Event carrying either a single column or a list of columns, depending on which constructor built
 * it.
 */
package com.minonix.iportal.events;

import com.minonix.iportal.db.news.Column;

import java.util.ArrayList;

public class ColumnToEvent {
	public Column column;
	/**
	 * Starts as an empty list, so the single-column constructor leaves it empty rather than null.
	 * The list constructor leaves column null.
	 */
	private ArrayList<Column> horColumns = new ArrayList<Column>();

	public ColumnToEvent(Column column) {
		this.column = column;
	}

	public ColumnToEvent(ArrayList<Column> horColumns) {
		this.horColumns = horColumns;
	}

	public ArrayList<Column> getHorColumns() {
		return horColumns;
	}

	public void setHorColumns(ArrayList<Column> horColumns) {
		this.horColumns = horColumns;
	}
}
