/*
 * Collects every extension that PluginRegistry reports for the datasource-factory extension point,
 * once, in the constructor. Each plugin is stored raw, wrapped in a DictionaryPluginImpl and mined
 * for counters, all keyed by the plugin's unique identifier. Afterwards the maps and list are only
 * read: lookups and views come from the wrappers and counters, and clonePlugins hands out fresh
 * copies of the raw plugins.
 */
package com.talnoro.ghviewer.dictionary.impl;

import com.talnoro.ghviewer.Plugin;
import com.talnoro.ghviewer.PluginRegistry;
import com.talnoro.ghviewer.api.impl.DefaultExtensionRegistry;
import com.talnoro.ghviewer.dictionary.IDictionaryPlugin;
import com.talnoro.ghviewer.dictionary.IDictionaryPluginCounter;
import com.talnoro.ghviewer.dictionary.IDictionaryPluginRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DictionaryPluginRepositoryImpl
implements IDictionaryPluginRepository
{
    private final Map<String, Plugin> m_loadedPlugins; // Map of plugin unique ids to plugin instances.
    private final Map<String, DictionaryPluginImpl> m_pluginRepo; //Map of plugin unique ids to DictionaryPluginImpl's.
    /**
     * Counters from every wrapper, appended in load order; duplicates are not removed.
     */
    private final List<IDictionaryPluginCounter> m_counters;

    public DictionaryPluginRepositoryImpl()
    {
        m_loadedPlugins = new HashMap<String, Plugin>();
        m_pluginRepo = new HashMap<String, DictionaryPluginImpl>();
        m_counters = new ArrayList<IDictionaryPluginCounter>();

        // set up for getAvailablePlugins()
        for (Plugin p_plugin : PluginRegistry.getInstance()
                .getExtensions(DefaultExtensionRegistry.EP_DATASOURCE_FACTORY))
        {
            // If two plugins share an identifier, the later one replaces the earlier in both maps,
            // but the counters of both stay in m_counters.
            m_loadedPlugins.put(p_plugin.getUniqueIdentifier(), p_plugin);
            DictionaryPluginImpl dictionaryPlugin = new DictionaryPluginImpl(null, p_plugin);
            m_pluginRepo.put(p_plugin.getUniqueIdentifier(), dictionaryPlugin);
            m_counters.addAll(dictionaryPlugin.getCounters());
        }
    }

    /**
     * Each loaded plugin is cloned and keyed by the clone's own identifier, so callers can change
     * the copies without touching the shared instances.
     */
    public Map<String, Plugin> clonePlugins()
    {
        Map<String, Plugin> map = new HashMap<String, Plugin>(m_loadedPlugins.size());
        for (Plugin plugin : m_loadedPlugins.values())
        {
            final Plugin clonePlugin = (Plugin)plugin.clone();
            // A plugin whose clone comes back null is logged and left out, so the result can have
            // fewer entries than were loaded.
            if (clonePlugin == null)
            {
                Logger.getLogger(DictionaryPluginRepositoryImpl.class.getName())
                .log(Level.SEVERE, "Failed to clone Viewer4DictionaryPlugin: " + plugin.getUniqueIdentifier());
                continue;
            }
            map.put(clonePlugin.getUniqueIdentifier(), clonePlugin);
        }

        return map;
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.dictionary.IDictionaryPluginRepository#getAllCounters()
     */
    @Override
    public Collection<IDictionaryPluginCounter> getAllCounters()
    {
        // Read-only view over the live list, so callers cannot add or remove counters.
        return Collections.unmodifiableCollection(m_counters);
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.dictionary.IDictionaryPluginRepository#getAvailablePlugins()
     */
    @Override
    public Collection<IDictionaryPlugin> getAvailablePlugins()
    {
        // The values view follows HashMap iteration order, not the order the plugins were loaded
        // in.
        return Collections.unmodifiableCollection(m_pluginRepo.values());
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.dictionary.IDictionaryPluginRepository#getPlugin(java.lang.String)
     */
    @Override
    public IDictionaryPlugin getPlugin(String pluginId)
    {
        // Returns null when no plugin was loaded under pluginId.
        return m_pluginRepo.get(pluginId);
    }
}
