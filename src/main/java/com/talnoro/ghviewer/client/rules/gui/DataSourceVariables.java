/*
 * Builds, once at construction, a map from each sub-source's display id to the variables for that
 * sub-source's counters, and serves those groups to menu builders. Sub-sources with no condition
 * plugin are skipped. A sub-source that has a plugin but no counters still gets an empty group.
 * Each variable's name joins the agent name and the counter id with a dot, and its display name
 * and tooltip come from the counter.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.DatasourceBrowserInfo;
import com.talnoro.ghviewer.rules.server.utils.AgentFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DataSourceVariables
{
    /**
     * Keys are display ids and values are lists of DatasourceVariable; it is a HashMap, so
     * getTypes returns groups in no fixed order.
     */
    private final HashMap m_variables = new HashMap();

    public DataSourceVariables(String[] datasources)
    {
        X_buildModel(datasources);
    }

    public Iterator getTypes()
    {
        return m_variables.keySet().iterator();
    }

    /**
     * An unknown type yields an empty iterator rather than null.
     */
    public Iterator getVariables(String type)
    {
        ArrayList vars = (ArrayList)m_variables.get(type);

        if (vars != null)
        {
            return vars.iterator();
        }
        else
        {
            return new ArrayList().iterator();
        }
    }

    private void X_buildModel(String[] datasources)
    {
        // A null array leaves the model empty.
        if (datasources != null)
        {
            for (int i = 0; i < datasources.length; i++)
            {
                String subSourceId = datasources[i];
                DatasourceBrowserInfo ds = GHRulesEditor.getPluginEnumerator().getSubsourceConditionPlugin(subSourceId);
                if(ds == null)
                    continue;

                ArrayList names = new ArrayList();

                Iterator counters = ds.getCounters(subSourceId).iterator();
                if (counters != null)
                {
                    while (counters.hasNext())
                    {
                        Counter counter = (Counter)counters.next();

                        // For an agent named "A" and a counter id "cpu", the variable name is
                        // "A.cpu".
                        DatasourceVariable dsv = new DatasourceVariable(
                                                AgentFactory.getAgentName(subSourceId) + "." + counter.getId(),
                                                counter.getName(),
                                                counter.getDescription());
                        names.add(dsv);
                    }
                }
                // If two sub-sources share a display id, the later one's list replaces the earlier
                // one's.
                m_variables.put(GHRulesEditor.getPluginEnumerator().getSubSourceIdUnique(subSourceId).getDisplayId(), names);
            }
        }
    }
}
