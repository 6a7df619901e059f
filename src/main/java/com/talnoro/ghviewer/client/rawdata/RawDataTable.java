/*
 * Supplies raw-data table views of one sub-source to a split-pane component host. It is set up
 * either from a name, sub-source id and data store, or from saved config that resolves those
 * through the database profile registry. Each createObject call builds a sortable JTable over the
 * store's table model for the sub-source and sets renderers for boolean, date-time and
 * elapsed-time columns. It also attaches a listener that broadcasts the selected row's key-column
 * values through the user event manager. Created components are tracked until returned, and
 * saveState writes the three keys that restoreState reads back.
 */
package com.talnoro.ghviewer.client.rawdata;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.DateFormatFactory;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.client.ComponentWithHeader;
import com.talnoro.ghviewer.client.DataStore;
import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.client.RawDataTableModel;
import com.talnoro.ghviewer.client.UserEventMgr;
import com.talnoro.ghviewer.client.applicationconfig.DBProfile;
import com.talnoro.ghviewer.utils.TrueFalseCellRenderer;
import com.talnoro.multiwaysplitpane.ComponentSource;
import com.talnoro.utils.ElapsedTimeCellRenderer;
import com.talnoro.utils.TableColumnSelector;
import com.talnoro.utils.TimeCellRenderer;
import com.talnoro.utils.genericGUI.table.TableSorter;

import java.awt.Component;
import java.awt.Dimension;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class RawDataTable implements ComponentSource
{
    /**
     * The type
     */
    public static final String RAW_DATA = "Raw Data Table";

    /**
     * The component name
     */
    private String m_name;

    /**
     * The data store
     */
    private DataStore m_store;

    /**
     * A list of components created by this factory
     */
    private final ArrayList m_createdList = new ArrayList();

    /**
     * Shared by every TimeCellRenderer this source creates; X_initialise sets it to the pattern
     * "HH:mm:ss dd/MM/yyyy".
     */
    private DateFormat m_dateFormat;

    /**
     * Its unique id selects the table model and tags selection events, and its display id labels
     * the component header.
     */
    private SubSourceId m_ssId;

    //==================================================================================================================
    //  Constructors
    //==================================================================================================================

    public RawDataTable(String p_name, SubSourceId ssId, DataStore store)
    {
        // Both constructors go through X_initialise, so the fields are set in one place.
        X_initialise(p_name, ssId, store);
    }

    public RawDataTable(Config cfg) throws ConfigException
    {
        // Construction fails with ConfigException if any of the name, dbId or ssId keys is
        // missing.
        restoreState(cfg);
    }

    private void X_initialise(String p_name, SubSourceId ssId, DataStore store)
    {
        m_name = p_name;
        m_ssId = ssId;
        m_store = store;
        m_dateFormat = DateFormatFactory.getFormatter("HH:mm:ss dd/MM/yyyy");
    }

    //==================================================================================================================
    //  Public interface
    //==================================================================================================================

    public String getDatabaseId()
    {
        // Delegates to the store, so the store must have been set by X_initialise first.
        return m_store.getDatabaseId();
    }

    /**
     * @see com.talnoro.multiwaysplitpane.ComponentSource#getType()
     */
    public String getType()
    {
        return RAW_DATA;
    }

    /**
     * @see com.talnoro.multiwaysplitpane.ComponentSource#getName()
     */
    public String getName()
    {
        return m_name;
    }

    public boolean hasComponents()
    {
        return true;
    }

    /**
     * RAW_DATA is the only kind of object this source can create.
     */
    public Collection getCreatableList()
    {
        Collection coll = new ArrayList();
        coll.add(RAW_DATA);
        return coll;
    }

    /**
     * @see com.talnoro.multiwaysplitpane.ComponentSource#getCreatedList()
     */
    public Collection getCreatedList()
    {
        // Callers get a read-only view; entries leave the list only through returnObject.
        return Collections.unmodifiableCollection(m_createdList);
    }

    /**
     * @see com.talnoro.multiwaysplitpane.ComponentSource#createObject(String, com.talnoro.config.Config)
     */
    public Component createObject(String newObject, Config cfg)
    {
        // Stays null for any type name other than RAW_DATA.
        Component comp = null;

        if (newObject.equals(RAW_DATA))
        {
            // Create the table model and sorter
            TableModel tm = m_store.getTableModel(m_ssId.getUniqueId());
            // The JTable reads through the sorter, so the row index seen by the selection listener
            // is a view index and must be resolved through the sorter, never through tm.
            TableSorter sorter = new TableSorter(tm);
            JTable tbl = new JTable(sorter);
            JScrollPane scroll = new JScrollPane(tbl);

            sorter.setTableHeader(tbl.getTableHeader());

            // Single selection means getSelectedRow names the one row whose keys are broadcast.
            tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // Make sure we can squash the scroll pane
            scroll.setMinimumSize(new Dimension(0, 0));

            // Built only for its effect on tbl; the reference is not kept.
            new TableColumnSelector(tbl);
            setDateTimeCellRenderers(tbl);
            // The cast assumes the store's model is a RawDataTableModel; any other model type
            // throws ClassCastException here.
            addSelectionListener(tbl, (RawDataTableModel) tm, sorter);

            comp = new ComponentWithHeader(scroll, RAW_DATA + " - " + m_ssId.getDisplayId());
            // Kept until the host hands it back through returnObject.
            m_createdList.add(comp);
        }

        return comp;
    }

    protected void addSelectionListener(final JTable tbl, RawDataTableModel tm, final TableSorter sorter)
    {
        // The key columns form an inclusive index range, read once when the listener is attached.
        final int keyColStrtIdx = tm.getKeyColumnsStartIndex();
        final int keyColEndIdx = tm.getKeyColumnsEndIdx();
        final UserEventMgr evtMgr = GHViewerClient.INSTANCE.getUserEventMgr();

        tbl.getSelectionModel().addListSelectionListener(
                new ListSelectionListener()
                {
                    public void valueChanged(ListSelectionEvent e)
                    {
                        int row = tbl.getSelectedRow();
                        // A row of -1 means nothing is selected; events still adjusting are
                        // skipped so one notification goes out per settled selection.
                        if (row == -1 || e.getValueIsAdjusting())
                            return;

                        // Create a map of column header to selected cell value
                        HashMap values = new HashMap();

                        // The end index is inclusive: with start 0 and end 2 the map gets three
                        // entries, each keyed by its column header.
                        for (int i = keyColStrtIdx; i <= keyColEndIdx; i++)
                        {
                            values.put(sorter.getColumnName(i), sorter.getValueAt(row, i));
                        }

                        // Listeners receive the sub-source unique id and database id along with
                        // the key values of the selected row.
                        evtMgr.notifyEventListeners(m_ssId.getUniqueId(), m_store.getDatabaseId(), values);
                    }
                });

    }

    /**
     * This hunts through the available fields in the table and renders the time value
     * with a suitable DateFormat
     */
    protected void setDateTimeCellRenderers(JTable table)
    {
        // Use TrueFalseCellRenderer to display true/false values
        table.setDefaultRenderer(Boolean.class, new TrueFalseCellRenderer());

        // Each column takes the renderer of the time-series counter it is named after; the key
        // columns of a parent have none.
        List ctrs = m_ssId.getSubCoreDetail().getTimeSeries();

        // Walks every visible column and matches it by name against the sub-source's time-series
        // counters.
        TableColumnModel cMdl = table.getColumnModel();
        int count = cMdl.getColumnCount();
        for (int i = 0; i < count; i++)
        {
            // Returns null when no counter has this column's name, as for a parent's key columns,
            // and such columns keep the default renderer.
            ICounter c = Counter.getMatchingCounter(table.getColumnName(i), ctrs);
            if (c == null)
                continue;

            // Time/date counter type
            if (c.getType() == 2)
            {
                // Each date-time column gets its own renderer, but all of them share m_dateFormat.
                TimeCellRenderer tcr = new TimeCellRenderer();
                tcr.setDateFormat(m_dateFormat);
                cMdl.getColumn(i).setCellRenderer(tcr);
            }

            // Elapsed time attribute
            if (c.testAttribute(64))
            {
                // This check runs after the date-time check, so a type-2 counter that also has
                // attribute 64 ends up with the elapsed-time renderer.
                cMdl.getColumn(i).setCellRenderer(new ElapsedTimeCellRenderer());
            }
        }
    }

    /**
     * Always false: no per-object state is saved for the created tables.
     */
    public boolean saveObjectState(String object, Object comp, Config p_config)
    {
        return false;
    }

    /**
     * @see com.talnoro.multiwaysplitpane.ComponentSource#returnObject(String, Object)
     */
    public void returnObject(String object, Object comp)
    {
        // Does nothing if comp was never created here.
        m_createdList.remove(comp);
    }

    public void restoreState(Config cfg) throws ConfigException
    {
        String name    = cfg.getString("name");
        String dbId    = cfg.getString("dbId");
        String ssId    = cfg.getString("ssId");

        // Each missing key raises a ConfigException that names that key.
        if (name == null)
            throw new ConfigException("RawDataTable Failed to retrieve 'name' element from config");
        if (dbId == null)
            throw new ConfigException("RawDataTable Failed to retrieve 'dbId' element from config");
        if (ssId == null)
            throw new ConfigException("RawDataTable Failed to retrieve 'ssId' element from config");

        // The profile for dbId supplies both the sub-source, resolved from the saved unique id,
        // and the data store.
        DBProfile profile = GHViewerClient.INSTANCE.getDbProfileRegistry().getProfile(dbId);
        SubSourceId subsourceId = profile.getPluginInstances().getSubSourceId(ssId);
        DataStore dataStore = profile.getDataStore();

        // After lookup, the resolved values take the same initialisation path as the direct
        // constructor.
        X_initialise(name, subsourceId, dataStore);
    }

    /**
     * @see com.talnoro.multiwaysplitpane.ComponentSource#saveState(com.talnoro.config.Config)
     */
    public void saveState(Config cfg)
    {
        // The key names must match the ones restoreState reads; ssId is saved as the unique id,
        // which restoreState resolves again.
        cfg.setString("name", m_name);
        cfg.setString("ssId", m_ssId.getUniqueId());
        cfg.setString("dbId", m_store.getDatabaseId());
    }
}
