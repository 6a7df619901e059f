/*
 * Provides an abstract JDialog base that stores settings in two maps keyed by AppConfigItem name.
 * String values go in a Properties table and arbitrary objects in a HashMap. The two stores are
 * independent, so one item can hold a string and an object at once. The typed getters parse the
 * string store and fall back to a caller default when the value is missing or malformed.
 */
package com.talnoro.ghviewer.client.applicationconfig;

import java.util.HashMap;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;

public abstract class ApplicationConfigBase extends JDialog
{
    private Properties m_properties = new Properties();
    private HashMap    m_objProperties = new HashMap();

    public static class AppConfigItem
    {
        private String  m_name;
        private int     m_bitMask;

        public AppConfigItem( String name, int mask )
        {
            m_name      = name;
            m_bitMask   = mask;
        }

        public String getName()
        {
            return m_name;
        }

        /**
         * True when any bit of this item's mask is set in the given mask, for example 0x0A against
         * 0x08.
         */
        public boolean isChanged( int changedPropsMask )
        {
            if( (changedPropsMask & m_bitMask) != 0 )
            {
                return true;
            }
            return false;
        }
    }

    public ApplicationConfigBase( JFrame parent, String name, boolean modal )
    {
        super( parent, name, modal );
    }

    public Object getObjectProperty( AppConfigItem item, Object defaultValue )
    {
        Object val = m_objProperties.get( item.getName() );
        // A stored null cannot be told apart from a missing entry, so both return the default.
        if( val == null )
        {
            return defaultValue;
        }
        return val;
    }

    public void setObjectProperty( AppConfigItem item, Object value )
    {
        m_objProperties.put( item.getName(), value );
    }

    public void setStringProperty( AppConfigItem item, String value )
    {
        // Properties rejects null values with a NullPointerException, so callers store "" instead,
        // as for KNOWLEDGE_URL.
        m_properties.setProperty( item.getName(), value );
    }

    public Object getObjectProperty( AppConfigItem item )
    {
        return getObjectProperty( item, null );
    }

    public String getStringProperty( AppConfigItem item, String defaultValue )
    {
        return m_properties.getProperty( item.getName(), defaultValue );
    }

    public String getStringProperty( AppConfigItem item )
    {
        return getStringProperty( item, null );
    }

    public int getIntProperty( AppConfigItem item )
    {
        return getIntProperty( item, -1 );
    }

    /**
     * Both a missing value and an unparsable one give the default. For example, "60" gives 60,
     * while "abc" gives -1 from the one-argument form.
     */
    public int getIntProperty( AppConfigItem item, int defaultValue )
    {
        String value = m_properties.getProperty( item.getName() );
        if( value == null )
        {
            return defaultValue;
        }
        try
        {
            return Integer.parseInt( value );
        }
        catch( Exception e )
        {
            return defaultValue;
        }
    }

    public boolean getBooleanProperty( AppConfigItem item )
    {
        return getBooleanProperty( item, false );
    }

    /**
     * Matching ignores case, so "TRUE" is true. Any text other than true or false, such as "yes",
     * gives the default.
     */
    public boolean getBooleanProperty( AppConfigItem item, boolean defaultValue )
    {
        String value = m_properties.getProperty( item.getName() );
        if( value == null )
            return defaultValue;
        if( value.equalsIgnoreCase( "true" ) )
            return true;
        if( value.equalsIgnoreCase( "false" ) )
            return false;
        return defaultValue;
    }
}
