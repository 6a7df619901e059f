/*
 * Represents one flex_row record, the lowest level of the type, method, column and row chain,
 * holding its own key, its column and its data string. flushRow creates the record through
 * INSERT_FLEX_ROW, Column.fetchRow caches the results, and DataFactory binds a row's key to each
 * value it writes.
 */
package com.talnoro.ghviewer.plugins.flex.dao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps to flex_row table records.
 */
public class Row {
    /**
     * Binds the column's key and the row data, then reads the new key from output parameter 1
     * after execution.
     */
    static public Row flushRow(Connection conn, Column col, String data) throws SQLException {
        CallableStatement proc = conn.prepareCall("{call INSERT_FLEX_ROW( ?, ?, ? )}");
        try {
            proc.registerOutParameter(1,Types.NUMERIC);
            proc.setObject(2, col.getPk());
            proc.setString(3, data);
            proc.executeUpdate();

            return new Row(proc.getObject(1), col, data);
        } finally {
            try {
                proc.close();
            } catch (SQLException ex) {
                Logger.getLogger(DataFactory.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private final Column column;
    private final String data;
    private final Object pk;

    public Row(Object pk, Column col, String data) {
        this.pk = pk;
        this.column = col;
        this.data = data;
    }

    public Column getColumn() {
        return column;
    }

    public String getData() {
        return data;
    }

    public Object getPk() {
        return pk;
    }
}
