package com.talnoro.ghviewer.api;

/**
 * Maps extension points and extension ids to registered extensions. An extension is found by point
 * through getExtension, or by id through getInstance.
 */
public interface IExtensionRegistry
{

    
    /**
     * Register an extension (most likely a factory object) with the DatasourceViewerPlugin. 
     * 
     * @throws InvalidExtensionException is thrown if the provided instance of the extension is not supported by the framework
     */
    public void registerExtension(Object p_extensionFactorory) throws InvalidExtensionException;
    
    /**
     * @param p_type one of the types supported by the plugin.  This parameter can be obtained by
     * either referencing the EP_XXXX constants of the registry implementation or by calling
     * the {@link IPluginExtension#getExtensionPoint()} method of the retrieved extension.
     * @return null if (a) the specified p_type is invalid, or (b) no extension for p_type has been registered.
     */
    public IPluginExtension getExtension(final ExtensionPointConstants p_type);
    
    
    /**
     * Looks up by extension id, not by extension point. The default implementation returns null
     * for an unknown id rather than throwing.
     */
    public Object getInstance(final String p_extensionId) throws InvalidExtensionException;
    
    /**
     * @return All registered extension points with the Plugin. 
     * @see #getExtension(ExtensionPointConstants)
     */
    public Iterable<IPluginExtension> getExtensions();
    
}
