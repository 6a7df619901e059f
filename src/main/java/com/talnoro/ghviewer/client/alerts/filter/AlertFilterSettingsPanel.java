/*
 * Base for the filter editor sections. setFrom copies filter values into the controls, and saveTo
 * writes them back and may reject input by throwing.
 */
package com.talnoro.ghviewer.client.alerts.filter;

import info.clearthought.layout.TableLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public abstract class AlertFilterSettingsPanel extends JPanel
{
	public abstract void setFrom(AlertFilter p_filter);

	public abstract void saveTo(AlertFilter p_filter)
							throws AlertFilterSettingsPanelException;
	
	
	/**
	 * Puts the content inside a titled border in a single fill cell, so it takes the whole panel.
	 */
	protected void packagePanel(String p_title, JPanel p_panel)
	{
		p_panel.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		setBorder(BorderFactory.createTitledBorder(p_title));
		double[][] size = { {TableLayout.FILL}, 
							{TableLayout.FILL}  };
		setLayout(new TableLayout(size));	
		
		add(p_panel, "0,0");
	}
}
