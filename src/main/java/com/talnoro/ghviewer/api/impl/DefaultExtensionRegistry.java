package com.talnoro.ghviewer.api.impl;

import com.talnoro.ghviewer.DatasourceFactory;
import com.talnoro.ghviewer.IAction;
import com.talnoro.ghviewer.Plugin;
import com.talnoro.ghviewer.api.ExtensionPointConstants;
import com.talnoro.ghviewer.api.IDatasourceFactory;
import com.talnoro.ghviewer.api.IExtensionRegistry;
import com.talnoro.ghviewer.api.IPluginExtension;
import com.talnoro.ghviewer.api.InvalidExtensionException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultExtensionRegistry implements IExtensionRegistry
{
    
    /**
     * The extension points this registry produces. registerExtension rejects every other kind
     * of object.
     */
    public final static ExtensionPointConstants EP_DATASOURCE_FACTORY = new ExtensionPointConstants("DatasourceFactory");
    public final static ExtensionPointConstants EP_ACTION = new ExtensionPointConstants("Action");
    
    // Extension point -> Extension object
    private final Map<ExtensionPointConstants, IPluginExtension> m_extensions = new HashMap<ExtensionPointConstants, IPluginExtension>();
    // ID String -> Extension object    
    private final Map<String, IPluginExtension> m_extensionsNames = new HashMap<String, IPluginExtension>();
    
    private final Plugin m_parentPluginWrapper;
    
    
    public DefaultExtensionRegistry(final Plugin p_parent)
    {
        m_parentPluginWrapper = p_parent;
    }

    /**
     * @param p_type
     */
    public final IPluginExtension getExtension(final ExtensionPointConstants p_type)
    {
        return m_extensions.get(p_type);
    }

    /**
     * @return An unmodifiable view of all registered extension points with the Plugin.
     */
    public final Iterable<IPluginExtension> getExtensions()
    {
        // A view of the map values, so registrations made later show through it.
        return Collections.unmodifiableCollection(m_extensions.values());
    }

    /**
     * Register the plug-in extension factory object with the DatasourceViewer
     * plugin environment. The passed object must be an instance of
     * {@link IDatasourceFactory} or {@link IAction}, otherwise a {@link InvalidExtensionException}
     * will be thrown.
     * 
     * @see #EP_DATASOURCE_FACTORY
     * @see IDatasourceFactory
     */
    public final void registerExtension(final Object p_extensionFactory) throws InvalidExtensionException
    {
        IPluginExtension extension = null;
        
        // Only IDatasourceFactory and IAction objects are accepted. A null argument fails this test and then
        // throws NullPointerException at getClass in the message below.
        if (p_extensionFactory instanceof IDatasourceFactory)
        {
            final DatasourceFactory wrapper = new DatasourceFactory(m_parentPluginWrapper, (IDatasourceFactory) p_extensionFactory);
            // The stored object is the wrapper, but its id is the supplied factory's class name.
            // getInstance with that name therefore returns the wrapper.
            extension = new DefaultPluginExtension(EP_DATASOURCE_FACTORY, wrapper, p_extensionFactory.getClass().getName());
        }
        else if (p_extensionFactory instanceof IAction)
        {
            extension = new DefaultPluginExtension(EP_ACTION, p_extensionFactory);
        }
        
        if (extension == null)
        {
            throw new InvalidExtensionException("Failed to register extension point, unsupported type: " + p_extensionFactory.getClass().getName());
        }
        
        // A later registration for the same point replaces the earlier one here. The id map keeps
        // both ids, so getInstance can still reach the replaced extension unless the ids are
        // equal.
        m_extensions.put(extension.getExtensionPoint(), extension);
        m_extensionsNames.put(extension.getExtensionId(), extension);
    }

    /**
     * {@inheritDoc}
     */
    public final Object getInstance(final String p_extensionName) throws InvalidExtensionException
    {
        final IPluginExtension ext = m_extensionsNames.get(p_extensionName);
        // An unknown id gives null; this lookup never throws InvalidExtensionException.
        return ext == null ? null : ext.getExtensionPointObject();
    }
    
}
