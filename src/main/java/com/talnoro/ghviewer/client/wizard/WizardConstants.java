package com.talnoro.ghviewer.client.wizard;

/**
 * This class contains all the constants that are used by the wizard engine
 * for its components.
 */
public class WizardConstants {

    /** Chart component. */
    public static final String  CHART = "Chart";
    /** MRV table component. */
    public static final String  MRV = "MRV Table";
    /** The raw data table component. */
    public static final String  RAW_DATA = "Raw Data Table";
    /** The rule editor component. */
    public static final String  RULES_EDITOR = "Rules Editor";
    /** RV system view summary table.*/
    public static final String  RV_SUMM_TBL = "RV Summary Table";
    /** EMS Server Summary.*/
    public static final String  EMS_SERVER_SUMM_TBL = "EMS Server Summary";
    
    /** The Alerts table. */
    public static final String  ALERTS_TABLE = "Alerts Table";
    /** The Top-N bar chart. */
    public static final String  TOP_N_CHART = "Top-N Bar Chart";
    /** The Web browser interface. */
    public static final String  BROWSER = "Browser";

    /** The EMS system view HTML page. */
    public static final  String EMS_SYSTEM_VIEW = "EMS System View";

    /** The RV system view HTML page. */
    public static final  String RV_SYSTEM_VIEW = "RVHI System View";

// WIZARD Attributes
/** The name of the component being created. */
    public static final String  COMPONENT_NAME = "COMPONENT_NAME";

/** The name of the component that has been chosen from the existing set. */
    public static final String  CHOSEN_COMPONENT = "CHOSEN_COMPONENT";

/** The name of the panel where the selected/chosen component originated. */
    public static final String  SEL_COMPONENT_SOURCE = "SEL_COMPONENT_SOURCE";

/**
 * The counter time slip duration.  A counter can be "time slipped" such that
 * the what was taken to be t will actually start from t+(time slip).  When
 * alignment is enabled for counters, the aligniments will be out (i.e. not at
 * t+15 mins, but t+15 mins + the time slip).
 * Does NOT effect either delta or real time values obtained by agents.
 * The value set is either a negative or positive number representin
 * milliseconds.
 * This value is in number of milliseconds.
 */
    public static final String  TIME_SLIP_DURATION  = "TIME_SLIP_DURATION";

/**
 * A user text string that descibed the counter time slip.
 */
    public static final String  TIME_SLIP_LEGEND_TAG = "TIME_SLIP_LEGEND";

/** Name of the host_process.metric dataset item. */
    public static final  String MRV_ITEM = "MRV_ITEM";

    /** The ID of the GHViewer dataset. */
    public static final  String        DATASET_ID     = "DATASET_ID";

/** The title of the chart. */
    public static final  String        CHART_TITLE     = "CHART_TITLE";

/** The data source identifier*/
    public static final  String        DATASOURCE_ID  = "DATASOURCE_ID";

    /** The database identifier. */
    public static final  String        DATABASE_ID    = "DATABASE_ID";

/** The plugin identifer. */
    public static final  String        PLUGIN_ID      = "PLUGIN_ID";

/** List of primary counter identifiers.*/
    public static final  String        PRIMARY_COUNTERS = "PRIMARY_COUNTERS";

/** List of group counter identifiers.*/
    public static final  String        GROUP_COUNTERS = "GROUP_COUNTERS";

/** The starting interval identifier. */
    public static final  String        START_INTERVAL = "START_INTERVAL";

/** The ending interval identifier. */
    public static final  String        END_INTERVAL   = "END_INTERVAL";

/** Flag indicating if it's realtime period or not.
 *    Value: Boolean. */
    public static final  String        REALTIME = "REALTIME";

/** The delta interval.
 *    Value: Long.
 */
    public static final  String        DELTA_INTERVAL  = "DELTA";

/** Flag indicating if it is a sliding window data series or not.
 *    Value: Boolean
 */
    public static final  String        SLIDING_WINDOW  = "SLIDINGWINDOW";

/** The data set filters.
 *    Value: java.util.List.
 */
    public static final  String        FILTERS         = "FILTERS";

/** The subsource identifier.
 *    Value: String.
 */
    public static final  String        SUBSOURCE_ID    = "SUBSOURCE_ID";

/** The bar chart counter identifier, value: String.*/
    public static final  String BAR_COUNTER = "BAR_COUNTER";

/** The bar chart counter update period, value: Long. */
    public static final  String BAR_PERIOD = "BAR_PERIOD";

/** The bar chart counter calculation period, value: Long. */
    public static final  String BAR_CALC_PERIOD = "BAR_CALC_PERIOD";

/** The bar chart maximum rows, value: Integer. */
    public static final  String BAR_MAX_ROWS = "BAR_MAX_ROWS";

/** The counter data set object factory.*/
    public static final  String OBJ_FACTORY_MGR = "OBJ_FACTORY_MGR";

/**  The database profile registry.*/
    public static final  String DB_PROFILE_REGISTRY = "DB_PROFILE_REGISTRY";
}
