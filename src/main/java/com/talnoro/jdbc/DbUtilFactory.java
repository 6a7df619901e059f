/*
 * Gives out one shared table helper, the same for every database, whose methods read column
 * information through DatabaseMetaData.getColumns. Both lookups try the table name as given, then
 * upper case, then lower case, stopping at the first form that yields any column. Table names are
 * escaped first because getColumns treats them as patterns.
 */
package com.talnoro.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gives the table helper for a database.
 */
public class DbUtilFactory
{
    /**
     * Holds no state, so one instance serves every caller.
     */
    private static final DbTableUtils s_tableUtils = new DbTableUtils();

    private DbUtilFactory()
    {
    }

    /**
     * @return the table helper for the database of the metadata.
     */
    public static DbTableUtils getDbTableUtils(DatabaseMetaData md)
    {
        return s_tableUtils;
    }

    /**
     * Reads table columns from {@link DatabaseMetaData#getColumns}. A table is looked up in the
     * connection's current catalog by its name as given, then in upper case, then in lower case.
     */
    public static class DbTableUtils
    {
        /**
         * @param schema the schema, or null for any.
         * @return each column's name mapped to its {@link java.sql.Types} code, in table order; empty if
         *         the table does not exist.
         */
        public Map<String, Integer> getColumnMap(DatabaseMetaData md, String table, String schema) throws SQLException
        {
            // LinkedHashMap keeps the rows in the order getColumns returns them, which JDBC orders
            // by ordinal position within a table.
            Map<String, Integer> columns = new LinkedHashMap<String, Integer>();
            // For "Orders" the forms are "Orders", "ORDERS" and "orders"; a name already in one
            // case repeats a query.
            for (String name : X_candidates(table))
            {
                // Searches the connection's current catalog for every column ("%");
                // try-with-resources closes each result set before the next form is tried.
                try (ResultSet rs = md.getColumns(md.getConnection().getCatalog(), schema, X_escape(md, name), "%"))
                {
                    while (rs.next())
                    {
                        // A column name seen twice, which can happen across schemas when schema is
                        // null, keeps the type read last.
                        columns.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
                    }
                }
                // The first form that finds any column wins; columns of later forms are not merged
                // in.
                if (!columns.isEmpty())
                {
                    break;
                }
            }
            return columns;
        }

        /**
         * @param columnNamePattern a {@link DatabaseMetaData} name pattern, e.g. "ATTR%".
         * @return how many columns of the table match the pattern; 0 if the table does not exist.
         */
        public int getNumOfColumns(DatabaseMetaData md, String table, String columnNamePattern) throws SQLException
        {
            for (String name : X_candidates(table))
            {
                int count = 0;
                // Schema null searches all schemas, so same-named tables in several schemas are
                // counted together.
                try (ResultSet rs = md.getColumns(md.getConnection().getCatalog(), null, X_escape(md, name), columnNamePattern))
                {
                    while (rs.next())
                    {
                        count++;
                    }
                }
                // A form whose table exists but has no matching column also counts 0, so the next
                // form is tried and 0 comes back when none match.
                if (count > 0)
                {
                    return count;
                }
            }
            return 0;
        }

        private static String[] X_candidates(String table)
        {
            // Locale.ROOT makes the case conversion the same under any default locale.
            return new String[] { table, table.toUpperCase(Locale.ROOT), table.toLowerCase(Locale.ROOT) };
        }

        /** Escapes the pattern characters '_' and '%' of a table name. */
        private static String X_escape(DatabaseMetaData md, String name) throws SQLException
        {
            String esc = md.getSearchStringEscape();
            // The escape itself is doubled first so the escapes added next are not doubled again;
            // with a backslash escape, "A_B%" becomes "A\_B\%".
            return name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
        }
    }
}
