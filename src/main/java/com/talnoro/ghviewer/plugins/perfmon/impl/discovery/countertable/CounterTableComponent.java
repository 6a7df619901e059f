/*
 * A Swing table of counter elements that shows validity as an icon, lets the user toggle the
 * enabled and regex flags, and supports column sorting, selection, copy and paste. The model reads
 * from the sorted, de-duplicated event list built by CounterTableEventListPipelineFactory, and
 * every add, remove and selection lookup goes through that same list. List changes and changes in
 * the selected-row count are re-announced as property change events for outside listeners.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery.countertable;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;
import ca.odell.glazedlists.gui.AbstractTableComparatorChooser;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.ghviewer.plugins.perfmon.impl.discovery.CounterElement;
import com.talnoro.ghviewer.plugins.perfmon.impl.discovery.UIConstants;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;

import java.awt.Component;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

public final class CounterTableComponent extends JTable {

	private final EventList<CounterElement> m_eventList;

	public CounterTableComponent() {

		final SortedList<CounterElement> sortedList = CounterTableEventListPipelineFactory.createPipeline(null);

		// The three arrays line up by column: the bean property names read by reflection, the
		// localized header text, and which columns accept edits, here only enabled and regex.
		String[] fieldNames = new String[] { "valid", "enabled", "path", "regex" };
		String[] headerNames = new String[] { GHMessages.CounterTableComponent_valid, GHMessages.CounterTableComponent_enable, GHMessages.CounterTableComponent_counterPath, GHMessages.CounterTableComponent_useRegex };
		boolean[] writables = new boolean[] { false, true, false, true };

		final TableFormat<CounterElement> format = GlazedLists.tableFormat(CounterElement.class, fieldNames, headerNames, writables);
		setModel(new EventTableModel<>(sortedList, format));

		GeneralGUIUtils.registerDnDBindings(this, new GeneralGUIUtils.DnDType[] { GeneralGUIUtils.DnDType.Copy, GeneralGUIUtils.DnDType.Paste });
		setTransferHandler(new CounterTableTransferHandler());

		// Sorting is applied to the SortedList itself rather than through a JTable row sorter, so
		// view row indices equal list indices and getSelectedRows can index m_eventList directly.
		TableComparatorChooser.install(this, sortedList, AbstractTableComparatorChooser.SINGLE_COLUMN);

		getColumnModel().getColumn(0).setCellRenderer(new ValidColumnRenderer(this));

		m_eventList = sortedList;

		setListeners();

	}

	private void setListeners()
	{
		m_eventList.addListEventListener(new ListEventListener<CounterElement>() {

			@Override
			public void listChanged(final ListEvent<CounterElement> list) {
				// The old and new values always differ, so this fires on every list change,
				// including element edits reported by the observable layer.
				firePropertyChange("update", false, true);//$NON-NLS-1$
			}
		});

		getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			// Last reported selection count, starting at 0; firePropertyChange with equal int
			// values fires nothing, so only changes in the count are announced.
			private int oldValue;

			@Override
			public void valueChanged(final ListSelectionEvent e) {
				final int selectedRows = getSelectedRows().length;
				firePropertyChange("table_selection_changed", this.oldValue, selectedRows);//$NON-NLS-1$
				this.oldValue = selectedRows;
			}
		});

	}

	public Set<CounterElement> getSelectedCounters()
	{
		final Set<CounterElement> ret = new HashSet<>();
		for(final int row : getSelectedRows()) {
			ret.add(m_eventList.get(row));
		}
		return ret;
	}

	public Set<CounterElement> getCounters()
	{
		return new HashSet<>(m_eventList);
	}

	public void addCounter(final CounterElement e)
	{
		m_eventList.add(e);
		// The index is looked up after adding because the sorted list may place the element
		// anywhere; that row is then selected alone and scrolled to the centre.
		final int index = m_eventList.indexOf(e);

		getSelectionModel().setSelectionInterval(index, index);
		GeneralGUIUtils.scrollRowToCentre(this, index);
	}

	public void removeSelectedCounters()
	{
		final int[] rows = getSelectedRows();
		// Removing from the highest index down keeps the lower indices valid; for selected rows
		// {1,3,4} the removal order is 4, 3, 1.
		Arrays.sort(rows);
		for(int i = rows.length - 1; i >= 0; i--) {
			m_eventList.remove(rows[i]);
		}

		final int size = m_eventList.size();
		if(rows.length == 0 || size == 0) {
			return;
		}

		// Reselects at the highest removed index, or at the last row if that index now lies past
		// the end: with 7 rows and {1,3,4} removed, size is 4, so row 3 is selected.
		final int row = rows[rows.length - 1];
		if(row < size) {
			getSelectionModel().addSelectionInterval(row, row);
		} else if(row >= size) {
			getSelectionModel().addSelectionInterval((size - 1), (size - 1));
		}

	}

	/**
	 * Draws the valid and invalid states through the table's default Icon renderer, and any other
	 * state as an empty icon cell.
	 */
	private static final class ValidColumnRenderer implements TableCellRenderer {

		private final TableCellRenderer m_defaultIconRenderer;

		public ValidColumnRenderer(JTable table) {
			this.m_defaultIconRenderer = table.getDefaultRenderer(Icon.class);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, final int row, final int column) {

			switch ((CounterElement.ValidState) value) {
			case Valid:
				return m_defaultIconRenderer.getTableCellRendererComponent(table, UIConstants.ICON_VALID, isSelected, hasFocus, row, column);
			case Invalid:
				return m_defaultIconRenderer.getTableCellRendererComponent(table, UIConstants.ICON_INVALID, isSelected, hasFocus, row, column);
			default:
				break;
			}

			return m_defaultIconRenderer.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
		}
	}
}
