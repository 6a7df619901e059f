/*
 * Builds a single registry of plugins when the class loads, one Plugin per configuration element
 * of the dataFactories extension point. Each element is adapted into a PluginItem whose getters
 * read the element's attributes, and whose queryExtensions instantiates the element's
 * factoryClass. Plugins are then indexed by unique identifier, where the first one wins, and by
 * each extension point their extensions declare. getExtensions answers lookups by extension point
 * from that index.
 */
package com.talnoro.ghviewer;

import com.talnoro.ghviewer.api.ExtensionPointConstants;
import com.talnoro.ghviewer.api.IExtensionRegistry;
import com.talnoro.ghviewer.api.IPluginExtension;
import com.talnoro.ghviewer.api.InvalidExtensionException;
import com.talnoro.ghviewer.api.PluginItem;
import com.talnoro.utils.EclipseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Singleton built eagerly when the class loads, from the extensions of
 * "com.talnoro.ghviewer.dataFactories".
 */
public class PluginRegistry
{
    private static final PluginRegistry                          m_instance           = new PluginRegistry();
    /**
     * LinkedHashMap keeps plugins in the order their configuration elements were returned.
     */
    private final Map<String,Plugin>                          m_pluginUniqueIds    = new LinkedHashMap<>();
    private final Map<ExtensionPointConstants,List<Plugin>>    m_extPointToPlugins  = new HashMap<>();

    private PluginRegistry()
    {
        // Runs during class initialisation, so any failure here surfaces when the class is first
        // used.
        registerPlugin(EclipseUtils.getConfigurationElementsFor("com.talnoro.ghviewer.dataFactories"));
    }

    public static PluginRegistry getInstance()
    {
        return m_instance;
    }

    private void registerPlugin(IConfigurationElement[] extensions)
    {
        for (final IConfigurationElement extension : extensions)
        {
            // Attributes are read from the element on every call rather than copied once.
            PluginItem iplugin = new PluginItem()
            {
                @Override
                public String getDescription()
                {
                    return extension.getAttribute("description");
                }

                @Override
                public String getFriendlyName()
                {
                    return extension.getAttribute("friendlyName");
                }

                @Override
                public String getProvider()
                {
                    return extension.getAttribute("provider");
                }

                @Override
                public String getUniqueIdentifier()
                {
                    return extension.getAttribute("uniqueIdentifier");
                }

                @Override
                public String getVersion()
                {
                    return extension.getAttribute("version");
                }

                @Override
                public void queryExtensions(IExtensionRegistry p_registry)
                {
                    try
                    {
                        // Creates an object of the class named by the element's factoryClass
                        // attribute. On failure the error is only logged, so the plugin is still
                        // registered, just without that extension.
                        p_registry.registerExtension(extension.createExecutableExtension("factoryClass"));
                    }
                    catch (InvalidExtensionException e)
                    {
                        Logger.getLogger(PluginRegistry.class.getName()).log(Level.SEVERE, null, e);
                    }
                    catch (CoreException e)
                    {
                        Logger.getLogger(PluginRegistry.class.getName()).log(Level.SEVERE, null, e);
                    }
                }
            };

            // The Plugin constructor already calls queryExtensions, so the factory class is
            // instantiated before the duplicate check below.
            Plugin p = new Plugin(iplugin);

            // If a unique identifier appears more than once, only the first is kept and later ones
            // are skipped.
            if (!m_pluginUniqueIds.containsKey(p.getUniqueIdentifier()))
            {
                m_pluginUniqueIds.put(p.getUniqueIdentifier(), p);

                for (IPluginExtension e : p.getExtensions())
                {
                    // The plugin is added once per extension, so two extensions at the same point
                    // list it twice.
                    fetchExtensionPointToPlugins(e.getExtensionPoint()).add(p);
                }
            }
        }
    }

    /**
     * Creates and stores the list for a point on first use, so callers can always add to the
     * result.
     */
    private List<Plugin> fetchExtensionPointToPlugins(ExtensionPointConstants extensionPointConstants)
    {
        List<Plugin> plugins = m_extPointToPlugins.get(extensionPointConstants);
        if (plugins == null)
        {
            plugins = new ArrayList<>();
            m_extPointToPlugins.put(extensionPointConstants, plugins);
        }
        return plugins;
    }

    /**
     * Returns an empty list for an unknown point, otherwise a read-only view of the live list.
     */
    public Iterable<Plugin> getExtensions(ExtensionPointConstants extensionPoint)
    {
        List<Plugin> list = m_extPointToPlugins.get(extensionPoint);
        if(list==null)
        {
            return  Collections.emptyList();
        }
        else
        {
            return Collections.unmodifiableList(list);
        }
    }
}
