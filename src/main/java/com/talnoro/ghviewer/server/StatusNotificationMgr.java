/*
 * Pushes the held server status to connected clients on a fixed schedule, starting at once on a
 * background timer thread. Each tick calls sendCurrentStatus, which can also be called directly;
 * synchronization keeps timer and direct sends from interleaving. Call stop to end the schedule.
 */
package com.talnoro.ghviewer.server;

import com.talnoro.ghviewer.client.ServerStatusItem;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatusNotificationMgr
{
   private static Logger LOG = Logger.getLogger("StatusNotification");
   private SocketCommsMgr m_socketMgr;
   private Timer m_sendTimer;
   private ServerStatusItem m_status;
   private long m_interval;
   
   private static long DEFAULT_INTERVAL = 10000;
   
   public StatusNotificationMgr(SocketCommsMgr p_socketMgr, 
                                ServerStatusItem p_status,
                                int p_statusInterval)
   {
      m_socketMgr = p_socketMgr;
      m_status = p_status;
      // The default acts as a floor: 5000 ms becomes 10000, while 20000 stays 20000.
      m_interval = Math.max(DEFAULT_INTERVAL, p_statusInterval);
      
      // start a timer to send status
      m_sendTimer = new Timer();
      m_sendTimer.schedule(new TimerHandler(), 0, m_interval);
   }
   
   public void stop()
   {
      // Ends the schedule for good; the timer cannot be restarted.
      m_sendTimer.cancel();
   }
   
   public ServerStatusItem getStatus()
   {
      return m_status;
   }
   
   public void setStatus(ServerStatusItem p_status)
   {
      m_status = p_status;
   }
   
   public synchronized void sendCurrentStatus()
   {
      try 
      {
         // The interval goes into the wire text, so clients learn the update period.
         String status = m_status.getStatusForWire(m_interval);
         LOG.log(Level.FINEST, "Sending status message: " + status);
         m_socketMgr.sendUpdateNotifications(status + '\n');
      }
      catch (IOException e) 
      { 
         // Logging instead of rethrowing keeps the timer thread alive for later ticks.
         LOG.log(Level.SEVERE, "Failed to notify clients of updates!");
      }
   }
   
   private class TimerHandler extends TimerTask
   {
      @Override
      public void run()
      {
         sendCurrentStatus();
      }
   }
}
