package com.talnoro.ghviewer.client.alerts;

import com.talnoro.jdbc.IDbConnectionPool;
import com.talnoro.utils.GHException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class is used for altering a rule's set of alerts, i.e. clearing them.
 */
public class AlertModifier {
	/** Prepared statement SQL for clearing an alert which has no trigger. */
	private static final String PS_SQL_CLEAR_ALERT_NO_TRIGGER =	"UPDATE rulesalertstatus"
			+ " SET alertclearedtime = ?,"
			+ " alertcleareduser = ?,"
			+ " alertclearedhost = ? "
			+ " WHERE alertid = ?";

	/** Prepared statement SQL for clearing an alert which has a trigger. */
	private static final String PS_SQL_CLEAR_ALERT_WITH_TRIGGER =	"UPDATE rulestriggerstatus"
			+ " SET clearedtime = ?,"
			+ " status = ?,"
			+ " cleareduser = ?,"
			+ " clearedhost = ?"
			+ " WHERE triggerid = ?";

	/** Prepared statement SQL for setting an alert acknowledge status. */
	private static final String PS_SQL_SET_ALERT_ACKNOWLEDGE =	"UPDATE rulesalertstatus"
			+ " SET acknowledged = ?"
			+ " WHERE alertid = ?";

	/** Pool used for accessing the database. */
	private IDbConnectionPool m_dbPool;

	/** The connection for performing operations on the alert data. */
	private Connection m_connection = null;

	/** True if this class has been initialised, otherwise false. */
	private boolean m_initalised = false;

	/** The prepared statements used by this class. */
	private PreparedStatement m_psClearAlertNoTrigger, m_psClearAlertWithTrigger;
	/**
	 * Statements are created lazily on first use and kept on m_connection until uninitialise.
	 */
	private PreparedStatement m_psSetAcknowledge;

	/**
	 * Initialise the AlertModifier so it can be used.
	 * @param p_pool The database pool for obtaining a connection to modify the data.
	 * @exception GHException if a connection cannot be obtained.
	 */
	public void initialise(IDbConnectionPool p_pool) throws GHException {
		// Holds one pooled connection until uninitialise, which must be called to return it to the
		// pool.
		m_dbPool = p_pool;

		try {
			m_connection = m_dbPool.getConnection();
		} catch (ClassNotFoundException e) {
			throw new GHException("AlertModifier failed to obtain database connection, ClassNotFoundException - " + e.getMessage());
		} catch (SQLException e) {
			throw new GHException("AlertModifier failed to obtain database connection, SQLException - " + e.getMessage());
		}

		m_initalised = true;
	}

	/**
	 * Uninitialise the AlertModifier, closing its statements and releasing its connection.
	 */
	public void uninitialise() {
		// Close all the prepared statements ..
		if (m_psClearAlertNoTrigger != null) {
			// Statements are closed before the connection is released because they belong to it.
			// Nulling them makes a later initialise create fresh ones on the new connection.
			try {
				m_psClearAlertNoTrigger.close();
				m_psClearAlertNoTrigger = null;
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		}
		if (m_psClearAlertWithTrigger != null) {
			try {
				m_psClearAlertWithTrigger.close();
				m_psClearAlertWithTrigger = null;
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		}
		if (m_psSetAcknowledge != null) {
			try {
				m_psSetAcknowledge.close();
				m_psSetAcknowledge = null;
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		}

		// Release the connection
		if (m_connection != null) {
			m_dbPool.releaseConnection(m_connection);
			m_connection = null;
		}

		m_initalised = false;
	}

	/**
	 * Clear an alert.
	 * Performs the operation on the database only; the Alert object given is not changed.
	 * @param p_alert The alert to clear
	 * @exception GHException if an exception occurs.
	 */
	public void clearAlert(Alert p_alert) throws GHException {
		// Runs the same updates as the display panel's clear, through held statements. The caller
		// must update the Alert itself.
		long clearedTime = System.currentTimeMillis();
		String host;
		String user = System.getProperty("user.name");
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			host = "Unknown";
		}

		try {
			if (p_alert.getTriggerId() == 0) {
				// Throws GHException here if called before initialise or after uninitialise.
				if (m_psClearAlertNoTrigger == null) {
					m_psClearAlertNoTrigger = X_createPreparedStatement(PS_SQL_CLEAR_ALERT_NO_TRIGGER);
				}
				m_psClearAlertNoTrigger.setLong(1, clearedTime);
				m_psClearAlertNoTrigger.setString(2, user);
				m_psClearAlertNoTrigger.setString(3, host);
				m_psClearAlertNoTrigger.setInt(4, p_alert.getAlertId());
				m_psClearAlertNoTrigger.execute();
			} else {
				if (m_psClearAlertWithTrigger == null) {
					m_psClearAlertWithTrigger = X_createPreparedStatement(PS_SQL_CLEAR_ALERT_WITH_TRIGGER);
				}
				m_psClearAlertWithTrigger.setLong(1, clearedTime);
				m_psClearAlertWithTrigger.setString(2, "cleared");
				m_psClearAlertWithTrigger.setString(3, user);
				m_psClearAlertWithTrigger.setString(4, host);
				m_psClearAlertWithTrigger.setInt(5, p_alert.getTriggerId());
				m_psClearAlertWithTrigger.execute();
			}

		} catch (SQLException e) {
			throw new GHException("AlertModifier failed to clear alert, SQLException - " + e.getMessage());
		}
	}

	/**
	 * Update the alert acknowledge status.
	 * @param p_alert The alert whose status is changing.
	 * @param p_acknowledge The new acknowledge status.
	 */
	public void setAcknowledgeAlert(Alert p_alert, boolean p_acknowledge) throws GHException {
		// Created outside the try, so a GHException from creation propagates unchanged; only
		// SQLExceptions are wrapped below.
		if (m_psSetAcknowledge == null) {
			m_psSetAcknowledge = X_createPreparedStatement(PS_SQL_SET_ALERT_ACKNOWLEDGE);
		}
		try {
			// Stored as "Y"/"N", which AlertModel reads back with equals("Y").
			m_psSetAcknowledge.setString(1, p_acknowledge ? "Y" : "N");
			m_psSetAcknowledge.setInt(2, p_alert.getAlertId());
			m_psSetAcknowledge.execute();
		} catch (SQLException e) {
			throw new GHException("AlertModifier failed to set alert acknowledge status, SQLException - " + e.getMessage());
		}
	}

	/**
	 * Create a prepared statement using the connection in this object.
	 * @param p_statement The SQL statement to create.
	 * @return The prepared statement.
	 * @exception GHException if the statement cannot be created.
	 */
	private PreparedStatement X_createPreparedStatement(String p_statement) throws GHException {
		// The connection is null before initialise and after uninitialise.
		if (m_connection == null) {
			throw new GHException("AlertModifier attempt to create prepared statement when connection is null - " + p_statement);
		}

		try {
			return m_connection.prepareStatement(p_statement);
		} catch (SQLException e) {
			throw new GHException("AlertModifier failed to create prepared statement: "
					+ p_statement + ", SQLException - " + e.getMessage());
		}
	}
}
