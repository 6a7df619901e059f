// Stand-in for the a3 configurator's LibraryConfig (com.talnoro.a3 a3utils), which is not served
// here. It holds only what the GH Viewer Configurator calls: the application's settings.
package com.talnoro.a3.a3utils.configurator;

import java.io.File;
import java.util.Properties;

/**
 * The settings of one application known to the configurator: its name, version and plug-in
 * directory.
 */
public class LibraryConfig
{
    private final Properties m_applicationConfig = new Properties();

    public LibraryConfig(String appName, String version, File pluginDirectory)
    {
        m_applicationConfig.setProperty("application.name", appName);
        m_applicationConfig.setProperty("application.version", version);
        m_applicationConfig.setProperty("plugin.directory", pluginDirectory.getAbsolutePath());
    }

    public Properties getApplicationConfig()
    {
        return m_applicationConfig;
    }
}
