/*
 * Implements the application settings dialog, holding every setting through the name-keyed stores
 * inherited from ApplicationConfigBase. The constructor seeds the defaults, fills the time zone
 * list and builds a General tab and a Database Profiles tab. Each time the dialog is shown,
 * setVisible(true) reloads the widgets from the stored values, and only the OK path, X_apply,
 * writes widget values back. Edits abandoned through Cancel are therefore discarded at the next
 * showing.
 */
package com.talnoro.ghviewer.client.applicationconfig;

import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.client.MostRecentlyUsedFiles;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The application settings dialog: general settings and the database profiles.
 */
public class ApplicationConfig extends ApplicationConfigBase
{
    private static final long serialVersionUID = 1L;
    public static ApplicationConfig CFG;

    /**
     * Each item carries a distinct single bit, so a changed-properties mask can combine several.
     * For example, 0x12 makes isChanged true for both CHART_REFRESH_PERIOD (0x02) and MRU_LIST
     * (0x10).
     */
    public  static final AppConfigItem CHART_REFRESH_PERIOD = new AppConfigItem("ChartRefreshPeriod", 0x02);
    public  static final AppConfigItem USE_CHART_TITLES     = new AppConfigItem("DisplayChartTitles", 0x08);
    public  static final AppConfigItem MRU_LIST             = new AppConfigItem("MRUList",            0x10);
    public  static final AppConfigItem DB_CONN_POOL         = new AppConfigItem("DBConnectionPool",   0x20);
    public  static final AppConfigItem KNOWLEDGE_URL        = new AppConfigItem("KnowledgeBaseURL",   0x40);
    public static final AppConfigItem LOGGING = new AppConfigItem("Logging",   0x80);

    public static final AppConfigItem TIME_ZONE = new AppConfigItem("TimeZone",   0x100);
    
    public final static int  LICENCE_TAB            =  0;
    public final static int  DB_PROFILE_TAB         =  1;

    public static final String  LIC_KEY_ERR  = GHMessageDecrypt.decrypt("7a646c1f66626f6464686d1f65686d60776d4a");
    public static final String  LIC_KEY_ERR_MSG = GHMessageDecrypt.decrypt("2278666a2164646d66626a6b21636a6b62752160217867686464717221647460666b51");

    private DBProfileSummaryPanel   m_dbProfilePanel;
    /**
     * A HashSet, so registering the same listener twice keeps one entry.
     */
    private final Set<ApplicationPropertyChange> m_changeListeners = new HashSet<ApplicationPropertyChange>();

    private final JTextField m_mruField = new JTextField( 5 );
    private final JTextField m_periodField = new JTextField( 5 );
    private final JTextField m_knowledgeField = new JTextField( 30 );
    private final JComboBox m_timezoneCombo = new JComboBox();
    private JTabbedPane m_tabbedPane;
    private final JCheckBox m_cbChartTitles = new JCheckBox( "Display chart titles" );

    /**
     * Builds a General tab and a Database Profiles tab on the client's profile registry, so
     * GHViewerClient.INSTANCE must be set first, and gives every item its default: 4 recent
     * files, a 60 second chart refresh period, an empty knowledge base URL, chart titles shown
     * and this machine's time zone.
     */
    public ApplicationConfig( JFrame parent, String name, boolean modal )
    {
        super( parent, name, modal );
        setObjectProperty( MRU_LIST, new MostRecentlyUsedFiles( 4 ) );
        setStringProperty( CHART_REFRESH_PERIOD, "60" );
        setStringProperty( KNOWLEDGE_URL, "" );
        setStringProperty( USE_CHART_TITLES, "true" );
        String localZone = TimeZone.getDefault().getID();
        // Every available zone becomes a combo entry. The one whose ID matches the machine default
        // becomes the stored TIME_ZONE, which is the same object the combo holds.
        for( String id : TimeZone.getAvailableIDs() )
        {
            TimeZoneItem item = new TimeZoneItem( TimeZone.getTimeZone( id ) );
            m_timezoneCombo.addItem( item );
            if( id.equals( localZone ) )
            {
                setObjectProperty( TIME_ZONE, item );
            }
        }
        // The default zone's ID may be absent from the available list, for example a custom offset
        // zone. It is then appended and stored so that getClientTimeZone never finds TIME_ZONE
        // unset.
        if( getObjectProperty( TIME_ZONE ) == null )
        {
            TimeZoneItem item = new TimeZoneItem( TimeZone.getDefault() );
            m_timezoneCombo.addItem( item );
            setObjectProperty( TIME_ZONE, item );
        }

        JPanel general = new JPanel( new GridBagLayout() );
        general.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        X_addRow( general, 0, "Recent files listed", m_mruField );
        X_addRow( general, 1, "Chart refresh period (seconds)", m_periodField );
        X_addRow( general, 2, "Knowledge base URL", m_knowledgeField );
        X_addRow( general, 3, "Time zone", m_timezoneCombo );
        X_addRow( general, 4, "", m_cbChartTitles );

        // The registry is taken from the client singleton at construction time, so building the
        // dialog before GHViewerClient.INSTANCE exists fails.
        m_dbProfilePanel = new DBProfileSummaryPanel( GHViewerClient.INSTANCE.getDbProfileRegistry() );
        m_tabbedPane = new JTabbedPane();
        m_tabbedPane.addTab( "General", general );
        m_tabbedPane.addTab( "Database Profiles", m_dbProfilePanel );

        JButton ok = new JButton( "OK" );
        ok.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                X_apply();
            }
        });
        JButton cancel = new JButton( "Cancel" );
        cancel.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                setVisible( false );
            }
        });
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttons.add( ok );
        buttons.add( cancel );

        getContentPane().add( m_tabbedPane, BorderLayout.CENTER );
        getContentPane().add( buttons, BorderLayout.SOUTH );
    }

    /**
     * Places a label in column 0 and its field in column 1 of the given grid row. The label goes
     * in first while gridx is still RELATIVE. The 10-pixel right inset separates the two columns.
     */
    private static void X_addRow( JPanel panel, int row, String label, JComponent field )
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets( 3, 3, 3, 10 );
        c.anchor = GridBagConstraints.WEST;
        panel.add( new JLabel( label ), c );
        c.gridx = 1;
        panel.add( field, c );
    }

    /**
     * Stores the General tab's values and hides the dialog. The recent-file count and the refresh
     * period must be whole numbers above 0; otherwise an error is shown and the dialog stays open.
     */
    private void X_apply()
    {
        // Both fields are read before the check, so when both are invalid the user sees two error
        // dialogs in turn. Nothing is stored unless both values are positive.
        int mru = X_readPositive( m_mruField, "The number of recent files" );
        int period = X_readPositive( m_periodField, "The chart refresh period" );
        if( mru < 0 || period < 0 )
        {
            return;
        }
        ((MostRecentlyUsedFiles)getObjectProperty( MRU_LIST )).setMaxItems( mru );
        setStringProperty( CHART_REFRESH_PERIOD, String.valueOf( period ) );
        setStringProperty( KNOWLEDGE_URL, m_knowledgeField.getText().trim() );
        setStringProperty( USE_CHART_TITLES, String.valueOf( m_cbChartTitles.isSelected() ) );
        // Stores the selected TimeZoneItem object itself, which getClientTimeZone later casts
        // back.
        setObjectProperty( TIME_ZONE, m_timezoneCombo.getSelectedItem() );
        setVisible( false );
    }

    /**
     * Returns -1, after telling the user, when the field does not hold a whole number above 0.
     */
    private int X_readPositive( JTextField field, String what )
    {
        try
        {
            // Surrounding spaces are ignored, so " 30 " gives 30. Text such as "", "abc", "0" or
            // "-5" falls through to the error dialog.
            int value = Integer.parseInt( field.getText().trim() );
            if( value > 0 )
            {
                return value;
            }
        }
        catch( NumberFormatException e )
        {
        }
        JOptionPane.showMessageDialog( this, what + " must be a whole number above 0.", "Invalid value", JOptionPane.ERROR_MESSAGE );
        return -1;
    }

    /**
     * Only DB_PROFILE_TAB switches tabs. Any other id leaves whichever tab was last selected, then
     * shows the dialog.
     */
    public void setVisible( int tabId )
    {
        switch( tabId )
        {
            case DB_PROFILE_TAB:
                m_tabbedPane.setSelectedComponent( m_dbProfilePanel );
                break;
        }
        setVisible( true );
    }

    // the fields are refreshed from the stored properties each time the dialog is shown
    public void setVisible( boolean b )
    {
        if( b )
        {
        	// The MRU count is read from the live MostRecentlyUsedFiles object, not from a string
        	// property.
        	m_mruField.setText( String.valueOf( ((MostRecentlyUsedFiles)getObjectProperty(MRU_LIST)).getMaxItems() ) );
            m_periodField.setText( getStringProperty( CHART_REFRESH_PERIOD ) );
            m_knowledgeField.setText( getStringProperty( KNOWLEDGE_URL ) );
            m_cbChartTitles.setSelected( getBooleanProperty(USE_CHART_TITLES ) );
            m_timezoneCombo.setSelectedItem(getObjectProperty(TIME_ZONE));
            // Packing happens after all values are loaded, so the window is sized for the current
            // content before it is centred on its owner.
            m_dbProfilePanel.refreshPanel();
            
            
            pack();
            GeneralGUIUtils.centreOnParent( this, getOwner() );
        }
        super.setVisible( b );
    }
    
    
    /**
     * Casts the stored TIME_ZONE object, which the constructor always sets to a TimeZoneItem.
     */
    public TimeZone getClientTimeZone()
    {
    	TimeZoneItem tzItem = (TimeZoneItem)getObjectProperty(TIME_ZONE);
    	return tzItem.getTimeZone();
    }


    public static boolean isLicenced()
    {
    	return false; 
    }

    /**
     * The listener is only added to m_changeListeners. Nothing in this class reads that set.
     */
    public void addPropertyChangeListener( ApplicationPropertyChange list )
    {
    	m_changeListeners.add( list );
    }

    public void removePropertyChangeListener( ApplicationPropertyChange list )
    {
    	m_changeListeners.remove( list );
    }
    
    /**
     * Wraps a TimeZone so the combo box can display its current UTC offset beside its ID.
     */
    private static class TimeZoneItem
    {
    	/**
    	 * This one formatter is shared by all items. Every constructor sets it to UTC so that
    	 * formatting a millisecond count yields that duration as hours and minutes.
    	 */
    	private static SimpleDateFormat m_frm = new SimpleDateFormat("HH:mm");
    	private final TimeZone m_timezone;
    	
    	private TimeZoneItem(TimeZone tz)
    	{
    		m_frm.setTimeZone( TimeZone.getTimeZone("UTC"));
    		m_timezone = tz;
    	}
    	
    	public TimeZone getTimeZone()
    	{
    		return m_timezone;
    	}
    	
        public String toString()
        {
        	// The offset is taken at the current instant, so it includes daylight saving in effect
        	// now. Its absolute value is formatted as a time after the epoch. For example,
        	// -18000000 ms becomes "05:00", shown as "GMT-05:00" followed by the zone ID.
        	int offset = m_timezone.getOffset(System.currentTimeMillis());
        	String tm = m_frm.format(new Date(offset < 0 ? -offset : offset));
        	if (offset < 0)
        	{
        		tm = "GMT-" + tm;
        	}
        	else
        	{
        		tm = "GMT+" + tm;
        	}

            return tm + " " + m_timezone.getID(); 
        }
        
        public boolean equals(final Object obj)
        {
        	if (obj == null)
        	{
        		return false;
        	}
        	
            if(this.hashCode() == obj.hashCode())
            {
                return true;
            }

            return false;
        }

        /**
         * Equality and hashing both rest on the wrapped TimeZone's hash code.
         */
        public int hashCode()
        {
            return m_timezone.hashCode();
        }
    }
}
