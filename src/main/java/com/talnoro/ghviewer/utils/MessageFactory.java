/*
 * Static factories that build Message and MessageField objects, so callers create them through one
 * class instead of calling the constructors directly.
 */
package com.talnoro.ghviewer.utils;

import com.talnoro.a3.a3core.DefaultMessage;
import com.talnoro.a3.a3core.Message;
import com.talnoro.a3.a3core.MessageField;
import com.talnoro.type.NativeTypes;

/**
 * Creates Message and MessageField instances
 */
public final class MessageFactory
{
    public static Message newMessage()
    {
        return new DefaultMessage();
    }
    
    /**
     * A Message argument picks this overload over the Object one because it is more specific, and
     * it passes the MESSAGE native type to the constructor explicitly; the other overloads leave
     * the type to the MessageField constructor.
     */
    public static MessageField newMessageField( final String name, final Message message )
    {
        return new MessageField( name, message, NativeTypes.MESSAGE.getType() );
    }

    public static MessageField newMessageField( final String name, final Object value )
    {
        return new MessageField( name, value );
    }

    /**
     * The primitive overloads match primitive arguments directly; a boxed value such as an Integer
     * goes to the Object overload instead.
     */
    public static MessageField newMessageField( final String name, final int value )
    {
        return new MessageField( name, value );
    }

    public static MessageField newMessageField( final String name, final double value )
    {
        return new MessageField( name, value );
    }

    public static MessageField newMessageField( final String name, final float value )
    {
        return new MessageField( name, value );
    }

    public static MessageField newMessageField( final String name, final boolean value )
    {
        return new MessageField( name, value );
    }

    public static MessageField newMessageField( final String name, final char value )
    {
        return new MessageField( name, value );
    }

    public static MessageField newMessageField( final String name, final long value )
    {
        return new MessageField( name, value );
    }

    public static MessageField newMessageField( final String name, final byte value )
    {
        return new MessageField( name, value );
    }

    public static MessageField newMessageField( final String name, final short value )
    {
        return new MessageField( name, value );
    }
    
}
