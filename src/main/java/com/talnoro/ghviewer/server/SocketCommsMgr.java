/*
 * Runs a single background thread that serves two kinds of TCP connection on the local host
 * address. Command connections pass their incoming text to one registered ServerCMDListener, and
 * any reply goes back on the same socket. Data connections only receive broadcasts pushed through
 * sendUpdateNotifications. The constructor binds both server channels, registers them with one
 * Selector and starts the thread, so the object is live as soon as it is built. The data-socket
 * map is shared between the selector thread and callers of sendUpdateNotifications and is locked
 * on both sides. Errors that end the select loop go to every registered SocketCommsErrorListener.
 */
package com.talnoro.ghviewer.server;

import com.talnoro.ghviewer.Packetiser;
import com.talnoro.ghviewer.SocketCommsErrorListener;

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

public class SocketCommsMgr extends Thread
{
    private final static Logger LOG = Logger.getLogger("ghviewer.server.socketcomms");

    // Constants
    private static final int BUFFER_SZ = 1024;
    /**
     * Newline ends each command reply and is the delimiter given to every connection's Packetiser.
     */
    private static final String DELIM = "\n";
    /**
     * Select blocks for at most 2000 ms, so a shutdown request is noticed within about two seconds
     * even when there is no traffic.
     */
    private static final int SELECT_TIMEOUT = 2000;

    // Socket keys
    private static final String NEW_CMD_CONN = "NEW_CMD_CONN";
    /**
     * These attachments on the two listening keys tell processKey which server channel to accept
     * from.
     */
    private static final String NEW_DATA_CONN = "NEW_DATA_CONN";

    /**
     * Attached to accepted command sockets; only readable keys carrying this value reach the
     * command listener.
     */
    private static final String DATA_CMD = "DATA_CMD";
    /**
     * Attached to accepted data sockets; what they send is read and dropped, but end-of-stream
     * still closes them.
     */
    private static final String DATA_DATA = "DATA_DATA";

    /**
     * One direct buffer is reused for every read on the socket thread, so nothing in it survives
     * from one call to the next.
     */
    private ByteBuffer m_buffer;
    /**
     * Set by shutdown; the run loop checks it once per select round, and readFromSocket uses it to
     * decide whether a read error is logged.
     */
    private boolean m_shutdown = false;

    // Selectors / channels / sockets
    private Selector m_selector;
    private ServerSocketChannel m_commandPort;
    private ServerSocketChannel m_dataPort;

    // Maps to client sockets
    private HashMap m_dataSockets = new HashMap();
    /**
     * Keys are accepted SocketChannels and values are Packetisers built with the newline
     * delimiter; only the selector thread touches the command map.
     */
    private HashMap m_cmdSockets = new HashMap();
    
    /**
     * Being a HashSet, a listener equal to one already registered is notified once, not twice.
     */
    private HashSet m_errorListeners = new HashSet();

    /**
     * Only one command listener is held; registering another replaces it.
     */
    private ServerCMDListener m_cmdListener;

    /**
     * The constructor definition. It takes two different
     * port numbers: one for the plug-in (command port) and second one for
     * the client connections.
     *
     * @param commandPort
     * @param dataPort
     * @throws IOException
     */
    public SocketCommsMgr( int commandPort, int dataPort ) throws IOException
    {
        LOG.log( Level.INFO, "Initialiasing socket comms manager on ports cmd: " + commandPort + ", data: " + dataPort );
        m_buffer = ByteBuffer.allocateDirect( BUFFER_SZ );
        m_selector = Selector.open();

        // Create new Server Socket Channels for both connection types
        m_commandPort = ServerSocketChannel.open();
        m_dataPort = ServerSocketChannel.open();

        m_commandPort.configureBlocking( false );
        m_dataPort.configureBlocking( false );

        // Binds to the address of the local host name rather than the wildcard address, so clients
        // must connect to that interface.
        InetAddress localhost = InetAddress.getLocalHost();
        
        // Address reuse lets a restarted server bind the ports while old connections are still in
        // TIME_WAIT.
        m_commandPort.socket().setReuseAddress( true );
        m_dataPort.socket().setReuseAddress( true );

        // A bind failure, such as a port already in use, throws IOException out of the constructor
        // before the thread is started.
        m_commandPort.socket().bind( new InetSocketAddress( localhost, commandPort ) );
        m_dataPort.socket().bind( new InetSocketAddress( localhost, dataPort ) );

        // Both listening channels are registered before start(), so the first select already
        // watches both ports.
        m_commandPort.register( m_selector, SelectionKey.OP_ACCEPT, NEW_CMD_CONN );
        m_dataPort.register( m_selector, SelectionKey.OP_ACCEPT, NEW_DATA_CONN );

        // start the thread
        start();
    }

    public void registerCmdListener( ServerCMDListener cmdListener )
    {
        m_cmdListener = cmdListener;
    }

    public void removeCmdListener()
    {
        m_cmdListener = null;
    }

    /**
     * Called on the selector thread, so onNewCmd runs there and no socket is served until it
     * returns.
     */
    private void notifyCmdListener( ServerCMDEvent cmdEvent )
    {
        if( m_cmdListener != null )
        {
            LOG.log( Level.FINER, "Notifying cmd listeners with new cmd: " + cmdEvent );
            m_cmdListener.onNewCmd( cmdEvent );
            
            // if the cmd listener has returned a reply msg then respond via the cmd socket
            if( cmdEvent.getReplyMessage() != null )
            {
                try 
                {
                    // A reply of "ok" is sent as "ok\n", and a reply already ending in a newline
                    // is sent unchanged.
                    String replyMsg = cmdEvent.getReplyMessage();
                    
                    // Replies are terminated with a newline
                    if( !replyMsg.endsWith( DELIM ) )
                    {
                        replyMsg += DELIM;
                    }
                    writeBytes( cmdEvent.getCMDSocketChannel(), replyMsg.getBytes() );
                } 
                catch( IOException e ) 
                {
                    // A failed reply is only logged; the command socket stays open and registered.
                    LOG.log( Level.FINER, "Failed to reply to client: " + cmdEvent.getCMDSocketChannel().socket().toString(), e );
                }
            }
        }
    }

    public void registerErrorListener( SocketCommsErrorListener listener )
    {
        m_errorListeners.add( listener );
    }

    public void removeErrorListener( SocketCommsErrorListener listener )
    {
        m_errorListeners.remove( listener );
    }
    
    /**
     * Every listener receives the same message and cause, in the set's iteration order.
     */
    private void notifyErrorListeners( String msg, Throwable cause )
    {
        LOG.log( Level.SEVERE, "Notifying error listeners with error: " + msg, cause );
        Iterator it = m_errorListeners.iterator();
        while( it.hasNext() )
        {
            SocketCommsErrorListener listener = (SocketCommsErrorListener) it.next();
            listener.onSocketCommsError( msg, cause );
        }
    }

    public void shutdown()
    {
        LOG.log( Level.INFO, "Shutdown requested for socket comms manager" );
        // Only sets the flag; the thread stops within one select timeout and closes the selector
        // in run's finally block.
        m_shutdown = true;
    }
    
    /**
     * Sends the string unchanged, with no delimiter added, to every connected data client. A client
     * whose write fails is closed and removed.
     */
    public void sendUpdateNotifications( String updateStr ) throws IOException
    {
        // exit if no connected clients
        if( m_dataSockets.isEmpty() )
        {
            return;
        }

        LOG.log( Level.FINE, "Sending to clients: " + updateStr );

        // Synchronise with the socket thread, which adds and removes data sockets
        synchronized( m_dataSockets )
        {
            Iterator it = m_dataSockets.keySet().iterator();
            while( it.hasNext() )
            {
                SocketChannel sock = (SocketChannel) it.next();
                try
                {
                    // Each write encodes the string again with the platform default charset.
                    writeBytes( sock, updateStr.getBytes() );
                }
                catch( IOException e )
                {
                    // A failed client is dropped, and the clients after it still get the update.
                    LOG.log( Level.INFO, "Client DATA socket failed: " + sock.socket(), e );
                    sock.close();
                    // Removing through the iterator drops the failed socket without disturbing the
                    // iteration over the remaining clients.
                    it.remove();
                }
            }
        }
    }

    /**
     * Writes the bytes, repeating until all are sent. An empty array writes nothing.
     */
    protected void writeBytes( SocketChannel sock, byte[] bytes ) throws IOException
    {
        // The wrapped buffer's position moves forward as write consumes bytes; a non-blocking
        // channel may accept zero bytes on a call, so the loop repeats until hasRemaining is
        // false.
        ByteBuffer buf = ByteBuffer.wrap( bytes );
        while( buf.hasRemaining() )
        {
            sock.write( buf );
        }
    }

    public void run()
    {
        LOG.log( Level.INFO, "Starting socket comms manager thread..." );
        
        try
        {
            // The loop also stops if the selector has been closed.
            while( !m_shutdown && m_selector.isOpen() )
            {
                int selected = m_selector.select( SELECT_TIMEOUT );
                // Zero means the timeout passed with nothing ready, and looping back rechecks
                // m_shutdown.
                if( selected == 0 )
                {
                    continue;
                }

                // Get all of the keys that the selector has selected as ready and iterate through them!
                Iterator it = m_selector.selectedKeys().iterator();
                while( it.hasNext() )
                {
                    SelectionKey key = (SelectionKey) it.next();
                    it.remove(); // don't forget to remove it
                    // An IOException from any key, such as a failed accept, leaves the whole loop
                    // through the catch below.
                    processKey( key );
                }
            }
        }
        catch( IOException io )
        {
            notifyErrorListeners( "IO exception", io );
        }
        finally
        {
            try
            {
                // Closing the selector deregisters every key; the channels themselves are not
                // closed here.
                m_selector.close();
            }
            catch( Exception e )
            {
                LOG.log( Level.WARNING, "Failed to close the IO selector", e );
            }

            LOG.log( Level.INFO, "Shutting down socket comms manager thread" );
        }
    }

    protected void processKey( SelectionKey key ) throws IOException
    {
        // Each accepted socket is recorded, made non-blocking and registered for reads with its
        // kind as attachment. configureBlocking must come before register, which throws
        // IllegalBlockingModeException for a blocking channel.
        if( key.isAcceptable() )
        {
            // Accept the new connection
            SocketChannel sc = null;
            // Any acceptable key not tagged NEW_CMD_CONN is handled as the data port.
            if( key.attachment().equals( NEW_CMD_CONN ) )
            {
                sc = m_commandPort.accept();
                m_cmdSockets.put( sc, new Packetiser( DELIM ) );
                sc.configureBlocking( false );
                sc.register( m_selector, SelectionKey.OP_READ, DATA_CMD );

                LOG.log( Level.INFO, "New connection CMD: " + sc.socket().toString() );
            }
            else
            {
                sc = m_dataPort.accept();
                // The put is locked because sendUpdateNotifications may be iterating this map on
                // another thread.
                synchronized( m_dataSockets )
                {
                    m_dataSockets.put( sc, new Packetiser( DELIM ) );
                }
                sc.configureBlocking( false );
                sc.register( m_selector, SelectionKey.OP_READ, DATA_DATA );
                LOG.log( Level.INFO, "New connection DATA: " + sc.socket().toString() );
            }
        }
        else if( key.isReadable() )
        {
            // The selection key identifies which connected socket
            // (command or data) has data ready to be read
            String data = readFromSocket( key );
            // A null result means readFromSocket has already closed the socket and cancelled its
            // key; text read from data sockets is discarded.
            if ( key.attachment().equals( DATA_CMD ) ) 
            {
                if( data != null )
                {
                    // if we find out that a new cmd has arrived on the cmd socket then we need
                    // to notify the cmd listeners
                    notifyCmdListener( new ServerCMDEvent( data, null, (SocketChannel) key.channel() ) );
                }
            }
        }
        else
        {
            // Only accept and read interest are registered, so other ready operations are just
            // logged.
            LOG.log( Level.SEVERE, "Unknown selection key: " + key.readyOps() );
        }
    }

    /**
     * Returns the bytes of one read decoded with the platform default charset. It returns null
     * after closing the socket on end-of-stream or on a read error.
     */
    protected String readFromSocket( SelectionKey key ) throws IOException
    {
        // clear resets the shared buffer so that bytes left from an earlier socket's read are
        // overwritten.
        m_buffer.clear();
        SocketChannel sock = (SocketChannel) key.channel();
        try
        {
            // A non-blocking read can return 0, which yields an empty string rather than null.
            if( sock.read( m_buffer ) != -1 )
            {
                // flip sets the limit to the bytes read and the position to 0, so after a 5-byte
                // read remaining() is 5.
                m_buffer.flip();
                byte[] arr = new byte[m_buffer.remaining()];
                m_buffer.get( arr );
                return( new String( arr ) );
            }
        }
        catch( IOException e )
        {
            // If we're not shutting down, then this is
            // a genuine I/O error.
            if( !m_shutdown )
            {
                LOG.log( Level.SEVERE, "Error whilst reading from socket", e );
            }
        }

        // Close connection
        sock.close();
        // Both maps are tried because the channel alone does not show its kind; the data map is
        // locked against sendUpdateNotifications.
        synchronized( m_dataSockets )
        {
            if( m_dataSockets.remove( sock ) != null )
            {
                LOG.log( Level.INFO, "Client DATA socket disconnected: " + sock.socket() );
            }
        }

        if( m_cmdSockets.remove( sock ) != null )
        {
            LOG.log( Level.INFO, "Client CMD socket disconnected: " + sock.socket() );
        }
        // Cancelling the key makes the selector drop it at its next select.
        key.cancel();
        return( null );
    }

    public static void main( String[] args ) throws IOException
    {
        // Test driver: uses 2344 as the command port and 2355 as the data port. It pauses to let
        // clients connect, then sends single-line and multi-line updates in batches.
        SocketCommsMgr mgr = new SocketCommsMgr( 2344, 2355 );
        try
        {
            // wait needs the object's monitor; here it serves only as a timed pause between
            // batches.
            synchronized( mgr )
            {
                mgr.wait( 10000 );
            }
        
            int i = 0;
            // Each string carries its own newline because sendUpdateNotifications adds none.
            mgr.sendUpdateNotifications( "test update string " + (i++) + "\n" );
            mgr.sendUpdateNotifications( "test update string " + (i++) + "\n" );
            mgr.sendUpdateNotifications( "test update string " + (i++) + "\n" );
            
            synchronized( mgr )
            {
                mgr.wait( 500 );
            }
            
            mgr.sendUpdateNotifications( "test update string\n" +
                    "test update string\n" +
                    "test update string " + (i++) + "\n" );
            
            mgr.sendUpdateNotifications( "test update string\n" +
                    "test update string\n" +
                    "test update string " + (i++) + "\n" );

            mgr.sendUpdateNotifications( "test update string\n" +
                    "test update string\n" +
                    "test update string " + (i++) + "\n" );
            
            mgr.sendUpdateNotifications( "test update string\n" +
                    "test update string\n" +
                    "test update string " + (i++) + "\n" );
            
            synchronized( mgr )
            {
                mgr.wait( 1000 );
            }
            
            mgr.sendUpdateNotifications( "test update string " + (i++) + "\n" );
            mgr.sendUpdateNotifications( "test update string " + (i++) + "\n" );
            mgr.sendUpdateNotifications( "test update string " + (i++) + "\n" );
            mgr.sendUpdateNotifications( "test update string " + (i++) + "\n" );
            mgr.sendUpdateNotifications( "test update string " + (i++) + "\n" );
            mgr.sendUpdateNotifications( "test update string " + (i++) + "\n" );
            
            synchronized( mgr )
            {
                mgr.wait( 120 );
            }
            
            mgr.sendUpdateNotifications( "test update string\n" +
                    "test update string\n" +
                    "test update string\n" +
                    "test update string\n" +
                    "test update string\n" +
                    "test update string\n" +
                    "test update string\n" +
                    "test update string\n" +
                    "test update string\n" +
                    "test update string\n" +
                    "test update string\n" +
                    "test update string\n" +
                    "test update string\n" +
                    "test update string\n" +
                    "test update string\n" +
                    "test update string\n" +
                    "test update string\n" +
                    "test update string\n" +
                    "test update string " + (i++) + "\n" );
        }
        catch( InterruptedException e )
        {
            e.printStackTrace();
        }
    }
}
