/*
 * Builds SQL column lists from counters.
 */
package com.talnoro.ghviewer.utils;

import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.api.ICounter;

import java.util.Iterator;
import java.util.List;

/**
 * Basic SQL-Generation functions
 */
public class SQLUtils
{
    public static String createColumnList( final int attributes,
                                           final List<ICounter> ctrs,
                                           final String prefix )
    {
        // Only counters that Counter.getMatchingCounters picks for the given attributes are
        // listed.
        List<ICounter> selCtrs = Counter.getMatchingCounters( attributes, ctrs );
        String cols = "";
        
        for (Iterator<ICounter> it = selCtrs.iterator(); it.hasNext();)
        {
            ICounter c = it.next();
            // Each selected id is written with the prefix and a trailing comma: prefix "t." and
            // ids a and b give "t.a, t.b, ", and no matches give an empty string.
            cols += prefix + c.getId() + ", ";
        }
        
        return cols;        
    }
    
    public static String createColumnList( final List<ICounter> ctrs, final String prefix )
    {
        // Passes -1 as the attributes value to getMatchingCounters.
        return createColumnList( -1, ctrs, prefix );
    }
}
