package com.talnoro.ghviewer.api;

/** This class holds the attributes which can be applied to Counters. */
public class CounterAttributes {

    /** This Counter is the primary key of the table for this Subsource. Further primary keys
     *  may be defined in the SubsourceTable. */
    public static final int PRIMARY = 1;

    /** This Counter should be used as a timestamp. Subsources may have only one timestamp,
     *  which must be unique to the entire Subsource. */
    public static final int TS = 2;

    /** This Counter is the "most recent value" column, that should be always equal to some
     *  other (normalized) counter from the table. */
    public static final int MRV = 4;

    /** Indicates that the counter may hold null values */
    public static final int NULLABLE = 8;

    /** This Counter is virtual. */
    public static final int VIRTUAL = 16;

    /** Indicates that a counter contains a value that can be plotted in a graph */
    public static final int PLOTTABLE = 32;

    /** Indicates that an attribute is a duration value */
    public static final int DURATION = 64;

    /** Indicates that the counter attribute is a global counter */
    public static final int GLOBAL = 128;

    /**
     * Each constant is a distinct power of two, so attributes are OR-ed into one int and tested
     * with &. The next free bit after NOT_DISPLAYED is 4096.
     */
    public static final int BARCHART = 256;

    /** Indicates that the counter can be used as an identifier for the datasource */
    public static final int IDENTIFIER = 512;

    //Indicates that the counter can be used in the AboutSeries Navigation Grouping pane
    public static final int GROUPABLE = 1024;

    // Indicates that the counter is not shown as a column in Results.
    public static final int NOT_DISPLAYED = 2048;


}
