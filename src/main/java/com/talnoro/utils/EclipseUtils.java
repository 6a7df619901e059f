/*
 * Answers extension lookups from one registry that is built lazily. The first call to
 * getConfigurationElementsFor builds it under the class lock and fills it from the class path
 * before storing it in s_registry. Later callers get the same, complete registry, and s_registry
 * is only touched inside the synchronized method.
 */
package com.talnoro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;

/**
 * Eclipse extension registry without OSGi. The registry is built once, on first use, from every
 * "plugin.xml" descriptor that the class path holds; each descriptor is its own contributor, named
 * by the descriptor's URL. Descriptors therefore declare {@code <?eclipse version="3.2"?>} and use
 * fully qualified extension point ids.
 */
public final class EclipseUtils
{
    /** Resource name of a plug-in descriptor. */
    private static final String DESCRIPTOR = "plugin.xml";

    private static final Logger s_log = Logger.getLogger(EclipseUtils.class.getName());

    /**
     * Null until the first lookup; written and read only inside the synchronized X_getRegistry.
     */
    private static IExtensionRegistry s_registry;

    private EclipseUtils()
    {
    }

    /**
     * Returns the configuration elements of all extensions of the given point, or an empty array
     * when the point is unknown or has no extensions.
     */
    public static IConfigurationElement[] getConfigurationElementsFor(String p_point)
    {
        return X_getRegistry().getConfigurationElementsFor(p_point);
    }

    private static synchronized IExtensionRegistry X_getRegistry()
    {
        if (s_registry == null)
        {
            // The registry is created with this token as its master key, and the same token is
            // passed to each addContribution call below.
            Object masterToken = new Object();
            IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), masterToken, null);
            X_addDescriptors(registry, masterToken);
            // Assigned only after all descriptors have been added, so no caller sees a partly
            // filled registry.
            s_registry = registry;
        }
        return s_registry;
    }

    /**
     * Adds each descriptor found on the class path. A descriptor that cannot be read or parsed is
     * logged and left out.
     */
    private static void X_addDescriptors(IExtensionRegistry p_registry, Object p_token)
    {
        Enumeration<URL> urls;
        try
        {
            urls = EclipseUtils.class.getClassLoader().getResources(DESCRIPTOR);
        }
        catch (IOException e)
        {
            s_log.log(Level.SEVERE, "Failed to list the plug-in descriptors", e);
            return;
        }

        int count = 0;
        while (urls.hasMoreElements())
        {
            URL url = urls.nextElement();
            String name = url.toExternalForm();
            // The running count gives each contributor its own id, 1, 2, 3 and so on, in the order
            // the class loader lists the descriptors.
            RegistryContributor contributor = new RegistryContributor(String.valueOf(++count), name, null, null);
            try (InputStream in = url.openStream())
            {
                // Passing false makes the contribution non-persistent; a false result is only
                // logged as a warning, and the loop goes on with the next descriptor.
                if (!p_registry.addContribution(in, contributor, false, name, null, p_token))
                {
                    s_log.log(Level.WARNING, "Plug-in descriptor has errors: " + name);
                }
            }
            catch (IOException e)
            {
                s_log.log(Level.SEVERE, "Failed to read plug-in descriptor " + name, e);
            }
        }
    }
}
