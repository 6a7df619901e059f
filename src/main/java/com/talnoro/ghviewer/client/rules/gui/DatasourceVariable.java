/*
 * Immutable holder for one variable: the name inserted into text, the menu label, and its tooltip.
 */
package com.talnoro.ghviewer.client.rules.gui;

public class DatasourceVariable
{
    /**
     * DataSourceVariables builds this as the agent name, a dot and the counter id.
     */
    private final String m_name;
    private final String m_displayName;
    private final String m_toolTip;

    public DatasourceVariable(String name, String displayName, String toolTip)
    {
        m_displayName = displayName;
        m_name = name;
        m_toolTip = toolTip;
    }

    public String getName()
    {
        return m_name;
    }

    public String getDisplayName()
    {
        return m_displayName;
    }

    public String getToolTip()
    {
        return m_toolTip;
    }
}
