package com.talnoro.ghviewer.client;

import com.talnoro.ghviewer.Packetiser;
import com.talnoro.ghviewer.PendingUpdateItem;
import com.talnoro.ghviewer.SocketCommsErrorListener;
import com.talnoro.ghviewer.exception.InvalidUpdateNotificationItem;
import com.talnoro.ghviewer.exception.SocketError;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Create a singleton instance of this class which creates a single selector for
 * handling all socket communication to the servers the client is interested in.
 * <p>
 * Once started (or anytime during running) clients indicate their interest in
 * receiving updates from specific servers, then bind a socket
 * connection to that server using the selector - and this class will inform the
 * client of any updates arriving from that server.
 * <p>
 * Servers send bytes in 1-many delimited packets (delimited by "\n")
 */
public class ServerConnectionMgr extends Thread {

    private final Logger LOG = Logger.getLogger("ghviewer.client.serverconnmgr");

    /**
     * One direct buffer is used by readFromSocket on the selector thread. Each use clears it first,
     * and data moves through it at most 1024 bytes at a time.
     */
    private static final int BUFFER_SZ = 1024;
    private ByteBuffer m_buffer;
    private static final String DELIM = "\n";
    /**
     * select() returns at least every 1000 ms, so the run loop re-checks m_shutdown even when no
     * data arrives.
     */
    private static final int SELECT_TIMEOUT = 1000;

    /**
     * There is one SocketConnection per ServerInstance. key is replaced on every reconnect.
     * updListeners is guarded by synchronizing on the SocketConnection itself.
     */
    private static class SocketConnection {
        public ServerInstance server;
        public SelectionKey key;
        public Packetiser packetiser;
        public ArrayList updListeners;

        public SocketConnection(ServerInstance server, SelectionKey key,
                                UpdateListener updList, Packetiser pack) {
            this.server = server;
            this.key = key;
            this.packetiser = pack;
            this.updListeners = new ArrayList();
            this.updListeners.add(updList);
        }
    }

    private boolean m_shutdown = false;

    private Selector m_selector;
    // The connections managed by the selector
    private HashMap m_sockConnections = new HashMap();
    // Map of UpdateListeners to their connections
    private HashMap m_listeners = new HashMap();

    private HashSet m_errorListeners = new HashSet();

    /**
     * Guarded by its own monitor. The timer is created on the first queued connection and then
     * fires every 5 s.
     */
    private HashSet m_reconnectSockets = new HashSet();
    private Timer m_reconnectionTimer = null;


    /**
     * With startImmediate false, the caller must call start() before any updates are delivered.
     */
    public ServerConnectionMgr(boolean startImmediate) throws IOException {
        m_buffer = ByteBuffer.allocateDirect(BUFFER_SZ);
        m_selector = Selector.open();
        if (startImmediate) {
            start();
        }
    }

    public void registerErrorListener(SocketCommsErrorListener l) {
        m_errorListeners.add(l);
    }

    public void removeErrorListener(SocketCommsErrorListener l) {
        m_errorListeners.remove(l);
    }

    /**
     * Logs, then calls every registered error listener on the calling thread, which is usually the
     * selector thread.
     */
    private void X_notifyErrorListeners(String msg, Throwable e) {
        LOG.log(Level.SEVERE, msg, e);
        Iterator it = m_errorListeners.iterator();
        while (it.hasNext()) {
            ((SocketCommsErrorListener) it.next()).onSocketCommsError(msg, e);
        }
    }

    /**
     * Close all sockets, cancel the selection keys.
     */
    public void shutdown() {
        LOG.log(Level.INFO, "Shutting down the server connection manager");
        // Set before the selector is closed so that the run loop, the reconnection task and
        // X_addReconnectSocket all stop acting on new work.
        m_shutdown = true;
        if (m_reconnectionTimer != null) {
            m_reconnectionTimer.cancel();
        }
        try {
            m_selector.close();
            // Several listeners can map to the same connection, so a key may be cancelled and its
            // channel closed more than once. Both operations are idempotent for NIO keys and
            // channels.
            Iterator it = m_listeners.values().iterator();
            while (it.hasNext()) {
                SocketConnection sck = (SocketConnection) it.next();
                LOG.log(Level.FINE, "Closing socket connection: "
                        + sck.server);
                sck.key.cancel();
                sck.key.channel().close();
            }
            m_listeners.clear();
            m_sockConnections.clear();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Failed to close the IO selector: "
                    + e.getMessage());
        }
        LOG.log(Level.INFO, "Shutdown of the server connection manager completed");
    }

    /**
     * Causes this Connection manager to create a new socket with the
     * ServerInstance and listen for any updates from that server instance.
     * Updates from a server instance will be picked up by all UpdateListeners who
     * have called this method with the same ServerInstance.
     */
    public void listenForUpdates(ServerInstance server, UpdateListener listener) throws SocketError {
        SocketConnection sck = (SocketConnection) m_sockConnections.get(server);
        try {
            if (sck == null) {
                // Create a socket
                SocketChannel sock = SocketChannel.open();
                sock.socket().setReuseAddress(true);
                InetAddress i = InetAddress.getByName(server.getHostname());
                // A channel must be non-blocking before register(), or register throws
                // IllegalBlockingModeException. It also makes the connect below return without
                // waiting.
                sock.configureBlocking(false);
                SelectionKey key = sock.register(m_selector, SelectionKey.OP_READ);
                sck = new SocketConnection(server, key, listener, new Packetiser(DELIM));
                key.attach(sck);
                m_sockConnections.put(server, sck);
                m_listeners.put(listener, sck);
                // A non-blocking connect normally returns false while still pending. Such a
                // connection is queued for the reconnection timer, which opens a fresh channel
                // with a blocking connect after about 5 s.
                if (!sock.connect(new InetSocketAddress(i, server.getDataPort())))
                    X_addReconnectSocket(sck);
                if (LOG.isLoggable(Level.INFO)) {
                    LOG.log(Level.INFO, "Listening for updates from server " +
                            server);
                }
            } else {
                // See if this listener is already listening to this server
                // instance
                synchronized (sck) {
                    if (!sck.updListeners.contains(listener)) {
                        LOG.log(Level.INFO, "Registering new listener: " +
                                listener);
                        sck.updListeners.add(listener);
                        m_listeners.put(listener, sck);
                    }
                }
            }
        } catch (IOException e) {
            String msg = "Failed to connect to server " + server.getHostname() + ":" + server.getDataPort();
            LOG.log(Level.SEVERE, "Failed to connect to server " + server, e);
            throw new SocketError(msg, e);
        }
    }

    /**
     * Reconnect a closed socket.
     */
    private boolean X_reconnectSocket(SocketConnection sck) {
        SocketChannel sock  = null;
        SelectionKey key    = null;
        try {
            sck.key.cancel();
            sock = SocketChannel.open();
            sock.socket().setReuseAddress(true);
            InetAddress ia = InetAddress.getByName(sck.server.getHostname());
            // Blocks the timer thread until the connect succeeds or fails.
            sock.connect(new InetSocketAddress(ia, sck.server.getDataPort()));
            sock.configureBlocking(false);
            key = sock.register(m_selector, SelectionKey.OP_READ);
            sck.key = key;
            key.attach(sck);
            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, "Successfully reconnected to: " + sck.server);
            }
        } catch(Exception e) {
            try {
                if (sock != null) {
                    sock.close();
                }

                if (key != null) {
                    key.cancel();
                }
                LOG.log(Level.SEVERE, "Failed to reconnect to: " + sck.server +
                    "\nWill attempt to reconnect in 5 secs...");
            } catch (Exception e1) {
            }
            // false leaves the connection in m_reconnectSockets, so it is retried on the next 5 s
            // tick.
            return false;
        }
        return true;
    }


    /**
     * Causes the specified listener to stop receiving updates from a given
     * server instance.
     */
    public void stopUpdates(UpdateListener listener) {
        // m_listeners keeps one connection per listener. A listener registered with several
        // servers maps to the last one registered.
        SocketConnection sck = (SocketConnection) m_listeners.get(listener);

        if (sck != null) {
            synchronized (sck) {
                LOG.log(Level.INFO, "Removing listener: " + listener);
                sck.updListeners.remove(listener);
                // The socket is closed and the map entries are dropped only once the last listener
                // has gone.
                if (sck.updListeners.isEmpty()) {
                    // Close the socket connection
                    try {
                        LOG.log(Level.INFO, "Closing socket connection: "
                                + sck.server);
                        sck.key.cancel();
                        sck.key.channel().close();
                        m_listeners.remove(listener);
                        m_sockConnections.remove(sck.server);
                    } catch (IOException e) {
                        // Ignore
                        LOG.log(Level.WARNING, "", e);
                    }
                }
            }
        }
    }

    /**
     * Sends a CMD up the command socket for the specified server
     * instance. This method does not wait for a response from the server before
     * returning.
     * 
     * @param si
     *            The server instance to send the cmd to.
     * @param cmdString
     *            The command
     * @param msTimeout
     *            The number of milliseconds to block waiting to connect. 0 is
     *            for forever.
     * @throws IOException
     *             If writing to the socket fails.
     * @throws SocketError 
     *             Could not connect to socket
     */
    public void sendCMD(ServerInstance si, String cmdString, int msTimeout)
            throws IOException, 
                   SocketError {
        LOG.log(Level.FINER, "Sending CMD: " + cmdString + " to server: "
                + si);

        // Send command
        SocketChannel sock = si.createCMDSocket(msTimeout);
        writeBytes(sock, cmdString.getBytes());
        // Shutting down both directions signals end of stream to the server once the command is
        // written.
        sock.socket().shutdownInput();
        sock.socket().shutdownOutput();
        sock.close();
    }

    /**
     * Sends a CMD (in a packet) to the specified server instance and waits for
     * a single reply. Shuts down the socket after the reply is received.
     * 
     * @param si
     *            The server instance to send the command to
     * @param cmdString
     *            The command
     * @param msTimeout
     *            The number of milliseconds to block waiting for a reply from
     *            the server. If no reply is received from the server in this
     *            time, then null is returned.
     * @return The reply data.
     * @throws IOException
     *             If reading or writing on the socket fails.
     * @throws SocketError
     *             Could not connect to socket
     */
    public String sendCMDAwaitReply(ServerInstance si, String cmdString, int msTimeout)
            throws IOException, 
                   SocketError {
        LOG.log(Level.FINER, "Sending CMD: " + cmdString + " to server: "
                + si);
        SocketChannel sock = null;
        Selector selector = null;

        try {
            // Send command to the server
            long tm = System.currentTimeMillis();
            sock = si.createCMDSocket(msTimeout);
            // Non-blocking is required to register with the private selector below.
            sock.configureBlocking(false);
            writeBytes(sock, cmdString.getBytes());

            // Wait for the reply
            Packetiser pack = new Packetiser(DELIM);
            ByteBuffer reply = ByteBuffer.allocateDirect(BUFFER_SZ);
            selector = Selector.open();
            sock.register(selector, SelectionKey.OP_READ);
            int cnt = 0;
            // Wait until a reply or timeout
            while ((msTimeout = (int) (msTimeout - (System.currentTimeMillis() - tm))) > 0 &&
                    selector.select(msTimeout) != 0) {
                selector.selectedKeys().clear();
                reply.clear();
                cnt = sock.read(reply);
                // A read of 0 or -1 ends the wait. -1 means the server closed its side.
                if (cnt > 0) {
                    reply.flip();
                    byte[] arr = new byte[reply.remaining()];
                    reply.get(arr);
                    // A partial reply stays in the packetiser until a delimiter arrives in a later
                    // read.
                    if (pack.parse(new String(arr))) {
                        // Return the first complete reply
                        return pack.getNextCommand();
                    }
                } else {
                    LOG.log(Level.SEVERE, "Failed to read reply to CMD - server shutdown socket connection");
                    break;
                }
            }
            // Skips the timeout message when the loop ended on end of stream.
            if (cnt != -1) {
                LOG.log(Level.SEVERE, "Failed to read reply to CMD - timeout expired");
            }
        } finally {
            if (sock != null) {
                sock.socket().shutdownInput();
                sock.socket().shutdownOutput();
                sock.close();
            }
            if (selector != null) {
                selector.close();
            }
        }
        // null means no complete reply arrived before the timeout or close.
        return null;
    }

    /**
     * Write the bytes given to the socket specified, repeating until all are sent.
     */
    protected void writeBytes(SocketChannel sock, byte[] bytes) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        while (buf.hasRemaining()) {
            sock.write(buf);
        }
    }

    @Override
    public void run() {
        /*
         * This method loops, waiting for updates from any of the monitored
         * sockets. When a selector is signalled with data, the data is read,
         * packetised and passed to the registered listeners.
         */
        LOG.log(Level.INFO, "Starting socket comms manager...");

        try {
            while (!m_shutdown && m_selector.isOpen()) {
                // Zero ready keys, including a timeout, loops back to re-check shutdown.
                if(m_selector.select(SELECT_TIMEOUT) == 0) {
                    continue;
                }

                Iterator it = m_selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = (SelectionKey) it.next();
                    // The selector never removes keys from its selected set itself, so a key left
                    // there would be reported again.
                    it.remove();
                    try {
                        processKey(key);
                    } catch (RuntimeException e) {
                        X_notifyErrorListeners("General exception", e);
                    }
                }
            } // end while
        } catch (IOException io) {
            X_notifyErrorListeners("IO exception", io);
        } catch (Throwable e) {
            X_notifyErrorListeners("General exception", e);
        } finally {
            LOG.log(Level.INFO, "Shutting down socket comms manager!");
        }
    }

    /**
     * Process the readyOps for the selection key.
     */
    protected void processKey(SelectionKey key) throws IOException {
        if (key.isReadable()) {
            SocketConnection sck = (SocketConnection) key.attachment();
            String read = readFromSocket(key);
            if (sck.packetiser.parse(read)) {
                // Produce the DataUpdateEvents containing all updates, sorting
                // the commands first
                ArrayList allCmds = sck.packetiser.getAllCommands();
                // The loop below only merges adjacent items with the same id, so this ordering
                // decides the grouping.
                Collections.sort(allCmds);

                ArrayList updates = new ArrayList();
                // Starting at -1 makes the first update open a new group.
                Integer prevId = new Integer(-1);
                Iterator it = allCmds.iterator();
                while (it.hasNext()) {
                    try {
                        Object serverMessage = X_getServerMessage((String) it.next());
                        if (serverMessage instanceof PendingUpdateItem) {
                            PendingUpdateItem itm = (PendingUpdateItem) serverMessage;
                            if (itm.getNumericId().compareTo(prevId) != 0) {
                                if (!updates.isEmpty()) {
                                    sendUpdates(sck, prevId, updates);
                                }
                                updates.clear();
                                prevId = itm.getNumericId();
                            }
                            updates.add(itm);
                        } else if (serverMessage instanceof ServerStatusItem) {
                            sendStatus(sck, (ServerStatusItem) serverMessage);
                        }
                    } catch (InvalidUpdateNotificationItem e) {
                        // A malformed command is logged and skipped, and the remaining commands
                        // are still delivered.
                        LOG.log(Level.SEVERE, "Invalid update received", e);
                    }
                }
                // Flushes the last group, which the loop never sends.
                if (!updates.isEmpty()) {
                    sendUpdates(sck, prevId, updates);
                }
            }
        } else {
            LOG.log(Level.SEVERE, System.currentTimeMillis() +
                    " - Unknown selection key: " + key.readyOps());
        }
    }

    /**
     * Return a ServerStatusItem or a PendingUpdateItem depending on the message
     * type received.
     */
    private Object X_getServerMessage(String p_cmd) throws InvalidUpdateNotificationItem {
        // Anything without the STATUS prefix is parsed as an update item.
        if (p_cmd.startsWith(ServerStatusItem.SERVER_STATUS_PREFIX)) {
            return new ServerStatusItem(p_cmd);
        }

        return new PendingUpdateItem(p_cmd);
    }

    /**
     * Send the updates to the update listeners.
     */
    protected void sendUpdates(SocketConnection sck, Integer numericId, List updates) {
        LOG.log(Level.FINEST, "Sending updates!");
        DataUpdateEvent evt = new DataUpdateEvent(numericId, sck.server, updates);
        synchronized (sck) {
            Iterator l = sck.updListeners.iterator();
            while (l.hasNext()) {
                ((UpdateListener) l.next()).onDataUpdate(evt);
            }
        }
    }

    private void sendStatus(SocketConnection sck, ServerStatusItem item){
        StatusUpdateEvent evt = new StatusUpdateEvent(sck.server, item);
        synchronized(sck) {
            Iterator l = sck.updListeners.iterator();
            while (l.hasNext()) {
                ((UpdateListener)l.next()).onStatusUpdate(evt);
            }
        }
    }

    /**
     * Perform a non-blocking read from the socket channel, returning a string
     * containing the data read on the channel. If the channel was closed by the
     * server, this method returns null and schedules a reconnection.
     */
    protected String readFromSocket(SelectionKey key) throws IOException {
        StringBuffer data = new StringBuffer();
        SocketChannel sock = (SocketChannel) key.channel();
        try {
            int cnt = 0;
            while(true) {
                m_buffer.clear();
                // Read may return -1, 0 or a byte count
                cnt = sock.read(m_buffer);
                if (cnt > 0) {
                    // Manipulate the buffer
                    m_buffer.flip();
                    byte[] arr = new byte[m_buffer.remaining()];
                    m_buffer.get(arr);
                    data.append(new String(arr));
                } else {
                    if (cnt == -1) {
                        // End of stream is turned into an exception so that it shares the
                        // close-and-reconnect path with IO errors.
                        throw new Exception("");
                    }

                    break;
                }
            }
        } catch (IOException e) {
            X_notifyErrorListeners("Server closed the socket connection!", e);
            sock.close();
            key.cancel();
            X_addReconnectSocket((SocketConnection) key.attachment());
            return null;
        } catch(Exception e2) {
            X_notifyErrorListeners("Server closed the socket connection!", e2);
            sock.close();
            key.cancel();
            X_addReconnectSocket((SocketConnection) key.attachment());
            return null;
        }
        return data.toString();
    }

    /**
     * Ignored after shutdown. The set collapses repeat entries for the same connection.
     */
    private void X_addReconnectSocket(SocketConnection connection) {
        if (m_shutdown) {
            return;
        }

        synchronized (m_reconnectSockets) {
            m_reconnectSockets.add(connection);
            if (m_reconnectionTimer == null) {
                m_reconnectionTimer = new Timer();
                // The first run is 5 s after the first failure, then every 5 s. The task itself
                // checks m_shutdown.
                m_reconnectionTimer.schedule(new ReconnectionTask(), 5000, 5000);
            }
        }
    }


    private class ReconnectionTask extends TimerTask {
        @Override
        public void run() {
            // Same lock as X_addReconnectSocket, so the iterator is never disturbed by a
            // concurrent add.
            synchronized(m_reconnectSockets) {
                Iterator<SocketConnection> itr = m_reconnectSockets.iterator();
                while (itr.hasNext()) {
                    if (m_shutdown) {
                        // Bail if we have been asked to shutdown while
                        // processing the list
                        break;
                    }

                    SocketConnection cn = itr.next();
                    // The blocking connect runs while the set is locked, so queuing new failures
                    // waits until this pass ends.
                    if (X_reconnectSocket(cn)) {
                        itr.remove();
                    }
                }
            }
        }
    }



    public static void main(String args[]) 
            throws IOException, 
                   ClassNotFoundException, 
                   SQLException, 
                   SocketError {
        class Listener implements UpdateListener {
            @Override
            public void onDataUpdate(DataUpdateEvent evt) {
                System.out.println("*** Update start ***");
                System.out.println(evt.getUpdates());
                System.out.println("*** Update end ***");
            }

            @Override
            public void onStatusUpdate(StatusUpdateEvent evt){
                System.out.println("*** Server Status ***");
                System.out.println("Code:" + evt.getStatusCode());
            }
        };

        Class.forName("oracle.jdbc.OracleDriver");
        Connection   conn = DriverManager.getConnection("jdbc:oracle:thin:@dbhost.example:1521:oratest", "DB_USER", "DB_PASSWORD");
        ServerInstance item = new ServerInstance("test", conn);
        ServerConnectionMgr mgr = new ServerConnectionMgr(true);
        class ErrListener implements SocketCommsErrorListener {
            @Override
            public void onSocketCommsError(String msg, Throwable cause) {
                System.err.println(msg + " " + cause.getMessage());
            }
        };

        mgr.registerErrorListener(new ErrListener());

        try {
            synchronized (mgr) {
                mgr.wait(1 * 1000);
            }
            mgr.LOG.log(Level.INFO, "CMD reply recieved: " +
                    mgr.sendCMDAwaitReply(item, "TEST_CMD", 5 * 1000));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mgr.shutdown();
    }
}
