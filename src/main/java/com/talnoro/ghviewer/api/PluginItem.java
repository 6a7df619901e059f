package com.talnoro.ghviewer.api;

/**
 * This interface should be implemented by the Plugin initiator class. This will
 * facilitate an interrogation mechanism for displaying various parameters
 * relating to the Plugin, and facilitate handling of new "extensions".
 * 
 * When a particular extension is added to {@link IExtensionRegistry} an
 * "extension point" is established. Every piece of functionality defined by the
 * Plugin <i>must</i> be contained by an extension. This guarantees that any
 * client application is informed of <i>all</i> piece of functionality provided
 * by the plugin. <br>
 * <br>
 * 
 * 
 */
public interface PluginItem
{
    /**
     * @return Should specify the provider of the plugin.
     */
    public String getProvider();
    
    /**
     * @return Should provide a long description of the plugin offering.
     */
    public String getDescription();
    
    /**
     * @return The version of the plug-in following any versioning conventions set by the developer.
     */
    public String getVersion();
    
    /**
     * @return An globally unique identifier for this plugin.
     */
    public String getUniqueIdentifier();
    
    /**
     * @return A friendly name for the plugin. This need not be unique.
     */
    public String getFriendlyName();
    
    /**
     * Typically you will want to make a call to <code>registerExtension(Object p_)</code>
     * on the supplied extension registry.
     * 
     * @param p_extensionRegistry - the extension registry to which the implementation
     * will ask to become registered.
     * @see IExtensionRegistry
     */
    public void queryExtensions(IExtensionRegistry p_extensionRegistry);
}
