/*
 * Shows a filter panel above a scrollable alert table and keeps the table current. A background
 * thread queries the database through AlertModel.createModel every five seconds, and each filter
 * change runs the same refresh. Each new model is handed to the Swing event thread, where the
 * table merges it into its rows or replaces them. Double-clicking a row opens a dialog for that
 * alert, and only the filter panel's settings are saved and restored through Config.
 */
package com.talnoro.ghviewer.client.alerts;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.client.DBPermissionMgr;
import com.talnoro.ghviewer.client.alerts.filter.AlertFilter;
import com.talnoro.ghviewer.client.alerts.filter.AlertFilterPanel;
import com.talnoro.ghviewer.client.alerts.filter.AlertFilterPanelListener;
import com.talnoro.ghviewer.client.alerts.filter.AlertTableFilter;
import com.talnoro.jdbc.IDbConnectionPool;

import info.clearthought.layout.TableLayout;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class AlertPanel extends JPanel implements AlertFilterPanelListener
{
	private static final Logger LOG = Logger.getLogger("ghviewer.client.alerts");

	private static final String				CONFIG_FILTER_PANEL	= "filterPanel";
	private static final String				CONFIG_ALERT_TABLE	= "alertTable";

	private AlertTable m_table;
	private AlertFilterPanel m_filterPanel;

	private IDbConnectionPool m_connectionPool;

	private UpdateThread m_updateThread;
	private AlertTableOptionHandler m_tableMenuOptionHandler;


	/**
	 * Order matters: the components must exist before layout and restore, and the filter is
	 * restored before the thread starts so that the periodic queries use the saved filter.
	 */
	public AlertPanel(IDbConnectionPool p_connectionPool, Config state )
	{
		X_createComponents(p_connectionPool);
		X_layoutGUI();
		restoreState(state);
		X_startGUIUpdaterThread();
	}

	private void X_createComponents (IDbConnectionPool p_connectionPool)
	{
		m_connectionPool = p_connectionPool;
		m_filterPanel	 = new AlertFilterPanel(p_connectionPool);

        // This first query runs on the constructing thread with the filter panel's default filter,
        // before any saved filter is restored.
        AlertTableModel model = new AlertTableModel (AlertModel.createModel(m_connectionPool, m_filterPanel.getAlertFilter()));

        int permissions = DBPermissionMgr.getPermissions(p_connectionPool);
		m_table			 = new AlertTable(model, permissions);

		m_tableMenuOptionHandler = new AlertTableOptionHandler(this, p_connectionPool);

		m_table.addMouseListener(new MouseAdapter()
		{
            public void mouseClicked(MouseEvent e)
            {
                if( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) )
                {
					// Column -1 is the model's convention for returning the row's whole Alert
					// rather than one cell value.
					int selectedRow = m_table.getSelectedRow();
					Alert alert = (Alert) m_table.getModel().getValueAt(selectedRow, -1);
					X_displayAlertDialog(alert);
                }
            }
		});
		m_filterPanel.addAlertFilterPanelListener(this);
	}

    private void X_displayAlertDialog(Alert p_alert)
    {
        AlertDisplayDialog.showDialog(this, p_alert, m_connectionPool);
    }

	public void filterChanged(AlertFilter filter)
	{
		refreshAlertTable();
	}


	public void dispose()
	{
		// The interrupt ends a sleep at once. Clearing the flag stops the loop at its next check
		// even if the interrupt arrives outside the sleep.
		m_updateThread.interrupt();
		m_updateThread.setContinue(false);
	}

	private void X_startGUIUpdaterThread()
	{
		m_updateThread = new UpdateThread();
		m_updateThread.start();
	}

	private void X_layoutGUI()
	{
		// The layout has one column that fills the width. Its rows are the filter panel at
		// preferred height, a 5-pixel gap, and the table taking the rest of the height, which is
		// why the table sits at cell 0,2.
		double	size[][] = {{ TableLayout.FILL }, { TableLayout.PREFERRED, 5, TableLayout.FILL}};
		setLayout(new TableLayout(size));

		add(m_filterPanel, "0,0");
		add(new JScrollPane(m_table), "0,2");

	}

	/**
	 * Update the alert table
	 */
	public synchronized void refreshAlertTable()
	{
		// This is synchronized because both the update thread and filter-change callbacks call it,
		// and the query runs on the calling thread.
		AlertTableFilter filter = m_filterPanel.getAlertFilter();
		AlertModel newModel = AlertModel.createModel(m_connectionPool, filter);
		// No model when no connection came free; the table keeps its rows until the next refresh.
		if (newModel == null)
		{
			return;
		}

		// Only the model swap is queued for the event thread; the row count below is read from the
		// new model on the calling thread.
		SwingUtilities.invokeLater(new TableModelUpdater(newModel));

		int numAlerts = newModel.getCount();
		m_filterPanel.setLastUpdate(System.currentTimeMillis(), numAlerts);
	}

	private class UpdateThread extends Thread
	{
		private boolean m_continue = true;

		public UpdateThread()
		{
			super("Alerts Table refresh thread");
		}

		public void setContinue(boolean b)
		{
			m_continue = b;
		}

		public void run()
		{
			LOG.log(Level.FINE,"Started Alert table refresh thread");

			// The five-second wait starts after each query ends, so a slow query stretches the
			// interval.
			while(m_continue)
			{
				refreshAlertTable();

				try
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException ignore)
				{
		            break;
				}
			}

			LOG.log(Level.FINE,"Exiting Alert table refresh thread");
		}
	}



	private class TableModelUpdater implements Runnable
	{
		private final AlertModel m_newModel;

		public TableModelUpdater(AlertModel newModel)
		{
			m_newModel = newModel;
		}

		public void run()
		{
			// A model that arrives while a Read checkbox is being edited is dropped, so the edit
			// is not disrupted; the next periodic refresh brings a fresh model.
			if (!m_table.isEditing())
			{
				m_table.setAlertModel(m_newModel);
			}
		}
	}

	public Config saveState()
	{
		Config config = new SimpleXMLConfig();
		Config temp;

		temp = m_filterPanel.saveState();
		temp.setName(CONFIG_FILTER_PANEL);
		config.addChild(temp);

		return config;
	}

	private void restoreState(Config config)
	{
		// A null config, or one with no filterPanel child, leaves the filter panel at its
		// defaults.
		if (config == null)
		{
			return;
		}

		Config temp;

		temp = config.getChild(CONFIG_FILTER_PANEL);
		if (temp != null)
		{
			m_filterPanel.restoreState(temp);
		}

	}


	public JTable getAlertTable()
	{
		return m_table;
	}
}
