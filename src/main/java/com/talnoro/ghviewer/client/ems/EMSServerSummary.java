/*
 * Supplies EMS server summary panels to the split-pane framework and keeps them in step with the
 * user's current selection. Both constructors end in init, which registers this object as a
 * listener with the client's user event manager. createObject wraps a new EMSServerSummaryPanel in
 * a header and records it in m_createdList; returnObject drops it again. When a data event carries
 * a broker value, onDataEvent finds or creates a statement pool for that database id and passes it
 * with the event values to every panel still in the list. Only the name is persisted by saveState
 * and read back by restoreState.
 */
package com.talnoro.ghviewer.client.ems;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.client.ComponentWithHeader;
import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.client.UserDataEvent;
import com.talnoro.ghviewer.client.browser.SummaryComponent;
import com.talnoro.jdbc.DbConnectionPool;
import com.talnoro.jdbc.DbPreparedStatementPool;
import com.talnoro.multiwaysplitpane.ComponentSource;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EMSServerSummary implements ComponentSource, UserDataEvent {
	
	public static final String EMS_SERVER_SUMMARY = "EMS Server Summary";
	
	/**
	 * Statement pools keyed by database id, created on the first event for that database and
	 * reused for later events.
	 */
	private final HashMap m_dbPools = new HashMap();
	private String m_name;
	/**
	 * Holds the ComponentWithHeader wrappers, not the panels; onDataEvent unwraps each one and
	 * casts it to SummaryComponent.
	 */
	private final ArrayList m_createdList = new ArrayList();
	
	public EMSServerSummary(String name) {
		m_name = name;
		init();		
	}
	
	public EMSServerSummary(Config config) {
		restoreState(config);
	}
	
	protected void init() {
		// register for these events as they are what gives us our context
		GHViewerClient.INSTANCE.getUserEventMgr().registerEventListener(this);
	}	

	/*
	 * (non-Javadoc)
	 * @see com.talnoro.ghviewer.client.UserDataEvent#onDataEvent(java.lang.String, java.lang.String, java.util.Map)
	 */
	public void onDataEvent(String source, String dbId, Map values) {
		
		// check to see if the context is valid.
		String broker = (String)values.get("broker");
		// Events with no broker value are ignored, so panels keep showing the last broker they
		// received.
		if ( broker != null ) {
		
			DbPreparedStatementPool dbPool = (DbPreparedStatementPool)m_dbPools.get(dbId);
			if ( dbPool == null ) {
				dbPool = new DbPreparedStatementPool((DbConnectionPool)GHViewerClient.INSTANCE.getDbConnectionPool(dbId));
				m_dbPools.put(dbId,dbPool);
			}
			
			// Update all 'summary' panels that have been 'created'.
			for ( Iterator it = m_createdList.iterator(); it.hasNext(); ) {
				((SummaryComponent)((ComponentWithHeader)it.next()).getUnderlyingComponent()).onDataEvent(dbPool,values);
			}
			
		}
				
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.talnoro.multiwaysplitpane.ComponentSource#getType()
	 */
	public String getType() {
		return "EMSServerSummary";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.talnoro.multiwaysplitpane.ComponentSource#getName()
	 */
	public String getName() {
		return m_name;
	}
	
	public boolean hasComponents() {
		return true;
	}
	
	public Collection getCreatableList() {
		Collection coll = new ArrayList();
		coll.add(EMS_SERVER_SUMMARY);
		return coll;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.talnoro.multiwaysplitpane.ComponentSource#getCreatedList()
	 */
	public Collection getCreatedList() {
		return Collections.unmodifiableCollection(m_createdList);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.talnoro.multiwaysplitpane.ComponentSource#createObject(java.lang.String, com.talnoro.config.Config)
	 */
	public Component createObject(String newObject, Config cfg) {
		EMSServerSummaryPanel p = new EMSServerSummaryPanel();
		ComponentWithHeader ch = new ComponentWithHeader(p,"EMS Summary Details");
		// Adding the wrapper here is what makes the new panel receive later data events; newObject
		// and cfg are not read.
		m_createdList.add(ch);	
		return ch;
	}
	
	/**
	 * Returns false, so no per-panel state is saved.
	 */
	public boolean saveObjectState(String object, Object comp, Config p_config) {
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.talnoro.multiwaysplitpane.ComponentSource#returnObject(java.lang.String, java.lang.Object)
	 */
	public void returnObject(String object, Object comp) {
		// The wrapper returned by createObject must be passed back here for the panel to stop
		// receiving events.
		m_createdList.remove(comp);
	}
	
	public void restoreState(Config cfg) {
		m_name = cfg.getString("name");
        init();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.talnoro.multiwaysplitpane.ComponentSource#saveState(com.talnoro.config.Config)
	 */
	public void saveState(Config cfg) {
		cfg.setString("name",m_name);
	}
	
	public String getDatabaseId() {
		return null;
	}
	
}
