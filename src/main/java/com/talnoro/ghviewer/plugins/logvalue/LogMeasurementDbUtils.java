/*
 * Reads JDBC database metadata to work out how many counter, string counter and attribute columns
 * the log measurement tables hold, and returns the counts in a LogMeasurementMetaData.
 * getLogMeasurementMetaData first confirms a table exists through X_getTableDescription and closes
 * the result set it returns. It then counts matching columns through X_getTableColumnsCount,
 * checking logmeasurement_ts twice and logmeasurement_mrv once. Every failure becomes a
 * LogMeasurementMetadataException whose Reason names the step that failed.
 */
package com.talnoro.ghviewer.plugins.logvalue;

import com.talnoro.ghviewer.plugins.logvalue.LogMeasurementMetadataException.Reason;
import com.talnoro.jdbc.DbUtilFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Utility class to support querying of the LogValueMeasurement database.
 * <P>
 */
public class LogMeasurementDbUtils
{
	private static final String LOGMEASUREMENT_TS_TBL = "logmeasurement_ts";
	
	private static final String LOGMEASUREMENT_MRV_TBL = "logmeasurement_mrv";
	
	/**
	 * Takes an open connection and does not close it. Because raise always throws, control gets
	 * past a catch block or a null check only when that step succeeded, so no count is set from a
	 * failed step.
	 */
	public static LogMeasurementMetaData getLogMeasurementMetaData(Connection con) throws LogMeasurementMetadataException {
		LogMeasurementMetaData logMetaData = new LogMeasurementMetaData();
		
		DatabaseMetaData metaData = null;
		try {
			metaData = con.getMetaData();
		}
		catch (SQLException e) {
			LogMeasurementMetadataException.raise(Reason.FAILED_TO_RETRIEVE_DB_METADATA, e);
		}
		
        int counters = -1;
        
        ResultSet results = null;
        
        try {
            // X_getTableDescription hands back an open result set, or null when no table matched,
            // and the caller owns closing it.
            results = X_getTableDescription(metaData, LOGMEASUREMENT_TS_TBL );
        }
        catch(SQLException e)  {
            LogMeasurementMetadataException.raise(Reason.FAILED_TO_RETRIEVE_TS_METADATA_1, e);
        }
        if(results == null) {
        	LogMeasurementMetadataException.raise(Reason.TS_TABLE_DOES_NOT_EXIST_1);
        }
                
        try {
            counters = X_getTableColumnsCount( metaData, LOGMEASUREMENT_TS_TBL,"CTR%");
            // The number of columns matching the pattern is halved with integer division, so ten
            // CTR columns give five counters and eleven also give five; string counters and
            // attributes follow the same rule below.
            counters = (counters / 2);
            results.close();
        }
        catch(SQLException e)  {
            LogMeasurementMetadataException.raise(Reason.FAILED_TO_RETRIEVE_NUM_COUNTERS, e);
        }
                
        results = null;
        
        try {
            results = X_getTableDescription( metaData,LOGMEASUREMENT_TS_TBL);
        }
        catch (SQLException e) {
            LogMeasurementMetadataException.raise(Reason.FAILED_TO_RETRIEVE_TS_METADATA_2, e);
        }
        if(results == null) {
        	LogMeasurementMetadataException.raise(Reason.TS_TABLE_DOES_NOT_EXIST_2);
        }
        
        int stringCounters = -1;
        try {
        	stringCounters = X_getTableColumnsCount( metaData, LOGMEASUREMENT_TS_TBL,"STRCTR%");
        	stringCounters = (stringCounters / 2);
            results.close();
        }
        catch (SQLException e) {
            LogMeasurementMetadataException.raise(Reason.TS_TABLE_DOES_NOT_EXIST_3, e);
        }
        
        results = null;
        try { 
            results = X_getTableDescription( metaData, LOGMEASUREMENT_MRV_TBL);
            // The MRV result set only proves the table exists, so it is closed at once; the null
            // check after the block still sees the non-null reference.
            if( results != null )
                results.close();
        }
        catch(SQLException e) {
            LogMeasurementMetadataException.raise(Reason.FAILED_TO_RETRIEVE_MRV_METADATA, e);
        }
        if( results == null ) {
        	LogMeasurementMetadataException.raise(Reason.MRV_TABLE_DOES_NOT_EXIST);
        }
        int attributes = -1;
        try {
            attributes = X_getTableColumnsCount( metaData, LOGMEASUREMENT_MRV_TBL, "ATTR%");
            attributes = (attributes / 2);
        }
        catch (SQLException e) {
            LogMeasurementMetadataException.raise(Reason.FAILED_TO_RETRIEVE_NUM_ATTRIBUTES, e );
        }
		
		logMetaData.setDbSupportedCounters(counters);
		logMetaData.setDbSupportedStringCounters(stringCounters);
		logMetaData.setDbSupportedAttributes(attributes);
		
		return logMetaData;
	}

	/**
	 * Asks the table utility that DbUtilFactory picks for this DatabaseMetaData how many columns
	 * of the table match the pattern.
	 */
	private static int X_getTableColumnsCount( DatabaseMetaData p_metaData, String p_tableName, String pattern ) throws SQLException
    {
        return DbUtilFactory.getDbTableUtils(p_metaData).getNumOfColumns(p_metaData, p_tableName, pattern );
    }

    /**
     * Looks the table up as named, then upper case, then lower case. Returns an
     * open result set positioned on the first row, or null if not found.
     */
    private static ResultSet X_getTableDescription(DatabaseMetaData p_meta, String tablename) throws SQLException
    {
        ResultSet rs = null;
        // A null catalog and schema leave them out of the search, and a null types array accepts
        // every table type; under JDBC rules the name is itself a search pattern.
        rs = p_meta.getTables( null, null, tablename, null );
        if( rs.next() )           
            return rs;
        else rs.close();
        
        // The upper and lower case retries cover databases that store unquoted identifiers in one
        // case, such as LOGMEASUREMENT_TS.
        rs = p_meta.getTables( null, null, tablename.toUpperCase(), null);
        if( rs.next() )           
            return rs;
        else rs.close();
        
        rs = p_meta.getTables( null, null, tablename.toLowerCase(), null);
        if( rs.next() )           
            return rs;
        else rs.close();
        
        return null;
    }
}
