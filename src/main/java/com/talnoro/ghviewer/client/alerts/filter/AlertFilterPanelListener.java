/*
 * Notified with the new filter whenever the filter panel's filter changes.
 */
package com.talnoro.ghviewer.client.alerts.filter;

public interface AlertFilterPanelListener 
{
	public void filterChanged(AlertFilter filter);
}
