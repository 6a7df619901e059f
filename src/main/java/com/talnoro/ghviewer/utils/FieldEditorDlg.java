package com.talnoro.ghviewer.utils;

import com.talnoro.ghviewer.api.gui.IComponentFactory;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * A dialog that creates an editor for entering values corresponding to a group
 * of named fields.
 */
public class FieldEditorDlg extends AbstractFieldEditorDlg {

	/**
	 * Construct an editor with the specified list of fields in the order in
	 * which they are to be displayed in the UI.
	 * 
	 * @param p_owner
	 *            the owner component
	 * @param p_fieldNames
	 *            the fields names
	 * @param p_fieldTypes
	 *            the data types for each field
	 * @param p_factory
	 *            the component factory
	 */
	public FieldEditorDlg(Component p_owner, String[] p_fieldNames, int[] p_fieldTypes, IComponentFactory p_factory) {
		super(p_owner, p_fieldNames, p_fieldTypes, p_factory);
	}

	/**
	 * Build the Data entry panel that is to be used in this editor.
	 * 
	 * @return the data panel reference
	 */
	@Override
	protected JPanel buildDataPanel() {
		// Each field uses two rows, a 5px gap and then a preferred-height row, so field i lands in
		// row 2i+1.
		double[] rows = new double[m_fieldNames.length * 2];
		JLabel[] labels = new JLabel[m_fieldNames.length];

		for (int i = 0; i < m_fieldNames.length; i++) {
			rows[i * 2] = 5;
			rows[i * 2 + 1] = TableLayout.PREFERRED;
			labels[i] = new JLabel(m_fieldNames[i]);
		}

		// The columns are a 5px margin, the label, an 8px gap, the field filling the remaining
		// width, and a 5px margin.
		double[][] cells = { { 5, TableLayout.PREFERRED, 8, TableLayout.FILL, 5 }, rows };
		JPanel dataPanel = new JPanel(new TableLayout(cells));

		// Get the data fields to add
		Dimension componentSize = new Dimension(200, 20);
		for (int i = 0; i < m_fieldNames.length; i++) {
			dataPanel.add(labels[i], "1," + (2 * i + 1));
			JTextComponent f = getDataField(m_fieldNames[i]);
			// Every field is given the same 200x20 preferred size.
			f.setPreferredSize(componentSize);
			dataPanel.add(f, "3," + (2 * i + 1));
		}

		return (dataPanel);
	}
}
