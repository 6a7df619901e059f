package com.talnoro.ghviewer.client.systemview;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.client.ComponentWithHeader;
import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.client.rules.gui.GHRuleTreeBuilder;
import com.talnoro.jdbc.IDbConnectionPool;
import com.talnoro.multiwaysplitpane.ComponentSource;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.tree.TreeModel;

/**
 * Supplies one kind of component, named "<system type> System View", and keeps every component it
 * has handed out until returnObject gives it back.
 */
public abstract class AbstractSystemView implements ComponentSource
{
    // name of the component
    private String m_name;

    // the database connection
    private IDbConnectionPool m_connPool;

    // the model that backs the system view
    private GHRuleTreeBuilder m_modelBuilder;

    private final ArrayList m_createdList = new ArrayList();

    /**
     * Create a new instance of AbstractSystemView.
     * @param connectionPool
     */
    public AbstractSystemView(String name, IDbConnectionPool connectionPool)
    {
        m_connPool = connectionPool;
        m_name = name;
        // The pool must be set first, because initModelBuilder reads it through getConnectionPool.
        initModelBuilder();
    }

    /**
     * Create an instance from a Config
     */
    public AbstractSystemView(Config config)
    {
        // The name and pool come only from the config. restoreState also builds the model builder,
        // so getSystemModel works after this constructor.
        restoreState(config);
    }

    /**
     * Get the connection pool for which this view is associated.
     * @return The connection pool.
     */
    public IDbConnectionPool getConnectionPool()
    {
        return m_connPool;
    }

    /**
     * Get the [current] model for this view.  NOTE: the model is not automatically kept in sync with
     * the database.   See refreshModel.
     * @return The model.
     */
    public TreeModel getSystemModel()
    {
        return m_modelBuilder.retrieveModel();
    }

    /**
     * Refresh the model from the database.
     */
    public void refreshModel()
    {
        m_modelBuilder.reloadPluginNodes(getConnectionPool());
    }

    /**
     * Restore the name and database connection from the given config.
     */
    public void restoreState(Config cfg)
    {
        m_name         = cfg.getString("name");
        String         databaseId = cfg.getString("databaseId");
        // The pool is looked up by the database id that saveState writes, so a saved view restores
        // against the same pool.
        m_connPool  = GHViewerClient.INSTANCE.getDbConnectionPool(databaseId);

        // The builder is bound to the pool it was built with, so it is rebuilt whenever the pool
        // is replaced.
        initModelBuilder();
    }

    /* (non-Javadoc)
     * @see com.talnoro.config.Configurable#saveState(com.talnoro.config.Config)
     */
    public void saveState(Config cfg)
    {
        cfg.setString("name", m_name);
        cfg.setString("databaseId", m_connPool.getDatabaseId());
    }

    /**
     * The type of system shown by this view.
     * @return The system type.
     */
    protected abstract String getSystemType();

    /**
     * Make the system view component
     * @return The view.  It would be best to make the component such that it
     * can listen to model changes.
     */
    protected abstract JComponent getSystemViewComponent();

    /* (non-Javadoc)
     * @see com.talnoro.multiwaysplitpane.ComponentSource#createObject(java.lang.String, com.talnoro.config.Config)
     */
    public Component createObject(String newObject, Config cfg)
    {
        Component        comp     = null;

        // The name must match getCreatableList and getType exactly, e.g. "EMS System View". Any
        // other name returns null.
        if (newObject.equals(getSystemType() + " System View"))
        {
            ComponentWithHeader ch = new ComponentWithHeader(getSystemViewComponent(), getSystemType() + 
                    " System View - " + getConnectionPool().getDatabaseId());
            comp = ch;
            // Tracked so that getCreatedList reports it until returnObject removes it.
            m_createdList.add(comp);
        }

        return comp;
    }

    public Collection getCreatableList()
    {
        Collection coll = new ArrayList();

        coll.add(getSystemType() + " System View");

        return coll;
    }

    /* (non-Javadoc)
     * @see com.talnoro.multiwaysplitpane.ComponentSource#getCreatedList()
     */
    public Collection getCreatedList()
    {
        // A read-only view of the live list, so later additions and removals show through it.
        return Collections.unmodifiableCollection(m_createdList);
    }

    public String getDatabaseId()
    {
        return m_connPool.getDatabaseId();
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.client.NamedItem#getName()
     */
    public String getName()
    {
        return m_name;
    }

    public boolean saveObjectState(String obType, Object object, Config cfg)
    {       
        // No per-component state is saved, so this returns false for every object.
        return false;
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.client.NamedItem#getType()
     */
    public String getType()
    {
        return getSystemType() + " System View";
    }

    public boolean hasComponents()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.talnoro.multiwaysplitpane.ComponentSource#returnObject(java.lang.String, java.lang.Object)
     */
    public void returnObject(String type, Object component)
    {
        m_createdList.remove(component);
    }

    /**
     * Initialise the model builder.
     */
    private void initModelBuilder()
    {
        m_modelBuilder  = new GHRuleTreeBuilder(getConnectionPool());
    }
}
