package com.talnoro.ghviewer.rules.server;

import com.talnoro.ghviewer.Packetiser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the socket communications which can occur between a rules server
 * and the viewer.
 * 
 * 
 */
public class RulesServerCommsMgr extends Thread
{

   /** Socket transfer buffer size */
   private static final int BUFFER_SZ = 1024;
   
   /** Deliniator between commands in a stream */
   private static final String DELIM = "\n";

   /** Main loop select timeout */
   private static final int SELECT_TIMEOUT = 2000;

   /** Selection key attachment indicating a new connection for commands */
   private static final String NEW_CMD_CONN = "NEW_CMD_CONN";

   /** Selection key attachment indicating a connection for read/write */
   private static final String READ_WRITE   = "READ_WRITE";

   /**
    * Shared by reads and writes. Read bytes are copied into an array before listeners run, so a
    * reply written from a listener can reuse the buffer.
    */
   private ByteBuffer m_buffer;
   private boolean    m_shutdown    = false;
   private Selector   m_selector;

   private ServerSocketChannel m_commandPort;

   /** Client sockets */
   private HashMap             m_cmdSockets  = new HashMap();

   /** Set of listeners */
   private HashSet m_listeners = new HashSet();

   /** Rules server communication manager logger */
   private Logger LOG = null;

   /**
    * Listens for rules clients on the port of the local host, on this thread once started
    * (after the listeners are added).
    * 
    * @param p_port The rules port.
    */
   public RulesServerCommsMgr(int p_port) throws IOException
   {
      LOG = Logger.getLogger("RulesServer.RulesServerCommsMgr");
      m_buffer = ByteBuffer.allocateDirect(BUFFER_SZ);
      m_selector = Selector.open();
      m_commandPort = ServerSocketChannel.open();
      m_commandPort.configureBlocking(false);
      m_commandPort.socket().setReuseAddress(true);
      // the address the clients read back through running_instance.hostname
      m_commandPort.socket().bind(new InetSocketAddress(InetAddress.getLocalHost(), p_port));
      m_commandPort.register(m_selector, SelectionKey.OP_ACCEPT, NEW_CMD_CONN);
      LOG.log(Level.INFO, "RulesServer listening on port: " + p_port);
   }

   /**
    * Adds a listener for the commands and errors.
    */
   public void addListener(RulesServerCmdListener p_listener)
   {
      m_listeners.add(p_listener);
   }

   /** 
    * Notifies listeners of an error.
    * 
    * @param p_msg The error message.
    * @param p_cause The cause of the error, may be null.
    */
   private void X_notifyListenersError(String p_msg, Throwable p_cause)
   {
      LOG.log(Level.SEVERE, "Notifying listeners of error: " + p_msg + ", cause: " + p_cause);
      
      Iterator it = m_listeners.iterator();
      while (it.hasNext()) {
         RulesServerCmdListener cmdListener = (RulesServerCmdListener)it.next();
         cmdListener.onSocketRuleCommsError(p_msg, p_cause);
      }
   }

   /**
    * Notifies listeners of a received socket rule command.
    * 
    * @param p_socketChannel The socket channel that sent the command.
    * @param p_cmd The command that was sent.
    */
   private void X_notifyListenersCmd(SocketChannel p_socketChannel, String p_cmd)
   {
      LOG.log(Level.FINE, "Notifying listeners of command: " + p_cmd);
      
      Iterator it = m_listeners.iterator();
      while (it.hasNext()) {
         RulesServerCmdListener cmdListener = (RulesServerCmdListener)it.next();
         cmdListener.onSocketRuleCmd(p_socketChannel, p_cmd);
      }
   }
   
   
   /**
    * Writes in chunks of at most BUFFER_SZ bytes; e.g. 2500 bytes go out as 1024, 1024 and 452. An
    * empty array writes nothing.
    */
   protected void writeBytes(SocketChannel sock, byte[] bytes) throws IOException {
      
      int start = 0;
      
      int len = bytes.length <= BUFFER_SZ ? bytes.length : BUFFER_SZ;
      
      while (len != 0)
      {
         m_buffer.clear();
         m_buffer.put(bytes, start, len);
         
         m_buffer.flip();
         while (m_buffer.hasRemaining())
         {
            sock.write(m_buffer);
         }
         
         start += len;
         len = (bytes.length - start) <= BUFFER_SZ ? (bytes.length - start) : BUFFER_SZ;
      }
      
   }

   
   public void run() {
      
      LOG.log(Level.INFO, "RulesServer communications started");
      
      try
      {
         // The timed select lets the loop recheck m_shutdown at least every 2 seconds even when no
         // traffic arrives.
         while (!m_shutdown && m_selector.isOpen()) {
            int n = m_selector.select(SELECT_TIMEOUT);
            
            // Zero ready keys means the select timed out.
            if (n == 0) continue;
            
            Iterator it = m_selector.selectedKeys().iterator();
            
            while (it.hasNext()) {
                SelectionKey key = (SelectionKey)it.next();
                // Selected keys must be removed by hand, or the same key would be processed again
                // after the next select.
                it.remove();
                processKey(key);
            }
         }
      }
      catch (IOException io)
      {
         // Any IO exception ends the loop; listeners are told, and no further connections are
         // served.
         X_notifyListenersError("IO exception", io);
      }
      finally
      {
         LOG.log(Level.INFO, "RulesServer communications stopped");
      }
   }
   
   protected void processKey(SelectionKey key) throws IOException 
   {
      if (key.isAcceptable())
      {
         SocketChannel sc = null;
       
         if (key.attachment().equals(NEW_CMD_CONN)) {
            sc = m_commandPort.accept();
            // Each client is keyed by its channel. The map also serves as the client list for
            // sendExternalCmd.
            m_cmdSockets.put(sc, new Packetiser(DELIM));
            LOG.log(Level.INFO, "New RulesServer client connection: " + sc.socket().toString());
         }         
         
         // The channel must be non-blocking before it is registered, or register throws
         // IllegalBlockingModeException.
         sc.configureBlocking(false);
         sc.register(m_selector, SelectionKey.OP_READ, READ_WRITE);
      }
      else if (key.isReadable())
      {
          readFromSocket(key);
      }
      else
      {
         LOG.log(Level.SEVERE, "Unknown selection key: " + key.readyOps());
      }
   }

   protected String readFromSocket(SelectionKey key) throws IOException 
   {
      m_buffer.clear();
      
      SocketChannel sock = (SocketChannel)key.channel();
      
      try 	 {
          // Whatever one read returns, at most BUFFER_SZ bytes, is decoded with the platform
          // charset and passed on as a single command string.
          if (sock.read(m_buffer) != -1)
          {
              m_buffer.flip();
              byte[] arr = new byte[m_buffer.remaining()];
              m_buffer.get(arr);
              String cmd = new String(arr);
              LOG.log(Level.INFO, "Command received: " + cmd);
              X_notifyListenersCmd(sock, cmd);
          }
          else
          {
              // end of stream - the client has closed the connection
              sock.close();
              // Removing the client stops later broadcasts to it, and cancelling drops its key
              // from the selector.
              if (m_cmdSockets.remove(sock) != null)
              {
                  LOG.log(Level.INFO, "RulesServer client disconnected: " + sock.socket());
              }
              key.cancel();
          }
      } 
      catch (IOException e)
      {
         System.err.println(e.getMessage());
         sock.close();
         
         if (m_cmdSockets.remove(sock) != null)
         {
             LOG.log(Level.INFO, "RulesServer client disconnected: " + sock.socket());
         }
         key.cancel();

      }
      return null;
   }

   /**
    * Send an command external to that of the sender.
    * @param p_cmd The command to be sent.
    * @param p_ignoreChannel The channel that sent the command (to exclude).
    */
   public void sendExternalCmd(String p_cmd, SocketChannel p_ignoreChannel)
   {
      Iterator iter;
      SocketChannel sc;
      
      iter = m_cmdSockets.keySet().iterator();
      byte[] cmdBytes = p_cmd.getBytes();
      
      while (iter.hasNext())
      {
         sc = (SocketChannel)iter.next();
         try
         {
            // The comparison is by identity, so only the sender's own channel is skipped. A write
            // failure for one client is printed, and the rest still receive the command.
            if (sc != p_ignoreChannel)
            {
                writeBytes(sc, cmdBytes);
            }
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
   }

   /**
    * Send a reply command.
    * @param p_cmd The command to be sent.
    * @param p_replyChannel The channel which sent the command (to reply to).
    */
   public void sendReplyCmd(SocketChannel p_replyChannel, String p_cmd)
   {
      m_cmdSockets.keySet().iterator();
      // Bytes are sent exactly as given; no DELIM is appended, so the caller's string must carry
      // any terminator it needs.
      byte[] cmdBytes = p_cmd.getBytes();

      try
      {
          writeBytes(p_replyChannel, cmdBytes);
      }
      catch (IOException e)
      {
          e.printStackTrace();
      }
      
   }
}
