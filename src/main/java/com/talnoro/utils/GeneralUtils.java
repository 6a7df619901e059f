/*
 * Holds a settable profile directory and looks up resources through this class's loader, so paths
 * are class-path names with no leading slash.
 */
package com.talnoro.utils;

import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Static helpers: the per-user profile directory and class-path resources (images and other
 * files named by a path such as com/talnoro/ghviewer/client/images/chart.gif).
 */
public final class GeneralUtils
{
    /**
     * Null until setProfilePath is called; shared by the whole process.
     */
    private static File s_profilePath;

    private GeneralUtils()
    {
    }

    /**
     * Records the directory that holds the user's profile files (the client passes ~/.ghViewer).
     */
    public static void setProfilePath(File p_path)
    {
        s_profilePath = p_path;
    }

    /**
     * @return the URL of the class-path resource, or null when there is none.
     */
    public static URL getResourceURL(String p_path)
    {
        return GeneralUtils.class.getClassLoader().getResource(p_path);
    }

    /**
     * @return the image at the class-path location as an icon, or null when there is none (a
     *         tree cell then shows no icon).
     */
    public static ImageIcon getIcon(String p_path)
    {
        URL url = getResourceURL(p_path);
        // A missing resource gives null rather than an icon with no image.
        return url == null ? null : new ImageIcon(url);
    }
}
