/*
 * Callback that receives the list of pending update items each time a batch is triggered.
 */
package com.talnoro.ghviewer.server;

import com.talnoro.ghviewer.PendingUpdateItem;

import java.util.List;

public interface IUpdateNotificationAction
{
	void onUpdateTrigger(List<PendingUpdateItem> p_updates);
}
