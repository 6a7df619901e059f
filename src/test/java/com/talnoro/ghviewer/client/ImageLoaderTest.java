/*
 * Checks that loading ImageLoader loads every icon it publishes. Reading APP_LOGO forces the class
 * to initialise. Reflection then walks its public ImageIcon fields and requires each image to have
 * loaded completely.
 */
package com.talnoro.ghviewer.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.MediaTracker;
import java.lang.reflect.Field;

import javax.swing.ImageIcon;

import org.junit.Test;

public class ImageLoaderTest
{
    /**
     * The class initialises and every icon it loads is found on the class path and decoded.
     */
    @Test
    public void testAllImagesLoad() throws Exception
    {
        assertNotNull(ImageLoader.APP_LOGO);
        int icons = 0;
        for (Field field : ImageLoader.class.getFields())
        {
            if (field.getType() == ImageIcon.class)
            {
                ImageIcon icon = (ImageIcon) field.get(null);
                // The field name is the failure message, so a failing assertion names the icon
                // that did not load.
                assertEquals(field.getName(), MediaTracker.COMPLETE, icon.getImageLoadStatus());
                icons++;
            }
        }
        // Pins the number of icon fields, so adding or removing one fails until this count is
        // updated.
        assertEquals(10, icons);
    }
}
