package com.talnoro.ghviewer.client.alerts;

import com.talnoro.ghviewer.client.alerts.filter.AlertTableFilter;
import com.talnoro.jdbc.IDbConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maintains a list of alerts.
 * The model is built based on some criteria defined by the AlertTableFilter class.
 * The model is compared with the filter to ensure it was built using the filter.
 */
public class AlertModel {

	/** Our generic logger. */
	private static final Logger LOG = Logger.getLogger( "ghviewer.client.alerts" );

	/**
	 * Create the the model using the supplied filter parameters and a DB connection pool.
	 * If no connection can be obtained the model will be null and the caller should know
	 * what to do in this case. If the query fails, the alerts read so far are returned.
	 * @param pool the pool used to access the alert data.
	 * @param p_filter The filter criteria for performing the query.
	 * @return The alert model or null.
	 */
	public static AlertModel createModel(IDbConnectionPool pool, AlertTableFilter p_filter) {
		// The model keeps the filter even when the query fails, so filterEquals still works on an
		// empty or partial model.
		AlertModel model = new AlertModel(p_filter);

		Connection connection = null;
		Statement statement = null;
		try {
			// The filter's SQL is placed straight after FROM, so it must supply the table list and
			// conditions using aliases A and B. Ordering by alertid makes model indexes follow
			// ascending alert id.
			String fullQuery = "SELECT DISTINCT A.alertid, A.*, B.* FROM ";
			fullQuery += p_filter.getSQLQuery();
			fullQuery += " order by A.alertid";

			connection = pool.getConnection();
			// A null connection returns null. An exception from getConnection instead lands in the
			// catch below and returns the empty model.
			if (connection == null) {
				return null;
			}
			statement = connection.createStatement();
			ResultSet alerts = statement.executeQuery(fullQuery);
			while (alerts.next()) {
				X_addAlertToModel(model, alerts, pool);
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Failed to query alert data from DB", e);
		} finally {
			// Closing the statement also closes its ResultSet under JDBC.
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					LOG.log(Level.SEVERE, "Failed to close JDBC statement", e);
				}
			}
			if (connection != null) {
				pool.releaseConnection(connection);
			}
		}

		return model;
	}

	/**
	 * Read the alert data from the result set and add it to the model.
	 * @param model The model.
	 * @param alerts The result set data.
	 * @param pool The pool for database access.
	 */
	private static void X_addAlertToModel(AlertModel model, ResultSet alerts, IDbConnectionPool pool) throws SQLException {
		int alertId = alerts.getInt("alertid");
		String level = alerts.getString("alert_level");
		String acknowledged = alerts.getString("acknowledged");
		String message = alerts.getString("message");
		long alerttime = alerts.getLong("alerttime");

		int triggerId = alerts.getInt("triggerid"); // Returns 0 if triggerid is null!
		String triggerRuleName = alerts.getString("rulename");
		alerts.getString("status");
		long triggerClearedTime = alerts.getLong("clearedtime");

		String knowledgeURL = alerts.getString("knowledgeURL");

		String triggerClearUser = alerts.getString("cleareduser");
		String triggerClearHost = alerts.getString("clearedhost");
		long alertClearedTime = alerts.getLong("alertclearedtime");
		String alertClearUser = alerts.getString("alertcleareduser");
		String alertClearHost = alerts.getString("alertclearedhost");

		long clearedTime;
		String ruleName;
		String clearUser;
		String clearHost;
		// Alerts without a trigger take their clear details from the alert's own columns and show
		// "N/A" as rule name. Triggered alerts use the trigger's columns.
		if (triggerId == 0) {
			clearedTime = alertClearedTime;
			ruleName = "N/A";
			clearUser = alertClearUser;
			clearHost = alertClearHost;
		} else {
			clearedTime = triggerClearedTime;
			ruleName = triggerRuleName;
			clearUser = triggerClearUser;
			clearHost = triggerClearHost;
		}

		// Only an exact "Y" counts as acknowledged.
		model.X_addAlert(new Alert(pool, alertId, level, message, acknowledged.equals("Y"), alerttime, triggerId,
								   ruleName, knowledgeURL, clearedTime, clearUser, clearHost));
	}

	/** List of alerts in the model. */
	private final List m_alerts = Collections.synchronizedList(new ArrayList());

	/** The query filter used to build the model. */
	private final AlertTableFilter m_filter;

	/**
	 * Creates a new empty alert model.
	 */
	private AlertModel(AlertTableFilter p_filter) {
		m_filter = p_filter;
	}

	/**
	 * Returns the number of alerts which exist in this model.
	 * @return the count of alerts.
	 */
	public int getCount() {
		return m_alerts.size();
	}

	/**
	 * Adds an alert to this model.
	 */
	private void X_addAlert(Alert alert) {
		m_alerts.add(alert);
	}

	/**
	 * Returns an alert from the model.
	 * @param index index of the alert
	 * @return the alert, or null if the index is out of range
	 */
	public Alert getAlert(int index) {
		// An out-of-range index gives null instead of an exception.
		try {
			return (Alert) m_alerts.get(index);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Gets the filter used to build this model.
	 * @return The filter .. do not change this
	 */
	public AlertTableFilter getFilter() {
		return m_filter;
	}

	/**
	 * Does the filter supplied define the same query criteria as this model
	 * @param filter the filter to compare with
	 * @return true if both filters produce the same query, ignoring case
	 */
	public boolean filterEquals(AlertTableFilter filter) {

		// The whole SQL text is compared ignoring case only, so any difference in spacing makes
		// the filters unequal.
		return( m_filter.getSQLQuery().equalsIgnoreCase(filter.getSQLQuery()) );
	}
	
	/**
	 * Delete an item from the model
	 * @param i row to delete
	 */
	public void deleteAlertAt(int i) {
		// Later alerts shift down one index.
		m_alerts.remove(i);
	}

	/**
	 * Insert an item into the model
	 * @param i index to insert into
	 * @param newAlert Alert object to insert
	 */
	public void insertAlertAt(int i, Alert newAlert) {
		m_alerts.add(i, newAlert);
	}

	/**
	 * Update an alert object at the specified index
	 * @param i Index of alert in list
	 * @param newAlert new alert object
	 */
	public void updateAlertAt(int i, Alert newAlert) {
		m_alerts.set(i, newAlert);
	}

	/**
	 * Delete multiple alerts 
	 * @param deleteStartIndex starting index
	 * @param deleteEndIndex ending index
	 */
	public void deleteAlerts(int deleteStartIndex, int deleteEndIndex) {

		// The range is inclusive. Each removal shifts the rest down, so the same start index is
		// removed repeatedly. For example, start 2 and end 4 remove three alerts. Because of the
		// do-while, one alert at start is removed even when end is below start.
		int total = deleteEndIndex - deleteStartIndex + 1;

		do {
			m_alerts.remove(deleteStartIndex);
		} while( --total > 0 );
	}
}
