/*
 * Represents one flex_method record and the columns beneath it. Columns are created on first
 * request through INSERT_FLEX_COL and cached per Method object by their data string. fetchMethods
 * lists the methods stored for a type, and fetchRows reads back each row that has a long or double
 * value recorded under a given instance. Both read paths build new objects from the query results
 * and leave the column cache untouched.
 */
package com.talnoro.ghviewer.plugins.flex.dao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps to flex_method table records.
 */
public class Method {
    /**
     * Joins flex_method to flex_type on the type key and returns one Method per match; a type with
     * no stored methods gives an empty collection.
     */
    static public Collection<Method> fetchMethods(Connection conn, Type type) throws SQLException {
        PreparedStatement stmt=null;
        ResultSet res=null;
        try {
            Collection<Method> result = new ArrayList<Method>();
            stmt = conn.prepareStatement("SELECT m.pk, m.data FROM flex_method m, flex_type t WHERE ? = t.pk AND t.pk = m.\"TYPE\"");
            stmt.setObject(1, type.getPk());
            res = stmt.executeQuery();
            while(res.next()) {
                result.add(new Method(res.getObject(1), type, res.getString(2)));
            }
        return result;
        } finally {
            // The result set is closed before its statement, and each null check skips a resource
            // that was never opened because an earlier step failed.
            if(null!=res) {
                try {
                    res.close();
                } catch (SQLException ex) {
                    Logger.getLogger(Method.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if(null!=stmt) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    Logger.getLogger(Method.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Runs INSERT_FLEX_METHOD with the type key and method name and wraps the returned key;
     * Type.fetchMethod calls it on a cache miss and stores the result.
     */
    static public Method flushMethod(Connection conn, Type type, String meth) throws SQLException {
        CallableStatement proc = conn.prepareCall("{call INSERT_FLEX_METHOD( ?, ?, ? )}");
        try {
            proc.registerOutParameter(1,Types.NUMERIC);
            proc.setObject(2, type.getPk());
            proc.setString(3, meth);
            proc.executeUpdate();

            return new Method(proc.getObject(1), type, meth);
        } finally {
            try {
                proc.close();
            } catch (SQLException ex) {
                Logger.getLogger(DataFactory.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Columns already created under this method, keyed by their data; fetchRows does not add to
     * it.
     */
    private final Map<String, Column> columns = new ConcurrentHashMap<String, Column>();
    private final String data;
    private final Object pk;
    public Method(Object pk, Type t, String data) {
        this.pk = pk;
        this.data = data;
    }

    /**
     * On a miss, calls Column.flushColumn and stores the result, so later calls with the same data
     * reuse the stored Column.
     */
    public Column fetchColumn(Connection conn, String data) throws SQLException {
        Column c = columns.get(data);
        if(null==c) {
            c = Column.flushColumn(conn,this,data);
            columns.put(data,c);
        }
        return c;
    }

    static private final String s_fetchRowsSQL;
    static {
        // One template is expanded once per data table and the two are joined with UNION, so a row
        // is listed if it has a long or a double value for an event of the given instance. UNION
        // also drops duplicate result lines, so a row sampled at many events, or with both kinds
        // of value, comes back once.
        final String rowsSQL="select col.pk, col.data, r.pk, r.data from __DATA_TABLE__ vals, flex_event event, flex_row r, flex_col col where vals.event = event.pk and event.instance=? and r.pk = vals.row_ and col.method=? and col.pk = r.col";
        // The ORDER BY applies to the whole union; positions 1 and 3 sort by column key, then row
        // key.
        s_fetchRowsSQL=rowsSQL.replace("__DATA_TABLE__", "flex_long")+" union "+rowsSQL.replace("__DATA_TABLE__", "flex_double")+" order by 1, 3";
    }

    public Collection<Row> fetchRows(Connection conn, long instance) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet res = null;
        try {
            Collection<Row> rows = new ArrayList<Row>();
            stmt = conn.prepareStatement(s_fetchRowsSQL);
            // Each half of the union has its own two placeholders, bound in order: 1 and 2 for the
            // flex_long half, 3 and 4 for the flex_double half.
            stmt.setLong(1, instance);
            stmt.setObject(2, getPk());
            stmt.setLong(3, instance);
            stmt.setObject(4, getPk());
            res = stmt.executeQuery();
            while(res.next()) {
                // Each result line builds a new Column, so rows of the same column hold separate
                // Column objects that share one key.
                final Row row = new Row(res.getObject(3), new Column(res.getObject(1), this, res.getString(2)), res.getString(4));
                rows.add(row);
            }
            return rows;
        } finally {
            if(null!=res) {
                try {
                    res.close();
                } catch (SQLException ex) {
                    Logger.getLogger(Method.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if(null!=stmt) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    Logger.getLogger(Method.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    public String getData() {
        return data;
    }

    public Object getPk() {
        return pk;
    }
}
