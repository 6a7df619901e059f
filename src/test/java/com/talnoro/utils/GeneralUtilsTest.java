/*
 * Checks that getIcon fully loads images from class-path locations, and that both getIcon and
 * getResourceURL give null for a location with nothing there.
 */
package com.talnoro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.MediaTracker;

import org.junit.Test;

public class GeneralUtilsTest
{
    /**
     * Images named by class-path location load as icons (the tree and wizard images); a location
     * with nothing there gives no icon and no URL.
     */
    @Test
    public void testIconsComeFromTheClassPath()
    {
        String[] paths = {
            "com/talnoro/ghviewer/client/images/datasources.gif",
            "com/talnoro/ghviewer/client/images/warning2.gif",
            "com/talnoro/ghviewer/client/images/penang1.jpg",
        };
        for (String path : paths)
        {
            // MediaTracker.COMPLETE means the image data was fully read, not merely that an icon
            // object was returned.
            assertEquals(path, MediaTracker.COMPLETE, GeneralUtils.getIcon(path).getImageLoadStatus());
        }
        assertNull(GeneralUtils.getIcon("com/talnoro/ghviewer/client/images/none.gif"));
        assertNull(GeneralUtils.getResourceURL("com/talnoro/ghviewer/client/images/none.gif"));
    }
}
