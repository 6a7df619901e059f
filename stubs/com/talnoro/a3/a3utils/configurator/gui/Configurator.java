// Stand-in for the a3 configurator program's main window (com.talnoro.a3 a3utils), a host that is
// not served here. It keeps only what the GH Viewer Configurator calls: the constructor, the
// plug-in directory hook and the application properties panel hook.
package com.talnoro.a3.a3utils.configurator.gui;

import com.talnoro.a3.a3utils.configurator.LibraryConfig;

import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A window titled "title version Configurator" that shows the application's properties panel.
 */
public abstract class Configurator extends JFrame
{
    /**
     * @param iconPath class-path resource of the window icon
     * @param appName the application's name
     * @param exitOnClose true to end the program when the window closes
     * @throws IllegalArgumentException if the icon resource does not exist
     */
    public Configurator(String title, String version, String iconPath, String appName, boolean exitOnClose)
        throws IllegalArgumentException
    {
        super(title + " " + version + " Configurator");
        URL icon = getClass().getClassLoader().getResource(iconPath);
        if (icon == null)
        {
            throw new IllegalArgumentException("Icon not found: " + iconPath);
        }
        setIconImage(new ImageIcon(icon).getImage());
        setDefaultCloseOperation(exitOnClose ? WindowConstants.EXIT_ON_CLOSE : WindowConstants.DISPOSE_ON_CLOSE);

        LibraryConfig libConfig = new LibraryConfig(appName, version, new File(getPluginDirectoryName()));
        getContentPane().add(getAppPropertiesPanel(libConfig));
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * @return the directory, relative to the working directory, that holds the plug-ins.
     */
    protected abstract String getPluginDirectoryName();

    /**
     * @return the panel that shows the application's properties.
     */
    public abstract AppPropertiesPanel getAppPropertiesPanel(LibraryConfig libConfig);
}
