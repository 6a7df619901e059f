/*
 * Concrete system view for the RVHI type: construction passes straight to AbstractSystemView, and
 * this class supplies its two hooks. The type string "RVHI" becomes the creatable name "RVHI
 * System View", and the view body is an empty JPanel, newly made on each request.
 */
package com.talnoro.ghviewer.client.systemview;

import com.talnoro.config.Config;
import com.talnoro.jdbc.IDbConnectionPool;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class RVSystemView extends AbstractSystemView
{
    /** The identifier of the system type */
    public static final String SYSTEM_TYPE      = "RVHI";

    public RVSystemView(String name, IDbConnectionPool connectionPool)
    {
        super(name, connectionPool);
    }

    public RVSystemView(Config config)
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
