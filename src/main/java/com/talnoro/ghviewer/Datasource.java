/*
 * Wraps a plugin-supplied IDatasource. It turns the wrapped source's schema into per-sub-source
 * details and relays the source's callbacks to registered listeners. The constructor installs the
 * shared schema factory and registers this wrapper as the wrapped source's update listener.
 * initialise prepares the wrapped source, builds the schema, fills m_coreDetails and then attaches
 * virtual counters, so the sub-core lookups return nothing until it has run. Alerts, errors and
 * data from the wrapped source become event objects that one background thread dispatches to each
 * listener. shutdown stops that queue before shutting down the wrapped source.
 */
package com.talnoro.ghviewer;

import com.talnoro.a3.a3core.Message;
import com.talnoro.a3.a3core.MessageField;
import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.AlertLevelEnum;
import com.talnoro.ghviewer.api.DatasourceException;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.api.IDatasource;
import com.talnoro.ghviewer.api.IDatasourceListener;
import com.talnoro.ghviewer.api.IDatasourceRaw;
import com.talnoro.ghviewer.api.IDatasourceSchema;
import com.talnoro.ghviewer.api.IDatasourceSchemaFactory;
import com.talnoro.ghviewer.api.impl.DefaultDatasourceSchema;
import com.talnoro.ghviewer.api.impl.DefaultDatasourceSchemaFactory;
import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.Series2D;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.type.NativeTypes;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Datasource implements IDatasourceListener {
	private final Logger LOG = Logger.getLogger(Datasource.class.getName());
  /**
   * One factory instance is shared by every Datasource and is handed to each wrapped source in the
   * constructor.
   */
  private static final IDatasourceSchemaFactory m_schemaFactory = new DefaultDatasourceSchemaFactory();

  /**
   * Copy-on-write, so X_queueEvent iterates a stable snapshot even while listeners register or
   * unregister on other threads.
   */
  private final Set<DatasourceEventListener> m_eventListeners = new CopyOnWriteArraySet<DatasourceEventListener>();
  /**
   * Keyed by plain subsource id and kept in schema order; for a repeated id only the first
   * sub-core is kept.
   */
  private final Map<String, SubCoreDetail> m_coreDetails = new LinkedHashMap<String, SubCoreDetail>();
  private final Plugin m_plugin;
  /**
   * Holds the result of old-style config processing and stays null until initialise runs.
   */
  private Config m_config;
  private String m_name;
  private final String m_configRootName;
  private final String m_tablePrefix;
  private final IDatasource m_wrappedDatasource;
  /**
   * One worker thread and an unbounded queue, so queued dispatches run one at a time in submission
   * order.
   */
  private final ThreadPoolExecutor m_eventQueue = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>() );

  public Datasource(Plugin plugin, String configRootName, String tablePrefix, IDatasource wrappedDatasource) {
    m_wrappedDatasource = wrappedDatasource;
    m_tablePrefix = tablePrefix;
    m_configRootName = configRootName;
    m_plugin = plugin;
    // Both steps run before initialise, so the wrapped source already has its schema factory when
    // createSchema is called.
    m_wrappedDatasource.setDatasourceSchemaFactory(m_schemaFactory);
    m_wrappedDatasource.registerUpdateListener(this);
  }

  public IDatasource getWrappedDatasource() {
  	return m_wrappedDatasource;
  }

  public void registerEventListener(DatasourceEventListener listener) {
    m_eventListeners.add(listener);
  }

  public void unregisterEventListener(DatasourceEventListener listener) {
    m_eventListeners.remove(listener);
  }

  /**
   * Walks the top-level schema fields. Each OBJECT field carries a SubCoreDetail whose message
   * lists its counters. Each sub-core is registered and its counters are sorted into time-series,
   * MRV key and MRV value lists. The sub-core then gets a table name, a numeric id and a parent,
   * and an MRV datasource when it has value counters.
   */
  private void X_createCounterLists(Message schema) {
		LOG.log(Level.FINE, new StringBuilder().append("Creating counter lists for ").append(getTypeId()).toString());
    MostRecentValue mrv, parentMrv = null;
		List<ICounter> ts, mrv_p, mrv_v;
		int numericId = 1;
    SubCoreDetail scd, parentScd = null;
		Message msg;
    MessageField fld;
		ICounter c;

    for (int i = 0; i < schema.size(); i++) {
			fld = schema.get(i);

			// Only OBJECT-typed fields are treated as sub-cores; other field types are skipped.
			if(fld.getType()!=NativeTypes.OBJECT.getType())
				continue;

      scd = (SubCoreDetail) fld.getValue();
      X_addSubCoreDetail(scd);
      msg = scd.message;
			ts = new ArrayList<ICounter>();
			mrv_p = new ArrayList<ICounter>();
			mrv_v = new ArrayList<ICounter>();

      for (int j = 0; j < msg.size(); j++) {
				c = (ICounter) msg.get(j).getValue();

        // attribute 2: time series counter
        if (c.testAttribute(2))
          ts.add(c);

        // attribute 1: most recent value primary key, attribute 4: most recent value
        if (c.testAttribute(1))
          mrv_p.add(c);
        else if (c.testAttribute(4))
          mrv_v.add(c);
      }

      // For example, prefix "gh_" and subsource id "cpu" give the table "gh_cpu_ts".
      scd.tableName = m_tablePrefix + scd.subsourceId  + "_ts";
      scd.setTimeSeries(ts);
      // The plugin id is scaled by 1000 and a per-datasource sequence starting at 1 is added:
      // plugin 7's third sub-core gets 7003.
      scd.numericId = new Integer(m_plugin.getNumericId() * 1000 + numericId++);
      // Once the sequence reaches 1000 only a severe message is logged; ids continue to be
      // assigned.
      if (numericId == 1000) {
      	LOG.log(Level.SEVERE, "Internal error - maximum number of subsources supported is 1000");
      }
      // The first sub-core gets a null parent; every later one gets the first sub-core as its
      // parent. MRV parents follow the same pattern below.
      scd.parent = parentScd;

      if (parentScd == null)
        parentScd = scd;

      // work out whether this sub-core has a most recent value datasource
      if (!mrv_v.isEmpty()) {
        // Created only when value counters exist; key counters alone do not produce an MRV
        // datasource.
        mrv = new MostRecentValue(scd, parentMrv, mrv_p, mrv_v);

        if (parentMrv == null)
          parentMrv = mrv;

        addMostRecentValueDatasource(mrv);
      }
    }
  }

  private void X_stopEventQueue() {
  	// Tasks still queued are only counted for the warning; ThreadPoolExecutor.shutdown lets them
  	// finish but accepts no new ones.
  	int numOfTasks = m_eventQueue.getQueue().size();
  	if (numOfTasks > 0) {
			LOG.log(Level.WARNING, new StringBuilder().append("Queue: ").append(m_name).append(" - queue is being stopped but has ").append(numOfTasks).append(" outstanding messages to be processed").toString());
  	}
  	m_eventQueue.shutdown();
  }

  private void X_addSubCoreDetail(SubCoreDetail scd) {
    scd.datasource = this;
    // Gives the same "typeId.subsourceId" form that createUniqueId builds.
    scd.uniqueId = new StringBuilder().append(getTypeId()).append(".").append(scd.subsourceId).toString();
    if (!m_coreDetails.containsKey(scd.subsourceId))
      m_coreDetails.put(scd.subsourceId, scd);
  }

  protected final void removeAllSubCoreDetails() {
    m_coreDetails.clear();
  }

  public final SubCoreDetail getSubCoreDetail(String id, boolean isIdUnique) {
    // Keeps the text after the last '.', so "a.b.Ds.cpu" becomes "cpu"; an id without a dot is
    // used whole. Returns null when no sub-core matches.
    if (isIdUnique)
      id = id.substring(id.lastIndexOf('.') + 1);

    return m_coreDetails.get(id);
  }

  public final Collection<MostRecentValue> getMostRecentValueDatasources() {
    Collection<MostRecentValue> mrvs = new ArrayList<MostRecentValue>();
    SubCoreDetail subCore;

    for (Iterator it = m_coreDetails.values().iterator(); it.hasNext();) {
      subCore = (SubCoreDetail) it.next();
      // There is one entry per sub-core; the entry is null where no MRV datasource was attached.
      mrvs.add(subCore.mrv);
    }

    return Collections.unmodifiableCollection(mrvs);
  }

  public final void addMostRecentValueDatasource(MostRecentValue mrv) {
    // The MRV's name is looked up as a plain subsource id, so a matching sub-core must already be
    // registered.
    getSubCoreDetail(mrv.getName(), false).mrv = mrv;
  }

  public final Collection<SubCoreDetail> getAllSubCoreDetails() {
    // Read-only but live view over the map, in schema order.
    return Collections.unmodifiableCollection(m_coreDetails.values());
  }

  public final Config saveState() {
    return m_config;
  }

  public final Plugin getPlugin() {
    return m_plugin;
  }

  public final String getName() {
    return m_name;
  }

  public final String getTablePrefix() {
    return m_tablePrefix;
  }

  public final String getTypeId() {
    // The wrapped source's class name is used as the prefix of every unique id.
    return m_wrappedDatasource.getClass().getName();
  }

  public final String createUniqueId(String subsource_id) {
    return new StringBuilder().append(getTypeId()).append(".").append(subsource_id).toString();
  }

  public final void startup() throws Exception {
  	startupDatasource();
  }

  public final void shutdown() throws Exception {
  	// The event queue is stopped first, so callbacks raised while the wrapped source shuts down
  	// are not dispatched.
  	X_stopEventQueue();
  	shutdownDatasource();
  }

  public final void initialise(Config config) throws ConfigException {
    m_config = OldStyleConfigProcessor.processOldConfig(config);

    Config coreConfig = OldStyleConfigProcessor.saveCoreState(m_config, true);

    m_name = coreConfig.getString("name");
    
    LOG.log(Level.FINE, new StringBuilder().append("Initialising datasource: ").append(m_name).toString());
    LOG.log(Level.FINER, new StringBuilder().append("Initialising with config: ").append(coreConfig).toString());

    // Compared case-sensitively after old-style processing; a mismatch aborts before the wrapped
    // source is prepared.
    if(!coreConfig.getName().equals(m_configRootName))
      throw new ConfigException(new StringBuilder().append("Invalid config root element received: expected element ").append(m_configRootName).toString());

    LOG.log(Level.FINE, "Preparing Datasource...");
    prepareDatasource(coreConfig);
    LOG.log(Level.FINE, "Creating Schema...");
    IDatasourceSchema iSchema = createSchema();

    // Sub-cores and the data factory are set up only for the default schema type; for any other
    // type m_coreDetails stays empty.
    if( iSchema instanceof DefaultDatasourceSchema ){
    	DefaultDatasourceSchema schema = (DefaultDatasourceSchema)iSchema;
    	X_createCounterLists(schema.getSchema());
    	m_wrappedDatasource.setDatasourceDataFactory(new DefaultDatasourceDataFactory(schema.getParentId()));
    }

    LOG.log(Level.FINE, "Creating virtual counters...");
    // Must follow the counter lists, because virtual counters are attached to sub-cores already
    // present in m_coreDetails.
    X_initialiseVirtualCounters();
    LOG.log(Level.FINE, "Completed initialisation");
  }

  private void X_initialiseVirtualCounters() throws ConfigException {
    Config vcCfg, cfg;
    LOG.log(Level.FINE, "Initialising virtual counters");

    // The non-core part of the config is read as one child per sub-source, each with an "id" and
    // one child config per virtual counter.
    vcCfg = OldStyleConfigProcessor.saveCoreState(m_config, false);
    SubCoreDetail scd;
    List<ICounter> virtuals;
    Iterator<Config> vcIt;
    String ssId;
    ICounter vc;

    for (Iterator i = vcCfg.getChildren().iterator(); i.hasNext();) {
      cfg = (Config) i.next();
      ssId = cfg.getString("id");
      // The id is treated as a unique id, so only its text after the last '.' is matched.
      scd = getSubCoreDetail(cfg.getString("id"), true);
      virtuals = new ArrayList<ICounter>();

      // Virtual counter config for an unknown sub-source aborts initialisation.
      if (scd == null)
        throw new ConfigException(new StringBuilder().append("Invalid subsource id for virtual counter config: ").append(ssId).toString());


      LOG.log(Level.FINE, new StringBuilder().append("Checking virtual counters for sub-source: ").append(ssId).toString());

      for (vcIt = cfg.getChildren().iterator(); vcIt.hasNext();) {
        vc = new Counter(vcIt.next());
        virtuals.add(vc);
        LOG.log(Level.FINE, new StringBuilder().append("Added virtual counter: ").append(vc.toString()).toString());
      }

      if (virtuals.size() > 0) {
      	if (scd.getTimeSeries() != null) {
      		// Existing counters stay first: time series [a, b] plus virtual [v] becomes [a, b, v].
      		// With no virtual counters the list is left unchanged.
      		virtuals.addAll(0, scd.getTimeSeries());
      	}
	      scd.setTimeSeries(virtuals);
      }
    }
  }

	@Override
	public void onAlert(AlertLevelEnum p_alertLevel, String p_alertMsg) {
  	// All three callbacks only queue work and return, so the wrapped source's calling thread never
  	// runs listener code.
  	X_queueEvent(new DatasourceAlertEvent(this, p_alertMsg, p_alertLevel));
	}

	@Override
	public void onError(String p_errorMsg) {
  	X_queueEvent(new DatasourceErrorEvent(this, p_errorMsg));
	}

	@Override
	public void onData(IDatasourceRaw p_data) {
  	X_queueEvent(new DatasourceDataEvent(this, p_data));
	}

	private void X_queueEvent(final DatasourceEvent p_event) {
		if( LOG.isLoggable(Level.FINEST) ){
			int numOfTasks = m_eventQueue.getQueue().size();
			LOG.log(Level.FINEST, new StringBuilder().append("Queue: ").append(m_name).append(", Msg Count: ").append(numOfTasks).toString());
		}

  	// One task is queued per listener. With no listeners registered the event is dropped.
  	for( final DatasourceEventListener listener : m_eventListeners ){
  		m_eventQueue.execute(new Runnable() {
  			@Override
  			public void run() {
  				// The event picks the listener callback for its own type.
  				p_event.dispatch(listener);
  			}
  		});
  	}
	}

  //
  // Delegate methods to wrapped datasource
	//
  
  public IDatasourceSchema createSchema() throws ConfigException {
  	// The methods below pass straight through to the wrapped datasource.
  	return m_wrappedDatasource.createSchema();
  }
  
  public void prepareDatasource(Config config) throws ConfigException {
  	m_wrappedDatasource.prepareDatasource(config);
  }
  
  public void shutdownDatasource() throws DatasourceException {
  	m_wrappedDatasource.shutdownDatasource();
  }
  
  public void startupDatasource() throws DatasourceException {
  	m_wrappedDatasource.startupDatasource();
  }
  
  @Override
  public String toString() {
  	return MessageFormat.format(GHMessages.Datasource_wrapped,m_wrappedDatasource.toString());
  }
  
  public Series2D getAvailableSeries(Connection connection, IDictionarySubsource subsource, long testInstanceId) throws SQLHandlerException {
  	return m_wrappedDatasource.getAvailableSeries(connection, subsource, testInstanceId);
  }

  public Collection<TimeSeriesData> getSeriesData(Connection connection, IDictionarySubsource subsource, Collection<IDictionaryCounter> counters, Series1D series, long start, long finish, long id, long interval, TimeSeriesData update) throws SQLHandlerException {
  	return m_wrappedDatasource.getSeriesData(connection, subsource, counters, series, start, finish, id, interval, update);
  }

  public Series2D getAvailableSeries(Connection connection, IDictionaryCounter counter, long testInstanceId) throws SQLHandlerException {
  	return m_wrappedDatasource.getAvailableSeries(connection, counter, testInstanceId);
  }

	public boolean isSchemaManaged() {
		return m_wrappedDatasource.isSchemaManaged();
	}

}
