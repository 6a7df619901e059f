package com.talnoro.ghviewer.rules.server;

import com.talnoro.ghviewer.Packetiser;
import com.talnoro.ghviewer.client.ServerInstance;
import com.talnoro.ghviewer.exception.SocketError;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *Connects to the Rules Servers and listens for information published by them.
 * 
 */
public class RulesServerConnectionMgr extends Thread
{
	/**
	 * Per-server connection record. It is attached to the channel's selection key and lists every
	 * listener registered through this server.
	 */
	private static class SocketConnection
	{
		public SocketConnection(ServerInstance server, SelectionKey key, RulesServerCmdListener updList, SocketChannel channel, Packetiser pack)
		{
			this.server =  server;
			this.key = key;
			this.packetiser = pack;
			this.channel = channel;
			this.updListeners =  new ArrayList();
			this.updListeners.add(updList);
		}
		public ServerInstance server;
		public SocketChannel channel;
		public SelectionKey key;
		public Packetiser packetiser;
		public ArrayList updListeners;
	}
	//private members
	private final static int BUFFER_SZ = 1024;
	private final static String DELIM = "\n";
	/**
	 * The timeout makes the loop check m_shutdown at least once a second, even when no data
	 * arrives.
	 */
	private final static int SELECT_TIMEOUT = 1 * 1000; //wait one second for a socket select
	
	private boolean m_shutdown = false;
	private final ByteBuffer m_buffer;
	private final Selector m_selector; 
	private final HashMap m_sockConnections = new HashMap();
	/**
	 * Maps each listener to its connection. Notifications go to every listener in this map,
	 * whichever socket the data came from.
	 */
	private final HashMap m_listeners = new HashMap();
	
	//logger
	private final static String LOGGER_NAME = "RulesServer.RulesServerConnectionMgr";
	private Logger LOG = null;
		
	/**
	 * Initialise the Rules Server Connection Manager
	 */
	public RulesServerConnectionMgr() throws IOException
	{
		LOG = Logger.getLogger(LOGGER_NAME);
		m_buffer = ByteBuffer.allocateDirect(BUFFER_SZ);
		m_selector = Selector.open();
		// The selector thread starts here, so the buffer and selector must be assigned first.
		this.start();		
	}
	/**
	 * Call the onError method on all registered listeners
	 */
	private void X_notifyErrorListeners(final String msg, final Throwable excp)	
	{
		LOG.log(Level.SEVERE, "Notifying listeners of error: " + msg);
		
		Iterator it;
		synchronized(m_listeners)
		{
			it = new ArrayList(m_listeners.keySet()).iterator();
		}
		while(it.hasNext())
		{
			RulesServerCmdListener listener = (RulesServerCmdListener)it.next();
			listener.onSocketRuleCommsError(msg, excp);
		}		
	}
	/**
	 * Pass the received command to all registered listeners
	 */
	private void X_notifyCmdListeners(final String p_cmd, 
	                               final SocketChannel p_originSocketChannel)
	{
		LOG.log(Level.INFO, "Notifying listeners of command: " + p_cmd);
		 
		Iterator it;
		synchronized(m_listeners)
		{
			it = new ArrayList(m_listeners.keySet()).iterator();
		}
		while(it.hasNext())
		{
			RulesServerCmdListener listener = (RulesServerCmdListener)it.next();
			listener.onSocketRuleCmd(p_originSocketChannel, p_cmd);
		}		
	}
	/**
	 * Start listening for updates from the specified Server Instance
	 */
	public void listenForUpdates(final ServerInstance server, RulesServerCmdListener listener) throws SocketError
	{
		try
		{
			//see if we have connected to this server previously
			SocketConnection sck = (SocketConnection)m_sockConnections.get(server);
			if(sck != null)
			{	//reuse a pre-existing socket connection
				// An existing entry is reused only while still connected. A dropped one is
				// discarded and a new socket is opened below.
				if(sck.channel.isConnected())
				{
					sck.updListeners.add(listener);
					synchronized(m_listeners)
					{
						m_listeners.put(listener, sck);
					}
					return;
				}					
				else 
				{	//socket has been disconnected
					//remove it from our list of tracked servers
					m_sockConnections.remove(server);	
				}
			}	
			//create a new socket connection
			SocketChannel sock = SocketChannel.open();
			sock.socket().setReuseAddress(true);
			InetAddress address = InetAddress.getByName(server.getHostname());
            // The connect runs while the channel is still blocking, so it has finished before the
            // switch to non-blocking mode that register requires.
            sock.connect(new InetSocketAddress(address, server.getRulesPort()));            
            sock.configureBlocking(false);	
            SelectionKey key = sock.register(m_selector, SelectionKey.OP_READ);
            sck = new SocketConnection(server, key, listener, sock, new Packetiser(DELIM));
   			// The key is attached so the selector thread can get from a ready key back to its
   			// connection record.
   			key.attach(sck);
			m_sockConnections.put(server, sck);
   			synchronized(m_listeners)
   			{
   				m_listeners.put(listener, sck);
   			}
   			LOG.log(Level.INFO, 
					"Listening for updates from Rules Server: " + 
					server.getHostname() + ", port: " + server.getRulesPort());
			
		}
		catch(IOException e)
		{
			final String msg="unable to connect to server "+server.getHostname()+":"+server.getRulesPort();
			throw new SocketError(msg, e);
		}		
	}	
	/**
	 * Write a byte array to the specified socket
	 */
	protected void writeBytes(SocketChannel sock, final byte[] bytes) throws Exception
	{
		// Repeats until all bytes are sent. An empty array writes nothing.
		final ByteBuffer buf = ByteBuffer.wrap(bytes);
		while(buf.hasRemaining())
			sock.write(buf);
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run()
	{
		LOG.log(Level.INFO, "RulesServer client communication started");
		try
		{
    		while(!m_shutdown && m_selector.isOpen())
    		{
    			// With no ready keys the loop goes round again to recheck the shutdown flag.
    			if(m_selector.select(SELECT_TIMEOUT) == 0)
    				continue;
    				
    			Iterator it = m_selector.selectedKeys().iterator();
    			while(it.hasNext())
    			{
    				SelectionKey key = (SelectionKey)it.next();
    				// The key is removed from the selected set so it is not handled again on the
    				// next select.
    				it.remove();
    				processKey(key);
    			}
    		}
		}
    	catch(IOException io){ X_notifyErrorListeners("IO exception", io);  }
    	catch(Exception e) { X_notifyErrorListeners("General exception", e);}
		finally{ LOG.log(Level.INFO, "Closing RulesServer client communications"); }
	}

	/**
	 * Determine what procedure to follow based on the key action
	 * @param key
	 * @throws IOException
	 */
	protected void processKey(SelectionKey key) throws IOException
	{
		if(key.isReadable())
		{
			LOG.log(Level.FINE, "Socket is readable");
			readFromSocket(key);
		}
		else
			System.err.println("Unknown selection key: " + key.readyOps());
		
	}
	
	/**
	 * Read bytes off the socket and write them into a String
	 * 
	 * @param key
	 * @throws IOException
	 */
	protected void readFromSocket(SelectionKey key) throws IOException
	{
		StringBuffer data = new StringBuffer();
		
		SocketChannel sock = (SocketChannel)key.channel();
		try
		{
			int cnt = 0;
			while(true)
			{
				m_buffer.clear();
				// Reads until the non-blocking channel has nothing more, which it reports by
				// returning 0.
				cnt = sock.read(m_buffer);
					
					if(cnt > 0)
					{
						m_buffer.flip();						
						byte[] arr = new byte[m_buffer.remaining()];
						m_buffer.get(arr);		
						// Bytes are decoded with the platform default charset. The text is not
						// split on DELIM, so one notification may hold several commands or part of
						// one.
						data.append(new String(arr));						
					}
					else if(cnt == -1)
					{
						// End of stream goes to the same close path as an I/O error. Text read
						// before it is not passed to listeners.
						throw new Exception("");
					}	
					else
					{	//no more data available for now
						//pass what has been read to the listeners
						X_notifyCmdListeners(data.toString(), sock);
						break;	
					}
			}						
		}	
		catch(IOException e)
		{
			sock.close();
			X_notifyErrorListeners("Server closed the socket connection!", null);
			// Cancelling stops the selector from reporting this channel again.
			key.cancel();
		}
		catch(Exception e)
		{	//e is thrown only from within the above function
			sock.close();
			X_notifyErrorListeners("Server closed the socket connection!", null);
			key.cancel();
		}
	}
	/**
	 * Send the Command to the specified Server Instance
	 */
	public void sendCmd(final ServerInstance p_serverInstance,
	                           final String p_cmd) throws Exception
	{
		SocketConnection sck = (SocketConnection)m_sockConnections.get(p_serverInstance);
		if(sck != null && sck.channel.isConnected())
		{				
			// Uses the platform default charset and adds no DELIM, so p_cmd must carry its own
			// terminator.
			writeBytes(sck.channel, p_cmd.getBytes());	
		}
		else
		{
			// A dead entry is dropped here, so a later listenForUpdates opens a fresh connection.
			m_sockConnections.remove(p_serverInstance);			
			throw new Exception("FAILED to send command: " + p_cmd + ", " +
			                    "socket connection for server instance is not connected: " + 
			                    p_serverInstance);
		}		
	}			
}
