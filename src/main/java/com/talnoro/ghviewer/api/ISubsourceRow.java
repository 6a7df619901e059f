package com.talnoro.ghviewer.api;

import java.util.Date;

/**
 * One row of values for a single subsource, with each value keyed by counter id. The counter's
 * declared type decides which addValue overload is valid. Every overload requires the counter to
 * exist already.
 */
public interface ISubsourceRow
{
    /**
     * Attempt to add the number value specified to the counter in this
     * subsource. The counter must already exist, and the value supplied should
     * match the type for this counter. Failure to do this will result in a
     * ClassCastException.
     * 
     * @param pCounterId
     * @param value
     */
    public void addValue(String pCounterId, long value);

    /**
     * Attempt to add the double value specified to the counter in this
     * subsource. The counter must already exist, and the value supplied should
     * match the type for this counter. Failure to do this will result in a
     * ClassCastException.
     * 
     * @param pCounterId
     * @param value
     */
    public void addValue(String pCounterId, double value);

    /**
     * Attempt to add the boolean value specified to the counter in this
     * subsource. The counter must already exist, and the value supplied should
     * match the type for this counter. Failure to do this will result in a
     * ClassCastException.
     * 
     * @param pCounterId
     * @param value
     */
    public void addValue(String pCounterId, boolean value);

    /**
     * Attempt to add the String value specified to the counter in this
     * subsource. The counter must already exist, and the value supplied should
     * match the type for this counter. Failure to do this will result in a
     * ClassCastException.
     * 
     * @param pCounterId
     * @param value
     */
    public void addValue(String pCounterId, String value);

    /**
     * Attempt to add the Date value specified to the counter in this subsource.
     * The counter must already exist, and the value supplied should match the
     * type for this counter. Failure to do this will result in a
     * ClassCastException.
     * 
     * @param pCounterId
     * @param value
     */
    public abstract void addValue(String pCounterId, Date value);

}
