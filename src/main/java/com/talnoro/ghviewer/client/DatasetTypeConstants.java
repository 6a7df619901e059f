package com.talnoro.ghviewer.client;

/**
 * This class defines the constants for the different datasets.
 */
public class DatasetTypeConstants {
	/**
	 * Each value is matched as an exact string, so changing one changes the identifier itself.
	 */
	public static final String TIMEBASED_DATASET = "TimeBasedDataset"; // A time-based chart showing X vs. time
	public static final String MRV_DATASET = "MRVDataset"; // A chart showing X vs. Y
	public static final String ALERTS_TABLE = "AlertsTable";
	public static final String RULES_EDITOR = "RulesTree";
	public static final String RV_SUMMARY = "RVSummary";
	public static final String EMS_SERVER_SUMMARY = "EMSServerSummary";
	public static final String TOP_N_CHART = "TopNChart";
	public static final String BROWSER = "Browser";

	public static final String RAW_DATA = "Raw Data Table";
}
