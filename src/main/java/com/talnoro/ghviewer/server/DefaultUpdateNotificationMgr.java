package com.talnoro.ghviewer.server;

import com.talnoro.ghviewer.PendingUpdateItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Buffers update events and passes them to every registered action when the count threshold is
 * exceeded or the timer fires.
 */
public class DefaultUpdateNotificationMgr implements IUpdateNotificationMgr
{
	private static final Logger LOG = Logger.getLogger("ghviewer.server.updates");
	
	private PendingUpdateItem m_prevUpdate = null;
	private int m_countThreshold = 10;
	private int m_timeThreshold = 5000;
	private List<PendingUpdateItem> m_updateEvents = new ArrayList<PendingUpdateItem>();
	private List<IUpdateNotificationAction> m_notificationActions = new ArrayList<IUpdateNotificationAction>();
	private Timer m_timer = null;
	private TimerTask m_timerTask = null;

	
	public DefaultUpdateNotificationMgr()
	{
		this(10, 5000);
	}
	
	public DefaultUpdateNotificationMgr(int p_countThreshold, int p_timeThreshold)
	{
		m_countThreshold = p_countThreshold;
		m_timeThreshold = p_timeThreshold;
		m_timer = new Timer();
		// First flush happens one time-threshold period after construction, then repeats at that
		// period.
		m_timerTask = new TimerThreshold();
		m_timer.schedule(m_timerTask, m_timeThreshold, m_timeThreshold);
		LOG.log(Level.FINE, new StringBuilder().
									append("Starting update notification mgr - ").
									append("count threshold: ").
									append(m_countThreshold).
									append(", time threshold(ms): ").
									append(p_timeThreshold).
									toString());
	}
	
	protected final synchronized void sendUpdatesToClients()
	{
		// do nothing if no items or no actions
		if (m_updateEvents.isEmpty() || m_notificationActions.isEmpty())
			return;
			
		// Every action gets the same list object, so changes one action makes to it are seen by
		// the next.
		for (IUpdateNotificationAction action : m_notificationActions)
		{
			action.onUpdateTrigger(m_updateEvents);
		}
		m_updateEvents.clear();
		m_prevUpdate = null;
	}
	
	public final synchronized void addUpdateEvent(PendingUpdateItem p_evt)
	{
		// An event equal to the one just before it (compareTo returns 0) is dropped, so runs of
		// repeats are stored once. After a flush (count or timer) the next event is kept even when
		// it equals the last one sent, as more rows of that time may have been stored since.
		if (m_prevUpdate == null || m_prevUpdate.compareTo(p_evt) != 0)
		{
			m_updateEvents.add(p_evt);
			m_prevUpdate = p_evt;
			
			// Strictly greater: with a threshold of 10, the eleventh stored event triggers the
			// flush.
			if (m_updateEvents.size() > m_countThreshold)
			{
				sendUpdatesToClients();
			}
		}
	}
	
	public final int getCountThreshold()
	{
		return m_countThreshold;
	}
	
	public final int getTimeThreshold()
	{
		return m_timeThreshold;
	}
	
	public final void setCountThreshold(int p_counts)
	{
		// Zero or negative counts are ignored.
		if (p_counts <= 0)
			return;
		m_countThreshold = p_counts;
	}
	
	public final void setTimeThreshold(int p_timeInMS)
	{
		// Values of 1000 ms or less are ignored.
		if (p_timeInMS <= 1000)
			return;
		m_timeThreshold = p_timeInMS;
		m_timerTask.cancel();
		m_timerTask = new TimerThreshold();
		try
		{
			m_timer.schedule(m_timerTask, m_timeThreshold, m_timeThreshold);
		}
		catch (IllegalStateException e)
		{
			// timer already stopped; nothing to reschedule
		}
	}

	private class TimerThreshold extends TimerTask
	{
		public void run()
		{
			sendUpdatesToClients();
		}
	}

	public final void stop()
	{
		// Cancels the timer first, then flushes whatever is still buffered.
		m_timer.cancel();
		sendUpdatesToClients();
	}

	public void addNotificationAction(IUpdateNotificationAction p_action)
	{
		synchronized (this)
		{
			if (!m_notificationActions.contains(p_action))
				m_notificationActions.add(p_action);
		}
	}
	
	public void removeNotificationAction(IUpdateNotificationAction p_action)
	{
		synchronized (this)
		{
			m_notificationActions.remove(p_action);
		}
	}

}
