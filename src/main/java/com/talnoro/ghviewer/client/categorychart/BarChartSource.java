/*
 * Shows a Top-N bar chart for one subsource counter. It builds a grouped SQL query over the
 * subsource's time series table, joined to its most-recent-value table and, if one exists, that
 * table's parent. It polls the query on a java.util.Timer and publishes the top rows into a Swing
 * table model that TopNBarChart components draw. Both construction paths (restoreState and
 * setFromWizardContext) end in init, which resolves the profile, subsource, counter and pool and
 * then builds the columns and SQL. start must run before the Force Refresh action is used, since
 * that action cancels m_timer.
 */
package com.talnoro.ghviewer.client.categorychart;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.MostRecentValue;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.client.GHViewerComponentSource;
import com.talnoro.ghviewer.client.applicationconfig.DBProfile;
import com.talnoro.ghviewer.client.wizard.NewBarChartPanel;
import com.talnoro.ghviewer.wizard.WizardPanel;
import com.talnoro.jdbc.DbConnectionPool;
import com.talnoro.jdbc.DbPreparedStatementPool;
import com.talnoro.wizard.WizardContext;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class BarChartSource implements GHViewerComponentSource
{
    /**
     * Per-refresh messages go out at FINEST and the generated SQL at FINE.
     */
    private static Logger LOG = Logger.getLogger("ghviewer.client.barcharts");

    public static final String TOPN_CHART = "Top-N Bar Chart";

    private String m_name;

    /**
     * Holds every component returned by createObject, including disabled panes, until returnObject
     * removes it.
     */
    private final ArrayList m_createdList = new ArrayList();

    private AbstractTableModel m_tm;

    /**
     * Replaced wholesale by each refresh on the Swing thread, so the table model never reads a
     * half-filled array.
     */
    private Object m_data[][];

    /**
     * Order is the mrv index counters, then the parent's index counters, then the value counter,
     * matching the SELECT list so column i is result column i + 1.
     */
    private ArrayList m_columns;

    private SubSourceId m_subsourceId;

    private Timer m_timer;

    private DbPreparedStatementPool m_pool;

    private String m_sql;

    private ICounter m_valueCtr;

    /**
     * Count of valid leading rows in m_data; never exceeds m_maxRows.
     */
    private int m_activeRowCount = 0;

    private int m_maxRows;

    /**
     * Seconds between automatic refreshes; converted to milliseconds for the Timer.
     */
    private long m_refreshPeriod;
    
    /**
     * Width in seconds of the time window the query aggregates over.
     */
    private long m_calcPeriod;
    
    private boolean m_disabled = false;

    private String m_disabledMessage = null;
    
    private RefreshData m_refreshTask;

    private class RefreshData extends TimerTask
    {
        public void run()
        {
            PreparedStatement stmt = null;
            try
            {
                if(LOG.isLoggable(Level.FINEST))
                {
                    LOG.log(Level.FINEST, "Refreshing the bar chart - " + m_name + " : " + m_subsourceId.getDisplayId());
                }

                stmt = m_pool.prepareStatement(m_sql);
                // The query's only parameter is the lower bound for A.time; with calcPeriod 60 at
                // time T ms it binds T - 60000.
                stmt.setLong(1, System.currentTimeMillis() - (m_calcPeriod * 1000L));

                ResultSet rs = stmt.executeQuery();
                // A fresh array each run leaves the array currently shown untouched while rows are
                // read.
                final Object[][] data = new Object[m_maxRows][m_columns.size()];
                int count = 0;
                // Rows arrive ordered by value descending, so stopping at m_maxRows keeps the top
                // N; with 25 groups and maxRows 10, 10 rows are kept.
                while (rs.next() && count < m_maxRows)
                {
                    for (int i = 0; i < m_columns.size(); i++)
                    {
                        data[count][i] = rs.getObject(i + 1);
                    }
                    count++;
                }
                final int rowCount = count;
                // The new rows are handed over on the Swing thread, which paints from them.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        m_data = data;
                        m_activeRowCount = rowCount;
                        m_tm.fireTableDataChanged();
                    }
                });
            }
            catch (SQLException e)
            {
                // An SQLException with state DB_POOL_CLOSED is dropped without logging; any other
                // failure is logged and the shown data stays as it was.
                if(!"DB_POOL_CLOSED".equals(e.getSQLState()))
                	LOG.log(Level.SEVERE, "Failed to get data from DB", e);
            }
            catch (Exception e)
            {
            	LOG.log(Level.SEVERE, "Failed to get data from DB", e);
            }
            finally
            {
                if (stmt != null)
                {
                    // The statement goes back to the pool whether the query succeeded or failed.
                    m_pool.releaseStatement(stmt);
                }
            }
        }
    }

    public BarChartSource(Config config)
    throws ConfigException
    {
        restoreState(config);
    }

    /**
     * The name is passed separately because the wizard attributes read below do not include it.
     */
    public BarChartSource(String name, WizardContext wc, GHViewerClient client)
    throws ConfigException
    {
        m_name = name;
        setFromWizardContext(wc, client);
    }

	public boolean isDisabled()
	{
		return m_disabled;
	}

	/**
	 * Only affects components created later by createObject; charts already created keep working.
	 */
	public void setDisabled(boolean disabled)
	{
		this.m_disabled = disabled;
	}

	public void setDisabledMessage(String disabledMessage)
	{
		m_disabledMessage = disabledMessage;
	}

	public String getDisabledMessage()
	{
		return m_disabledMessage;
	}
	
    /**
     * The three Number attributes must be present, as they are unboxed directly.
     */
    public void setFromWizardContext(WizardContext wc, GHViewerClient client)
    throws ConfigException
    {
        String dbId = (String)wc.getAttribute("DATABASE_ID");
        SubSourceId ssId = (SubSourceId)wc.getAttribute("SUBSOURCE_ID");
        ICounter ctr = (ICounter)wc.getAttribute("BAR_COUNTER");
        long period = ((Number)wc.getAttribute("BAR_PERIOD")).longValue();
        long calcPeriod = ((Number)wc.getAttribute("BAR_CALC_PERIOD")).longValue();
        int maxRows = ((Number)wc.getAttribute("BAR_MAX_ROWS")).intValue();
        
        init(ssId.getUniqueId(), dbId, ctr.getId(), period, calcPeriod, maxRows);
    }

    /**
     * Writes the same attribute keys setFromWizardContext reads, so the wizard can be reopened on
     * this source.
     */
    public void getWizardContext(WizardContext wc, GHViewerClient client)
    {
        wc.setAttribute("SUBSOURCE_ID", m_subsourceId);
        wc.setAttribute("BAR_COUNTER", m_valueCtr);
        wc.setAttribute("DATABASE_ID", m_pool.getDbConnectionPool().getDatabaseId());
        wc.setAttribute("BAR_PERIOD", new Long(m_refreshPeriod));
        wc.setAttribute("BAR_CALC_PERIOD", new Long(m_calcPeriod));        
        wc.setAttribute("BAR_MAX_ROWS", new Integer(m_maxRows));
    }

    public WizardPanel getStartWizardPanel()
    {
        return new NewBarChartPanel();
    }

    /**
     * Throws ConfigException when the profile, the subsource or a time series counter matching
     * valueCtrId cannot be found.
     */
    protected void init(String ssId, String dbId, String valueCtrId, long refreshPeriod, long calcPeriod, int maxRows)
    throws ConfigException
    {
        DBProfile profile = GHViewerClient.INSTANCE.getDbProfileRegistry().getProfile(dbId);
        if (profile == null)
        {
            throw new ConfigException("Failed to retrieve database profile from registry: " + dbId);
        }
        m_subsourceId = profile.getPluginInstances().getSubSourceId(ssId);
        if (m_subsourceId == null)
        {
            throw new ConfigException("Failed to create Top-N chart as unable to retrieve subsource: " + ssId + ", from database profile dbId");
        }

        m_refreshPeriod = refreshPeriod;
        m_calcPeriod = calcPeriod;
        
        // Find the value counter among the subsource's time series counters
        for (Iterator it = m_subsourceId.getSubCoreDetail().getTimeSeries().iterator(); it.hasNext(); )
        {
            ICounter c = (ICounter)it.next();
            if (c.getId().equals(valueCtrId))
            {
                m_valueCtr = c;
                break;
            }
        }
        // The counter must be one of the subsource's time series counters; an index counter id is
        // not accepted.
        if (m_valueCtr == null)
        {
            throw new ConfigException("Failed to create Top-N chart as unable to retrieve counter: " + valueCtrId + ", of subsource: " + ssId);
        }

        m_maxRows = maxRows;

        DbConnectionPool p = (DbConnectionPool)GHViewerClient.INSTANCE.getDbConnectionPool(dbId);
        // Wraps the shared connection pool for this database in a statement pool owned by this
        // source.
        m_pool = new DbPreparedStatementPool(p);
        
        // Both builders need m_subsourceId and m_valueCtr, and the model also needs m_maxRows, so
        // they must come after those are set.
        createTableModel();
        createSQLStmt();
    }

	protected JComponent createDisabledPane(String message)
	{
		JTextArea lbl = new JTextArea(message);
		lbl.setForeground(Color.RED);
		lbl.setWrapStyleWord(true);
		lbl.setLineWrap(true);
		lbl.setEditable(false);

		// Columns give 10% side margins; rows put the text area at its preferred height (-2),
		// centred between two fill rows.
		double[][] tableCells = {
				{ .1, TableLayout.FILL, .1 },
				{ TableLayout.FILL, -2, TableLayout.FILL } };

		JPanel panel = new JPanel(new TableLayout(tableCells));
		panel.add(lbl, "1,1");

		// Return something the same colour as the text area to provide optical
		// continuity.
		panel.setBackground(lbl.getBackground());
		// Lets enclosing layouts shrink the panel below the text area's preferred size.
		panel.setMinimumSize(new Dimension(0, 0));

		return panel;
	}

    
    public String getDatabaseId()
    {
        return m_pool.getDbConnectionPool().getDatabaseId();
    }

    /**
     * With table ts, mrv table m, index counters host and port, no parent and value counter cpu,
     * the result is: select B.host, B.port, max(A.cpu) as cpu from ts A, m B where A.cpu > 0 and
     * A.m_id = B.id and A.time >= ? group by B.host, B.port order by cpu desc.
     */
    protected void createSQLStmt()
    {
        MostRecentValue mrv = m_subsourceId.getSubCoreDetail().mrv;

        m_sql = "select %1 from %2 where A.%5 > 0 and %3 group by %4 order by %5 desc";
        // %5 appears twice, in the filter and the ORDER BY, so it uses replaceAll; the others
        // occur once.
        m_sql = m_sql.replaceAll("%5", m_valueCtr.getId());

        String fromList = m_subsourceId.getSubCoreDetail().tableName + " A, " + mrv.getTableName() + " B";
        String whereList = "A." + mrv.getTableName() + "_id = B.id and A.time >= ?";
        String selectList = "";

        for (Iterator it = mrv.getIndexCounters().iterator(); it.hasNext();)
        {
            ICounter c = (ICounter)it.next();
            selectList += "B." + c.getId() + ", ";
        }

        // Add the parent MRVs
        MostRecentValue parentMRV = mrv.getParentMRV();
        if (parentMRV != null)
        {
            // The parent table joins through B's parent-id column, and its index counters are
            // added to both the select and group lists.
            whereList += " and B." + parentMRV.getTableName() + "_id = C.id";
            fromList += ", " + parentMRV.getTableName() + " C";

            for (Iterator it = parentMRV.getIndexCounters().iterator(); it.hasNext();)
            {
                ICounter c = (ICounter)it.next();
                selectList += "C." + c.getId() + ", ";
            }
        }

        m_sql = m_sql.replaceFirst("%2", fromList);
        m_sql = m_sql.replaceFirst("%3", whereList);
        // Strips the trailing ", " to form the GROUP BY list. At least one index counter is
        // needed; with none the end index is -2 and substring throws.
        m_sql = m_sql.replaceFirst("%4", selectList.substring(0, selectList.length() - 2));
        // The aggregated value is appended only after the GROUP BY list is taken, so it is
        // selected but not grouped on.
        selectList += "max(A." + m_valueCtr.getId() + ") as " + m_valueCtr.getId();
        m_sql = m_sql.replaceFirst("%1", selectList);

        LOG.log(Level.FINE, "Bar Chart SQL: " + m_sql);
    }

    protected void createTableModel()
    {
        final MostRecentValue mrv = m_subsourceId.getSubCoreDetail().mrv;

        m_columns = new ArrayList();
        for (Iterator it = mrv.getIndexCounters().iterator(); it.hasNext();)
        {
            ICounter c = (ICounter)it.next();
            m_columns.add(c);
        }

        // Add the parent MRVs
        MostRecentValue parentMRV = mrv.getParentMRV();
        if (parentMRV != null)
        {
            for (Iterator it = parentMRV.getIndexCounters().iterator(); it.hasNext();)
            {
                ICounter c = (ICounter)it.next();
                m_columns.add(c);
            }
        }

        m_columns.add(m_valueCtr);
        // Each refresh fills a new array of m_maxRows rows; rows past m_activeRowCount are hidden
        // by getRowCount. A maxRows of 0 gives no rows.
        m_data = new Object[m_maxRows][m_columns.size()];

        // The model reads the fields live, so the refresh only has to swap m_data and
        // m_activeRowCount and then fire fireTableDataChanged.
        m_tm = new AbstractTableModel()
        {
            public int getColumnCount()
            {
                return m_columns.size();
            }

            public int getRowCount()
            {
                return m_activeRowCount;
            }

            public Object getValueAt(int rowIndex, int columnIndex)
            {
                return m_data[rowIndex][columnIndex];
            }

            public String getColumnName(int col)
            {
                // Headers show counter ids, not display names.
                return ((ICounter)m_columns.get(col)).getId();
            }
        };
    }

    public String getType()
    {
        return "TopNChart";
    }

    public String getName()
    {
        return m_name;
    }

    public boolean hasComponents()
    {
        return true;
    }

    public Collection getCreatableList()
    {
        Collection coll = new ArrayList();
        coll.add(TOPN_CHART);

        return coll;
    }

    public void start()
    {
        m_timer = new Timer();
        m_refreshTask = new RefreshData();
        // The first refresh runs at once, then every m_refreshPeriod seconds; Timer.schedule
        // rejects a period of 0.
        m_timer.schedule(m_refreshTask, 0, m_refreshPeriod * 1000L);
    }

    public void stop()
    {
        // Cancelling stops future runs; a refresh already in progress still completes.
        m_timer.cancel();
    }

    public Collection getCreatedList()
    {
        return Collections.unmodifiableCollection(m_createdList);
    }

    public Component createObject(String newObject, Config cfg)
    {
        Component comp = null;

        if (newObject.equals(TOPN_CHART))
        {
        	if (!isDisabled())
        	{
	            AbstractAction refresh = new AbstractAction("Force Refresh")
	            {
	                public void actionPerformed(ActionEvent e)
	                {
	                    // Runs the query synchronously on the calling thread, then replaces the
	                    // timer and task, because neither a cancelled Timer nor a scheduled
	                    // TimerTask can be scheduled again. The new first delay of one period
	                    // leaves a full interval before the next automatic refresh.
	                    m_timer.cancel();
	                    m_refreshTask.run();
	
	                    m_timer = new Timer();
	                    m_refreshTask = new RefreshData();
	                    m_timer.schedule(m_refreshTask, m_refreshPeriod * 1000L, m_refreshPeriod * 1000L);
	                }
	            };
	            // The chart title combines the counter's name with the subsource's display id.
	            comp = new TopNBarChart(m_valueCtr.getName() + " - " + m_subsourceId.getDisplayId(), m_tm, refresh);
        	}
        	else
        	{
        		comp = createDisabledPane(getDisabledMessage());
        	}
        }

        m_createdList.add(comp);
        return comp;
    }

    public boolean saveObjectState(String object, Object comp, Config config)
    {
        return false;
    }

    public void returnObject(String object, Object comp)
    {
        m_createdList.remove(comp);
        // Polling stops on any return, whatever remains in m_createdList.
        stop();
    }

    public void restoreState(Config cfg)
    throws ConfigException
    {
        m_name = cfg.getString("name");
        String ssId = cfg.getString("subSourceId");
        String dbId = cfg.getString("databaseId");
        String ctrId = cfg.getString("counterId");
        // Defaults when absent: 10 rows, and 60-second refresh and calculation periods.
        int maxRows = cfg.getInt("maxRows", 10);
        long refreshPeriod = cfg.getLong("refreshPeriod", 60);
        long calcPeriod = cfg.getLong("calcPeriod", 60);

        init(ssId, dbId, ctrId, refreshPeriod, calcPeriod, maxRows);
    }

    public void saveState(Config cfg)
    {
        // Writes the keys restoreState reads, with the database id taken from the pool.
        cfg.set("name", m_name);
        cfg.set("subSourceId", m_subsourceId.getUniqueId());
        cfg.set("counterId", m_valueCtr.getId());
        cfg.set("databaseId", m_pool.getDbConnectionPool().getDatabaseId());
        cfg.set("refreshPeriod", m_refreshPeriod);
        cfg.set("calcPeriod", m_calcPeriod);
        cfg.set("maxRows", m_maxRows);
    }
}
