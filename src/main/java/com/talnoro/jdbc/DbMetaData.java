/*
 * Records, for each connection pool, the words and characters its database accepts in unquoted
 * names, and keeps one such record per pool in a shared registry keyed by pool identity.
 * createDbMetaData borrows a connection, reads its DatabaseMetaData into a new instance, registers
 * it and always gives the connection back. getDbMetaData and removeDbMetaData look up or drop that
 * entry. An instance can also keep one pool connection reserved between holdConnection and
 * releaseConnection, so callers must pair them. The word set and extra characters are fixed at
 * construction and only read afterwards.
 */
package com.talnoro.jdbc;

import com.talnoro.utils.throwable.GHException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * What a pool's database accepts in unquoted names: its reserved words (the SQL standard's plus those
 * the database reports) and the characters allowed besides letters, digits and '_'. One instance is
 * registered per pool.
 */
public class DbMetaData
{
    /** Reserved words of SQL-92 and SQL:2003. */
    private static final String SQL_RESERVED_WORDS =
        "ABS ABSOLUTE ACTION ADD ALL ALLOCATE ALTER AND ANY ARE ARRAY AS ASC ASENSITIVE ASSERTION ASYMMETRIC AT "
        + "ATOMIC AUTHORIZATION AVG BEGIN BETWEEN BIGINT BINARY BIT BIT_LENGTH BLOB BOOLEAN BOTH BY CALL CALLED "
        + "CARDINALITY CASCADE CASCADED CASE CAST CATALOG CEIL CEILING CHAR CHAR_LENGTH CHARACTER CHARACTER_LENGTH "
        + "CHECK CLOB CLOSE COALESCE COLLATE COLLATION COLLECT COLUMN COMMIT CONDITION CONNECT CONNECTION "
        + "CONSTRAINT CONSTRAINTS CONTINUE CONVERT CORR CORRESPONDING COUNT COVAR_POP COVAR_SAMP CREATE CROSS CUBE "
        + "CUME_DIST CURRENT CURRENT_DATE CURRENT_DEFAULT_TRANSFORM_GROUP CURRENT_PATH CURRENT_ROLE CURRENT_TIME "
        + "CURRENT_TIMESTAMP CURRENT_TRANSFORM_GROUP_FOR_TYPE CURRENT_USER CURSOR CYCLE DATE DAY DEALLOCATE DEC "
        + "DECIMAL DECLARE DEFAULT DEFERRABLE DEFERRED DELETE DENSE_RANK DEREF DESC DESCRIBE DESCRIPTOR "
        + "DETERMINISTIC DIAGNOSTICS DISCONNECT DISTINCT DOMAIN DOUBLE DROP DYNAMIC EACH ELEMENT ELSE END END-EXEC "
        + "ESCAPE EVERY EXCEPT EXCEPTION EXEC EXECUTE EXISTS EXP EXTERNAL EXTRACT FALSE FETCH FILTER FIRST FLOAT "
        + "FLOOR FOR FOREIGN FOUND FREE FROM FULL FUNCTION FUSION GET GLOBAL GO GOTO GRANT GROUP GROUPING HAVING "
        + "HOLD HOUR IDENTITY IMMEDIATE IN INDICATOR INITIALLY INNER INOUT INPUT INSENSITIVE INSERT INT INTEGER "
        + "INTERSECT INTERSECTION INTERVAL INTO IS ISOLATION JOIN KEY LANGUAGE LARGE LAST LATERAL LEADING LEFT "
        + "LEVEL LIKE LN LOCAL LOCALTIME LOCALTIMESTAMP LOWER MATCH MAX MEMBER MERGE METHOD MIN MINUTE MOD "
        + "MODIFIES MODULE MONTH MULTISET NAMES NATIONAL NATURAL NCHAR NCLOB NEW NEXT NO NONE NORMALIZE NOT NULL "
        + "NULLIF NUMERIC OCTET_LENGTH OF OLD ON ONLY OPEN OPTION OR ORDER OUT OUTER OUTPUT OVER OVERLAPS OVERLAY "
        + "PAD PARAMETER PARTIAL PARTITION PERCENT_RANK PERCENTILE_CONT PERCENTILE_DISC POSITION POWER PRECISION "
        + "PREPARE PRIMARY PRIOR PRIVILEGES PROCEDURE PUBLIC RANGE RANK READ READS REAL RECURSIVE REF REFERENCES "
        + "REFERENCING REGR_AVGX REGR_AVGY REGR_COUNT REGR_INTERCEPT REGR_R2 REGR_SLOPE REGR_SXX REGR_SXY REGR_SYY "
        + "RELATIVE RELEASE RESTRICT RESULT RETURN RETURNS REVOKE RIGHT ROLLBACK ROLLUP ROW ROW_NUMBER ROWS "
        + "SAVEPOINT SCHEMA SCOPE SCROLL SEARCH SECOND SECTION SELECT SENSITIVE SESSION SESSION_USER SET SIMILAR "
        + "SIZE SMALLINT SOME SPACE SPECIFIC SPECIFICTYPE SQL SQLCODE SQLERROR SQLEXCEPTION SQLSTATE SQLWARNING "
        + "SQRT START STATIC STDDEV_POP STDDEV_SAMP SUBMULTISET SUBSTRING SUM SYMMETRIC SYSTEM SYSTEM_USER TABLE "
        + "TABLESAMPLE TEMPORARY THEN TIME TIMESTAMP TIMEZONE_HOUR TIMEZONE_MINUTE TO TRAILING TRANSACTION "
        + "TRANSLATE TRANSLATION TREAT TRIGGER TRIM TRUE UESCAPE UNION UNIQUE UNKNOWN UNNEST UPDATE UPPER USAGE "
        + "USER USING VALUE VALUES VAR_POP VAR_SAMP VARCHAR VARYING VIEW WHEN WHENEVER WHERE WIDTH_BUCKET WINDOW "
        + "WITH WITHIN WITHOUT WORK WRITE YEAR ZONE";

    /**
     * Keys are compared by identity, not equals, so two pools that compare equal still get
     * separate entries; every access locks the map itself.
     */
    private static final Map<DbConnectionPool, DbMetaData> s_registry = new IdentityHashMap<DbConnectionPool, DbMetaData>();

    private final DbConnectionPool m_pool;
    /**
     * Upper-case words, filled once in the constructor; as a set, words in both the standard list
     * and the driver's list are stored once.
     */
    private final Set<String> m_reservedWords = new HashSet<String>();
    /**
     * Characters besides ASCII letters, digits and '_'; never null, since a null from the driver
     * is stored as an empty string.
     */
    private final String m_extraNameCharacters;

    /** The connection reserved by holdConnection, or null. */
    private Connection m_heldConnection;

    /**
     * Reads everything it needs from md here, because the caller releases md's connection right
     * after construction.
     */
    private DbMetaData(DbConnectionPool pool, DatabaseMetaData md) throws SQLException
    {
        m_pool = pool;
        // The standard list is upper case and separated by single spaces, so a plain split gives
        // one word per token.
        m_reservedWords.addAll(Arrays.asList(SQL_RESERVED_WORDS.split(" ")));
        // getSQLKeywords gives a comma-separated list: " limit, Auto_Increment , " yields LIMIT
        // and AUTO_INCREMENT, and tokens that are blank after trimming are skipped.
        for (String word : md.getSQLKeywords().split(","))
        {
            if (!word.trim().isEmpty())
            {
                // Locale.ROOT keeps upper-casing independent of the default locale and matches the
                // lookup in isReservedWord.
                m_reservedWords.add(word.trim().toUpperCase(Locale.ROOT));
            }
        }
        String extra = md.getExtraNameCharacters();
        m_extraNameCharacters = extra == null ? "" : extra;
    }

    /**
     * Reads the metadata of the pool's database and registers it for the pool, replacing any earlier one.
     *
     * @throws GHException if no connection is free or the metadata can not be read.
     */
    public static DbMetaData createDbMetaData(DbConnectionPool pool) throws GHException
    {
        // Declared outside the try so finally can hand back whatever was borrowed, even when
        // reading the metadata fails.
        Connection cn = null;
        try
        {
            cn = pool.getConnection();
            // The pool reports a timed-out wait as null, not an exception; turning it into an
            // SQLException lets the one catch below wrap it like any other failure.
            if (cn == null)
            {
                throw new SQLException("All database connections are busy for " + pool.getDatabaseId());
            }
            // The constructor must finish reading while cn is still borrowed, before finally
            // releases it.
            DbMetaData md = new DbMetaData(pool, cn.getMetaData());
            // A later call for the same pool replaces the earlier entry.
            synchronized (s_registry)
            {
                s_registry.put(pool, md);
            }
            return md;
        }
        catch (SQLException e)
        {
            // Callers only ever see GHException; the SQLException, including the busy-pool case
            // above, is kept as its cause.
            throw new GHException("Failed to read the database metadata of " + pool.getDatabaseId(), e);
        }
        finally
        {
            // Runs on success and failure alike; cn is null only when nothing was borrowed.
            if (cn != null)
            {
                pool.releaseConnection(cn);
            }
        }
    }

    /**
     * @return the metadata registered for the pool, or null.
     */
    public static DbMetaData getDbMetaData(DbConnectionPool pool)
    {
        synchronized (s_registry)
        {
            // Null for a pool never registered or already removed.
            return s_registry.get(pool);
        }
    }

    /**
     * Only the registry entry goes; a connection held through holdConnection stays held until
     * releaseConnection is called on the instance.
     */
    public static void removeDbMetaData(DbConnectionPool pool)
    {
        synchronized (s_registry)
        {
            s_registry.remove(pool);
        }
    }

    /**
     * Reserves a connection of the pool for this metadata's user until {@link #releaseConnection()}.
     *
     * @throws SQLException if no connection came free.
     */
    public synchronized void holdConnection() throws SQLException
    {
        // Holding is not counted: a second call while a connection is held does nothing, and one
        // releaseConnection frees it.
        if (m_heldConnection == null)
        {
            m_heldConnection = m_pool.getConnection();
            if (m_heldConnection == null)
            {
                // m_heldConnection is still null here, so the next call tries again.
                throw new SQLException("Time-out occurred when obtaining connection - all connections are busy");
            }
        }
    }

    /**
     * Gives back the connection reserved by {@link #holdConnection()}, if any.
     */
    public synchronized void releaseConnection()
    {
        // Without a held connection this does nothing, so a second call is harmless.
        if (m_heldConnection != null)
        {
            m_pool.releaseConnection(m_heldConnection);
            // Cleared so the next holdConnection borrows again instead of reusing the connection
            // just returned.
            m_heldConnection = null;
        }
    }

    /**
     * @return true for ASCII letters, digits, '_' and the extra name characters of the database.
     */
    public boolean isValidCharacter(char c)
    {
        // ASCII ranges only; a letter such as 'é' passes just when the database lists it among its
        // extra characters.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_'
            || m_extraNameCharacters.indexOf(c) >= 0;
    }

    /**
     * @return true if the word, in any case, is an SQL reserved word or a keyword of the database.
     */
    public boolean isReservedWord(String word)
    {
        // Upper-cased with Locale.ROOT like the stored words, so "select" and "Select" both match
        // SELECT; a null word throws NullPointerException.
        return m_reservedWords.contains(word.toUpperCase(Locale.ROOT));
    }
}
