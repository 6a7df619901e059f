/*
 * Caches database rows per subsource for one database profile and serves them to reserved
 * DatastoreView objects. reserveDataView loads each view's primary window and its time-slipped
 * windows through loadDBData, then recomputes index offsets for the new view and for every view
 * already reserved. Real-time updates reach onDataUpdate, which keeps only the numeric subsources
 * registered by real-time views and queues them on a DataUpdateManager; that manager's thread
 * reloads the window through loadDBData, and the views are told of the new rows through
 * notifyListeners. Cleanup callbacks drop rows and re-derive view offsets. Unreserving the last
 * view resets all state through X_initialise.
 */
package com.talnoro.ghviewer.client;

import com.talnoro.a3.a3core.Message;
import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.DBSchemaMgr;
import com.talnoro.ghviewer.PendingUpdateItem;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.client.applicationconfig.DBProfile;
import com.talnoro.ghviewer.client.applicationconfig.DBProfileRegistry;
import com.talnoro.ghviewer.client.plotting.DatastoreView;
import com.talnoro.ghviewer.client.plotting.TimeSlipDetails;
import com.talnoro.ghviewer.exception.InvalidTimeRange;
import com.talnoro.ghviewer.exception.SQLError;
import com.talnoro.ghviewer.exception.SocketError;
import com.talnoro.utils.GHDate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

public class DataStore implements UpdateListener, DataCleanupSource {
	private final Logger LOG = Logger.getLogger("ghviewer.client.datastore");

	/**
	 * Built with this store as its DataCleanupSource; clearRedundantData hands the work to it.
	 */
	private final DataCleanupProcessor m_dataCleanupProcessor = new DataCleanupProcessor(this);

	/**
	 * Replaced and started by every X_initialise call, so a reset store gets a fresh processing
	 * thread.
	 */
	private DataUpdateManager m_updateManager;

	/**
	 * Key used to look up the DBProfile; saveState writes it as "databaseId" and restoreState
	 * reads it back.
	 */
	private String	m_databaseId;

    /**
     * Keyed by each store's own getSubSourceId() string, which cleanup compares against
     * SubSourceId.getUniqueId().
     */
    protected HashMap/* <String, DatasourceStore> */ m_datasourceStores;

    // Subsources for which we've got real-time views open.
    protected ArrayList m_subSources;

    protected DBPluginInstancesDetails	m_plugins;
	protected DBSchemaMgr				m_dbSchemaMgr;
	protected HashSet 					m_updListeners;
    protected ServerConnectionMgr 	m_serverConnMgr;
	protected ServerInstance			m_serverInstance;
	/**
	 * Views currently reserved; HashSet iteration gives no fixed order for recalculation or
	 * notification.
	 */
	protected HashSet 					m_reservedDataViews;
	/**
	 * Set only by shutdown and cleared again by X_initialise; loadDBData checks it before and
	 * after the query.
	 */
	private boolean m_shutdownInProgress;



	/**
	 * Create the datastore infrastructure for enabling client side caching
	 */
	public DataStore(String p_databaseId) throws SQLError
	{
		X_initialise(p_databaseId);
	}

	/**
	 * Replaces every collection, so it serves both construction and the later resets from
	 * unreserveDataView and restoreState; any registered stores, counters and reserved views are
	 * dropped, and a new update manager is started.
	 */
	private void X_initialise(String p_databaseId) throws SQLError {
		m_datasourceStores = new HashMap<String, DatasourceStore>();
		m_subSources = new ArrayList();
		m_updListeners = new HashSet();
		m_reservedDataViews = new HashSet();
		m_shutdownInProgress = false;
		m_databaseId = p_databaseId;
	    m_serverConnMgr = GHViewerClient.INSTANCE.getServerConnectionMgr();
		DBProfileRegistry registry = GHViewerClient.INSTANCE.getDbProfileRegistry();
		DBProfile profile = registry.getProfile(m_databaseId);
		m_serverInstance = profile.getServerInstance();
		m_plugins = profile.getPluginInstances();
		// This schema manager runs the SQL retrieval that loadDBData relies on, using the
		// profile's connection pool.
		m_dbSchemaMgr = DBSchemaMgr.createInstance(profile.getDbPool());
		m_updateManager = new DataUpdateManager(this);
		m_updateManager.start();

	}

	/**
	 * Returns a live iterator over the map's values, not a snapshot.
	 */
	@Override
	public Iterator getDataCollections()
	{
		return m_datasourceStores.values().iterator();
	}

	@Override
	public Iterator getViews()
	{
		return m_reservedDataViews.iterator();
	}

	public DBPluginInstancesDetails getPlugins()
	{
	  return m_plugins;
	}

	/**
	 * Removes the row range from the store named by subSourceId, which must be registered, then
	 * recomputes each reserved view's offsets and sends the DELETE items to every view whose
	 * subsource list has that unique id. A failure for one view is logged, and the remaining views
	 * are still processed.
	 */
	@Override
	public void cleanup(final String subSourceId, final long firstDeletedRowTime, final long lastDeletedRowTime,  final int firstDeletedRowNum, final int lastDeletedRowNum){
		((DatasourceStore)m_datasourceStores.get(subSourceId)).cleanup(firstDeletedRowNum, lastDeletedRowNum);
		// The views that keep their own indexes hear of each dropped row, highest first, so that
		// every index names the row as it stood when that item is applied.
		DatasourceStore.DataItemUpdate[] deleted = new DatasourceStore.DataItemUpdate[lastDeletedRowNum - firstDeletedRowNum + 1];
		// For deleted rows 3..5 the array holds DELETE items for rows 5, 4 and 3, each stamped
		// with firstDeletedRowTime.
		for (int i = 0; i < deleted.length; i++)
		{
			deleted[i] = new DatasourceStore.DataItemUpdate(DatasourceStore.DataItemUpdate.DELETE, lastDeletedRowNum - i, firstDeletedRowTime);
		}
		// The rows after the dropped ones moved down, so the views' offsets are worked out again;
		// the real-time listener of these reserved views is already running.
		for (Iterator it = m_reservedDataViews.iterator(); it.hasNext(); )
		{
			DatastoreView view = (DatastoreView)it.next();
			try {
				// If this throws InvalidTimeRange, the catch below skips notifying this view.
				X_calculateOffset(view, false);
				for (Iterator ss = view.getSubSourceList().iterator(); ss.hasNext(); )
				{
					SubSourceId ssId = (SubSourceId)ss.next();
					if (ssId.getUniqueId().equals(subSourceId))
					{
						view.onDatastoreUpdated(ssId, firstDeletedRowTime, lastDeletedRowTime, deleted);
					}
				}
			} catch (Exception e) {
				LOG.log(Level.SEVERE, "Failed to recalculate the view offsets after a cleanup", e);
			}
		}
    }

	/**
	 * Returns false only when both deleted times fall before the view start, or when both fall
	 * after the end of a view that is not real-time. A real-time view is treated as open at its
	 * end. For a view covering 100..200, deletions at 50..80 give false.
	 */
	private boolean X_timeRangeIntersects(DatastoreView view, long firstDeletedRowTime, long lastDeletedRowTime) {
		if(firstDeletedRowTime < view.getStartTime() && lastDeletedRowTime < view.getStartTime()){
			return false;
		}

		if(firstDeletedRowTime > view.getEndTime() && lastDeletedRowTime > view.getEndTime() && !view.isRealTime()){
			return false;
		}

		return true;
	}

	public String getDatabaseId()
	  {
	    return m_databaseId;
	  }

	public DatastoreView[] getReservedDataViews()
	{
		// Returns a copied array, so callers can iterate it while the set changes.
		return (DatastoreView[])m_reservedDataViews.toArray(new DatastoreView[0]);
	}

	public String[] getStoredDatasources()
	{
		return
			(String[])m_datasourceStores.keySet().toArray(new String[] {});
	}

	/**
	 */
	public synchronized void reserveDataView(DatastoreView dataView) throws InvalidTimeRange, SocketError
	{
		// Does this dataview perform a real-time update (i.e. does it listen to incoming
		// data updates?)
		if (m_reservedDataViews.contains(dataView))
			return;


		// The server is pinged before any data is loaded, so an unreachable server raises
		// SocketError with nothing fetched and no subsource registered.
		if (dataView.isRealTime())
		{
			if (!m_serverInstance.pingServerInstance())
			{
				String msg = "Cannot connect to server '"
				+ m_serverInstance.getHostname() + "/"
				+ m_serverInstance.getDataPort()
				+ "' to receive real-time updates.";

				throw new SocketError(msg);
			}
		}
		// This section is to
		// retrieve the data between the start and end time for the datastore above this in the chain.

		TimeSlipDetails[] primary = dataView.getPrimaryOffsets();

		// Each primary offset must name a store already registered through addCounters or
		// restoreState; its rows are loaded for the view's exact window.
		for (int i = 0; i < primary.length; i++) {
			DatasourceStore dsStore =
				(DatasourceStore)m_datasourceStores.get(primary[i].getSubSourceId());

			SubCoreDetail scd =
				m_plugins.getSubSourceId(dsStore.getSubSourceId()).getSubCoreDetail();
			if (dataView.isRealTime()) {
				scd.numericId.intValue();
				// Registers the numeric id so that onDataUpdate accepts updates for it. One entry
				// is added per primary offset of each real-time view, so a shared subsource
				// appears several times, and deleteData removes one occurrence per offset.
				m_subSources.add(scd.numericId);
			}

			loadDBData(dataView.getFilterContext(),dsStore, dataView.getStartTime(), dataView.getEndTime());
		}


		// This section is to
		// retrieve the data between the start and end time for each of the datastores in the chain.

		long duration = dataView.getEndTime() - dataView.getStartTime();
		TimeSlipDetails[] offsets = dataView.getOffsets();
		for (int i = 0; i < offsets.length; i++) {
			TimeSlipDetails slip = offsets[i];
			// Each slipped window is shifted back by its slip and keeps the view's duration: a
			// view of 1000..1600 with slip 300 loads 700..1300.
			long startTime = dataView.getStartTime() - slip.getTimeSlip();
			DatasourceStore dsStore =
					(DatasourceStore)m_datasourceStores.get(slip.getSubSourceId());

			SubCoreDetail scd =
					m_plugins.getSubSourceId(dsStore.getSubSourceId()).getSubCoreDetail();
			m_dbSchemaMgr.createSQLSelectStmt(dataView.getFilterContext(), scd);

			loadDBData(dataView.getFilterContext(),dsStore, startTime, startTime + duration);
		}

		// Calculate the offset of each data source, and how many records will be added in the time range of this data view

		calculateOffset(dataView);

		// Calculate the offsets for all other reserved data views (as our retrieval
		// above may have given them extra data in their valid time range).

		for (Iterator it = m_reservedDataViews.iterator(); it.hasNext(); )
		{
			// These views are recomputed before the new view joins the set, so the new view's
			// offsets are calculated only once, above.
			calculateOffset((DatastoreView)it.next());
		}
		// The view is added only after every load and offset calculation succeeds, so after a
		// thrown exception the contains check does not block a later retry.
		m_reservedDataViews.add(dataView);
	}

	/**
	 */
	protected void calculateOffset(DatastoreView dataView)
		throws InvalidTimeRange, SocketError {
		X_calculateOffset(dataView, true);
	}

	/**
	 * With startListener false the offsets are worked out without starting the real-time listener.
	 */
	private void X_calculateOffset(DatastoreView dataView, boolean startListener)
		throws InvalidTimeRange, SocketError {

		// For each primary offset, finds the index range in its store that covers the view window.
		// An empty store yields begin 0 and count 0. A negative index raises InvalidTimeRange, and
		// offsets updated earlier in the loop keep their new values.
		TimeSlipDetails[] primary = dataView.getPrimaryOffsets();
		for (int i = 0; i < primary.length; i++) {
			DatasourceStore dsStore = (DatasourceStore)m_datasourceStores.get(primary[i].getSubSourceId());

			Range rng = new Range(0, 0);

			int count = dsStore.getCount();
			if (count != 0) {
				rng = dsStore.getIndexPositions(dataView.getStartTime(),dataView.getEndTime());

				if (rng.getBeginIndex() < 0) {
					throw new InvalidTimeRange("Invalid start time specified for range");
				}

				if (rng.getEndIndex() < 0) {
					throw new InvalidTimeRange("Invalid end time specified for range");
				}
			}


			if (startListener && dataView.isRealTime())
			{
				// Runs for each primary offset on every call from reserveDataView, including
				// recalculation of views that are already reserved, and each call starts a new thread.
				startRealTimeListener();
			}

			// Indices 10..14 give a count of 5.
			count = (count != 0) ? rng.getEndIndex() - rng.getBeginIndex() + 1 : 0;
			primary[i].updateOffsetValues(rng.getBeginIndex(), count);


			if (LOG.isLoggable(Level.INFO))
			{
				LOG.log(Level.INFO, primary[i].toString());
			}
		}

		TimeSlipDetails[] offsets = dataView.getOffsets();

		// Slipped offsets use the same window shifted back by the slip, matching what
		// reserveDataView loaded for them.
		for (int i = 0; i < offsets.length; i++) {
			TimeSlipDetails slip = offsets[i];
			DatasourceStore dsStore =
				(DatasourceStore)m_datasourceStores.get(slip.getSubSourceId());

			Range rng = new Range(0, 0);

			int count = dsStore.getCount();
			if (count != 0) {
				rng = dsStore.getIndexPositions(
						dataView.getStartTime() - slip.getTimeSlip(),
						dataView.getEndTime() - slip.getTimeSlip());

				if (rng.getBeginIndex() < 0) {
					throw new InvalidTimeRange("Invalid start time specified for range");
				}

				if (rng.getEndIndex() < 0) {
					throw new InvalidTimeRange("Invalid end time specified for range");
				}
			}

			count = (count != 0) ? rng.getEndIndex() - rng.getBeginIndex() + 1 : 0;

			slip.updateOffsetValues(rng.getBeginIndex(), count);

			if (LOG.isLoggable(Level.INFO))
			{
				LOG.log(Level.INFO, slip.toString());
			}
		}
	}

	@Override
	public void onStatusUpdate(StatusUpdateEvent evt) {
	}

	public boolean hasReservedDataViews()
	{
		return !m_reservedDataViews.isEmpty();
	}

	/**
	 * This method will handle the unreserving of a dataview from this datastore.
	 */
	public synchronized void unreserveDataView(DatastoreView dataView)
	{
		// Acts only when the view was reserved, so a second call for the same view does nothing.
		if(m_reservedDataViews.remove(dataView)) {
			boolean stopListener = false;

			// The shared listener stops only when no remaining reserved view is real-time.
			if (dataView.isRealTime())
			{
				stopListener = true;

				for (Iterator it = m_reservedDataViews.iterator(); it.hasNext(); )
				{
					DatastoreView dv = (DatastoreView)it.next();
					if (dv.isRealTime())
					{
						stopListener = false;
						break;
					}
				}
			}
			if (stopListener)
			{
				stopRealTimeListener();
			}

			// Runs after the view leaves the set, so the cleanup no longer sees it among the views
			// returned by getViews.
			deleteData(dataView);

			// Once the last view is gone, X_initialise rebuilds the store from its profile,
			// discarding every datasource store and its counters. An SQLError here is only
			// printed.
			if (!hasReservedDataViews())
			{

				try {
					X_initialise(m_databaseId);
				} catch (SQLError e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected void deleteData(DatastoreView dataView)
	{
		// Removes one numeric id per primary offset, mirroring the entries that reserveDataView
		// added for a real-time view.
		TimeSlipDetails[] primary = dataView.getPrimaryOffsets();
		for (int i = 0; i < primary.length; i++) {
			DatasourceStore dsStore =
				(DatasourceStore)m_datasourceStores.get(primary[i].getSubSourceId());

			SubCoreDetail scd =
				m_plugins.getSubSourceId(dsStore.getSubSourceId()).getSubCoreDetail();
			if (dataView.isRealTime()) {
				m_subSources.remove(scd.numericId);
			}
		}


		// Drop the rows that no remaining view covers.
		clearRedundantData();
	}

	protected void notifyListeners(SubSourceId ssId, long start, long end, DatasourceStore.DataItemUpdate[] added)
	{

		for (Iterator it = m_reservedDataViews.iterator(); it.hasNext(); )
		{
			DatastoreView view = (DatastoreView)it.next();
			// Matches views by SubSourceId equality in their subsource list, whereas cleanup
			// matches by unique id string.
			if (view.getSubSourceList().contains(ssId))
			{
				view.onDatastoreUpdated(ssId, start, end, added);
			}
		}
	}

	/**
	 * Uses the same monitor as reserveDataView, unreserveDataView and loadDBData.
	 */
	protected synchronized void clearRedundantData()
	{
		m_dataCleanupProcessor.cleanupData();
	}

	/**
	 * Resolves the numeric id to a SubSourceId and then to a store by its unique id, and loads the
	 * window with no filter context; DataUpdateWorker uses this path.
	 */
	protected int loadDBData(Integer numericSSId, long start, long end)
	{
		SubSourceId ssId = m_plugins.getSubSourceId(numericSSId);
		DatasourceStore dsStore = (DatasourceStore)m_datasourceStores.get(ssId.getUniqueId());
		return loadDBData(null,dsStore, start, end);

	}

	/**
	 * Returns the number of rows retrieved, 0 when shutdown aborts the load, or -1 after any
	 * exception, which is logged. Rows added before a failure stay in the store without a
	 * notification.
	 */
	protected synchronized int loadDBData(List filterContext,DatasourceStore dsStore, long start, long end)
	{
		if (end <= 0)
		{
			// Open-ended range: use a far-future end time.
			end = 253370768400000L;
		}

		SubSourceId ssId = m_plugins.getSubSourceId(dsStore.getSubSourceId());

		try
		{
			if (m_shutdownInProgress)
			{
				LOG.log(Level.WARNING, "Aborting realtime update - shutdown in progress");
				return 0;
			}

			ArrayList rows = m_dbSchemaMgr.retrieveFromDB(filterContext, ssId, start, end);

			// Checked again after the query, so a shutdown that starts during retrieval still
			// keeps the rows from being added.
			if (m_shutdownInProgress)
			{
				LOG.log(Level.WARNING, "Aborting realtime update - shutdown in progress");
				return 0;
			}

			LOG.log(Level.FINE, "Retrieved rows from DB: " + rows.size());

			DatasourceStore.DataItemUpdate[] addedRows = new DatasourceStore.DataItemUpdate[rows.size()];
			int addedRowCnt = 0;
			for (Iterator it = rows.iterator(); it.hasNext(); )
			{
				Message msg = (Message)it.next();

				// Each row needs a GHDate "time" and numeric "idx" and "id" fields; a row lacking
				// them throws into the catch below, and the method returns -1.
				long time = ((GHDate)msg.get("time").getValue()).getTime();
				long rowIdx = ((Number)msg.get("idx").getValue()).longValue();
				long fkIndex = ((Number)msg.get("id").getValue()).longValue();
				DatasourceStore.DataItemUpdate item = dsStore.addValues(rowIdx, fkIndex, time, msg);

				addedRows[addedRowCnt ++ ] = item;
			}

			// Views are told only when rows arrived. The times passed are the requested window,
			// not the times of the rows.
			if (addedRowCnt > 0)
			{
				DatasourceStore.DataItemUpdate[] added = new DatasourceStore.DataItemUpdate[addedRowCnt];
				System.arraycopy(addedRows, 0, added, 0, addedRowCnt);
				notifyListeners(ssId, start, end, added);
			}

            return rows.size();
		}
		catch(Exception e)
		{
			LOG.log(Level.SEVERE, "", e);
		}
        
        return -1;
	}

	/**
	 * Restarts the update manager, which does nothing if it is already running, then asks the
	 * connection manager to listen on a separate thread. Any failure there is only logged and does
	 * not reach the caller.
	 */
	public void startRealTimeListener()
	{
		if (LOG.isLoggable(Level.INFO))
		{
			LOG.log(Level.INFO, "Starting realtime listener for datastore: " + m_databaseId);
		}

		// The update processing stopped by stopRealTimeListener runs again.
		m_updateManager.start();

		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				try
		        {
		          m_serverConnMgr.listenForUpdates(m_serverInstance, DataStore.this);
		        }
		        catch (Exception e)
		        {
		          LOG.log(Level.SEVERE, "Failed to start real time listener", e);
		        }
			}
		};

		new Thread(r, "DataStore Listener Starter").start();
	}

	public void stopRealTimeListener()
	{
		if (LOG.isLoggable(Level.INFO))
		{
			LOG.log(Level.INFO, "Stopping realtime listener for datastore: " + m_databaseId);
		}
		// The null checks let this run even when initialisation did not complete.
		if (m_serverConnMgr != null)
		{
			m_serverConnMgr.stopUpdates(this);
		}
		if (m_updateManager != null)
		{
			// This also stops update processing, until startRealTimeListener starts it again.
			m_updateManager.stop();
		}
	}

	public boolean isShutdownInProgress() {
		return m_shutdownInProgress;
	}

	/**
	 * Sets the flag before stopping the manager, so in-progress loads see it at their next check.
	 * The server listener is not stopped here.
	 */
	public void shutdown()
	{
		LOG.log(Level.INFO, "Shutting down datastore: " + m_databaseId);
		m_shutdownInProgress = true;
		m_updateManager.stop();
	}

	protected void registerDatasourceStore(DatasourceStore dsStore)
	{
		m_plugins.getSubSourceId(dsStore.getSubSourceId());

		// Replaces any store already registered under the same subsource id.
		m_datasourceStores.put(dsStore.getSubSourceId(), dsStore);

	}

	/**
	 * An id unknown to the plugins is ignored. Every time series except "time", matched
	 * case-insensitively, becomes a counter.
	 */
	public synchronized void addAllCounters(String ssId)  throws ConfigException
	{
		SubSourceId subSourceId = m_plugins.getSubSourceId(ssId);

		if (null != subSourceId){
			Collection counters = subSourceId.getSubCoreDetail().getTimeSeries();

			ArrayList list = new ArrayList();
			for (Iterator it = counters.iterator(); it.hasNext(); ) {
				ICounter fld = (ICounter)it.next();
				// Add all counters to the datastore except those like 'time' that
				// will be added by application layers above the datastore.
				if (fld.getId().equalsIgnoreCase("time"))
				{
					continue;
				}
				list.add(fld.getId());
			}
			addCounters(ssId, list);
		}
	}

	public synchronized void addCounters(String ssId, ArrayList counters)
		throws ConfigException
	{
		addCounters(ssId, (String[])counters.toArray(new String[0]));
	}

	public synchronized void addCounters(String ssId, String[] counters)
		throws ConfigException
	{
		// An empty counter list or a null id changes nothing. Otherwise the store is created and
		// registered on first use.
		if ((counters.length == 0) || (ssId == null))
			return;

		DatasourceStore dsStore = (DatasourceStore)m_datasourceStores.get(ssId);

		if (dsStore == null)
		{
		  dsStore = new DatasourceStore(ssId, m_databaseId);
		  registerDatasourceStore(dsStore);
		}

		dsStore.addCounters(counters);
	}

	public synchronized void removeCounter(String ssId, String counter)
	{
		DatasourceStore dsStore = (DatasourceStore)m_datasourceStores.get(ssId);
		if(dsStore != null) {
			dsStore.removeCounter(counter);
		}
	}

	public DatasourceStore getDatasourceStore(String ssId) {
		return (DatasourceStore)m_datasourceStores.get(ssId);
	}

	public int getCount(String ssId)
	{
		DatasourceStore dsStore = (DatasourceStore)m_datasourceStores.get(ssId);

		return (dsStore != null) ? dsStore.getCount() : 0;
	}

	public TableModel getTableModel(String ssId)
	{
		DatasourceStore dsStore = (DatasourceStore)m_datasourceStores.get(ssId);

		return dsStore.getTableModel();
	}

	/**
	 * These accessors lock the map itself rather than this object, so they do not wait on
	 * reserveDataView or loadDBData. The id must name a registered store.
	 */
	public long getTimeValue(String ssId, int idx)
		throws IndexOutOfBoundsException
	{
		synchronized(m_datasourceStores)
		{
			DatasourceStore dsStore = (DatasourceStore)m_datasourceStores.get(ssId);

			return dsStore.getTimeValue(idx);
		}
	}

	public long getRowIndexValue(String ssId, int idx)
	throws IndexOutOfBoundsException
	{
		synchronized(m_datasourceStores)
		{
			DatasourceStore dsStore = (DatasourceStore)m_datasourceStores.get(ssId);

			return dsStore.getRowIndexValue(idx);
		}
	}

	public long getForeignKey(String ssId, int idx)
		throws IndexOutOfBoundsException
	{
		synchronized(m_datasourceStores)
		{
			DatasourceStore dsStore = (DatasourceStore)m_datasourceStores.get(ssId);

			return dsStore.getForeignKey(idx);
		}
	}

	public DatasourceStore.DataItemUpdate addValues(long rowIdx, long fkIndex, long time, String ssId, Message values)
	{
		synchronized(m_datasourceStores)
		{
			DatasourceStore dsStore = (DatasourceStore)m_datasourceStores.get(ssId);

			return dsStore.addValues(rowIdx, fkIndex, time, values);
		}
	}

	public Object getValue(String ssId, String counter, int idx)
	{

		synchronized(m_datasourceStores) {
			DatasourceStore dsStore = (DatasourceStore)m_datasourceStores.get(ssId);

			return dsStore.getValue(counter, idx);
		}

	}

	public List getValues(String ssId, int idx)
	{
		synchronized(m_datasourceStores) {
			DatasourceStore dsStore = (DatasourceStore)m_datasourceStores.get(ssId);

			return dsStore.getValues(idx);
		}
	}


	/**
	 * Called when there is a new data update.
	 */
	@Override
	public void onDataUpdate(DataUpdateEvent evt)
	{
		// Check if this is for this datastore.
		int ssid = evt.getSubsourceId().intValue();

		// Only numeric ids registered by reserved real-time views pass, compared with Integer
		// equality.
		if (m_subSources.contains(evt.getSubsourceId()))
		{
			if (LOG.isLoggable(Level.FINER))
			{
				LOG.log(Level.FINER, "Received updates: " + evt.getUpdates());
			}

			// Calculate beginning and end of this update
			long start = X_getStartTime(evt);
			long end = X_getEndTime(evt, start, evt.getUpdates().size());


			// The event carries only the id, count and time window; the worker thread reloads that
			// window from the database instead of using these items.
			m_updateManager.enqueueUpdate(new NewDataEvent(evt.getSubsourceId(), evt.getUpdates().size(), start, end));
		}
	}

	/**
	 * Get start time of the new data update from the first update item.
	 */
	private long X_getStartTime(DataUpdateEvent evt)
	{

		// Requires at least one item; an empty update list throws IndexOutOfBoundsException.
		return ((PendingUpdateItem)(evt.getUpdates().get(0))).getTime();
	}

	/**
	 * Calculate end time of an update.
	 */
	private long X_getEndTime(DataUpdateEvent evt, long startTime, int updateCount)
	{
		// Items at 100, 150 and 220 give the window 100..220, and a single item at 100 gives
		// 100..100.
		if (updateCount > 1)
		{
			return ((PendingUpdateItem)
				(evt.getUpdates().get(updateCount - 1))).getTime();
		}
		else
		{
			return startTime;
		}
	}

    /**
     * Resets with the saved database id, then rebuilds each child config as a DatasourceStore,
     * registers it and re-adds all its counters. An SQLError is wrapped in ConfigException.
     */
    public void restoreState(Config cfg) throws ConfigException
	{
		if (LOG.isLoggable(Level.FINE))
		{
			LOG.log(Level.FINE, "Creating DataStore from config: " + cfg);
		}

		try {
			X_initialise(cfg.getString("databaseId"));
		} catch (SQLError e) {
			throw new ConfigException("Failed to initialise the DataStore", e);
		}



		for (Iterator ds = cfg.getChildren_iterator(); ds.hasNext(); )
		{
			DatasourceStore dsStore = new DatasourceStore((Config)ds.next());
			registerDatasourceStore(dsStore);
			addAllCounters(dsStore.getSubSourceId());
		}
	}

	public void saveState(Config cfg)
    {
        cfg.setString("databaseId", getDatabaseId());

		// Writes one "DatasourceStore" child per store, the shape that restoreState iterates when
		// rebuilding.
		for (Iterator d = m_datasourceStores.values().iterator(); d.hasNext(); )
		{
			Config c = cfg.createNew("DatasourceStore");
			DatasourceStore dsStore = (DatasourceStore)d.next();
			dsStore.saveState(c);
			cfg.addChild(c);
		}


    }
}
