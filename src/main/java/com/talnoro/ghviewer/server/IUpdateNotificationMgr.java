/*
 * Contract for registering update actions, submitting update events, reading and setting count and
 * time thresholds, and stopping; DefaultUpdateNotificationMgr implements it.
 */
package com.talnoro.ghviewer.server;

import com.talnoro.ghviewer.PendingUpdateItem;

public interface IUpdateNotificationMgr
{
	void addNotificationAction(IUpdateNotificationAction action);
	
	void removeNotificationAction(IUpdateNotificationAction action);
	
	void addUpdateEvent(PendingUpdateItem p_evt);
	
	int getCountThreshold();
	
	int getTimeThreshold();
	
	void setCountThreshold(int p_counts);
	
	void setTimeThreshold(int p_timeInMS);
	
	void stop();
}
