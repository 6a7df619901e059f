/*
 * Classpath image paths kept as constants, to pass to ImageRegistry.getImage.
 */
package com.talnoro.utils.genericGUI;

/**
 * Keys of the images shared by several products, for ImageRegistry.getImage. Each key is the
 * classpath path of the image.
 */
public final class SharedImages
{
    public static final String COPY = "com/talnoro/utils/genericGUI/images/copy.png";
    public static final String PASTE = "com/talnoro/utils/genericGUI/images/paste.png";

    /**
     * No instances; only the constants are used.
     */
    private SharedImages()
    {
    }
}
