/*
 * Builds one settings panel out of three sub-panels for the time, status and group parts of an
 * alert filter. The constructor creates them from the given filter and lays them out in a
 * TableLayout grid. setFrom and saveTo pass the same filter to each sub-panel in turn, so together
 * the sub-panels read and write all of the filter's settings.
 */
package com.talnoro.ghviewer.client.alerts.filter;

import com.talnoro.jdbc.IDbConnectionPool;

import info.clearthought.layout.TableLayout;

import javax.swing.JPanel;

/**
 * The class to display all the filter details to the user and for them to set a 
 * filter for the Alerts. This appears as the page in the configuration for the 
 * Alert Table. 
 */
public class AlertFilterEditPanel extends AlertFilterSettingsPanel
{
    /** The panel to allow the user to select how we will filter on the status of the alerts. */
    private AlertFilterStatusSettingPanel m_pnlStatusSettings;
    
    /** The panel to allow the user to filter alerts on selected groups. */
    private AlertFilterGroupSettingPanel m_pnlGroupSettings;
    
    /** The panel to allow the user to filter alerts on the times that they are seen. */
    private AlertFilterTimeSettingPanel m_pnlTimeSettings;

    
    
    /**
     * Constructor for the {@link AlertFilterEditPanel}.
     * @param p_filter The filter that will be modified by the user.
     * @param p_dbConnectionPool The DB connection pool to use in this dialog.
     */
    public AlertFilterEditPanel( final AlertFilter p_filter, final IDbConnectionPool p_dbConnectionPool)
    {
        X_createGUI( p_filter, p_dbConnectionPool);
    }
    
    
    
    /**
     * Construct all the view components of this panel.
     * @param p_filter The filter that will be modified by the user.
     * @param p_dbConnectionPool The DB connection pool to use in this dialog.
     */
    private void X_createGUI(final AlertFilter p_filter, final IDbConnectionPool p_dbConnectionPool)
    {
        m_pnlStatusSettings = new AlertFilterStatusSettingPanel(p_filter);
        // Only the group panel needs the pool; the final argument is passed as true.
        m_pnlGroupSettings = new AlertFilterGroupSettingPanel(p_filter, p_dbConnectionPool, true);
        m_pnlTimeSettings = new AlertFilterTimeSettingPanel(p_filter);
        
        // One preferred-size column and row, a 5-pixel gap, then a column and row that take the
        // remaining space; time goes top-left, status bottom-left, and the group panel spans both
        // rows of the right column.
        final double[][] size = { { TableLayout.PREFERRED, 5, TableLayout.FILL }, { TableLayout.PREFERRED, 5, TableLayout.FILL } };
        final JPanel panel = new JPanel(new TableLayout(size));
        panel.add(m_pnlTimeSettings, "0,0"); 
        panel.add(m_pnlStatusSettings, "0,2");
        panel.add(m_pnlGroupSettings, "2,0,2,2"); 
        super.packagePanel("Alert Table Filters", panel);
    }
    
    
    
    /** {@inheritdoc} */
    public void setFrom(AlertFilter p_filter)
    {
        m_pnlStatusSettings.setFrom(p_filter);
        m_pnlGroupSettings.setFrom(p_filter);
        m_pnlTimeSettings.setFrom(p_filter);
    }
    

    
    /** {@inheritdoc} */
    public void saveTo(AlertFilter p_filter)
        throws AlertFilterSettingsPanelException
    {
        // Sub-panels save in the order status, group, time; if one throws, the later ones do not
        // write, so the filter is left partly updated.
        m_pnlStatusSettings.saveTo(p_filter);
        m_pnlGroupSettings.saveTo(p_filter);
        m_pnlTimeSettings.saveTo(p_filter);
    }

}
