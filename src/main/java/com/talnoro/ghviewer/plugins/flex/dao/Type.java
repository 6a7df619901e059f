/*
 * Top of the cached chain: each Type is looked up by its data string in a static map and is
 * created through INSERT_FLEX_TYPE on a miss. Each Type in turn caches the Methods created under
 * it. Because the map is static, cached keys are reused with any connection later passed in.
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
 * Method record map, types are cached (loaded statically). 
 */
public class Type {
    //STATIC Map of types (shared amongst all instances.)
    private static final Map<String, Type> types = new ConcurrentHashMap<String, Type>();

    //FACTORY
    static public Type fetchType(Connection conn, String data) throws SQLException {
        // The connection is used only on a miss; a hit returns the stored Type without touching
        // the database.
        Type t = types.get(data);
        if(null==t) {
            t = flushType(conn,data);
            types.put(data, t);
        }
        return t;
    }

    /**
     * Runs the insert procedure on every call and returns a Type that is not cached; fetchType
     * goes through the cache.
     */
    static public Type flushType(Connection conn, String type) throws SQLException {
        CallableStatement proc = conn.prepareCall("{call INSERT_FLEX_TYPE( ?, ? )}");
        try {
            proc.registerOutParameter(1,Types.NUMERIC);
            proc.setString(2,type);

            proc.executeUpdate();

            return new Type(proc.getObject(1), type);
        } finally {
            try {
                proc.close();
            } catch (SQLException ex) {
                Logger.getLogger(DataFactory.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    //INSTANCE METHODS
    private final Map<String, Method> methods = new ConcurrentHashMap<String, Method>();
    private final Object pk;
    public Type(Object pk, String data) {
        this.pk = pk;
    }

    /**
     * The cache is held per Type object, so the same method name under two types gives two
     * separate Methods.
     */
    public Method fetchMethod(Connection conn, String data) throws SQLException {
        Method m = methods.get(data);
        if(null==m) {
            m = Method.flushMethod(conn,this,data);
            methods.put(data,m);
        }
        return m;
    }

    public Object getPk() {
        return pk;
    }

    //STATIC DAO
    static public Collection<Method> fetchMethods(Connection conn, String type) throws SQLException {
        PreparedStatement stmt=null;
        ResultSet res=null;
        try {
            Collection<Method> result = new ArrayList<Method>();
            // Goes through fetchType, so listing methods for a type not yet cached runs
            // INSERT_FLEX_TYPE first.
            final Type t = fetchType(conn, type);
            stmt = conn.prepareStatement("SELECT pk, data FROM flex_method WHERE type = ?");
            stmt.setObject(1, t.getPk());
            res = stmt.executeQuery();
            while(res.next()) {
                // These Methods are not added to the methods cache, so a later fetchMethod for one
                // of these names still calls flushMethod.
                result.add(new Method(res.getObject(1), t, res.getString(2)));
            }
            return result;
        } finally {
            if(null!=res) {
                try {
                    res.close();
                } catch (SQLException ex) {
                    Logger.getLogger(Type.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if(null!=stmt) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    Logger.getLogger(Type.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

}
