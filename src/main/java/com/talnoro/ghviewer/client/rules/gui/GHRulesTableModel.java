/*
 * Serves as the rules table's model without holding any rows of its own: each call fetches
 * GHRuleConfigLoader's defined rule names and indexes into them, so rows follow the loader's name
 * order and changes appear once a table event is fired. It has three columns (disabled flag, name
 * and a summary of the conditions), and the extra column -1 returns the GHRule itself for the
 * panel's actions. Only the disabled column is editable, and setValueAt writes that change back
 * through the loader.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.ghviewer.rules.GHRule;
import com.talnoro.ghviewer.rules.GHRuleCondition;
import com.talnoro.ghviewer.rules.GHRuleConfigLoader;

import java.util.Iterator;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class GHRulesTableModel extends AbstractTableModel {
	
	private static final int COLUMN_DISABLED = 0;
	private static final int COLUMN_NAME = 1;
	private static final int COLUMN_CONDITION_SUMMARY = 2;
	
	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public int getRowCount() {
		return GHRuleConfigLoader.getDefinedRuleNames().size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The names are converted to an array on every call, and the row index picks one; an index
		// at or beyond getRowCount() falls outside that array.
		String name = (String)GHRuleConfigLoader.getDefinedRuleNames().toArray()[rowIndex];
		GHRule rule = GHRuleConfigLoader.getRule(name);
		// If no rule is found for the name, every column reads as null.
		if (rule != null) {
			switch (columnIndex) {
			case COLUMN_DISABLED: return new Boolean(rule.isDisabled());
			case COLUMN_NAME: return rule.getName();
			case COLUMN_CONDITION_SUMMARY:
				// Trigger conditions are joined with " AND ": conditions A and B give "A AND B",
				// and a rule without conditions gives an empty string.
				String conditionsSummary = "";
				boolean firstCondition = true;
				Iterator itr = rule.getTriggerConditions().iterator();
				while(itr.hasNext()) {
					if (!firstCondition) {
						conditionsSummary += " AND ";
					}
					GHRuleCondition condition = (GHRuleCondition)itr.next();
					conditionsSummary += condition.toString();
					firstCondition = false;
				}
				return conditionsSummary;
			case -1: return rule;
			default:
			}
		}
		return null;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case COLUMN_DISABLED: return "Disabled";
		case COLUMN_NAME: return "Name";
		case COLUMN_CONDITION_SUMMARY: return "Conditions Summary";
		default: return null;
		}
	}
	
	public GHRule getRuleAtRow(int p_index) {
		String name = (String)GHRuleConfigLoader.getDefinedRuleNames().toArray()[p_index];
		return GHRuleConfigLoader.getRule(name);
	}
	
	public int getPreferredColumnWidth(int column) {
		switch (column) {
		// Widths are in pixels; any unknown column gets 100.
		case COLUMN_DISABLED: return 50;
		case COLUMN_NAME: return 100;
		case COLUMN_CONDITION_SUMMARY: return 300;
		default: return 100;
		}
	}
	
	@Override
	public void setValueAt(Object aValue, int row, int column) {
		GHRule rule = getRuleAtRow(row);
		// Only the disabled column of an existing rule is changed and stored, but a change event
		// for that cell is fired in every case.
		if (column == COLUMN_DISABLED && rule != null) {
			rule.setIsDisabled((Boolean) aValue);
			GHRuleConfigLoader.storeRule(rule);
		}
		TableModelEvent event = new TableModelEvent(this, row, row, column);
		this.fireTableChanged(event);
	}
	
	@Override
	public boolean isCellEditable(int row, int column) {
		if (column == COLUMN_DISABLED) {
			return true;
		} else {
			return false;
		}
	}
}
