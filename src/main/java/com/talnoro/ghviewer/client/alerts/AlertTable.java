/*
 * Displays alerts through a TableSorter wrapped around an AlertTableModel, so the JTable's own
 * model is the sorter while new data goes to the wrapped model via setAlertModel. Rows are
 * coloured by cleared state and alert level. The Read column shows a centred checkbox that is
 * disabled without the write permission bit, and the date columns print a formatted time, or
 * "active" when the value is null.
 */
package com.talnoro.ghviewer.client.alerts;

import com.talnoro.ghviewer.DateFormatFactory;
import com.talnoro.ghviewer.api.AlertLevelEnum;
import com.talnoro.ghviewer.client.DBPermissionMgr;
import com.talnoro.utils.genericGUI.table.TableSorter;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class AlertTable extends JTable
{
	private final AlertTableModel m_alertTableModel;
	private final TableSorter m_tableSorter;
	private final boolean m_readOnly_rulesalertstatus;

	public AlertTable(AlertTableModel model, int p_permissions)
	{
		// super.setModel installs the sorter, so every getModel() call in this class goes through
		// it rather than straight to AlertTableModel.
		m_tableSorter = new TableSorter(model, getTableHeader());
		// read-only unless the rules/alert status permission bit is set
		m_readOnly_rulesalertstatus = ((p_permissions & DBPermissionMgr.FLAG_RULESALERTSTATUS_WRITE) == 0x00);

		super.setModel (m_tableSorter);
		m_alertTableModel	= model;
		setRowHeight(20);

		getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		X_setCellProperties();
	}

	public Component prepareRenderer(
			TableCellRenderer renderer,
			int row,
			int column)
	{
		// Column -1 yields the row's Alert. The colours are applied after super.prepareRenderer so
		// that they override the renderer's own.
		Alert alert =  (Alert) getModel().getValueAt(row, -1);
		Component comp		= super.prepareRenderer(renderer, row, column);

		if( alert != null)
		{
			X_updateColors(alert, comp, isCellSelected(row,column));
		}
		else
			System.err.println("ALERT IS NULL prepareRenderer");

		return comp;
	}

	public Component prepareEditor(
			TableCellEditor editor,
			int row,
			int column)
	{
		Alert alert = (Alert) getModel().getValueAt(row, -1);
		Component comp = super.prepareEditor ( editor, row, column );
		// The editor component gets the same row colours as the renderer, so a cell keeps its look
		// while being edited.
		X_updateColors(alert, comp, isCellSelected(row,column));
		return comp;
	}

	private void X_setCellProperties()
	{
		TableColumnModel columnModel = getColumnModel();

		// The model constants work as column-model indexes here because the columns were just
		// created in model order.
		columnModel.getColumn(AlertTableModel.COLUMN_READ).setCellRenderer( new AlertTableCellRenderer() );
		JCheckBox acknowledgeCB = new JCheckBox();
		acknowledgeCB.setEnabled(!m_readOnly_rulesalertstatus);
		columnModel.getColumn(AlertTableModel.COLUMN_READ).setCellEditor( new AlertTableAcknowledgeCellEditor(acknowledgeCB));
		columnModel.getColumn(AlertTableModel.COLUMN_CREATED).setCellRenderer( new DateRenderer());
		columnModel.getColumn(AlertTableModel.COLUMN_CLEARED).setCellRenderer( new DateRenderer());

		// With auto-resize off, the preferred widths below stay as set, and the table scrolls
		// sideways instead of squeezing its columns.
		setAutoResizeMode( javax.swing.JTable.AUTO_RESIZE_OFF  );

		int colCount = columnModel.getColumnCount();
		for(int i=0;i<colCount;i++)
		{
			columnModel.getColumn(i).setPreferredWidth(m_alertTableModel.getPreferredColumnWidth(i));
		}
	}

	private void X_updateColors(Alert alert, Component comp, boolean p_isSelected)
	{
		// Selected cells keep the selection colours the renderer gave them.
		if( p_isSelected )
			return;

		// A cleared alert is green whatever its level. Otherwise HIGH shows white on red, MEDIUM
		// orange, LOW yellow, and any other level white.
		if( alert.getClearedTime()!= 0 )
		{
			comp.setForeground(Color.black);
			comp.setBackground(Color.green);
		}
		else
		{
			if( alert.getLevel().equals(AlertLevelEnum.HIGH) )
			{
				comp.setForeground(Color.white);
				comp.setBackground(Color.red);
			}
			else if( alert.getLevel().equals(AlertLevelEnum.MEDIUM) )
			{
				comp.setForeground(Color.black);
				comp.setBackground(Color.orange);
			}
			else if( alert.getLevel().equals(AlertLevelEnum.LOW) )
			{
				comp.setForeground(Color.black);
				comp.setBackground(Color.yellow);
			}
			else
			{
				comp.setForeground(Color.black);
				comp.setBackground(Color.white);
			}
		}
	}

	private class AlertTableAcknowledgeCellEditor extends DefaultCellEditor
	{
		public AlertTableAcknowledgeCellEditor(JCheckBox acknowledge)
		{
			super( acknowledge );
		    acknowledge.setOpaque(false);
		}

		public Component getTableCellEditorComponent(
				JTable table,
				Object value,
				boolean isSelected,
				int row,
				int column)
		{

			// The super call loads the cell value into the checkbox (editorComponent). It is then
			// centred in a gapless panel, and because it is non-opaque the row colour shows
			// through.
			super.getTableCellEditorComponent( table, value, isSelected, row, column );

			JPanel component = new JPanel( new FlowLayout(FlowLayout.CENTER, 0,0) );
			component.add(editorComponent);

			return component;
		}
	}
	
	private  class AlertTableCellRenderer extends DefaultTableCellRenderer 
	{
		public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			JComponent component = this;

			Alert alert =  (Alert) AlertTable.this.getModel().getValueAt(row, -1);
			if( alert != null)
			{
				// The view column is converted so the checkbox still lands in the Read column
				// after the user drags columns into another order.
				int icolumn = AlertTable.this.convertColumnIndexToModel( column );
				if( icolumn == AlertTableModel.COLUMN_READ )
				{
					// A new panel and checkbox are built on every paint. The box mirrors
					// isAcknowledged and is disabled when read-only, and prepareRenderer later
					// recolours the panel.
					component 	  = new JPanel( new FlowLayout(FlowLayout.CENTER, 0,0) );
					component.setBackground(getBackground());
					JCheckBox cb = new JCheckBox();
					cb.setSelected(alert.isAcknowledged());
					cb.setEnabled(!m_readOnly_rulesalertstatus);
					cb.setOpaque(false);
					component.add( cb );
				}
			}
			else
			{
				System.err.println("ALERT IS NULL: row" + row );
			}
			return component;
		}
	}
	
	static class DateRenderer extends DefaultTableCellRenderer
	{
		/**
		 * One formatter, time before day, is shared by every DateRenderer.
		 */
		private static final SimpleDateFormat m_dateFormatter = DateFormatFactory.getFormatter("HH:mm:ss dd-MMM-yyyy");
		public DateRenderer() 
		{  
		    super();
		}
		
		public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column)
		{
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			JLabel label = (JLabel)comp;
			// The table model returns null when the alert's time is 0, so the Cleared cell of an
			// uncleared alert reads active.
			if (value != null)
			{
				label.setText(m_dateFormatter.format((Date)value));
			}
			else
			{
				label.setText("active");
			}
			return label;
		}
	}


	/**
	 * The table model decides whether to merge the new rows or replace them.
	 */
	public void setAlertModel(AlertModel p_alertModel)
	{
		m_alertTableModel.setAlertModel(p_alertModel);
	}
}
