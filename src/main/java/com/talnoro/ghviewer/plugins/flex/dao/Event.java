/*
 * Records one event in flex_event through INSERT_FLEX_EVENT and keeps its key, time and instance
 * in memory. DataFactory ties each value it writes to an event's key, and Method.fetchRows filters
 * rows by the event's instance column.
 */
package com.talnoro.ghviewer.plugins.flex.dao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps to flex_event table records.
 */
public class Event {
    /**
     * Nothing is cached here: every call runs the insert procedure and returns a new Event.
     */
    static public Event flushEvent(Connection conn, long now, Long instance) throws SQLException {
        CallableStatement proc = conn.prepareCall("{call INSERT_FLEX_EVENT( ?, ?, ? )}");
        try {
            proc.registerOutParameter(1,Types.NUMERIC);
            proc.setLong(2, now);
            // The server passes no instance: its data is stored under -1, the id its readers
            // use for "no instance".
            proc.setLong(3, instance == null ? -1L : instance);

            proc.executeUpdate();

            // The Event keeps the caller's instance, null included, not the -1 that was written to
            // the database.
            return new Event(proc.getObject(1), now, instance);
        } finally {
            try {
                proc.close();
            } catch (SQLException ex) {
                Logger.getLogger(DataFactory.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private final Object pk;
    private final long timestamp;
    /**
     * May be null when no instance was given.
     */
    private final Long instance;

    public Event(Object pk, long timestamp, Long instance) {
        this.pk = pk;
        this.timestamp = timestamp;
        this.instance = instance;
    }

    public Object getPk() {
        return pk;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Long getInstance() {
        return instance;
    }


}
