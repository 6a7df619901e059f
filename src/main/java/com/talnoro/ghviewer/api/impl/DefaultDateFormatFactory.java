/*
 * Adapts the static methods of DateFormatFactory to the IDateFormatFactory interface, so callers
 * can be handed an instance instead of the class.
 */
package com.talnoro.ghviewer.api.impl;

import com.talnoro.ghviewer.DateFormatFactory;
import com.talnoro.ghviewer.api.IDateFormatFactory;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;

public class DefaultDateFormatFactory implements IDateFormatFactory
{

    /**
     * Shared instance for callers; the class keeps no state, so one object serves every caller.
     */
    public static DefaultDateFormatFactory DATE_FORMAT_FACTORY = new DefaultDateFormatFactory();
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.talnoro.ghviewer.api.IDateFormatFactory#getFormatter(java.lang.String)
     */
    @Override
    public SimpleDateFormat getFormatter(String pattern)
    {
        // Each getFormatter overload forwards its arguments unchanged to the static overload of
        // the same shape, adding no caching or checks of its own.
        return DateFormatFactory.getFormatter(pattern);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talnoro.ghviewer.api.IDateFormatFactory#getFormatter()
     */
    @Override
    public SimpleDateFormat getFormatter()
    {
        return DateFormatFactory.getFormatter();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.talnoro.ghviewer.api.IDateFormatFactory#getFormatter(java.lang.String,
     * java.text.DateFormatSymbols)
     */
    @Override
    public SimpleDateFormat getFormatter(String pattern, DateFormatSymbols symbols)
    {
        return DateFormatFactory.getFormatter(pattern, symbols);
    }

}
