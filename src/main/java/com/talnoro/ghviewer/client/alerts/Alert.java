/*
 * Holds one alert row: its id, level, message, times, trigger, rule name, clear user and host, and
 * knowledge link, along with the connection pool it came from. Most setters change only the
 * in-memory field. setAcknowledged writes the flag to the alerts table first and changes the field
 * only after the UPDATE runs, and getGroups queries the alert's group names on each call. Both
 * borrow a connection from the pool and hand it back in a finally block. getDifferences compares
 * this alert with another and reports what differs as a bit mask built from the CHANGED_FLAG
 * constants.
 */
package com.talnoro.ghviewer.client.alerts;

import com.talnoro.ghviewer.DateFormatFactory;
import com.talnoro.ghviewer.api.AlertLevelEnum;
import com.talnoro.jdbc.IDbConnectionPool;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Alert {
    private static final Logger LOG = Logger.getLogger("ghviewer.client.alerts");
	
    /**
     * One formatter, shared by every Alert, renders both the alert time and the cleared time as
     * time followed by date.
     */
    private static final SimpleDateFormat m_dateFormatter = DateFormatFactory.getFormatter("HH:mm:ss dd-MMM-yyyy");
    
	private int m_alertId;
	private AlertLevelEnum m_level;
	private String m_message;
    private boolean m_isAcknowledged;
    /**
     * Alert time in epoch milliseconds, passed to java.sql.Date for display.
     */
    private long m_alertTime;
    private int m_triggerId;
	private String m_ruleName;
	private String m_clearUser;
	private String m_clearHost;
    private final String m_knowledgeURL;
    /**
     * Cleared time in epoch milliseconds; 0 marks an alert that has not been cleared, which
     * getClearedTimeDisplay shows as "active".
     */
    private long m_clearedTime;
    private final IDbConnectionPool m_connectionPool;

	/**
	 * Bits for getDifferences; each is a distinct power of two so several can be ORed into one
	 * int, e.g. a new id plus a changed read state gives 1 | 2 = 3.
	 */
	public static final int CHANGED_FLAG_ALERTID = 1;
	public static final int CHANGED_FLAG_READ = 2;
	public static final int CHANGED_FLAG_CLEARED_TIME = 4;
	
    public Alert(final IDbConnectionPool pool, final int alertId, final String level, final String message, final boolean isRead, final long alertTime, final int triggerId, final String ruleName, final String knowledgeURL, final long clearedTime, final String clearUser, final String clearHost) {
		m_connectionPool = pool;
		m_alertId = alertId;
        m_message = message;
        m_isAcknowledged = isRead;
        this.setAlertTime(alertTime);
        m_triggerId = triggerId;
		m_ruleName = ruleName;
        // A null link is stored as an empty string, so getKnowledgeURL never returns null.
        m_knowledgeURL = knowledgeURL == null ? "" : knowledgeURL;
        // The level arrives as text and setLevel turns it into an AlertLevelEnum.
        this.setLevel(level);
        this.setClearedTime(clearedTime);
        this.setClearUser(clearUser);
        this.setClearHost(clearHost);
	}
    
	public String getRuleName() {
		return m_ruleName;
	}

	public void setRuleName(String ruleName) {
		m_ruleName = ruleName;
	}
	
	public int getAlertId() {
		return m_alertId;
	}

	public void setAlertId(final int alertId) {
		m_alertId = alertId;
	}

	public long getAlertTime() {
        return m_alertTime;
    }

    public void setAlertTime(final long alertTime) {
        m_alertTime = alertTime;
    }

    public long getClearedTime() {
        return m_clearedTime;
    }

    public void setClearedTime(final long clearedTime) {
        m_clearedTime = clearedTime;
    }

    public boolean isAcknowledged() {
        return m_isAcknowledged;
    }

    public void setAcknowledged(final boolean isAcknowledged) {
    	Connection conn = null;
	    Statement statement = null;
		try {
	    	conn = m_connectionPool.getConnection();
		    // If the pool gives no connection, nothing is written and the in-memory flag keeps its
		    // old value.
		    if(conn != null) {
		    	statement = conn.createStatement();
		        StringBuilder updateQuery = new StringBuilder();
		        updateQuery.append("UPDATE ").append(AlertConstants.ALERTS_TABLE_NAME);
		        // The column holds the flag as 'Y' or 'N', produced by X_isAcknowledged.
		        updateQuery.append(" SET ").append(AlertConstants.ACKNOWLEDGED).append(" = '").append(X_isAcknowledged(isAcknowledged)).append("'");
		        updateQuery.append(" WHERE ").append(AlertConstants.ALERT_ID).append(" = ").append(getAlertId());
		        statement.executeUpdate(updateQuery.toString());
		        // The field changes only after executeUpdate returns, so a failed update leaves it
		        // unchanged.
		        m_isAcknowledged = isAcknowledged;
		    }
		} catch (Exception e) {
			// Errors are logged, not thrown; a caller learns whether the change took effect only
			// by reading isAcknowledged afterwards.
			LOG.log(Level.SEVERE, "Failed to update acknowledged state", e);
		}
		finally {
			if (statement != null) try { statement.close(); } catch (SQLException e) { LOG.log(Level.SEVERE, "Failed to close JDBC statement", e); }
			// The connection goes back to the pool whether or not the update succeeded.
			if (conn != null) m_connectionPool.releaseConnection(conn); 
		}
    }
    
	public AlertLevelEnum getLevel() {
		return m_level;
	}

	public void setLevel(String level) {
		m_level = AlertLevelEnum.textToEnum(level);
	}

	public String getMessage() {
        return m_message;
    }

    public void setMessage(final String message) {
        m_message = message;
    }

    public int getTriggerId() {
        return m_triggerId;
    }

    public void setTriggerId(final int triggerId) {
        m_triggerId = triggerId;
    }

    private String X_isAcknowledged(final boolean b) {
        if (b) 
            return "Y";
        return "N";
    }
    
    public String getAlertTimeDisplay() {
        return m_dateFormatter.format(new Date(m_alertTime));
    }

    public String getClearedTimeDisplay() {
        return (m_clearedTime==0) ? "active" : m_dateFormatter.format(new Date(m_clearedTime));
    }

    public String getKnowledgeURL() {
        return m_knowledgeURL;
    }
    
    public String getClearHost() {
    	return m_clearHost;
    }
    
    public String getClearUser() {
    	return m_clearUser;
    }
    
    public void setClearHost(String host) {
    	m_clearHost = host;
    }
    
    public void setClearUser(String user) {
    	m_clearUser = user;
    }
    
    public String getGroups() {
        Connection cn = null;
        Statement stmt = null;
        String groups="";
        
        try {
            cn = m_connectionPool.getConnection();
            if(cn != null) {
                stmt = cn.createStatement();
                
                // The query constant ends in "alertid = ", so appending the numeric id completes
                // the statement.
                ResultSet rs = stmt.executeQuery(AlertConstants.SQL_ALERT_MEMBER_GROUPS+m_alertId);
                while (rs.next()) {
                	// Each name is quoted and followed by a space, e.g. groups ops and db give
                	// "'ops' 'db' "; with no rows the result stays an empty string.
                	groups += "'" + rs.getString(1) + "' ";   
                }
            } else {
                // A missing connection and a query failure both return this fixed text in place of
                // a group list.
                groups="Error Obtaining Alert Groups";
            }
        } catch (Exception e) {
            groups="Error Obtaining Alert Groups";
            LOG.log(Level.SEVERE, "Failed to query for alert groups", e);
        } finally {
          try{if(stmt!=null) stmt.close();}catch(SQLException e) { LOG.log(Level.SEVERE, "Failed to close JDBC statement", e); }
          if(cn != null) m_connectionPool.releaseConnection(cn);
        }
        
        return groups;
    }
    
    /**
     * Builds the mask from three checks (id, cleared time and acknowledged state); a result of 0
     * means none of them differ.
     */
    public int getDifferences(final Alert p_testAlert) {
        int differences = 0;
        if( m_alertId != p_testAlert.getAlertId())
        	differences = differences | CHANGED_FLAG_ALERTID;   
        long testClearedTime = p_testAlert.getClearedTime();
        long testClearedTimeInt = (testClearedTime==0) ? 0 : testClearedTime;
        long thisClearedTimeInt = (m_clearedTime==0) ? 0 : m_clearedTime;
        if( testClearedTimeInt != thisClearedTimeInt)
        	differences = differences | CHANGED_FLAG_CLEARED_TIME;

        if( m_isAcknowledged != p_testAlert.isAcknowledged())
        	differences = differences | CHANGED_FLAG_READ;
        return differences;
    }
    
}
