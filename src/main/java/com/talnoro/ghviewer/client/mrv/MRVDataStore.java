/*
 * Keeps an in-memory, live-updating copy of the most-recent-value rows for one sub-source and
 * shows them as Swing tables. Construction, directly or from a Config, resolves the server
 * instance and sub-source, then initMRV fixes the column order and builds one shared table model.
 * start must come next: it subscribes to server updates and loads every row from time 0. Each
 * later matching DataUpdateEvent re-queries from the update's time and merges the rows by key into
 * m_data/m_fkMap, firing insert or update events. Every JTable that createObject hands out views
 * that same model, and saveState writes the three keys that restoreState reads back.
 */
package com.talnoro.ghviewer.client.mrv;

import com.talnoro.a3.a3core.Message;
import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.DBSchemaMgr;
import com.talnoro.ghviewer.DateFormatFactory;
import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.MostRecentValue;
import com.talnoro.ghviewer.PendingUpdateItem;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.client.ComponentWithHeader;
import com.talnoro.ghviewer.client.DataUpdateEvent;
import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.client.ServerInstance;
import com.talnoro.ghviewer.client.StatusUpdateEvent;
import com.talnoro.ghviewer.client.UpdateListener;
import com.talnoro.ghviewer.client.applicationconfig.DBProfile;
import com.talnoro.ghviewer.exception.SQLError;
import com.talnoro.ghviewer.exception.SocketError;
import com.talnoro.ghviewer.utils.TrueFalseCellRenderer;
import com.talnoro.multiwaysplitpane.ComponentSource;
import com.talnoro.utils.ElapsedTimeCellRenderer;
import com.talnoro.utils.TimeCellRenderer;
import com.talnoro.utils.genericGUI.table.TableSorter;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Handles retrieving MRV data from the database, and keeping it up to
 * date with the latest updates.  It is also responsible for creating the
 * tables to display the data.
 */
public class MRVDataStore implements UpdateListener, ComponentSource {
    private static final Logger LOG = Logger.getLogger("ghviewer.client.mrv");
    public static final String MRV_TABLE = "MRV Data Table";

    /**
     * Components handed out by createObject, removed again by returnObject; a request for an
     * unknown object type adds a null entry here.
     */
    private final List<Object> m_createdList = new ArrayList<Object>();
    private String m_name;

    private SubSourceId m_subSourceId;
    private MostRecentValue m_mrv;
    private ServerInstance m_serverInstance;
    private DBSchemaMgr m_dbSchemaMgr;

    /**
     * Each row array has m_counterNum + 1 slots: the counter values in m_counters order, then an
     * Integer holding the row's own index in m_data. No code here removes rows, so a stored index
     * stays valid.
     */
    private final List<Object[]> m_data = new ArrayList<Object[]>();
    // Maps Foreign Key values to rows in the data
    private final Map<Long,Object[]> m_fkMap = new HashMap<Long,Object[]>();

    private List<ICounter> m_counters;
    private AbstractTableModel m_tableModel;
    private int m_counterNum;
    private String[] m_columnNames;

    private TimeCellRenderer m_timeRenderer;
    private TrueFalseCellRenderer m_booleanRenderer;

    private boolean m_disabled = false;
    private String m_disabledMessage = null;


    /**
     * Resolves the sub-source from the profile's plugin instances and builds columns and model. No
     * data is loaded and no updates arrive until start is called.
     */
    public MRVDataStore(String name, String ssId, DBProfile profile) {
        m_name = name;
        m_serverInstance = profile.getServerInstance();
        m_subSourceId = profile.getPluginInstances().getSubSourceId(ssId);

        initMRV();
    }

    public MRVDataStore(Config cfg) throws ConfigException {
        restoreState(cfg);
    }

    public String getDatabaseId() {
        return m_serverInstance.getDatabaseId();
    }

    public boolean isDisabled() {
        return m_disabled;
    }

    public void setDisabled(boolean disabled) {
        m_disabled = disabled;
    }

    public void setDisabledMessage(String disabledMessage) {
        m_disabledMessage = disabledMessage;
    }

    public String getDisabledMessage() {
        return  m_disabledMessage;
    }

    /**
     * Creates data store for specified table details.
     */
    protected void initMRV() {
        m_timeRenderer = new TimeCellRenderer();
        // The default locale date-time format's pattern and symbols are handed to
        // DateFormatFactory, so time columns show dates in the locale's style.
        SimpleDateFormat frm = (SimpleDateFormat) DateFormat.getDateTimeInstance();
        m_timeRenderer.setDateFormat(DateFormatFactory.getFormatter(frm.toPattern(), frm.getDateFormatSymbols()));
        m_booleanRenderer = new TrueFalseCellRenderer();

        m_mrv = m_subSourceId.getSubCoreDetail().mrv;
        LOG.log(Level.FINE, "Initialising MRVDataStore for: " + m_mrv);
        X_initColumns();
        createTableModel();
    }

    /**
     * Returns null for a key not seen before, which tells the merge loop to append a new row.
     */
    private Object[] X_findFKMapping(Long fkValue) {
        return m_fkMap.get(fkValue);
    }

    public TableModel getTableModel() {
        return m_tableModel;
    }

    private void X_initColumns() {
        // Column order is the first value counter, then the parent's index counters, then this
        // MRV's index counters, then the remaining value counters. With values [v0,v1], indexes
        // [i0] and parent indexes [p0] the list becomes [v0,p0,i0,v1]. Inserting at position 1
        // needs at least one value counter in the list.
        m_counters = new ArrayList<ICounter>();
        m_counters.addAll(m_mrv.getValueCounters());
        m_counters.addAll(1, m_mrv.getIndexCounters());
        if (m_mrv.getParentMRV() != null) {
            m_counters.addAll(1, m_mrv.getParentMRV().getIndexCounters());
        }
        m_counterNum = m_counters.size();
        m_columnNames = new String[m_counterNum];
        int idx = 0;
        for (Iterator<ICounter> it = m_counters.iterator(); it.hasNext(); ) {
            m_columnNames[idx++] = it.next().getName();
        }
    }

    protected void createTableModel() {
        // The model reads m_data and m_columnNames live, so rows merged later show up in every
        // table built on it. The hidden row-index slot is never exposed because the column count
        // is m_columnNames.length.
        m_tableModel = new AbstractTableModel() {
            public int getColumnCount() {
                return m_columnNames.length;
            }
            public int getRowCount() {
                return m_data.size();
            }
            public Object getValueAt(int rowIndex, int columnIndex) {
                Object[] val = m_data.get(rowIndex);
                if (val == null) {
                    return null;
                }
                return val[columnIndex];
            }
            @Override
            public String getColumnName(int column) {
                return m_columnNames[column];
            }
            public Class<?> getColumnClass(int col) {
                // Every counter must be a Counter for this cast; its class type drives which
                // default renderer JTable picks.
                Counter c = (Counter) m_counters.get(col);
                return c.getClassType();
            }
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        };
    }

    public void start(IViewerDbConnectionPool dbPool) throws SocketError, SQLError {
        // register for updates from the server, then load the current data
        GHViewerClient.INSTANCE.getServerConnectionMgr().listenForUpdates(m_serverInstance, this);
        synchronized (this) {
            m_dbSchemaMgr = DBSchemaMgr.createInstance(dbPool);
            // Time 0 with firstTime true loads all rows, and a failure surfaces to the caller as
            // SQLError.
            X_updateDataFromDB(0, true);
        }
        LOG.log(Level.FINE, "Started MRVDataStore: " + m_mrv);
    }
    public void stop() {
        GHViewerClient.INSTANCE.getServerConnectionMgr().stopUpdates(this);
    }

    /**
     * Called to indicate updates have been processed from the server
     */
    @Override
	public synchronized void onDataUpdate(DataUpdateEvent evt) {
        // Events for other sub-sources are ignored by comparing the event id with this
        // sub-source's numeric id.
        if (evt.getSubsourceId().compareTo(m_subSourceId.getSubCoreDetail().numericId) != 0) {
            return;
        }
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "Received updates: " + evt.getUpdates());
        }
        // only interested in updates from data tables, so get this from first one
        if (! evt.getUpdates().isEmpty()) {
            // Only the first pending item's time is used as the re-query start; a time of 0 or
            // less triggers no query.
            PendingUpdateItem item = (PendingUpdateItem) evt.getUpdates().get(0);
            if (item.getTime() > 0) {
                try {
                    X_updateDataFromDB(item.getTime(), false);

                } catch (Exception e) {
                    // error logged earlier - do nothing.
                }
            }
        }
    }
    /**
     * Merges rows from the given time into m_data. Each message holds the MRV id in column 0 and
     * then the counter values in m_counters order. Example with m_counterNum 3: an unseen key 42
     * while m_data has 5 rows gives a 4-slot row appended at index 5, row[3] = 5 and an insert
     * event for row 5; a later message for key 42 overwrites slots 0 to 2 and fires an update
     * event for row 5.
     */
    private void X_updateDataFromDB(long time, boolean firstTime) throws SQLError {
        try {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, "Getting new updates from DB from time: " + new Date(time));
            }
            List<Message> rows = m_dbSchemaMgr.retrieveFromDB(
                    m_mrv, time, Collections.unmodifiableList(m_counters));

            int rowIdx = -1;
            for (Message msg: rows) {
                // first column is the mrv id - required for lookup in the fkMap
                Long fk = (Long) msg.get(0).getValue();
                Object[] row = X_findFKMapping(fk);
                if (row == null) {
                    row = new Object[m_counterNum + 1];
                    m_data.add(row);
                    // A new row resets the index to -1, so an index left over from the previous
                    // message is not reused.
                    rowIdx = -1;
                } else {
                    rowIdx = ((Integer) row[m_counterNum]).intValue();
                }
                for (int i = 0; i < m_counterNum; i++) {
                    // add 1 to column index to account for id col
                    row[i] = msg.get(i + 1).getValue();
                }
                // fire appropriate update
                if (rowIdx == -1) {
                    // The new row was appended above, so its index is the last position in m_data.
                    rowIdx = m_data.size() - 1;
                    row[m_counterNum] = new Integer(rowIdx);
                    m_fkMap.put(fk, row);
                    m_tableModel.fireTableRowsInserted(rowIdx, rowIdx);
                } else {
                    m_tableModel.fireTableRowsUpdated(rowIdx, rowIdx);
                }
            }

        } catch (Exception e) {
            // Any exception is logged; only the initial load rethrows it, so failed refreshes keep
            // the old data and leave the listener running.
            String msg = "Failed to get update rows from DB for MRV table: " + m_mrv.getName();
            LOG.log(Level.SEVERE, msg, e);
            if (firstTime) {
                throw new SQLError(msg, e);
            }
        }
    }

    /**
     * Status events need no action for this data store.
     */
    @Override
	public void onStatusUpdate(StatusUpdateEvent evt) {
    }
    /**
     * Implementation of ComponentSource interface
     */
    public String getType() {
        return "MRVDataset";
    }

    public String getName() {
        return m_name;
    }

    public boolean hasComponents() {
        return true;
    }

    /**
     * MRV_TABLE is the only component this source can create.
     */
    public Collection<Object> getCreatableList() {
        Collection<Object> coll = new ArrayList<Object>();
        coll.add(MRV_TABLE);
        return coll;
    }
    
    public Collection<Object> getCreatedList() {
        return Collections.unmodifiableCollection(m_createdList);
    }

    /**
     * Creates component for specified object
     */
    public Component createObject(String newObject, Config cfg) {
        // Any name other than MRV_TABLE returns null.
        Component comp = null;
        if (newObject.equals(MRV_TABLE)) {
            if (! isDisabled()) {
                // The TableSorter wraps the shared model, so sorting reorders only this view;
                // attaching it to the header lets header clicks change the sort.
                TableSorter sorter = new TableSorter(m_tableModel);
                JTable tbl = new JTable(sorter);
                sorter.setTableHeader(tbl.getTableHeader());
                JScrollPane scroll = new JScrollPane(tbl);

                setDateTimeCellRenderers(tbl);
                tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                scroll.setMinimumSize(new Dimension(0,0));
                comp = new ComponentWithHeader(scroll, "MRV Table - " + m_mrv.getDescription());
            } else {
                // When disabled, a red message panel replaces the table.
                comp = createDisabledPane(getDisabledMessage());
            }
        }
        m_createdList.add(comp);
        return comp;
    }

    /**
     * The 3x3 TableLayout gives 10% side margins and flexible rows above and below, so the wrapped
     * message in cell 1,1 sits centred at its preferred height.
     */
    protected JComponent createDisabledPane(String message) {
        JTextArea lbl = new JTextArea(message);
        lbl.setForeground(Color.RED);
        lbl.setWrapStyleWord(true);
        lbl.setLineWrap(true);
        lbl.setEditable(false);
        double[][] tableCells = 
            new double[][] {{0.1, TableLayout.FILL, 0.1},
                            {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL}};
        JPanel panel = new JPanel(new TableLayout(tableCells));
        panel.add(lbl, "1,1");
        panel.setBackground(lbl.getBackground());
        panel.setMinimumSize(new Dimension(0,0));
        return panel;
    }

    /**
     * Allows tables with date/time columns to format them
     * correctly.
     */
    protected void setDateTimeCellRenderers(JTable table) {
        // Columns are found by counter name. If two counters share a name, getColumnIndex returns
        // the first, and a name not among the columns makes it throw.
        table.setDefaultRenderer(Boolean.class, m_booleanRenderer);

        TableColumnModel cMdl = table.getColumnModel();
        for (Iterator<ICounter> it = m_counters.iterator(); it.hasNext(); ) {
            ICounter ctr = it.next();
            TableColumn col = cMdl.getColumn(cMdl.getColumnIndex(ctr.getName()));
            // 64: show as elapsed time; type 2: time counter
            if (ctr.testAttribute(64)) {
                col.setCellRenderer(new ElapsedTimeCellRenderer());
            } else if (ctr.getType() == 2){
                col.setCellRenderer(m_timeRenderer);
            }
        }
    }

    /**
     * Returns false, so tables keep no per-component state in the config.
     */
    public boolean saveObjectState(String object, Object comp, Config config) {
        return false;
    }

    public void returnObject(String object, Object comp) {
        m_createdList.remove(comp);
    }

    /**
     * Reads the keys written by saveState. A missing databaseId or subSourceId, an unknown profile
     * or an unresolved sub-source raises ConfigException before initMRV runs. The name is not
     * checked and may be null.
     */
    public void restoreState(Config cfg) throws ConfigException {
        m_name = cfg.getString("name");
        
        String dbId = cfg.getString("databaseId");
        if (dbId == null) {
            throw new ConfigException("MRVDataStore failed to retrieve 'databaseId' from config");
        }
        DBProfile profile = GHViewerClient.INSTANCE.getDbProfileRegistry().getProfile(dbId);
        if (profile == null) {
            throw new ConfigException("MRVDataStore failed to retrieve profile from the registry: " + dbId);
        }
        m_serverInstance = profile.getServerInstance();
        
        String ssId = cfg.getString("subSourceId");
        if (ssId == null) {
            throw new ConfigException("MRVDataStore failed to retrieve 'subSourceId' from config");
        }
        m_subSourceId = profile.getPluginInstances().getSubSourceId(ssId);
        if (m_subSourceId == null) {
            String msg = "Failed to initialise MRV table for " + ssId + " - plugin maybe disabled";
            LOG.log(Level.SEVERE, msg);
            throw new ConfigException(msg);
        }
        initMRV();
    }

    public void saveState(Config cfg) {
        cfg.setString("name", m_name);
        // The sub-source's unique id is stored because restoreState passes it to getSubSourceId to
        // find the same sub-source again.
        cfg.setString("subSourceId", m_subSourceId.getUniqueId());
        cfg.setString("databaseId", m_serverInstance.getDatabaseId());
    }
}
