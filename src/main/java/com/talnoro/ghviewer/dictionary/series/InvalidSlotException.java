/*
 * Checked exception raised when a requested data slot holds no data.
 */
package com.talnoro.ghviewer.dictionary.series;

public class InvalidSlotException extends Exception
{
    
    public InvalidSlotException(String arg0)
    {
        super(arg0);
    }
    
    
}
