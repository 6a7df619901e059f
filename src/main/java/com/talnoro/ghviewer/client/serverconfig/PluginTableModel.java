package com.talnoro.ghviewer.client.serverconfig;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.DateFormatFactory;
import com.talnoro.ghviewer.Plugin;
import com.talnoro.jdbc.IDbConnectionPool;

import java.awt.Color;
import java.awt.Component;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The plugin table model that is shown in the plugins tab.
 *
 */
class PluginTableModel extends AbstractTableModel {

    private final Logger LOG = Logger.getLogger("ghviewer.client.serveradmin");

    /**
     * Used only to format the last update date in the tooltip text.
     */
    private final SimpleDateFormat m_frm = DateFormatFactory.getFormatter("dd/MM/yyyy HH:mm:ss");

    /**
     * The dialog that owns this model, used as parent for error messages.
     */
    private final JDialog m_parent;
    private IDbConnectionPool m_pool;

    /**
     * The record for each row.
     */
    private Row[] m_rows;

    public static class StatusColRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            Component comp = super.getTableCellRendererComponent(table, value, isSelected,
                                                                 hasFocus, row, column);

            // The cast holds because DefaultTableCellRenderer is itself a JLabel and returns
            // itself.
            JLabel label = (JLabel) comp;

            String text = label.getText();
            if (text.equalsIgnoreCase("active")) {
                label.setBackground(new Color(0, 200, 0));
            } else if (text.equalsIgnoreCase("disabled")) {
                label.setBackground(Color.ORANGE);
            } else {
                // getValueAt() returns "Not installed" for plugins missing from the database.
                // Since it is neither "active" nor "disabled", it is shown here as "Not
                // Configured" on red.
                label.setText("Not Configured");
                label.setBackground(Color.RED);
            }

            return label;
        }
    }

    public static class NameColRenderer extends DefaultTableCellRenderer {

        private int m_maxWidth = 0;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            Component comp = super.getTableCellRendererComponent(table, value, isSelected,
                                                                 hasFocus, row, column);

            if (comp != null) {
                // NAME_COL is hard-coded, so this renderer resizes the name column whichever
                // column it is installed on.
                TableColumn col = table.getColumnModel().getColumn(NAME_COL);
                if (col != null) {
                    int width = (int) comp.getPreferredSize().getWidth();
                    // The tracked width only grows, so the name column widens to fit the widest
                    // name rendered so far and never shrinks.
                    if (width > m_maxWidth) {
                        col.setPreferredWidth(width);
                        m_maxWidth = width;
                    }
                }
            }

            return comp;
        }
    }

    /**
     * The data structure for a row of the plugin table.
     */
    private class Row {

        public String m_name;
        public String m_version;
        public String m_provider;
        public String m_description;

        public Boolean m_enabled;

        public boolean m_isInDb;

        /**
         * These defaults appear in the tooltip when no config row has been found.
         */
        public String m_username = "N/A";
        public String m_host = "N/A";
        public Date m_updateDate = null;

        @Override
        public String toString() {
            return m_name;
        }
    }

    /**
     * The names for each of the columns.
     */
    private final String[] m_columnNames = { "Name",
                                             "Version",
                                             "Provider",
                                             "Description",
                                             "Enabled",
                                             "Status" };

    /**
     * These indices must follow the order of m_columnNames.
     */
    static final int NAME_COL = 0;
    static final int VERSION_COL = 1;
    static final int PROVIDER_COL = 2;
    static final int DESC_COL = 3;
    static final int ENABLED_COL = 4;
    static final int STATUS_COL = 5;

    /**
     * Index 6 lies past getColumnCount(), so it is never a visible column. getValueAt() uses it to
     * build the hover text from the last update details.
     */
    static final int TOOLTIP = 6;

    /**
     * Construct a model populated from the given plugins details.
     */
    public PluginTableModel(DBPluginInstancesDetails plugins, IDbConnectionPool pool, JDialog parent) throws ClassNotFoundException, SQLException {
        m_parent = parent;
        // Rows are loaded here, so m_rows is set before any table method runs.
        changeProfile(plugins, pool);
    }

    /**
     * Set a new plugins details.
     *
     * @param p_dbPluginInstances New plugins details.
     * @param p_pool Connection pool for the server database.
     * @throws SQLException
     */
    public void changeProfile(DBPluginInstancesDetails p_dbPluginInstances, IDbConnectionPool p_pool) throws ClassNotFoundException, SQLException {

        // The pool must be replaced before X_getConnection(), which reads m_pool.
        this.m_pool = p_pool;
        // Emptied first, so a load that fails leaves no row of the previous profile to edit
        // against this pool.
        this.m_rows = new Row[0];
        fireTableDataChanged();

        ArrayList rows = new ArrayList();

        Connection conn = null;
        PreparedStatement stmt = null;
        PreparedStatement updateStmt = null;
        try {
            conn = X_getConnection();
            stmt = conn.prepareStatement("select active from datasources where pluginid = ?");
            // The subquery keeps only the newest datasource_configs row for each plugin, so the
            // tooltip shows who made the most recent change.
            updateStmt = conn.prepareStatement("select username, hostname, update_date " +
                                               "from plugins A, datasource_configs B " +
                                               "where B.plugin_numeric_id=A.numeric_id and B.update_date = (select max(D.update_date) from datasource_configs D " +
                                               " where D.plugin_numeric_id=A.numeric_id) and A.id = ?");

            // Map order does not matter because the rows are sorted by name afterwards.
            Iterator it = p_dbPluginInstances.getDbPlugins().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                Plugin plugin = (Plugin) entry.getValue();

                Row row = new Row();
                row.m_name = (String) entry.getKey();
                row.m_description = plugin.getDescription();
                row.m_version = plugin.getVersion();
                row.m_provider = plugin.getProvider();

                // find out whether this plugin exists in the database.
                stmt.setString(1, row.m_name);
                ResultSet rs = stmt.executeQuery();

                // Only the first matching datasources row is consulted. Exactly "T" means enabled,
                // and any other value means disabled.
                if (rs.next()) {
                    // Plugin has been installed into DB
                    row.m_isInDb = true;
                    // Check if plugin is active
                    if (rs.getString(1).equals("T")) {
                        row.m_enabled = Boolean.TRUE;
                    } else {
                        row.m_enabled = Boolean.FALSE;
                    }
                    // Determine who last updated, and when
                    updateStmt.setString(1, row.m_name);
                    rs = updateStmt.executeQuery();
                    if (rs.next()) {
                        row.m_username = rs.getString(1);
                        row.m_host = rs.getString(2);
                        // update_date is read as epoch milliseconds, the same form updateConfig
                        // writes from System.currentTimeMillis().
                        row.m_updateDate = new Date(rs.getLong(3));
                    }
                } else {
                    // Plugin has not been installed in to DB whatsoever
                    row.m_enabled = Boolean.FALSE;
                    row.m_isInDb = false;
                }

                rows.add(row);
            }
        } finally {
            if (conn != null) {
                m_pool.releaseConnection(conn);
            }
            if (stmt != null) {
                stmt.close();
            }
            if (updateStmt != null) {
                updateStmt.close();
            }
        }

        this.m_rows = (Row[]) rows.toArray(new Row[rows.size()]);
        // Names come from map keys, so they are unique. compareTo is case-sensitive, so "Zeta"
        // sorts before "alpha".
        Arrays.sort(this.m_rows, new Comparator() {

            public int compare(Object r1, Object r2) {
                return ((Row) r1).m_name.compareTo(((Row) r2).m_name);
            }
        });

        // Fired only after m_rows has been replaced, so listeners see the new rows.
        fireTableDataChanged();
    }

    /**
     * Get the number of columns in the table.
     *
     * @return Number of columns in the table.
     */
    public int getColumnCount() {
        return m_columnNames.length;
    }

    /**
     * Get the number of rows in the table.
     *
     * @return Number of rows in the table.
     */
    public int getRowCount() {
        return m_rows.length;
    }

    /**
     * Determine the value for the given row and column.
     *
     * @param rowIndex The row to index.
     * @param colIndex The column to index.
     * @return the value for the given row and column.
     */
    public Object getValueAt(int rowIndex, int colIndex) {
        Row row = m_rows[rowIndex];

        switch (colIndex) {
            case NAME_COL:
                return row.m_name;
            case VERSION_COL:
                return row.m_version;
            case PROVIDER_COL:
                return row.m_provider;
            case DESC_COL:
                return row.m_description;
            case ENABLED_COL:
                return row.m_enabled;
            case STATUS_COL:
                if (!row.m_isInDb)
                    return "Not installed";
                else {
                    // m_isInDb is already true on this branch, so only m_enabled decides the
                    // result.
                    if (row.m_isInDb && row.m_enabled)
                        return "Active";
                    else
                        return "Disabled";
                }
            case TOOLTIP:
                String dt = row.m_updateDate == null ? "N/A"
                                                     : this.m_frm.format(row.m_updateDate);
                return "User: " + row.m_username + ", Host: " + row.m_host + ", Last Updated: " + dt;
        }

        return null;
    }

    /**
     * Determine the name of column.
     *
     * @param column The column to get the name of.
     * @return The name of column.
     */
    public String getColumnName(int column) {
        return m_columnNames[column];
    }

    /**
     * Indicate the type for each column.
     *
     * @param col Column to determine the type of.
     * @return The type for col.
     */
    public Class getColumnClass(int col) {
        return col == ENABLED_COL ? Boolean.class : String.class;
    }

    /**
     * No cell of this table is editable.
     */
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    /**
     * Does the given row exist within the database.
     *
     * @param row Row index to check
     * @return true if the row exists within the database.
     */
    public boolean isDbRow(int row) {
        return m_rows[row].m_isInDb;
    }

    /**
     * Notify the database of a config change.
     *
     */
    public void updateConfig(int rowIndex, String name, String config) throws SQLException {

        Connection conn = null;
        Row row = m_rows[rowIndex];
        boolean isAutoCommit = false;
        try {

            conn = X_getConnection();
            if (conn == null) {
                throw new SQLException("Failed to connect to the database!");
            }


            // turnoff auto commit, to wrap the save actions in a transaction
            isAutoCommit = conn.getAutoCommit();
            if (isAutoCommit)
                conn.setAutoCommit(false);

            if (!row.m_isInDb) {
                // The config insert below looks up numeric_id in plugins by name, so the plugins
                // row has to exist first. Without it, the insert-select would add no row and the
                // commit would still succeed.
                X_createDbRows(conn, row, name, config);
            }

            String host;
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                host = "Unknown";
            }
            String user = System.getProperty("user.name");

            long updateTime = System.currentTimeMillis();

            PreparedStatement ps = conn.prepareStatement("insert into datasource_configs (plugin_numeric_id, update_date, username, hostname, config) " +
                                                         "select A.numeric_id, ?, ?, ?, ? " +
                                                         "from plugins A " +
                                                         "where A.id = ?");
            ps.setLong(1, updateTime);
            ps.setString(2, user);
            ps.setString(3, host);
            ps.setString(4, config);
            ps.setString(5, row.m_name);
            ps.execute();
            conn.commit();

            // The cached row is updated only after the commit, so it matches what was stored.
            row.m_isInDb = true;
            row.m_host = host;
            row.m_username = user;
            row.m_updateDate = new Date(updateTime);
            fireTableRowsUpdated(rowIndex, rowIndex);

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to update the config for plugin: " + row + " Config: " + config, e);
            JOptionPane.showMessageDialog(this.m_parent, "Failed to update config.\n" + e.getMessage());
            if (conn != null) {
                conn.rollback();
            }
        } finally {
            // isAutoCommit becomes true only after a connection was obtained, so conn is not null
            // here. Restoring it hands the connection back to the pool in its original mode.
            if (isAutoCommit)
                conn.setAutoCommit(true);
            X_releaseConnection(conn);
        }
    }

    public boolean toggleEnabledState(int rowIndex) throws SQLException {

        Row row = m_rows[rowIndex];

        LOG.log(Level.FINE, "Toggling the enabled state for plugin: " + row.m_name);

        if (!row.m_isInDb) {
            LOG.log(Level.FINE, "No plugin information in server database");
            return false;
        }

        // Toggling goes ahead only when a saved config is returned. Otherwise nothing in the
        // database changes and false is returned.
        Config pluginConfig = ServerConfig.loadPluginState(row.m_name, this.m_pool);

        if (pluginConfig == null) {
            LOG.log(Level.FINE, "No plugin config in server database");
            return false;
        }

        Connection conn = null;
        try {

            conn = X_getConnection();

            String sql = "update datasources set active=? where pluginid=?";
            PreparedStatement stmt = conn.prepareStatement(sql);

            Boolean newState;
            // m_enabled is set for every row in changeProfile, so unboxing it here does not meet a
            // null.
            if (row.m_enabled) {
                stmt.setString(1, "F"); // set active to false
                newState = Boolean.FALSE;
            } else {
                stmt.setString(1, "T"); // set active to true
                newState = Boolean.TRUE;
            }

            stmt.setString(2, row.m_name);
            stmt.execute();
            stmt.close();

            // The cached state changes only after the update has executed.
            row.m_enabled = newState;

            // fire this row has been changed.
            fireTableRowsUpdated(rowIndex, rowIndex);
        } finally {
            X_releaseConnection(conn);
        }

        return true;
    }

    /**
     * Adds the plugin and one datasource, stored as inactive. m_isInDb is set by the caller only
     * after the commit.
     */
    private void X_createDbRows(Connection conn, Row row, String name, String config) throws SQLException {

        // Add the plugin, and its default source to the datasources table as inactive
        String sql = "insert into plugins(id, version, description, provider) values(?, ?, ?, ?)";
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, row.m_name);
        stmt.setString(2, row.m_version);
        stmt.setString(3, row.m_description);
        stmt.setString(4, row.m_provider);
        stmt.execute();
        stmt.close();

        sql = "insert into datasources(name, pluginid, active) values(?,?,?)";
        stmt = conn.prepareStatement(sql);
        stmt.setString(1, name);
        stmt.setString(2, row.m_name);

        // Keeps the cached state in line with the "F" written below.
        row.m_enabled = Boolean.FALSE;

        // set active to false
        stmt.setString(3, "F");
        stmt.execute();
        stmt.close();
    }

    /**
     * Get a connection from the database.
     *
     * @return Database connection.
     * @throws SQLException
     */
    private Connection X_getConnection() throws SQLException {
        Connection conn = null;
        try {
            // A ClassNotFoundException from the pool is turned into the same SQLException as a
            // null connection.
            conn = m_pool.getConnection();
        } catch (ClassNotFoundException e) {
            // handled below as a missing connection
        }

        if (conn == null) {
            throw new SQLException("Could not obtain a connection");
        }

        return conn;
    }

    /**
     * Tolerates null so finally blocks can call it whether or not a connection was obtained.
     */
    private void X_releaseConnection(Connection conn) {
        if (conn != null) {
            this.m_pool.releaseConnection(conn);
        }
    }
}
