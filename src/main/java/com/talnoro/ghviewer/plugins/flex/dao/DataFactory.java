/*
 * Writes single numeric samples into flex_double or flex_long through stored procedures, tying
 * each sample to a row and an event by their keys. Both methods follow one pattern: register the
 * output key, bind the inputs, execute, read the key back, then close the statement.
 */
package com.talnoro.ghviewer.plugins.flex.dao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains static methods for creating data (flex_long, flex_double) records.
 */
public class DataFactory {
    /**
     * Returns only the new record's key as the driver's object for NUMERIC; no wrapper object is
     * built for data records, unlike the other flush methods.
     */
    static public Object flushDouble(Connection conn, Row row, Event evt, double value) throws SQLException {
        CallableStatement proc = conn.prepareCall("{call INSERT_FLEX_DOUBLE( ?, ?, ?, ? )}");
        try {
            proc.registerOutParameter(1,Types.NUMERIC);
            proc.setObject(2, row.getPk());
            proc.setObject(3, evt.getPk());
            proc.setDouble(4, value);

            proc.executeUpdate();

            // Read after executeUpdate, since the output parameter is filled only by running the
            // call.
            return proc.getObject(1);
        } finally {
            // Closing errors are logged, not thrown, so they neither replace the returned key nor
            // mask an exception from the call.
            try {
                proc.close();
            } catch (SQLException ex) {
                Logger.getLogger(DataFactory.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Same steps as flushDouble except that the value is bound with setLong, so an integer sample
     * keeps exact precision.
     */
    static public Object flushLong(Connection conn, Row row, Event evt, long value) throws SQLException {
        CallableStatement proc = conn.prepareCall("{call INSERT_FLEX_LONG( ?, ?, ?, ? )}");
        try {
            proc.registerOutParameter(1,Types.NUMERIC);
            proc.setObject(2, row.getPk());
            proc.setObject(3, evt.getPk());
            proc.setLong(4, value);

            proc.executeUpdate();

            return proc.getObject(1);
        } finally {
            try {
                proc.close();
            } catch (SQLException ex) {
                Logger.getLogger(DataFactory.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
