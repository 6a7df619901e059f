/*
 * Edits the alert-status part of a filter with six checkboxes: three restrictions (active, unread,
 * no plugin alerts) and three severity levels to include. setFrom and saveTo map each box
 * one-to-one onto the matching AlertFilter flag, so each undoes the other.
 */
package com.talnoro.ghviewer.client.alerts.filter;

import info.clearthought.layout.TableLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class AlertFilterStatusSettingPanel extends AlertFilterSettingsPanel 
{
	private JCheckBox		m_jchkMustBeActive;
	private JCheckBox		m_jchkMustBeUnread;
	private JCheckBox 		m_jchkHidePluginAlerts;
	private JCheckBox 		m_jchkHighLevel; 
	private JCheckBox		m_jchkMediumLevel;
	private JCheckBox 		m_jchkLowLevel;	
	
	
	public AlertFilterStatusSettingPanel(AlertFilter p_filter)
	{
		// The checkboxes are only created in X_buildGUI, so it must run before setFrom; otherwise
		// the fields are still null.
		X_buildGUI("Alert Status Filter");
		setFrom(p_filter);
	}

	public void setFrom(AlertFilter p_filter)
	{
		m_jchkMustBeActive.setSelected(p_filter.isMustBeActive());
		m_jchkMustBeUnread.setSelected(p_filter.isMustBeUnread());
		m_jchkHidePluginAlerts.setSelected(p_filter.isHidePluginAlerts());
		m_jchkHighLevel.setSelected(p_filter.isIncludeHIGH());
		m_jchkMediumLevel.setSelected(p_filter.isIncludeMEDIUM());
		m_jchkLowLevel.setSelected(p_filter.isIncludeLOW());
	}

	
	/**
	 * No combination of boxes is invalid, so this override throws nothing despite the base
	 * signature.
	 */
	public void saveTo(AlertFilter p_filter)
	{
		p_filter.setMustBeActive(m_jchkMustBeActive.isSelected());
		p_filter.setMustBeUnread(m_jchkMustBeUnread.isSelected());
		p_filter.setHidePluginAlerts(m_jchkHidePluginAlerts.isSelected());
		p_filter.setIncludeHIGH(m_jchkHighLevel.isSelected());
		p_filter.setIncludeMEDIUM(m_jchkMediumLevel.isSelected());
		p_filter.setIncludeLOW(m_jchkLowLevel.isSelected());
	}

	
	private void X_buildGUI(String p_title)
	{
		m_jchkMustBeActive = new JCheckBox("Must be active");
		m_jchkMustBeUnread = new JCheckBox("Must be unread");
		m_jchkHidePluginAlerts = new JCheckBox("No plugin alerts");
		m_jchkHighLevel = new JCheckBox("HIGH level");
		m_jchkMediumLevel = new JCheckBox("MEDIUM level"); 
		m_jchkLowLevel = new JCheckBox("LOW level");
	
		// The odd columns are FILL spacers that spread the three boxes in each row evenly. Row 0
		// holds the restrictions and row 2 the levels, with a 5-pixel gap between them.
		double[][] size = { {TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED}, 
							{TableLayout.PREFERRED, 5, TableLayout.PREFERRED}  };

		JPanel panel = new JPanel( new TableLayout(size));
		
		panel.add(m_jchkMustBeActive, "0,0");
        panel.add(m_jchkMustBeUnread, "2,0");
		panel.add(m_jchkHidePluginAlerts, "4,0");
		panel.add(m_jchkHighLevel, "0,2");
		panel.add(m_jchkMediumLevel, "2,2");
		panel.add(m_jchkLowLevel, "4,2");

		super.packagePanel(p_title, panel);
	}

	

}
