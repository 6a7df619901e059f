/*
 * Displays the rules table model through a TableSorter, which is bound to the header and becomes
 * the JTable's own model, and lets several rows be selected so the panel can act on them together.
 * Column 0 gets its own renderer and editor, which both draw a centered checkbox for the rule's
 * disabled flag; in read-only mode that checkbox is disabled. The original model is kept only to
 * supply preferred column widths.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.utils.genericGUI.table.TableSorter;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public class GHRulesTable extends JTable {
	
	private final GHRulesTableModel m_ruleTableModel;
	private final TableSorter m_tableSorter;
	private final boolean m_readOnly_rulesconfig;
	
	public GHRulesTable(GHRulesTableModel p_model, boolean p_readOnly) {
		m_readOnly_rulesconfig = p_readOnly;
		// The sorter wraps the model, so row indexes handed to the table's model are those of the
		// sorter.
		m_tableSorter = new TableSorter(p_model, getTableHeader());
		super.setModel(m_tableSorter);
		m_ruleTableModel = p_model;
		setRowHeight(20);
		getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		X_setCellProperties();
	}

 
	private void X_setCellProperties() {
		TableColumnModel columnModel = this.getColumnModel();
		columnModel.getColumn(0).setCellRenderer(new RuleTableDisableRenderer());
		JCheckBox disabledCB = new JCheckBox();
		// In read-only mode the editor's checkbox is disabled, so the disabled flag cannot be
		// toggled even though the model reports column 0 as editable.
		disabledCB.setEnabled(!m_readOnly_rulesconfig);
		columnModel.getColumn(0).setCellEditor(new RuleTableDisabledCellEditor(disabledCB));
		
		this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		int maxColumns = columnModel.getColumnCount();
		for (int i = 0; i < maxColumns; i++) {
			columnModel.getColumn(i).setPreferredWidth(m_ruleTableModel.getPreferredColumnWidth(i));
		}
	}
	
	
	private class RuleTableDisabledCellEditor extends DefaultCellEditor {
		
		public RuleTableDisabledCellEditor (JCheckBox disabled) {
			super(disabled);
			disabled.setOpaque(false);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// first call the superclass to create the correct component
			super.getTableCellEditorComponent(table, value, isSelected, row, column);
			// Wrapping the checkbox in a gapless centered FlowLayout panel centres it within the
			// cell, matching the renderer; a new panel is built for each edit.
			JPanel component = new JPanel (new FlowLayout(FlowLayout.CENTER, 0, 0));
			component.add(editorComponent); // just add this component
			return component;
		}
	}
	
	
	private class RuleTableDisableRenderer extends DefaultTableCellRenderer {
		
		public RuleTableDisableRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			JComponent component = this;
			
			// Reads the disabled flag from the table's model at this row and model column 0; if
			// the flag is null, the plain label is returned.
			Boolean isDisabled = (Boolean) GHRulesTable.this.getModel().getValueAt(row, 0);
			
			if (isDisabled != null) {
				int modelIndex = GHRulesTable.this.convertColumnIndexToModel(column);
				
				// Only model column 0 is drawn as a checkbox panel; the label's background is
				// copied onto it so the selection highlight still shows.
				if (modelIndex == 0) {
					component = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
					component.setBackground(this.getBackground());
					JCheckBox cb = new JCheckBox();
					cb.setSelected(isDisabled);
					cb.setEnabled(!m_readOnly_rulesconfig);
					cb.setOpaque(false);
					component.add(cb);
				}
			}
			return component;
		}
	}
}
