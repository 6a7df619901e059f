/*
 * Loads the properties of one EMS broker from the ems_server_mrv table when it is constructed, and
 * exposes them through read-only getters. The constructor runs the query at once using a statement
 * borrowed from the given pool, so each instance is a snapshot taken at creation. The public label
 * constants are the captions EMSServerSummaryPanel shows beside each value.
 */
package com.talnoro.ghviewer.client.ems;

import com.talnoro.jdbc.DbPreparedStatementPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class EMSServerProperties {

	public static String BROKER_NAME = "Broker Name";
	public static String CONFIG_LOCATION = "Config Location";
	public static String URL = "URL";
	public static String HOST_IP = "Host IP";
	public static String LOG_LOCATION = "Log Location";
	public static String VERSION = "Version";
	
	private String m_brokerName;
	private String m_configFile;
	private String m_hostIP;
	private String m_logFile;
	private String m_url;
	private String m_version;
	
	public EMSServerProperties(String brokerName, DbPreparedStatementPool dbPool) {		
		X_executeQuery(brokerName,dbPool);
	}
	
	public String getBrokerName() {
		return m_brokerName;
	}
	
	public String getConfigFileLocation() {
		return m_configFile;
	}
	
	public String getHostIP() {
		return m_hostIP;
	}
	
	public String getLogFileLocation() {
		return m_logFile;
	}
	
	public String getUrl() {
		return m_url;
	}
	
	public String getVersion() {
		return m_version;
	}
	
	private void X_executeQuery(String brokerName, DbPreparedStatementPool dbPool) {

		PreparedStatement stmt = null;
		try {

			// Matches rows on the broker column; only the first row is read, and if none match or
			// the query throws, every field stays null because the catch discards the exception.
			stmt = dbPool.prepareStatement("select broker, cfg, url, hostIP, logFile, ver from ems_server_mrv where broker = ? ");
			stmt.setString(1,brokerName);
			ResultSet rs = stmt.executeQuery();
			if ( rs.next() ) {
				m_brokerName = rs.getString("broker");
				m_configFile = rs.getString("cfg");
				m_url = rs.getString("url");
				m_hostIP = rs.getString("hostIP");
				m_logFile = rs.getString("logFile");
				m_version = rs.getString("ver");
			}
		} catch (Exception e ) {
			
		} finally {
			// The statement goes back to the pool in finally, on success and on failure alike.
			if ( stmt != null ) {
				dbPool.releaseStatement(stmt);
			}
		}

	}
	
}
