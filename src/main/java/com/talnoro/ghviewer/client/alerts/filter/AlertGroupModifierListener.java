package com.talnoro.ghviewer.client.alerts.filter;

import java.util.Iterator;

/**
 * Called after each successful create or delete, once the cached list is reloaded.
 */
public interface AlertGroupModifierListener
{
	/**
	 * @param p_newList the current group names ( not null )
	 */
	public void onGroupsChanged( Iterator p_newList );
}
