package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.client.plotting.TimeBasedDataset;
import com.talnoro.ghviewer.wizard.PictureWizardPanel;
import com.talnoro.ghviewer.wizard.WizardPanel;
import com.talnoro.multiwaysplitpane.ObjectFactoryMgr;

import info.clearthought.layout.TableLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A wizard step that chooses whether a new component reuses an existing TimeBasedDataset or gets a
 * new one. The combo lists only the TimeBasedDataset entries among the component sources of the
 * OBJ_FACTORY_MGR context attribute. next() stores the chosen dataset, or null, as
 * SEL_COMPONENT_SOURCE. The next panel depends on that choice together with the createChart flag
 * given to the constructor.
 */
public class SelectDatasetPanel extends PictureWizardPanel implements ItemListener
{
	private JCheckBox m_useOld;
	private JLabel m_selLbl;
	private JComboBox m_datasets;
	/**
	 * When false, the checkbox starts checked and is disabled, so an existing dataset must be
	 * chosen.
	 */
	private boolean m_createChart = true;

	public SelectDatasetPanel(boolean createChart)
	{
		m_createChart = createChart;
	}

	public JPanel getContentPanel()
	{
		double[][] cells = {
				{8, -2, 8, -1, 8},
				{5, -2, 5, -2, 5}
		};

		m_useOld = new JCheckBox("Use existing dataset?",!m_createChart);
		m_useOld.addItemListener(this);
		m_useOld.setEnabled(m_createChart);

		ObjectFactoryMgr objMgr = (ObjectFactoryMgr) wizardContext.getAttribute("OBJ_FACTORY_MGR");

		m_datasets = new JComboBox();
		for (Iterator it = objMgr.getComponentSources().values().iterator() ;it.hasNext() ;)
		{
			try
			{
				// Component sources that are not TimeBasedDataset fail this cast and are skipped
				// by the empty catch.
				TimeBasedDataset ds = (TimeBasedDataset) it.next();
				m_datasets.addItem(new DatasetItem (ds));
			}
			catch (ClassCastException ex)
			{

			}
		}
		// The initial enabled state is set here because itemStateChanged only reacts to later
		// toggles.
		m_datasets.setEnabled(m_useOld.isSelected());

		JPanel panel = new JPanel (new TableLayout (cells));
		m_selLbl = new JLabel("Select dataset");
		panel.add(m_useOld, "1, 1, 3, 1");
		panel.add(m_selLbl, "1, 3");
		panel.add(m_datasets, "3, 3");

		panel.setBorder(new TitledBorder("Select dataset for new component"));

		return panel;
	}

	public void display()
	{

	}

	@Override
	public boolean hasNext()
	{
		return true;
	}

	@Override
	public boolean validateNext(List list)
	{
		// A new dataset always passes, while reuse needs a selection, so an empty combo with
		// createChart false blocks Next.
		return !m_useOld.isSelected() || m_datasets.getSelectedItem() != null;
	}

	@Override
	public WizardPanel next()
	{
		TimeBasedDataset tds = null;
		if (m_useOld.isSelected())
		{
			tds = ((DatasetItem) m_datasets.getSelectedItem()).ds;
			wizardContext.setAttribute("SEL_COMPONENT_SOURCE", tds);
		}
		else
		{
			// Writing null clears a dataset stored on an earlier pass if the user comes back and
			// unchecks the box.
			wizardContext.setAttribute("SEL_COMPONENT_SOURCE", null);
		}

		// New dataset for a chart goes to FilterWizardPanel, and an existing dataset for a
		// non-chart goes to RawDataTablePanel; existing-for-chart falls through to
		// NameWizardPanel.
		if (!m_useOld.isSelected() && m_createChart) {
			return new FilterWizardPanel();
		}
		else if (m_useOld.isSelected() && !m_createChart) {
			return new RawDataTablePanel();
		}
		return new NameWizardPanel();
	}

	@Override
	public boolean canFinish()
	{
		return false;
	}

	@Override
	public boolean validateFinish(List list)
	{
		return false;
	}

	@Override
	public void finish()
	{

	}

	public void itemStateChanged(ItemEvent e)
	{
		if (m_useOld.isSelected())
		{
			m_datasets.setEnabled(true);
			m_selLbl.setEnabled(true);
		}
		else
		{
			m_datasets.setEnabled(false);
			m_selLbl.setEnabled(false);
		}
	}

	private static class DatasetItem
	{
		TimeBasedDataset ds;

		public DatasetItem(TimeBasedDataset ds)
		{
			this.ds = ds;
		}

		public String toString()
		{
			// Gives the dataset's name as the combo entry text.
			return ds.getName();
		}

	}

}
