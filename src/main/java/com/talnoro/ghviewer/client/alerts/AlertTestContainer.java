/*
 * Stand-alone launcher that shows an AlertPanel in its own frame against a local MySQL database,
 * for working on the panel in isolation. main sets the system look and feel and schedules
 * createAndShowGUI on the Swing event thread. That method builds the container, whose constructor
 * calls X_createFrameContent to build a connection pool, load plug-in instance details from the
 * database and create the panel. The panel is then placed in a 400 by 400 frame. Closing the
 * window disposes the panel and ends the process.
 */
package com.talnoro.ghviewer.client.alerts;

import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.DatasourceAlertEvent;
import com.talnoro.ghviewer.DatasourceDataEvent;
import com.talnoro.ghviewer.DatasourceErrorEvent;
import com.talnoro.ghviewer.DatasourceEventListener;
import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.ViewerDbConnectionPool;
import com.talnoro.jdbc.DbConnectionFactory;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.utils.password.Password;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * This is used only for testing/debugging the Alert Panel without 
 * having to go via the MainFrame.
 */
public class AlertTestContainer
{
    /** The directory where all plug-ins are placed. */
    private static String PLUGIN_DIRECTORY = "plugins";
    
    /** The main container. Ain't much in it. */
    private final JFrame m_frameApp= new JFrame("Alerts");
    
    /** The alert panel that this construct actually displays.  */
    private AlertPanel m_alertPanel;

    
    
    /**
     * Any exception from building the content escapes to createAndShowGUI, so the frame is only
     * shown when the panel and its database setup succeeded.
     */
    private AlertTestContainer() throws Exception
    {
    
        // Dispose of the alert panel and exit when the window closes
        m_frameApp.addWindowListener( new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
            	// The panel is always set here, because X_createFrameContent runs before the frame
            	// becomes visible and an exception there stops the frame from ever showing.
            	m_alertPanel.dispose();
                System.exit(0);
            }
        });

        // create the content panel
        final JComponent content = X_createFrameContent();
        m_frameApp.getContentPane().add(content);

        m_frameApp.setSize(400, 400);
        m_frameApp.setVisible(true);
    }
    

    
    /**
     * Create the content panel for the Application.
     * @return The alert panel connected to the test database.
     * @throws Exception If the connection or plug-in details cannot be set up.
     */
    private JComponent X_createFrameContent() throws Exception
    {
		DbConnectionFactory connectFactory = new DbConnectionFactory();
		Password password = new Password();
		password.setPassword("<db-password>");
		
		// Pool parameters: the MySQL JDBC driver class, the database URL, the account name, the
		// password object above and a final string argument.
		final DbConnectionPoolParameters connectParams = new DbConnectionPoolParameters("com.mysql.jdbc.Driver", "jdbc:mysql://localhost:3306/ghviewer1", "ghviewer1", password, "2");
		IViewerDbConnectionPool connectionPool = new ViewerDbConnectionPool(connectParams, connectFactory, "myConnection");
		DBPluginInstancesDetails pluginDetails = new DBPluginInstancesDetails(connectionPool);
		// Plug-in details are loaded through the same pool, with a listener that only prints each
		// event.
		pluginDetails.initialiseFromDB(connectionPool, new myDatasourceListener());

		// The panel gets the same pool for its own queries; its second argument is passed as null.
		m_alertPanel = new AlertPanel(connectionPool, null);
        
        return m_alertPanel;
    }
    
    /**
     * Listener for datasource events that writes one line to standard output per alert, data or
     * error event and does nothing else.
     */
    protected class myDatasourceListener implements DatasourceEventListener
    {
		@Override
		public void onDatasourceAlert(DatasourceAlertEvent alert)
		{
			System.out.println("Datasource Alert event received");
		}

		@Override
		public void onDatasourceData(DatasourceDataEvent event)
		{
			System.out.println("Datasource Data event received");
		}

		@Override
		public void onDatasourceError(DatasourceErrorEvent error)
		{
			System.out.println("Datasource Error event received");
		}
    	
    }

    
    
    /**
     * Create the GUI and show it.  
     */
    private static void createAndShowGUI()
    {
        // Make sure we have nice window decorations.
        JFrame.setDefaultLookAndFeelDecorated(true);
        
        try
        {
            new AlertTestContainer();
        }
        catch (Exception e)
        {
            // On failure the stack trace is printed and no window appears, but the process is not
            // ended here.
            e.printStackTrace();
        }
    }

    
    
    /**
     * @param p_args Program arguments - There are none.
     */
    public static void main(String[] p_args)
    {
        try
        {
            String lookAndFeel = UIManager.getSystemLookAndFeelClassName();
            // If the system look and feel cannot be set, the error is ignored and Swing keeps its
            // default.
            UIManager.setLookAndFeel(lookAndFeel);
        }
        catch (Exception e)
        {
            // Can ignore this, can't do anythig much about it anyway
        }
        
        //Schedule a job for the event dispatch thread: creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable()
        {
            // Runs on the event dispatch thread, so the frame and panel are built there.
            public void run()
            {
                createAndShowGUI();
            }
        });
    }

}
