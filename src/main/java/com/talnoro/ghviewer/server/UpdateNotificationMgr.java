/*
 * Batches PendingUpdateItem events and sends them to data clients through SocketCommsMgr as one
 * newline-separated string. addUpdateEvent queues an event unless it compares equal to the
 * previous one posted, and it flushes at once when the queue grows past the count threshold. A
 * Timer task also flushes whatever is queued every time-threshold milliseconds. Both paths go
 * through the synchronized sendUpdatesToClients, so the queue is only touched under this object's
 * monitor.
 */
package com.talnoro.ghviewer.server;

import com.talnoro.ghviewer.PendingUpdateItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateNotificationMgr
{
    private static final Logger LOG = Logger.getLogger( "ghviewer.server.updates" );

    /**
     * This is the last event passed to addUpdateEvent, even if that event was dropped as a
     * duplicate.
     */
    private PendingUpdateItem m_prevUpdate = null;

    private int m_countThreshold = 10;
    private int m_timeThreshold = 5000;

    private SocketCommsMgr m_commsMgr;
    private ArrayList m_updateEvents = new ArrayList();
    /**
     * The Timer runs its task on its own thread, so flushes can overlap calls to addUpdateEvent;
     * synchronization orders them.
     */
    private Timer m_timer = null;
    private TimerTask m_timerTask = null;

    public UpdateNotificationMgr(SocketCommsMgr comms)
    {
        this(comms, 10, 5000);
    }

    public UpdateNotificationMgr(SocketCommsMgr comms, int countThreshold, int timeThreshold)
    {
        m_commsMgr = comms;
        m_countThreshold = countThreshold;
        m_timeThreshold = timeThreshold;
        m_timer = new Timer();
        // First run after timeThreshold ms, then every timeThreshold ms. A later setTimeThreshold
        // reschedules it at the new period.
        m_timerTask = new TimerThreshold();
        m_timer.schedule(m_timerTask, m_timeThreshold, m_timeThreshold);
        LOG.log( Level.FINE, "Starting update notification mgr - count threshold: " + m_countThreshold + ", time threshold(ms): " + timeThreshold );
    }

    /**
     * Drains the queue in insertion order, so items A and B are sent as "A\nB\n". The items are
     * removed before sending and are not re-queued if the send throws.
     */
    protected synchronized void sendUpdatesToClients()
    {
        if( m_updateEvents.isEmpty() )
        {
            return;
        }

        StringBuffer str = new StringBuffer();

        Iterator it = m_updateEvents.iterator();
        while( it.hasNext() )
        {
            PendingUpdateItem itm = (PendingUpdateItem) it.next();
            it.remove();
            str.append(itm.toString() + "\n");
        }

        try
        {
            m_commsMgr.sendUpdateNotifications( str.toString() );
        }
        catch( IOException e )
        {
            LOG.log( Level.SEVERE, "Failed to notify clients of updates!" );
        }
    }

    public synchronized void addUpdateEvent( PendingUpdateItem evt )
    {
        // check to make sure avoid duplicate updates on an item
        // we're already aware of
        if( m_prevUpdate == null || m_prevUpdate.compareTo( evt ) != 0 )
        {
            m_updateEvents.add( evt );

            // if we've not reached the time threshold, but we've
            // got more update events than we can handle we send
            // them off immediately
            if( m_updateEvents.size() > m_countThreshold )
            {
                sendUpdatesToClients();
                m_prevUpdate = null;
            }
        }
        
        // note the last update item posted
        m_prevUpdate = evt;
    }

    public int getCountThreshold()
    {
        return( m_countThreshold );
    }

    public int getTimeThreshold()
    {
        return( m_timeThreshold );
    }

    public void setCountThreshold( int count )
    {
        // Zero or negative counts are ignored.
        if( count <= 0 )
        {
            return;
        }
        m_countThreshold = count;
    }

    public void setTimeThreshold( int time )
    {
        // Values of 1000 ms or less are ignored and the old period stays in force.
        if( time <= 1000 )
        {
            return;
        }
        m_timeThreshold = time;
        // The old task is cancelled first so that only one periodic flush runs. A cancelled
        // TimerTask cannot be scheduled again, hence the new instance.
        m_timerTask.cancel();
        m_timerTask = new TimerThreshold();
        try
        {
            m_timer.schedule( m_timerTask, m_timeThreshold, m_timeThreshold );
        }
        catch( IllegalStateException e )
        {
            // timer already stopped; nothing to reschedule
        }
    }

    /**
     * As an inner class, run calls the outer instance's synchronized flush on the Timer thread.
     */
    private class TimerThreshold extends TimerTask
    {
        public void run()
        {
            sendUpdatesToClients();
        }
    }

    public void stop()
    {
        // Cancels the timer and its task. Queued events then wait for the count threshold, and
        // setTimeThreshold can no longer reschedule the flush.
        m_timer.cancel();
    }
}
