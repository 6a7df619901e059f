/*
 * Carries a Reason naming which step of the metadata lookup failed, plus the underlying cause when
 * there is one. The constructor is private, so instances come only from the two raise methods,
 * which always throw instead of returning.
 */
package com.talnoro.ghviewer.plugins.logvalue;

/**
 * Exception class to represent problems with querying the log measurement database metadata.
 * <P>
 */
public class LogMeasurementMetadataException extends Exception {
	public static enum Reason
	{
	    FAILED_TO_RETRIEVE_DB_METADATA,
	    FAILED_TO_RETRIEVE_TS_METADATA_1,
	    TS_TABLE_DOES_NOT_EXIST_1,
	    FAILED_TO_RETRIEVE_NUM_COUNTERS,
	    FAILED_TO_RETRIEVE_TS_METADATA_2,
	    FAILED_TO_RETRIEVE_MRV_METADATA,
	    MRV_TABLE_DOES_NOT_EXIST,
	    FAILED_TO_RETRIEVE_NUM_ATTRIBUTES,
	    TS_TABLE_DOES_NOT_EXIST_3,
	    TS_TABLE_DOES_NOT_EXIST_2
	}
	
	private final Reason reason;
	
	private LogMeasurementMetadataException(Reason reason, Throwable cause) {
		super(cause);
		this.reason = reason;
	}

	public final Reason getReason() {
		return reason;
	}
	
	static void raise(Reason reason) throws LogMeasurementMetadataException
	{
		throw new LogMeasurementMetadataException(reason, null);
	}
	
	static void raise(Reason reason, Throwable cause) throws LogMeasurementMetadataException
	{
		throw new LogMeasurementMetadataException(reason, cause);
	}
}
