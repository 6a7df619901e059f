/*
 * Date subclass whose instances come only from the two factories, which wrap either the current
 * clock or a given epoch millisecond value.
 */
package com.talnoro.utils;

import java.util.Date;

/**
 * A date and time, stored in the database as epoch milliseconds.
 */
public class GHDate
    extends Date
{
    private static final long serialVersionUID = 1L;

    private GHDate(long time)
    {
        super(time);
    }

    /**
     * @return the current date and time.
     */
    public static GHDate createDateTime()
    {
        return new GHDate(System.currentTimeMillis());
    }

    public static GHDate createDateTime(long time)
    {
        return new GHDate(time);
    }
}
