package com.talnoro.ghviewer.api;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;

/**
 * Use to expose a com.talnoro.ghviewer.DateFormatFactory instance via
 * a calling method and in so doing, prohibit modification of the DateFormatFactory. 
 * 
 * @see com.talnoro.ghviewer.DateFormatFactory
 * @see com.talnoro.ghviewer.api.impl.DefaultDateFormatFactory
 *
 */
public interface IDateFormatFactory
{
    /**
     * Returns a formatter for the given pattern and date symbols. The overloads below omit the
     * symbols, or both arguments.
     */
    public SimpleDateFormat getFormatter(String pattern, DateFormatSymbols symbols);
    
    public SimpleDateFormat getFormatter();
    
    public SimpleDateFormat getFormatter(String pattern);
    
    
}
