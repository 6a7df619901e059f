/*
 * Wraps a PluginItem with a numeric id and an enabled flag. It gives access to the extensions the
 * item registers. The constructor creates an extension registry tied to this plugin and
 * immediately lets the item register its extensions into it. The extension accessors then delegate
 * to that registry, and the descriptive getters delegate to the item.
 */
package com.talnoro.ghviewer;

import com.talnoro.ghviewer.api.ExtensionPointConstants;
import com.talnoro.ghviewer.api.IExtensionRegistry;
import com.talnoro.ghviewer.api.IPluginExtension;
import com.talnoro.ghviewer.api.InvalidExtensionException;
import com.talnoro.ghviewer.api.PluginItem;
import com.talnoro.ghviewer.api.impl.DefaultExtensionRegistry;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Plugin implements Cloneable
{
    /**
     * Defaults to 0 until setNumericId is called.
     */
    private int                   numericId;
    private boolean               enabled  = false;
    private final PluginItem pluginItem;
    private final IExtensionRegistry extensionRegistry;

    public Plugin(PluginItem pluginItem)
    {
        this.pluginItem = pluginItem;
        // The registry must exist before queryExtensions runs, since the item registers its
        // extensions into it during construction.
        this.extensionRegistry = new DefaultExtensionRegistry(this);

        pluginItem.queryExtensions(extensionRegistry);
    }

    public final void setNumericId(int newId)
    {
        numericId = newId;
    }

    public final int getNumericId()
    {
        return numericId;
    }

    public final String getProvider()
    {
        return pluginItem.getProvider();
    }

    public final String getDescription()
    {
        return pluginItem.getDescription();
    }

    public final String getVersion()
    {
        return pluginItem.getVersion();
    }

    public final String getUniqueIdentifier()
    {
        return pluginItem.getUniqueIdentifier();
    }

    public String getFriendlyName()
    {
        return pluginItem.getFriendlyName();
    }

    /**
    * Creates a new wrapper around the same plug-in item, carrying over the enabled state.
    */
    public final Object clone()
    {
        // The clone goes through the constructor, so queryExtensions runs again and the clone gets
        // its own registry. numericId is not copied and stays 0. If construction throws, the error
        // is logged and null is returned.
        Plugin clone = null;
        try
        {
            clone = new Plugin(pluginItem);
            clone.enabled = this.enabled;
        }
        catch(Exception e)
        {
            Logger.getLogger("PluginBase").log(Level.SEVERE, "Failed to clone plug-in object", e);
        }

        return clone;
    }

    public final void startup() throws Exception
    {
        if(!enabled)
            return;

    }

    public final void setEnabled(boolean state)
    {
        enabled = state;
    }

    public final boolean getEnabled()
    {
        return enabled;
    }

    /**
     * Looks up by extension point in this plugin's own registry.
     */
    public IPluginExtension getExtension(ExtensionPointConstants p_extensionPoint)
    {
        return extensionRegistry.getExtension(p_extensionPoint);
    }

    public Iterable<IPluginExtension> getExtensions()
    {
        return extensionRegistry.getExtensions();
    }

    public Object getInstance(String p_extensionName) throws InvalidExtensionException
    {
        return extensionRegistry.getInstance(p_extensionName);
    }

    @Override
    public String toString()
    {
        return "Plug-in wrapper class: " + getClass().getName() + ", wrapping IPlugin: " + pluginItem.getClass().getName();
    }
}
