/*
 * Record that pairs an extension point with the object that implements it and an id string. The
 * two-argument constructor takes the id from the object's runtime class name. The three-argument
 * constructor, which DefaultExtensionRegistry uses for DatasourceFactory wrappers, first runs the
 * two-argument constructor and then replaces the id. This lets the registry index a wrapper under
 * the class name of the user factory it wraps rather than under the DatasourceFactory class name.
 */
package com.talnoro.ghviewer.api.impl;

import com.talnoro.ghviewer.DatasourceFactory;
import com.talnoro.ghviewer.api.ExtensionPointConstants;
import com.talnoro.ghviewer.api.IPluginExtension;
import com.talnoro.ghviewer.nls.GHMessages;

public class DefaultPluginExtension implements IPluginExtension
{
    
    private final ExtensionPointConstants m_extensionPoint;
    /**
     * Not final because the three-argument constructor overwrites it after delegating.
     */
    private String m_extensionId;
    private final Object m_extensionObject;
    
    /**
     * @param p_extensionPoint
     * @param p_extensionObject
     */
    public DefaultPluginExtension(final ExtensionPointConstants p_extensionPoint, Object p_extensionObject)
    {
        m_extensionPoint = p_extensionPoint;
        m_extensionObject = p_extensionObject;
        // A null extension object throws NullPointerException here.
        m_extensionId = p_extensionObject.getClass().getName();
    }
    
    /**
     * @param p_extensionPoint
     * @param p_extensionObject
     * @param p_extensionId
     */
    public DefaultPluginExtension(final ExtensionPointConstants p_extensionPoint, DatasourceFactory p_extensionObject, final String p_extensionId)
    {
        this(p_extensionPoint, p_extensionObject);
        m_extensionId = p_extensionId;
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.api.IPluginExtension#getExtensionPoint()
     */
    public ExtensionPointConstants getExtensionPoint()
    {
        return m_extensionPoint;
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.api.IPluginExtension#getExtensionId()
     */
    public String getExtensionId()
    {
        return m_extensionId;
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.api.IPluginExtension#getExtensionPointObject()
     */
    public Object getExtensionPointObject()
    {
        return m_extensionObject;
    }

    @Override 
    public String toString()
    {
        // The closing bracket is appended here; the opening text comes from the localized message.
        return GHMessages.DefaultPluginExtension_extendPointExtendId+ m_extensionPoint+", ExtensionId: "+m_extensionId+"]";//$NON-NLS-1$ //$NON-NLS-2$
    }
    
    
}
