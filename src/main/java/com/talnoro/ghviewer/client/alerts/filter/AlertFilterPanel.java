package com.talnoro.ghviewer.client.alerts.filter;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.DateFormatFactory;
import com.talnoro.jdbc.IDbConnectionPool;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class is responsible for both displaying the filter which is used to filter 
 * the displayed alert table and exposing the filter directly so it can be used.
 */
public class AlertFilterPanel extends JPanel
{
	private static final Logger LOG = Logger.getLogger("ghviewer.client.alerts");
	private static final String CONFIG_FILTER_CONFIG = "filterConfig";
	
    
    /**
     * Two quotes with nothing between them, i.e. the group list form with no name inside.
     */
    private static final String NO_GROUPS = "''";
	
    private JLabel					m_txtTimeFilter	= new JLabel();
    private JLabel					m_txtGroupsFilter = new JLabel();
    private JLabel					m_txtStatusFilter = new JLabel();
    private JLabel					m_txtLastUpdate = new JLabel();
    private AlertFilter				m_filter = new AlertFilter();
    private IDbConnectionPool m_dbPool;
    
    private ArrayList				m_listeners = new ArrayList();
    
    /**
     * One SimpleDateFormat shared by every instance; SimpleDateFormat is not thread-safe.
     */
    private static final SimpleDateFormat m_dateFormatter = DateFormatFactory.getFormatter("HH:mm:ss dd-MMM-yyyy");
    
    /**
     * Construct the filter panel
     * @param p_dbPool Database connection pool used when editing the filter
     */
    public AlertFilterPanel(IDbConnectionPool p_dbPool)
    {
        // store the db connection
        m_dbPool = p_dbPool;
        
        // setup all the gui components
        X_createGUI();
        
        // update all the filter components
        X_updateFilterSummary();
    }
       
    /**
     * Helper method to create the GUI components for the panel
     *
     */
    private void X_createGUI()
    {
        // create the edit button
    	JButton btnShowDialog = new JButton("Edit Filter");
		btnShowDialog.addActionListener(new ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
		        X_showFilterEditDialog();
		    }
		});
		
		// compile the gui components
        double[][] size = { 	{ 	TableLayout.PREFERRED, 5, TableLayout.FILL, 5,
             					TableLayout.PREFERRED, TableLayout.PREFERRED, 
             					5, TableLayout.PREFERRED, TableLayout.PREFERRED }, 
                            	{ 	TableLayout.PREFERRED, 8, TableLayout.PREFERRED, 
				                8, TableLayout.PREFERRED }  };
        
        // Columns: caption, gap, value (takes spare width), gap, "Updated:" caption and its
        // neighbour, gap, then the last-update/Edit columns. Rows are separated by 8px gaps.
        setLayout(new TableLayout(size));
        setBorder(BorderFactory.createEmptyBorder(8,8,8,8));

    	JLabel temp = new JLabel("Time Filter:");
    	Font font = temp.getFont().deriveFont(Font.BOLD);
    	temp.setFont(font);
    	
        add( temp, "0,0" );
        
        add(m_txtTimeFilter, "2,0");
        
        add(btnShowDialog, "8,0");        
        
    	temp = new JLabel("Groups Filter:");
		temp.setFont(font);        
        add( temp, "0,2" );
        
        // Spans columns 2 to 4 so a long group list has more room before the "Updated" columns.
        add(m_txtGroupsFilter, "2,2,4,2");
        
    	temp = new JLabel("Status Filter:");
		temp.setFont(font);              
        add( temp, "0,4" );
        add(m_txtStatusFilter, "2,4");

        temp = new JLabel("Updated: ");
    	temp.setFont(font);        
        add(temp ,"5,4");
		// Spans the last two columns, under the Edit button.
		add(m_txtLastUpdate, "7,4,8,4");
		m_txtLastUpdate.setPreferredSize(new Dimension(80, 20));
		
        Color color = new Color(0,0,255);
        m_txtLastUpdate.setForeground(color);
        m_txtGroupsFilter.setForeground(color);
        m_txtStatusFilter.setForeground(color);
        m_txtTimeFilter.setForeground(color);
    }
    
    
    /**
     * Retrieve the table filter represented by this panel
     * @return the table filter
     */
    public AlertTableFilter getAlertFilter()
    {
        // Built by m_filter.generateFilter(). After an edit, it reflects the dialog's settings.
        return m_filter.getTableFilter();
    }
       

    /**
     *  Display the filter dialog, allows modification of the filter
     */
    private void X_showFilterEditDialog()
    {
    	// On acceptance the panel adopts the dialog's filter object rather than m_filter.
    	int result = AlertFilterDialog.showDialog(this, m_filter, m_dbPool);
        
    	if (result == AlertFilterDialog.BTN_OK)
        {
            m_filter = AlertFilterDialog.getFilter();
            // The table filter is regenerated before listeners are told, so getAlertFilter()
            // returns the new settings inside filterChanged.
            m_filter.generateFilter();
        	X_fireFilterChanged();
        }
    }
    
    
	/**
	 * Persist a config element that this panel needs to store so that it's state can be restored at a
	 *	later time - including across multiple sessions of the product.
	 */	
	public Config saveState()
	{	
		SimpleXMLConfig config = new SimpleXMLConfig("filterPanel");

		// save the filter
        Config filterConfig = m_filter.saveState();
        // Renamed so restoreState can find it by CONFIG_FILTER_CONFIG.
        filterConfig.setName(CONFIG_FILTER_CONFIG);
        config.addChild(filterConfig);
                
        return config;
	}

	/**
	 * Restore the state of this panel from a config element previously persisted
	 *	by the saveState method.
	 */	
	public void restoreState(Config temp)
	{
        // A null config leaves the current filter in place and notifies nobody.
        if (temp == null)
            return;

        Config filterConfig = temp.getChild(CONFIG_FILTER_CONFIG);
        m_filter.restoreState(filterConfig);

        X_fireFilterChanged();		
	}
	
	
	/**
	 * Duplicate registrations are ignored. Listeners are called in the order added.
	 */
	public void addAlertFilterPanelListener(AlertFilterPanelListener listener)
	{
		if (!m_listeners.contains(listener))
			m_listeners.add(listener);
	}
	
	public void removeAlertFilterPanelListener(AlertFilterPanelListener listener)
	{
		m_listeners.remove(listener);
	}
	
	/**
	 * The summary labels are refreshed before any listener is called.
	 */
	private void X_fireFilterChanged()
	{
		X_updateFilterSummary();
		
		for (int i = 0; i < m_listeners.size(); i++)
		{
			AlertFilterPanelListener listener = (AlertFilterPanelListener)m_listeners.get(i);
			listener.filterChanged(m_filter);
		}
		
	}
	
	private void X_updateFilterSummary()
	{		
	    // update the time filter details
	    String timeText = "";
	    
	    // A rolling interval takes precedence over the start/end flags in the summary.
	    if (m_filter.isUseRollingInterval())
	    {
	        timeText = "Rolling Interval - " + 
	        					DurationConverter.convertToText(m_filter.getRollingInterval());
	            
	    } else if ((!m_filter.isUseIntervalStart()) && (!m_filter.isUseIntervalEnd()))
	    {
	        timeText = "No time restrictions";
	    } else
	    {
		    if (m_filter.isUseIntervalStart())
		    	timeText+= "Start - " + m_dateFormatter.format(new Date(m_filter.getStartInterval())) + "  ";
		    
		    if (m_filter.isUseIntervalEnd())
		    	timeText+= "End - " + m_dateFormatter.format(new Date(m_filter.getEndInterval()));
	    }

	    m_txtTimeFilter.setText(timeText);
	    m_txtTimeFilter.setToolTipText(timeText);
	    
	    
	    String textGroup = "No groups selected";
	    String selectedGroups = m_filter.getGroupsSelected(); 
		// Stored groups are shown only while the group filter is on. Otherwise the label reads "No
		// groups selected".
		if (m_filter.isUseGroupFilter() && (selectedGroups.length() > 0))
			textGroup = selectedGroups;
	    m_txtGroupsFilter.setText(textGroup);
	    m_txtGroupsFilter.setToolTipText(textGroup);
		
		
	    // Active plus high gives "active, high" once the trailing ", " is removed.
	    String statusText = "";
	    
	    if (m_filter.isMustBeActive())
	    	statusText += "active, ";
	    if (m_filter.isMustBeUnread())
	    	statusText += "unread, ";
	    if (m_filter.isHidePluginAlerts())
	    	statusText += "no plugin, ";
	    if (m_filter.isIncludeLOW())
	    	statusText += "low, ";
	    if (m_filter.isIncludeMEDIUM())
	    	statusText += "medium, ";
	    if (m_filter.isIncludeHIGH())
	    	statusText += "high, ";

	    // strip the last comma
	    if (statusText.length() > 0)
	    	statusText = statusText.substring(0, statusText.length() - 2);
	    
	    m_txtStatusFilter.setText(statusText);
	    m_txtStatusFilter.setToolTipText(statusText);
	}

    /**
     * Shows only the time, formatted as HH:mm:ss dd-MMM-yyyy.
     */
    public void setLastUpdate(long p_updateTime, int p_totalAlerts)
    {
        m_txtLastUpdate.setText(m_dateFormatter.format(new Date(p_updateTime)));
    }
    
}
