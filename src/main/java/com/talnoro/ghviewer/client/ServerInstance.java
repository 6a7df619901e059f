package com.talnoro.ghviewer.client;

import com.talnoro.ghviewer.exception.SocketError;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to store details of a server instance which is found in the
 * running_instance table in the schema. All GHViewer servers attach running
 * ghviewer instances to the database in this table. Clients use this class to
 * connect them to the server via socket connections.
 */
public class ServerInstance {

    private static final Logger LOG = Logger.getLogger("ghviewer.client.serverinstance");

    private String m_databaseId;    // Database for this instance
    private String m_hostname;      // The host running this instance
    private int m_commandPort;      // The command port for the instance.
    private int m_dataPort;         // The data port for the server instance
    private int m_rulesPort;        // The rules port for the server instance

    /**
     * Milliseconds, at least 1000.
     */
    private int m_pingTimeout;      // The number of ms to wait before assuming
    // that no process listens on the passed
    // ping port

    public ServerInstance(String db, Connection cn) throws SQLException {
        // Initialise the server
        m_databaseId = db;
        try {
            // Pick up the ping timeout from the system properties
            String timeout = System.getProperty("gh.server.ping.timeout",
                                                "3000");
            m_pingTimeout = Integer.parseInt(timeout);
            // Values below 1000 are rejected through the same catch as unparsable ones. For
            // example, "500" and "abc" both give 3000.
            if (m_pingTimeout < 1000) {
                throw new NumberFormatException(null);
            }
        } catch (NumberFormatException e) {
            // use a default of 3 secs.
            m_pingTimeout = 3000;
            LOG.log(Level.SEVERE,
                    "Property <gh.server.ping.timeout>: Invalid value specified "
                    + " - using default value of " + m_pingTimeout + "ms.");
        }

        initialise(cn);
    }

    /**
     * Load the server instance details from the database.
     */
    protected void initialise(Connection cn) throws SQLException {
        Statement stmt = null;
        try {
            stmt = cn.createStatement();
            ResultSet rs = stmt.executeQuery("select * from running_instance");
            // Only the first row is used, and columns are read by position 1, 4, 5 and 6. With no
            // rows the host stays null and every port stays 0.
            if (rs.next()) {
                m_hostname = rs.getString(1);
                m_commandPort = rs.getInt(4);
                m_dataPort = rs.getInt(5);
                m_rulesPort = rs.getInt(6);
            }
            // Logged whether or not a row was found.
            LOG.log(Level.INFO, "Found server instance: " + this);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    public String getDatabaseId() {
        return m_databaseId;
    }

    public String getHostname() {
        return m_hostname;
    }

    public int getCommandPort() {
        return m_commandPort;
    }

    public int getDataPort() {
        return m_dataPort;
    }

    public int getRulesPort() {
        return m_rulesPort;
    }

    /**
     * Test to see if another instance of the server is already running on the
     * command port. If there is no server, a timeout may occur - the timeout
     * used by default is 3 secs, but this can be overidden with the system
     * property (ms, at least 1000) : -Dgh.server.ping.timeout=nnn
     */
    public boolean pingServerInstance() {
        try {
            LOG.log(Level.INFO, "Testing for another running instance - Host: "
                    + m_hostname + " CommandPort: " + m_commandPort);
            SocketAddress sckAddr = new InetSocketAddress(m_hostname,
                                                          m_commandPort);
            Socket sock = new Socket();
            // Any process accepting on the command port counts as a running instance. Timeout and
            // refusal both return false.
            sock.connect(sckAddr, m_pingTimeout);
            sock.close();
            LOG.log(Level.INFO, "Another running instance found!");
            return true;
        } catch (SocketTimeoutException e) {
            LOG.log(Level.INFO,
                    "Timeout expired - no other running instance found!");
            return false;
        } catch (Exception e) {
            LOG.log(Level.INFO, "No other running instance found!");
            return false;
        }
    }

    /**
     * Connects to the command port on the instance and return a
     * SocketChannel for that port.
     * 
     * @param msTimeout
     *            The millisecond timeout for the connection.
     */
    public SocketChannel createCMDSocket(int msTimeout) 
           throws SocketError {
        try {
            SocketAddress sckAddr = new InetSocketAddress(m_hostname,
                                                          m_commandPort);
            SocketChannel sock = SocketChannel.open();
            // msTimeout is both the connect timeout and the read timeout. 0 means no limit for
            // either. The returned channel is still in blocking mode.
            sock.socket().setSoTimeout(msTimeout);
            sock.socket().connect(sckAddr, msTimeout);
            return sock;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to open CMD socket to server: "
                    + this.toString());
            // Any failure, including an unresolvable host, is reported as SocketError.
            throw new SocketError("Failed to open CMD socket", e);
        }
    }

    public String toString() {
        return "[DB: " + m_databaseId + ", " + "Host: " + m_hostname + ", "
                + "Cmd: " + m_commandPort + ", " + "Data: " + m_dataPort + "]";
    }

    public static void main(String args[]) throws ClassNotFoundException, SQLException {
        Class.forName("com.mysql.jdbc.Driver");
        Connection   conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/ghviewer", "DB_USER", "DB_PASSWORD");
        ServerInstance item = new ServerInstance("test", conn);
        System.out.println("Pinging server: " + item.pingServerInstance());
        conn.close();
    }
}
