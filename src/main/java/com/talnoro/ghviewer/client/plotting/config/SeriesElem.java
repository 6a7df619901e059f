/*
 * Leaf node for one series. Its user object is a SeriesDescItem chosen from a combo box filled
 * with the supported series, and getDescriptor unwraps it. setup builds the box once, selects
 * either the given series or the first entry, and stores the result. The node also listens to the
 * box, so each later selection replaces the user object and tooltip.
 */
package com.talnoro.ghviewer.client.plotting.config;

import com.talnoro.ghviewer.client.ImageLoader;
import com.talnoro.ghviewer.client.SeriesDesc;
import com.talnoro.ghviewer.client.SeriesDescItem;
import com.talnoro.ghviewer.client.SupportedSeries;
import com.talnoro.treemodel.DefaultGUINode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree node representing a series on a GHT TimeChart configuration.
 *
 */
public class SeriesElem extends DefaultGUINode implements ActionListener {
	private JComboBox m_box;
	private SupportedSeries m_suppSeries;

	public SeriesElem(SupportedSeries suppSeries) {
		this(null, suppSeries);
	}

	/**
	 * Create a SeriesElem for the specified series.
	 *
	 * @param series
	 *            The series to use.
	 */

	@SuppressWarnings("deprecation")
	public SeriesElem(SeriesDesc series, SupportedSeries suppSeries) {
		m_suppSeries = suppSeries;
		setIcon(ImageLoader.SERIES_ICON);
		setType("SERIES");

		setFunctionFlag (FUNCTION_DELETE,true);
		setFunctionActiveFlag (FUNCTION_DELETE,true
				);

		setup(series);
	}

	public SeriesDesc getDescriptor() {
		// The cast relies on setup and actionPerformed only ever storing SeriesDescItem values.
		SeriesDescItem si = (SeriesDescItem) getUserObject();
		return si.sd;
	}

	public void setup(SeriesDesc series) {
		if (m_box == null) {
			// create dropdown of selectable series, using an array copied from the supported series
			m_box = new JComboBox(m_suppSeries.getSupportedSeries().toArray());
			// Registered before any selection is made, so setup's own selection may also trigger
			// actionPerformed before setup stores the same values.
			m_box.addActionListener(this);
			setTreeCellEditor(new DefaultTreeCellEditor(getTree(), new DefaultTreeCellRenderer(), new DefaultCellEditor(m_box)));
		}

		SeriesDescItem si = null;

		if (series == null) {
			// Needs at least one supported series; AxisElem only generates a SeriesElem when that
			// list is non-empty.
			m_box.setSelectedIndex(0);
			si = (SeriesDescItem) m_box.getSelectedItem();
		} else {
			si = new SeriesDescItem(series);
			// The box changes its selection only if an equal item is listed, but the new item
			// becomes the user object either way.
			m_box.setSelectedItem(si);
		}
		setUserObject(si);
		setToolTip(si.sd.getLegendString());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		SeriesDescItem si = (SeriesDescItem) m_box.getSelectedItem();
		setUserObject(si);
		setToolTip(si.sd.getLegendString());
	}
}
