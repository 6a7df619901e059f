/*
 * Connects a right-click popup menu to an AlertPanel's alert table and turns the chosen menu
 * option into database updates on the selected alerts. The constructor registers this object as
 * the menu's listener and attaches a mouse adapter that shows the menu over the table.
 * onMenuOptionSelected reads the selected rows and dispatches to the clear or acknowledge helper.
 * Each helper brackets its per-row updates between initialise and uninitialise on the shared
 * AlertModifier, using the pool given at construction, and reports a GHException in an error
 * dialog. The panel is then refreshed.
 */
package com.talnoro.ghviewer.client.alerts;

import com.talnoro.jdbc.IDbConnectionPool;
import com.talnoro.utils.GHException;
import com.talnoro.utils.genericGUI.PopupAdapter;

import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * The class to handle all the options that the GHViewer can offer for the
 * alerts that are received from the GHMonitor.
 */
public class AlertTableOptionHandler implements AlertTableMenuListener
{
	/** The table that we are handling. */
	private final JTable m_table;

	/** The menu for the table that we want to handle. */
	private final AlertTableMenu m_menu;


	/**
	 * Pool handed to the modifier at the start of every batch of alert changes.
	 */
	private final IDbConnectionPool m_dbPool;

	/**
	 * One modifier is reused for every menu action, so each batch must call initialise before its
	 * updates and uninitialise after them.
	 */
	private final AlertModifier m_alertModifier = new AlertModifier();

	private AlertPanel m_alertPanel = null;




	/**
	 * Constructor.
	 * @param alertPanel The panel whose alert table we want to handle.
	 * @param p_dbPool The DB connection pool used to modify the alerts.
	 */
	public AlertTableOptionHandler(AlertPanel alertPanel, IDbConnectionPool p_dbPool)
	{
		m_alertPanel = alertPanel;

		m_table = m_alertPanel.getAlertTable();
		m_dbPool = p_dbPool;

		// Create the menu
		m_menu = new AlertTableMenu();
		m_menu.addAlertTableMenuListener(this);

		// add the pop-up menu listener
		m_table.addMouseListener(
				new PopupAdapter()
				{
					@Override
					protected void popupPressed(MouseEvent e)
					{
						// The menu appears only while at least one row is selected, so a menu
						// option normally arrives with a non-empty selection.
						if(m_table.getSelectedRowCount() > 0)
						{
							m_menu.getPopupMenu().show(m_table, e.getX(), e.getY());
						}
					}
				});
	}





	/**
	 * The handler of the Alert Table System menu options.
	 * @param p_option The id of the option to handle.
	 */
	@Override
	public void onMenuOptionSelected(AlertTableMenuOption p_option)
	{
		// Selected rows are read when the option fires and passed to the helpers, which fetch each
		// row's Alert through getValueAt.
		int[] rows = m_table.getSelectedRows();
		switch(p_option.getOptionId())
		{
		case AlertTableMenuOption.OPTION_CLEAR_ID:
			X_clearAlerts(rows);
			break;
		case AlertTableMenuOption.OPTION_MARK_ID:
			X_markAlertAcknowledgeStatus(rows, true);
			break;
		case AlertTableMenuOption.OPTION_UNMARK_ID:
			X_markAlertAcknowledgeStatus(rows, false);
			break;
		default:
			break;
		}

		// The refresh runs after every option, including unknown ids and batches that ended in an
		// error dialog, so the table always reloads from the database.
		m_alertPanel.refreshAlertTable();
	}





	/**
	 * Mark the list of alerts if they have been acknowledged or not.
	 * @param p_rows index of the rows that need to be modifed.
	 * @param p_acknowledged if the alerts should be acknowledged or not.
	 */
	private void X_markAlertAcknowledgeStatus(int[] p_rows, boolean p_acknowledged)
	{
		try
		{
			m_alertModifier.initialise( m_dbPool);
			for(int i=0; i<p_rows.length; i++)
			{
				// Column -1 must yield the row's whole Alert object; any other value makes the
				// cast throw.
				m_alertModifier.setAcknowledgeAlert((Alert)m_table.getValueAt(p_rows[i], -1), p_acknowledged);
			}
			m_alertModifier.uninitialise();
		}
		catch(GHException e)
		{
			JOptionPane.showMessageDialog(m_table,
					"Failed to clear alert(s) - " + e.getMessage(),
					"Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}





	/**
	 * The handler of the Alert Table System menu option that clears alerts.
	 * @param p_rows The row indicies of selected alert in the table that the
	 *  alert needs to be cleared for.
	 */
	private void X_clearAlerts(int[] p_rows)
	{
		try
		{
			m_alertModifier.initialise( m_dbPool);
			for(int i=0; i<p_rows.length; i++)
			{
				final Alert alert = (Alert)m_table.getValueAt(p_rows[i], -1);
				// Only alerts whose cleared time is still 0 are sent to clearAlert, so clearing a
				// selection that mixes cleared and active alerts touches only the active ones.
				if(alert.getClearedTime() == 0)
				{
					m_alertModifier.clearAlert(alert);
				}
			}
			m_alertModifier.uninitialise();
		}
		catch(GHException e)
		{
			JOptionPane.showMessageDialog(m_table,
					"Failed to clear alert(s) - " + e.getMessage(),
					"Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

}
