/*
 * A rule context (counter id, operator, value and identifier flag) plus an optional path, built
 * either by copying an existing context or by reading a Config. saveState and restoreState use the
 * same five keys, so a saved filter is restored with the same fields. Equality between two filters
 * also requires the same path.
 */
package com.talnoro.ghviewer.client.plotting;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.rules.GHRuleContext;

/**
 * A dataset filter for a time based dataset
 * The filter 'may' be restricted to a particular subsource
 */
public class Filter extends GHRuleContext
{
    private String m_path;

    public Filter(Config config)
    {
        restoreState(config);
    }

    /**
     * Takes the context's values, so it must not be null.
     */
    public Filter(GHRuleContext cxt, String path)
    {
        super(cxt.getCounterId(), cxt.getOperator(), cxt.getValue(), cxt.isIdentifier());
        m_path = path;
    }

    public boolean equals(Object o)
    {
        if (o instanceof Filter)
        {
            Filter f = (Filter) o;
            // Both the inherited fields and the path must match, where two null paths count as
            // equal.
            if (super.equals(f) && (m_path == null ? f.getPath() == null : m_path.equals(f.getPath())))
            {
                return true;
            }
            return false;

        }
        // Non-Filter objects are compared by the superclass rules alone, so the path plays no
        // part.
        return super.equals(o);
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
        // Identifier defaults to false and path to null when their keys are absent, so configs
        // written without them still load.
        boolean isIdentifier = config.getBoolean("identifier", false);
        String path = config.getString("path", null);

        setContext(identifier, operator, value, isIdentifier);
        m_path = path;
    }

    public void saveState(Config config)
    {
        config.set("id", getCounterId());
        config.set("operator", getOperator());
        config.set("value", getValue());
        config.set("identifier", isIdentifier());
        config.set("path", getPath());
    }
}
