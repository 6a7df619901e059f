package com.talnoro.ghviewer.client;

import com.talnoro.ghviewer.exception.InvalidUpdateNotificationItem;

/**
 * Represents a server status notification item.
 */
public class ServerStatusItem {

    public static final String SERVER_STATUS_PREFIX = "STATUS";

    // Server status codes
    public static final int STATUS_UNKNOWN          = -1;
    public static final int STATUS_EVENT_ONLINE     = 0;
    public static final int STATUS_EVENT_INITIALISING   = 1;
    public static final int STATUS_EVENT_DB_LOST    = 2;

    private static final String DELIMITER = ":";

    /**
     * Built with expire time 0, so getCode and getDisplayText always report it as unknown/Offline.
     */
    public static final ServerStatusItem DEFAULT_STATUS_ITEM =
            new ServerStatusItem(STATUS_UNKNOWN);

    private static final String STATUS_EVENT_ONLINE_TEXT = "Online";
    private static final String STATUS_EVENT_INITIALISING_TEXT = "Initialising";
    private static final String STATUS_UNKNOWN_TEXT = "Offline";
    private static final String STATUS_EVENT_DB_LOST_TEXT = "Database Lost";

    private int m_code = STATUS_UNKNOWN;


    private long m_expireTime = 0;


    /**
     * Take the wire command and parse it into a server status item.
     * 
     * @param p_cmd
     *            The wire command to parse. Format is
     *            STATUS:[status_code]:[required_update_interval(ms)]
     */

    public ServerStatusItem(String p_cmd) 
            throws InvalidUpdateNotificationItem {
        // Exactly three fields are required. A non-numeric code or interval throws
        // NumberFormatException, not InvalidUpdateNotificationItem.
        String[] parts = p_cmd.split(":"); // This is the central:client delimeter
        if (parts.length != 3) {
            throw new InvalidUpdateNotificationItem("The server status " +
                            "notification message is invalid, expecting " +
                            "format: STATUS:<code>:<server HB interval>, " +
                            "received: " + p_cmd);
        }
        m_code = Integer.parseInt(parts[1]);
        // Valid for the server's interval plus 5 s of grace. For example, interval 10000 received
        // at time t is valid until t + 15000.
        m_expireTime = System.currentTimeMillis() + Long.parseLong(parts[2]) + 5000;
    }

    
    /**
     * Constructor.
     */
    public ServerStatusItem(int p_status) {
        // Leaves m_expireTime at 0, so this item reads as expired straight away.
        m_code = p_status;
    }

    
    /**
     * Set the status code
     * 
     * @param p_statusCode the status code to set.
     */
    public void setCode(int p_statusCode) {
        m_code = p_statusCode;
    }

    
    /**
     * @return the status code taking into account of the expiry interval. If
     *         the status code has expired, then the status returned is
     *         STATUS_UNKNOWN
     */
    public int getCode() {
        if (System.currentTimeMillis() > m_expireTime) {
            return STATUS_UNKNOWN;
        }
        return m_code;
    }


    /**
     * @return the expire time for this status item.
     */
    public long getExpireTime() {
        return m_expireTime;
    }

    
    /**
     * @return a string suitable for transferring over the wire to a client.
     */
    public String getStatusForWire(long p_interval) {
        // Produces the format the string constructor parses, e.g. STATUS:0:10000.
        return SERVER_STATUS_PREFIX +
               DELIMITER +
               m_code +
               DELIMITER +
               p_interval;
    }


    @Override
    public String toString() {
        return "Code: " + m_code +
               " Expires: " + m_expireTime;
    }


    /**
     * @return the status descriptor for this status item. For example, this
     *         function might return "Online" if the status code is 0, etc.
     */
    public String getDisplayText() {
        if (System.currentTimeMillis() > m_expireTime) {
            return STATUS_UNKNOWN_TEXT;
        }

        // Codes other than 0, 1 and 2 display as Offline.
        switch (m_code) {
        case STATUS_EVENT_ONLINE:       return STATUS_EVENT_ONLINE_TEXT;
        case STATUS_EVENT_INITIALISING: return STATUS_EVENT_INITIALISING_TEXT;
        case STATUS_EVENT_DB_LOST:      return STATUS_EVENT_DB_LOST_TEXT;
        }
        return STATUS_UNKNOWN_TEXT;
    }
}
