/*
 * Card panel that shows one registered SummaryComponent at a time, starting with a "NONE" prompt
 * card. It listens for user data events from construction until dispose. An event whose type
 * matches a registered type id refreshes that component with a prepared-statement pool for the
 * event's database and switches to its card. Those pools are created lazily per database id and
 * cached.
 */
package com.talnoro.ghviewer.client.browser;

import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.client.UserDataEvent;
import com.talnoro.jdbc.DbConnectionPool;
import com.talnoro.jdbc.DbPreparedStatementPool;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SuperComponent extends JPanel implements UserDataEvent
{
    /**
     * Keyed by type id; registering a second component with the same id replaces the map entry.
     */
    private HashMap    m_summaryComponents;
    /**
     * One DbPreparedStatementPool per database id, created on the first event for that id and kept
     * for this panel's life.
     */
    private HashMap    m_dbPools    = new HashMap();
    private CardLayout m_cardLayout;
    
	public SuperComponent()
	{
		super();
		m_summaryComponents = new HashMap();

        m_cardLayout = new CardLayout();
        setLayout(m_cardLayout);
        JLabel lbl = new JLabel("<html>Select a valid node from the object browser tree.</html>");
        // A zero minimum size lets a split pane shrink this side as far as needed.
        lbl.setMinimumSize(new Dimension(0,0));
        // Added first, so CardLayout shows this card until a matching event arrives.
        add(lbl, "NONE");

        // Registered as soon as it is built; dispose must be called to unregister it.
        GHViewerClient.INSTANCE.getUserEventMgr().registerEventListener(this);
	}

	public void registerSummaryComponent(SummaryComponent p_summaryComponent)
	{
	    m_summaryComponents.put(p_summaryComponent.getTypeId(), p_summaryComponent);
	    add(p_summaryComponent, p_summaryComponent.getTypeId());
	}

	public SummaryComponent deRegisterSummaryComponent(SummaryComponent p_summaryComponent)
	{
	    remove(p_summaryComponent);
	    return (SummaryComponent)m_summaryComponents.remove(p_summaryComponent.getTypeId());
	}

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.client.UserDataEvent#onDataEvent(java.lang.String, java.lang.String, java.util.Map)
     */
    public void onDataEvent(String p_eventType, String p_dbId, Map p_curntFields)
    {
        // An event type with no registered component is ignored, and the current card stays.
        SummaryComponent summComp = (SummaryComponent)m_summaryComponents.get(p_eventType);
        if (summComp != null)
        {
            DbPreparedStatementPool dbPool = (DbPreparedStatementPool)m_dbPools.get( p_dbId );

            if( dbPool == null )
            {
                // Assumes the client's pool for this id is a DbConnectionPool.
                dbPool = new DbPreparedStatementPool( (DbConnectionPool)GHViewerClient.INSTANCE.getDbConnectionPool(p_dbId) );
                m_dbPools.put( p_dbId, dbPool );
            }

	        summComp.onDataEvent(dbPool, p_curntFields);
	        // The card name is the type id, matching the name used in registerSummaryComponent.
	        m_cardLayout.show(this, summComp.getTypeId());
        }
    }

    public void dispose()
    {
        GHViewerClient.INSTANCE.getUserEventMgr().unregisterEventListener(this);
    }
}
