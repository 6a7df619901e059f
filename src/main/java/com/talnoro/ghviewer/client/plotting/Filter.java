package com.talnoro.ghviewer.client.plotting;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.rules.GHRuleContext;

/**
 * A dataset filter for a time based dataset
 * The filter 'may' be restricted to a particular subsource
 */
public class Filter extends GHRuleContext
{
    private GHRuleContext m_cxt;
    private String m_path;

    /**
     * Rebuilds the filter from the keys written by saveState. "identifier" defaults to false and
     * "path" to null.
     */
    public Filter(Config config)
    {
        restoreState(config);
    }

    /**
     * The accessors below delegate to this context, not to inherited state, so it must not be
     * null.
     */
    public Filter(GHRuleContext cxt, String path)
    {
        // The inherited fields hold the same values, so compareTo orders filters by them.
        super(cxt.getCounterId(), cxt.getOperator(), cxt.getValue(), cxt.isIdentifier());
        m_cxt = cxt;
        m_path = path;
    }

    public boolean equals(Object o)
    {
        if (o instanceof Filter)
        {
            Filter f = (Filter) o;
            if (m_cxt.equals(f) && m_path.equals(f.getPath()))
            {
                return true;
            }
            return false;

        }
        return super.equals(o);
    }

    public String getCounterId()
    {
        return m_cxt.getCounterId();
    }

    public String getValue()
    {
        return m_cxt.getValue();
    }
    
    public String getOperator()
    {
    	return m_cxt.getOperator();
    }

    public boolean isIdentifier()
    {
        return m_cxt.isIdentifier();
    }

    /**
     * Formats as "counter operator value". String.valueOf prints a null counter id as "null".
     */
    public String toString()
    {
        return new StringBuilder(String.valueOf(m_cxt.getCounterId()))
        	.append(" ").append(m_cxt.getOperator()).append(" ").append(m_cxt.getValue()).toString();
    }

    public String getPath()
    {
        return m_path;
    }

    /*
     * Persistence
     */
    public void restoreState(Config config)
    {
        String identifier = config.getString("id");
        String operator = config.getString("operator");
        String value = config.getString("value");
        boolean isIdentifier = config.getBoolean("identifier", false);
        String path = config.getString("path", null);

        m_cxt = new GHRuleContext(identifier, operator, value, isIdentifier);
        setContext(identifier, operator, value, isIdentifier);
        m_path = path;
    }

    /**
     * Writes the same keys that restoreState reads, so a saved filter restores to the same values.
     */
    public void saveState(Config config)
    {
        config.set("id", m_cxt.getCounterId());
        config.set("operator", m_cxt.getOperator());
        config.set("value", m_cxt.getValue());
        config.set("identifier", m_cxt.isIdentifier());
        config.set("path", getPath());
    }
}
