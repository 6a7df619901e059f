/*
 * Collects every pending update item into a newline-separated text message and hands it to a
 * SocketCommsMgr for delivery to clients. An I/O failure during sending is logged and not
 * rethrown.
 */
package com.talnoro.ghviewer.server;

import com.talnoro.ghviewer.PendingUpdateItem;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientNotificationAction implements IUpdateNotificationAction
{
	private static final Logger LOG = Logger.getLogger("ghviewer.server.updates");
	
	private SocketCommsMgr m_commsMgr = null;

	public ClientNotificationAction(SocketCommsMgr p_commsMgr)
	{
		m_commsMgr = p_commsMgr;
	}
	
	public void onUpdateTrigger(List<PendingUpdateItem> p_updates)
	{
		StringBuffer msgBuf = new StringBuffer();
		Iterator<PendingUpdateItem> iter = p_updates.iterator();
		while (iter.hasNext())
		{
			PendingUpdateItem itm = iter.next();
			// Each item is removed as it is read, so the list passed in is empty when this
			// returns, e.g. three items become three lines and a zero-length list.
			iter.remove();
			msgBuf.append(itm.toString()+"\n");
		}
		
		try {
			m_commsMgr.sendUpdateNotifications(msgBuf.toString());
		} catch (IOException e) {
			// The drained items are not put back when sending fails.
			LOG.log(Level.SEVERE, "Failed to notify clients of updates!");
		}
	}
}
