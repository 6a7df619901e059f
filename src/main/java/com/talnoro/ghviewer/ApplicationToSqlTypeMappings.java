package com.talnoro.ghviewer;

import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.jdbc.IDbConnectionPool;
import com.talnoro.utils.throwable.GHException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class creates mappings between the SQL types supported by the DB and the application internal 
 * counter type definitions.
 */
public class ApplicationToSqlTypeMappings 
{
    /**
     * The logger.
     */
    private static final Logger LOG = 
        Logger.getLogger("ghviewer.sqltypemappings");

    /**
     * Mappings between application type and the JDBC type that must be supported by the 
     * DB to support this.
     */
    private final Map<Integer,List<Integer>> m_jdbcTypeMap; 
    
    /**
     * Mappings between JDBC types and the SQL types supported by the DB.
     */
    private final Map<Integer,DBType> m_dbTypeMap; 
    
    /**
     * Name of the DB we are connected to.
     */
    private String m_databaseName;

    /**
     * The version of the database.
     */ 
    private String m_databaseVersion;
    
    /**
     * The driver name.
     */
    private String m_driverName;

    /**
     * the driver version.
     */
    private String m_driverVersion;

    /**
     * @param p_connectionPool the connection pool.
     * @throws GHException on error.
     */
    public ApplicationToSqlTypeMappings(IDbConnectionPool p_connectionPool)
    throws GHException
    {
        // Both maps exist before initialisation runs, because X_initialise fills them and the
        // getters read them.
        m_jdbcTypeMap = new HashMap<Integer,List<Integer>>();
        m_dbTypeMap = new HashMap<Integer,DBType>();
        X_initialise(p_connectionPool);
    }

    /**
     * @param p_pool connection pool to use to setup mappings.
     * @throws GHException on error.
     */
    private void X_initialise(IDbConnectionPool p_pool) 
    throws GHException
    {
        Connection cn = null;
        try
        {
            // A null connection is turned into an SQLException so that it gets the same
            // GHException wrapping as any other failure below.
            cn = p_pool.getConnection();
            if (cn == null) 
            {
                throw new SQLException("All database connections are busy for "+p_pool.getDatabaseId());
            }
            // The product details must be read before the pool is given the product name at the
            // end of this block.
            X_initialiseDatabaseType(cn);
            X_addApplicationToJDBCMappings();
            // This must run after the application-to-JDBC lists are built only for logging;
            // lookups combine the two maps at query time.
            X_createDBTypeMappings(cn);            
            p_pool.setDatabaseProductName(getDatabaseProductName());
        }
        catch (Exception e)
        {
            throw new GHException("Failed to initialise DB Data Type mappings", e);
        }
        finally
        {
            if (cn != null) 
            {
                // The connection goes back to the pool whether or not initialisation succeeded,
                // but only if one was actually obtained.
                p_pool.releaseConnection(cn);
            }
        }
    }

    /**
     * Add the mappings between the applciation types and the JDBC types required
     * to represent them.
     */
    private void X_addApplicationToJDBCMappings()
    {
        // application types: 0 integer, 1 real, 2 datetime, 4 string, 8 boolean
        addApplicationToJDBCMapping(0, Types.INTEGER);
        // Each application type has an ordered list of JDBC types, and lookups use the first one
        // the database supports. For integer, INTEGER is tried before SMALLINT and then TINYINT.
        addApplicationToJDBCMapping(0, Types.SMALLINT);
        addApplicationToJDBCMapping(0, Types.TINYINT);
        // The datetime type (2) is stored in a BIGINT column.
        addApplicationToJDBCMapping(2, Types.BIGINT);
        addApplicationToJDBCMapping(1, Types.DOUBLE);
        addApplicationToJDBCMapping(1, Types.REAL);
        addApplicationToJDBCMapping(1, Types.FLOAT);
        addApplicationToJDBCMapping(1, Types.NUMERIC);
        addApplicationToJDBCMapping(4, Types.VARCHAR);
        addApplicationToJDBCMapping(4, Types.CHAR);
        // CHAR is shared by string (4) and boolean (8), so both can resolve to the same database
        // type.
        addApplicationToJDBCMapping(8, Types.CHAR);
    }
    
    
    /**
     * @param p_applicationType an application counter type.
     * @return the JDBC type associated with the application counter type, or -1 if none.
     */
    public int getJDBCType(int p_applicationType)
    {
        // An unmapped application type gives -1, and so does one whose JDBC types the database
        // reports none of.
        List<Integer> l=m_jdbcTypeMap.get(new Integer(p_applicationType));
 
        if (l == null)
        {
            return -1;
        }
        
        Iterator<Integer> it = l.iterator();
        while (it.hasNext())
        {
            Integer i = it.next();
            DBType type = m_dbTypeMap.get(i);
            if (type != null)
            {
                return type.jdbcType;
            }
        }
        return -1;
    }

    /**
     * @param p_applicationType an application counter type.
     * @return the DB Type that will represent the application type.
     */
    public String getDBTypeString(int p_applicationType)
    {
        // This uses the same first-supported search as getJDBCType, so for a given application
        // type the name returned here belongs to the JDBC type returned there.
        List l=(List)m_jdbcTypeMap.get(new Integer(p_applicationType));
        if (l == null)
        {
            return null;
        }
        
        Iterator it = l.iterator();
        while (it.hasNext())
        {
            Integer i = (Integer)it.next();
            DBType type = m_dbTypeMap.get(i);
            if (type != null)
            {
                return type.name;
            }
        }
        return null;
    }
    
    /**
     * @return the DB product name.
     */
    public String getDatabaseProductName()
    {
        return m_databaseName;
    }
    
    /**
     * @return the version of the database.
     */
    public String getDatabaseVersion()
    {
        return m_databaseVersion;
    }
    
    /**
     * @return driver name
     */
    public String getDriverName()
    {
        return m_driverName;
    }
    
    /**
     * @return driver version
     */
    public String getDriverVersion()
    {
        return m_driverVersion;
    }

    /**
     * @param p_applicationType applicaion counter type.
     * @param p_jdbcType jdbc type type will be mapped onto.
     */
    public void addApplicationToJDBCMapping(int p_applicationType, int p_jdbcType)
    {
        // A new JDBC type is appended to the end of the list, so it is preferred only when every
        // earlier entry is unsupported. Duplicate entries are kept.
        List<Integer> l=m_jdbcTypeMap.get(new Integer(p_applicationType));
        if (l == null)
        {
            l = new ArrayList<Integer>();
            m_jdbcTypeMap.put(new Integer(p_applicationType), l);
        }
        l.add(new Integer(p_jdbcType));
    }

    /**
     * @param p_connection connection to use.
     * @throws SQLException on error.
     */
    private void X_initialiseDatabaseType(Connection p_connection) 
    throws SQLException
    {
        DatabaseMetaData md = p_connection.getMetaData();
        m_databaseName = md.getDatabaseProductName();
        m_databaseVersion = md.getDatabaseProductVersion();
        m_driverName=md.getDriverName();
        m_driverVersion=md.getDriverVersion();
        
        LOG.log(Level.INFO, "Database: "+m_databaseName+", Version: "+m_databaseVersion); 
        LOG.log(Level.INFO, "Driver: "+m_driverName+", Version: "+m_driverVersion); 

    }
    
    /**
     * @param p_connection database connection.
     * @throws SQLException on error
     */
    private void X_createDBTypeMappings(Connection p_connection) 
    throws SQLException
    {
        boolean logFiner = LOG.isLoggable(Level.FINER);
        
        DatabaseMetaData md = p_connection.getMetaData();
        if (logFiner) 
        {
            LOG.log(Level.FINER, "Initialising DB type mappings..."); 
        } 
        
        // This fills the product details if they are still unset when this method runs on its own.
        if (m_databaseName == null || m_databaseVersion == null)
        {
            X_initialiseDatabaseType(p_connection);
        }
        
        ResultSet rs = md.getTypeInfo();
        
        //typeName data_type params 
        //java.sql.Types DATA_TYPE INTEGER The java.sql.Type value. Each type must map to one of the numbers in the java.sql.Types Class.
        //
        //create_params   VARCHAR   The list of parameters to use during the creation of a column of this type.
        //e.g. VARCHAR vs VARCHAR2.
        
        while (rs.next())
        {
            // These are the getTypeInfo columns TYPE_NAME (1), DATA_TYPE (2) and CREATE_PARAMS
            // (6).
            DBType dbType = new DBType(
                    rs.getString(1), 
                    rs.getInt(2), 
                    rs.getString(6));
            
            // create mapping types.
            Integer jdbcType = new Integer(dbType.jdbcType); 
            
            // JDBC orders getTypeInfo rows by DATA_TYPE and then by closeness of fit. Keeping only
            // the first row for each JDBC type therefore keeps the database's best match, and
            // later rows are dropped.
            if ( ! m_dbTypeMap.containsKey(jdbcType))
            {
                m_dbTypeMap.put(new Integer(dbType.jdbcType), dbType);
                if (logFiner) 
                {
                    LOG.log(Level.FINER, "Adding DBType to map - "+dbType); 
                }
            }
            else 
            {
                if (logFiner) 
                {
                    LOG.log(Level.FINER, "Ignoring DBType NOT added to map - "+dbType); 
                }
            }
        }
        LOG.log(Level.FINER, "Initialised DB type mappings: "+m_dbTypeMap); 
        LOG.log(Level.FINER, "Initialised DB type mappings: "+m_jdbcTypeMap); 
        
    }
    
    /**
     * Represents a sql type information as returned by 
     * <code>DatabaseMetaData.getTypeInfo</code>
     */
    private static class DBType
    {
        public DBType(String p_name, int p_jdbcType, String p_params)
        {
            this.name = p_name;
            this.jdbcType = p_jdbcType;
            this.params = p_params;
        }
        
        /**
         * DB Type name.
         */
        public String name;
        
        /**
         * jdbc type id 
         */
        public int jdbcType;
        
        /**
         * jdbc type parameters.
         */
        public String params;
        
        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            // The text is built from a localised message pattern with three arguments: the name,
            // the JDBC type and the parameters.
            return MessageFormat.format(
                    GHMessages.ApplicationToSqlTypeMappings_nameTypeParams,
                    this.name, jdbcType, params);
        }
    }

}
