/*
 * Concrete system view for the EMS type: construction passes straight to AbstractSystemView, and
 * this class supplies its two hooks. The type string "EMS" becomes the creatable name "EMS System
 * View", and the view body is an empty JPanel, newly made on each request.
 */
package com.talnoro.ghviewer.client.systemview;

import com.talnoro.config.Config;
import com.talnoro.jdbc.IDbConnectionPool;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class EMSSystemView extends AbstractSystemView
{
    /** The identifier of the system type */
    public static final String SYSTEM_TYPE      = "EMS";

    public EMSSystemView(String name, IDbConnectionPool connectionPool)
    {
        super(name, connectionPool);
    }

    public EMSSystemView(Config config)
    {
        super(config);
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.client.systemview.AbstractSystemView#getSystemType()
     */
    protected String getSystemType()
    {
        return SYSTEM_TYPE;
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.client.systemview.AbstractSystemView#getSystemViewComponent()
     */
    protected JComponent getSystemViewComponent()
    {
        return new JPanel();
    }

}
