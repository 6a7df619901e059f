/*
 * Supplies alert table components for one database connection, and saves and restores which
 * database that is. Each time a pool is assigned, by either constructor, the permission check runs
 * and throws DBPermissionException unless the pool can read all four alert-related tables.
 * createObject builds an AlertPanel wrapped in a ComponentWithHeader and keeps it in a list until
 * returnObject removes and disposes it. saveObjectState and returnObject both unwrap that header,
 * so they expect components made here.
 */
package com.talnoro.ghviewer.client.alerts;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.client.ComponentSourceDialogItem;
import com.talnoro.ghviewer.client.ComponentWithHeader;
import com.talnoro.ghviewer.client.DBPermissionException;
import com.talnoro.ghviewer.client.DBPermissionMgr;
import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.jdbc.IDbConnectionPool;
import com.talnoro.multiwaysplitpane.ComponentSource;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class AlertComponentSource implements ComponentSource, ComponentSourceDialogItem {

	private static final String CONFIG_ALERT_PANEL = "alertDisplay";
    /**
     * The only creatable component name; createObject returns null for any other name.
     */
    public static final String ALERTS_TABLE_COMPONENT = "Alerts Table";
	
	private IDbConnectionPool m_connectionPool;
	private String m_name;
	
	/**
	 * Components handed out by createObject and not yet returned, exposed read-only through
	 * getCreatedList.
	 */
	private final ArrayList m_createdComponents = new ArrayList();
	
	public AlertComponentSource(String name, IDbConnectionPool p_connectionPool) throws DBPermissionException {
		m_name = name;
		X_setConnectionPool(p_connectionPool);
	}
	
	/**
	 * Used when rebuilding a workspace: the name and database id come from the keys written by
	 * saveState.
	 */
	public AlertComponentSource(Config config) throws DBPermissionException {
        restoreState(config);
    }
	
	public String getDatabaseId() {
	    return m_connectionPool.getDatabaseId();
	}

	public void restoreState(Config cfg) throws DBPermissionException {
		m_name = cfg.getString("name");
		String databaseId = cfg.getString("databaseId");
		IDbConnectionPool connectionPool = GHViewerClient.INSTANCE.getDbConnectionPool(databaseId);
		X_setConnectionPool(connectionPool);
	}

	private void X_setConnectionPool(IDbConnectionPool p_connectionPool) throws DBPermissionException {
		m_connectionPool = p_connectionPool;
		X_checkPermissions();
	}

	private void X_checkPermissions() throws DBPermissionException {
		int permissions = DBPermissionMgr.getPermissions(m_connectionPool);
		
		// Each flag is tested by masking the permission bits; a set bit gives a positive result.
		boolean rulesalertgroup_read = (permissions & DBPermissionMgr.FLAG_RULESALERTGROUP_READ) > 0;
	    boolean rulesalertgrouplink_read = (permissions & DBPermissionMgr.FLAG_RULESALERTGROUPLINK_READ) > 0;
	    boolean rulesalertstatus_read = (permissions & DBPermissionMgr.FLAG_RULESALERTSTATUS_READ) > 0;
	    boolean rulestriggerstatus_read = (permissions & DBPermissionMgr.FLAG_RULESTRIGGERSTATUS_READ) > 0;

	    // All four reads are required; missing any one throws, and the message lists the tables
	    // and names the database id.
	    if (rulesalertgroup_read && rulesalertgrouplink_read && rulesalertstatus_read && rulestriggerstatus_read)
		      return; 
		  throw new DBPermissionException("Alert Table requires read access to the following database tables -\n" +
				  							"rulesalertgroup, rulesalertgrouplink, rulesalertstatus, rulestriggerstatus" +
				  							"\nThe database connection '" + m_connectionPool.getDatabaseId() + "' does not have these permissions.");
	}

	public void saveState(Config cfg) {
		cfg.setString("name", getName());
		cfg.setString("databaseId", getDatabaseId());
	}

	public Component createObject(String newObject, Config cfg) {
	    Component comp = null;
		if(newObject.equals(AlertComponentSource.ALERTS_TABLE_COMPONENT)) {
			
            comp = X_createPanel(cfg);
            // The header title includes the database id, e.g. "Alerts Table - main" for a pool
            // whose id is main.
            comp = new ComponentWithHeader(comp, AlertComponentSource.ALERTS_TABLE_COMPONENT+" - " + m_connectionPool.getDatabaseId());
			
    		m_createdComponents.add(comp);
		}
		return comp;
	}

	public Collection getCreatableList() {
		Collection coll = new ArrayList();
		coll.add(ALERTS_TABLE_COMPONENT);
		return coll;
	}

	public Collection getCreatedList() {
		return Collections.unmodifiableCollection(m_createdComponents);
	}
	
	public String getName() {
		return m_name;
	}

	public boolean saveObjectState(String object, Object comp, Config p_config) {
	    AlertPanel panel = (AlertPanel) ((ComponentWithHeader) comp).getUnderlyingComponent();
		Config panelConfig = panel.saveState();
		// The panel's settings are stored under the alertDisplay child, which X_createPanel reads
		// back when the component is built again.
		panelConfig.setName(CONFIG_ALERT_PANEL);
        
		p_config.addChild(panelConfig);
		
		return true;
	}

	public String getType() {
		// Must match the type string ViewerComponentSourceFactory tests when it rebuilds this
		// source.
		return "AlertsTable";
	}

	public boolean hasComponents() {
		return true;
	}

	public void returnObject(String object, Object comp) {
		m_createdComponents.remove(comp);
		((AlertPanel)((ComponentWithHeader) comp).getUnderlyingComponent()).dispose();
	}
	
	private Component X_createPanel(Config config) {
	    Config panelConfig = null;
        if (config != null) {
            // With no saved config the panel receives null settings.
            panelConfig = config.getChild(CONFIG_ALERT_PANEL);
        }
        return new AlertPanel(m_connectionPool, panelConfig);
    }

	public boolean onValidateCloseDialog() {
		return true;
	}

}
