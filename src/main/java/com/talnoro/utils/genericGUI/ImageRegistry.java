/*
 * Caches icons by key in a static map guarded by the class lock, so all callers share one loaded
 * instance per key.
 */
package com.talnoro.utils.genericGUI;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Loads each shared image once and hands out the same icon afterwards.
 */
public final class ImageRegistry
{
    private static final Map<String, ImageIcon> s_images = new HashMap<>();

    private ImageRegistry()
    {
    }

    /**
     * Returns the image for a SharedImages key, or null when the image is not on the classpath.
     */
    public static synchronized ImageIcon getImage(String key)
    {
        // containsKey is used rather than a null check, so a missing image is cached as null and
        // looked up only once.
        if (!s_images.containsKey(key))
        {
            s_images.put(key, GeneralGUIUtils.getIcon(key));
        }
        return s_images.get(key);
    }
}
