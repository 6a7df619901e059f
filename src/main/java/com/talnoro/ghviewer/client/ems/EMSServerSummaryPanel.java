/*
 * Shows six EMS broker properties as read-only text fields arranged in three rows of two label and
 * value pairs. Values come from an EMSServerProperties object through update. onDataEvent builds a
 * fresh EMSServerProperties for the event's broker, which runs the database query, and then
 * refreshes every field from it.
 */
package com.talnoro.ghviewer.client.ems;

import com.talnoro.ghviewer.client.browser.SummaryComponent;
import com.talnoro.jdbc.DbPreparedStatementPool;

import info.clearthought.layout.TableLayout;

import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class EMSServerSummaryPanel extends SummaryComponent {

	private final JTextField m_brokerName;
	private final JTextField m_configLocation;
	private final JTextField m_hostIP;
	private final JTextField m_logLocation;
	private final JTextField m_URL;
	private final JTextField m_version;
	
	/**
	 * Constructor for use when the properties are immediately obtained
	 * @param properties
	 */
	public EMSServerSummaryPanel(EMSServerProperties properties) {
		this();
		update(properties);
	}
	
	/**
	 * Constructor for use when properties are to be updated later.
	 */
	public EMSServerSummaryPanel() {
		
		// The first array sizes the columns and the second sizes the rows; positive numbers are
		// pixels, -1 fills the remaining space and -2 takes the preferred size. Labels therefore
		// go in columns 1 and 5, values in the filling columns 3 and 7, and rows 1, 3 and 5 hold
		// content with gaps between them, so "5,3" is the right-hand label of the middle row.
		double[][] size = 
			{{ 6,-2, 5,-1, 10,-2, 5,-1, 6},
			 { 6,-2, 5,-2,  5,-2,  6}};
		setLayout(new TableLayout(size));
		
        m_brokerName = new JTextField();
        // Fields are display-only; the text only changes through update.
        m_brokerName.setEditable(false);
        add(new JLabel(EMSServerProperties.BROKER_NAME),"1,1");
		add(m_brokerName, "3,1");
        
        m_configLocation = new JTextField();
        m_configLocation.setEditable(false);
        add(new JLabel(EMSServerProperties.CONFIG_LOCATION),"5,1");
		add(m_configLocation, "7,1");
		
        m_hostIP = new JTextField();
        m_hostIP.setEditable(false);
        add(new JLabel(EMSServerProperties.HOST_IP),"1,3");
		add(m_hostIP, "3,3");
		
        m_logLocation = new JTextField();
        m_logLocation.setEditable(false);
        add(new JLabel(EMSServerProperties.LOG_LOCATION),"5,3");
		add(m_logLocation, "7,3");
		
        m_URL = new JTextField();
        m_URL.setEditable(false);
        add(new JLabel(EMSServerProperties.URL),"1,5");
		add(m_URL, "3,5");
		
        m_version = new JTextField();
        m_version.setEditable(false);
        add(new JLabel(EMSServerProperties.VERSION),"5,5");
		add(m_version, "7,5");
		
	}
	
	/**
	 * Every field is overwritten, so a lookup that found no row replaces earlier values with the
	 * null getter results.
	 */
	protected void update(EMSServerProperties properties) {
		m_brokerName.setText(properties.getBrokerName());
		m_configLocation.setText(properties.getConfigFileLocation());
		m_URL.setText(properties.getUrl());
		m_hostIP.setText(properties.getHostIP());
		m_version.setText(properties.getVersion());
		m_logLocation.setText(properties.getLogFileLocation());		
	}
	
	
	/**
	 * EMSServerSummary only calls this when the broker value is non-null; if building the
	 * properties throws, the exception is discarded and the fields keep their previous text.
	 */
	public void onDataEvent(DbPreparedStatementPool dbPool, Map values) {
		String broker = (String)values.get("broker");		
		try {
			update(new EMSServerProperties(broker, dbPool));
		} catch ( Exception e ) {
			
		}
	}
	
	public String getTypeId() {
		return "com.talnoro.ghviewer.plugins.ems.EMSDatasource.server";
	}
	
}
