/*
 * Loads the client's fixed images as static constants when the class is first initialised. Each
 * name is a classpath resource under IMAGE_BASE_DIR, located through GeneralUtils.getResourceURL
 * and read by the default Toolkit. APP_LOGO stays a plain Image, while every other constant is
 * wrapped in an ImageIcon.
 */
package com.talnoro.ghviewer.client;

import com.talnoro.utils.GeneralUtils;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;

public class ImageLoader {

    /**
     * Has no leading slash and ends in a slash, so a file name can be appended directly.
     */
    public static final String IMAGE_BASE_DIR = "com/talnoro/ghviewer/client/images/"; //$NON-NLS-1$
    public static final Image APP_LOGO = X_getImage(IMAGE_BASE_DIR + "ghviewer_icon.gif"); //$NON-NLS-1$
    public static final ImageIcon COMPANY_LOGO = X_getImageIcon(IMAGE_BASE_DIR + "RIT_48.png"); //$NON-NLS-1$
    public static final ImageIcon CLOSE_ICON = X_getImageIcon(IMAGE_BASE_DIR + "closeicon.gif"); //$NON-NLS-1$
    public static final ImageIcon GRAPH_ICON = X_getImageIcon(IMAGE_BASE_DIR + "graph.gif"); //$NON-NLS-1$
    public static final ImageIcon AXIS_ICON = X_getImageIcon(IMAGE_BASE_DIR + "axis.gif"); //$NON-NLS-1$
    public static final ImageIcon SERIES_ICON = X_getImageIcon(IMAGE_BASE_DIR + "series.gif"); //$NON-NLS-1$
    public static final ImageIcon CHART_ICON = X_getImageIcon(IMAGE_BASE_DIR + "chart.gif"); //$NON-NLS-1$
    public static final ImageIcon RANGE_ICON = X_getImageIcon(IMAGE_BASE_DIR + "range.gif"); //$NON-NLS-1$
    public static final ImageIcon ZOOM_ICON = X_getImageIcon(IMAGE_BASE_DIR + "zoom.gif"); //$NON-NLS-1$
    public static final ImageIcon RED_BALL = X_getImageIcon(IMAGE_BASE_DIR + "red-ball.gif"); //$NON-NLS-1$
    public static final ImageIcon GREEN_BALL = X_getImageIcon(IMAGE_BASE_DIR + "green-ball.gif"); //$NON-NLS-1$

    /**
     * Toolkit.getImage returns at once and reads the pixels later, so this method does not wait
     * for the image.
     */
    private static Image X_getImage(String fileName) {
        URL url = GeneralUtils.getResourceURL(fileName);
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    /**
     * The ImageIcon constructor waits until the image has loaded, so each icon constant is fully
     * loaded during class initialisation.
     */
    private static ImageIcon X_getImageIcon(String fileName) {
        Image img = X_getImage(fileName);
        return new ImageIcon(img);
    }

}
