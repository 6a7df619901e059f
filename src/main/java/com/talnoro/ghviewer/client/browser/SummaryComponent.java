package com.talnoro.ghviewer.client.browser;

import com.talnoro.jdbc.DbPreparedStatementPool;

import java.util.Map;

import javax.swing.JPanel;

/**
 * Panel shown as a card in SuperComponent. getTypeId is both its map key and its card name there,
 * and it is matched against user data event types.
 */
public abstract class SummaryComponent extends JPanel
{
    /**
     * Returns the type id used as a keyword reference between data events and this
     * <code>SummaryComponent</code>.
     *
     * @return summary type id.
     */
    public abstract String getTypeId();

    /**
     * Updates this <code>SummaryComponent</code>'s swing components, when an incoming
     * user data event notifies listeners.
     * Typically an update occurs through a <code>JDBCQuery</code> where your
     * SQLStatement queries the source tables / views to populate JLabel text etc.
     * See HostInfoDialogue.java
     *
     * @param p_dbConnPoolStore
     * @param p_curntFields
     */
    public abstract void onDataEvent(DbPreparedStatementPool p_dbConnPoolStore, Map p_curntFields );
}
