/*
 * Supplies host summary panels to the viewer and relays user data events to them. Each created
 * panel is a HostInfoDialogue wrapped in a header and kept in m_createdList until it is returned.
 * On an event naming a host IP or group, the statement pool for the event's database id is fetched
 * from m_dbPools, or built and added there. That pool is then passed, with the event values, to
 * every created panel.
 */
package com.talnoro.ghviewer.client.rvhi;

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

public class RVSummary implements ComponentSource, UserDataEvent {

    public static final String RV_SUMM = "RV Summary Component";

    private String m_name;

    /**
     * Holds the wrapped panels handed out by createObject. onDataEvent casts each underlying
     * component to SummaryComponent, which holds because createObject only makes HostInfoDialogue
     * panels.
     */
    private final ArrayList m_createdList = new ArrayList();

    /**
     * Caches one DbPreparedStatementPool per database id, built from the client's connection pool
     * on first use, so every panel receives the same pool for that id.
     */
    private final HashMap m_dbPools = new HashMap();

    public RVSummary(String name) {
        m_name = name;
        init();
    }

    public RVSummary(Config config) {
        restoreState(config);
    }

    /**
     * Both constructors reach this call, so each instance registers for user data events once.
     */
    protected void init() {
       GHViewerClient.INSTANCE.getUserEventMgr().registerEventListener(this);
    }


    @Override
    public void onDataEvent(String source, String dbId, Map values) {
        String hostIP = (String)values.get("hostIP");
        String grp = (String)values.get("grp");

        // Events with neither key are dropped; HostInfoDialogue.update would have nothing to query
        // for them.
        if (hostIP == null && grp == null) {
            return;
        }

        DbPreparedStatementPool pool = (DbPreparedStatementPool) m_dbPools.get(dbId);
        if (pool == null) {
            pool = new DbPreparedStatementPool(
            		(DbConnectionPool) GHViewerClient.INSTANCE.getDbConnectionPool(dbId));
            m_dbPools.put(dbId, pool);
        }

        Iterator it = m_createdList.iterator();

        while (it.hasNext()) {
            ComponentWithHeader ch = (ComponentWithHeader) it.next();

            Component summaryComp = ch.getUnderlyingComponent();

            ((SummaryComponent)summaryComp).onDataEvent(pool, values);
        }
    }

    @Override
    public String getType() {
        return "RVSummary";
    }

    @Override
    public String getName() {
        return m_name;
    }

    public boolean hasComponents() {
        return true;
    }

    public Collection getCreatableList() {
        Collection coll = new ArrayList();
        coll.add(RV_SUMM);
        return coll;
    }

    @Override
    public Collection getCreatedList() {
        return Collections.unmodifiableCollection(m_createdList);
    }

    @Override
    public Component createObject(String newObject, Config cfg) {
        HostInfoDialogue p = new HostInfoDialogue();
        ComponentWithHeader ch = new ComponentWithHeader(p,"RVD Summary Details");
        m_createdList.add(ch);
        return ch;
    }

    /**
     * No per-panel state is saved, and createObject ignores its config.
     */
    public boolean saveObjectState(String object, Object comp, Config p_config) {
        return false;
    }

    @Override
    public void returnObject(String object, Object comp) {
        m_createdList.remove(comp);
    }

    /**
     * Only the name persists; saveState writes it under the same key.
     */
    public void restoreState(Config cfg) {
        m_name = cfg.getString("name");

        init();
    }
	@Override
	public void saveState(Config cfg) {
        cfg.setString("name",m_name);		
	}

	public String getDatabaseId() {
		return null;
	}
}
