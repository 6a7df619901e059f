/*
 * Represents one flex_col record under a method and hands out the rows beneath it. A column is
 * created through INSERT_FLEX_COL, and each row through INSERT_FLEX_ROW the first time its data
 * string is requested. Rows are then cached per Column object, so repeat requests reuse the stored
 * Row and its key.
 */
package com.talnoro.ghviewer.plugins.flex.dao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps to flex_col table.
 */
public class Column {
    private final String data;
    private final Object pk;

    static public Column flushColumn(Connection conn, Method meth, String data) throws SQLException {
        // Parameter 1 is the output key, registered as NUMERIC, and is read back only after
        // executeUpdate has filled it.
        CallableStatement proc = conn.prepareCall("{call INSERT_FLEX_COL( ?, ?, ? )}");
        try {
            proc.registerOutParameter(1,Types.NUMERIC);
            proc.setObject(2, meth.getPk());
            proc.setString(3, data);
            proc.executeUpdate();

            return new Column(proc.getObject(1), meth, data);
        } finally {
            // A failure while closing is logged rather than thrown, so it cannot hide the returned
            // Column or an exception already in flight.
            try {
                proc.close();
            } catch (SQLException ex) {
                Logger.getLogger(DataFactory.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Rows already created under this column, keyed by their data; only fetchRow adds to it.
     */
    private final Map<String, Row> rows = new ConcurrentHashMap<String, Row>();
    public Column(Object pk, Method meth, String data) {
        this.pk = pk;
        this.data = data;
    }

    /**
     * Checks the cache first and calls flushRow only on a miss, storing the new Row so later calls
     * with the same data skip the database.
     */
    public Row fetchRow(Connection conn, String data) throws SQLException {
        Row r = rows.get(data);
        if(null==r) {
            r = Row.flushRow(conn,this,data);
            rows.put(data,r);
        }
        return r;
    }

    public String getData() {
        return data;
    }

    public Object getPk() {
        return pk;
    }
}
