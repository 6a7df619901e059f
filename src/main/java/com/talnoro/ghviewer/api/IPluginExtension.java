package com.talnoro.ghviewer.api;

/**
 * Defined during creation of object
 * <ul>
 * <li>Extension Point Type</li>
 * <li>Unique Identifier (class name or similar)</li>
 * <li>Extension Point Object</li>
 * </ul>
 * 
 * @see com.talnoro.ghviewer.api.ExtensionPointConstants
 */
public interface IPluginExtension
{

    /**
     * @return The extension point that is represented by this extension. 
     */
    public abstract ExtensionPointConstants getExtensionPoint();

    /**
     * @return Unique identifier of the plug-in extension e.g. class name
     */
    public abstract String getExtensionId();

    /**
     * @return the actual object in the extension point. This should never be null.
     */
    public abstract Object getExtensionPointObject();
    
    

}
