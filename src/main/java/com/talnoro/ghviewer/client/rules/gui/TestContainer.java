/*
 * Standalone launcher that opens a frame holding a GHRulesEditor backed by a MySQL connection
 * pool. main sets the system look and feel and then builds the frame on the Swing event thread.
 * The constructor assembles the content: a connection pool is created from fixed parameters,
 * plugin instances are loaded from the database through it, and the resulting plugin map is handed
 * to the editor. Datasource events received while loading are only printed to standard output, and
 * closing the window ends the whole JVM.
 */
package com.talnoro.ghviewer.client.rules.gui;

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
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Hosts the rules editor for development testing. 
 */
public class TestContainer
{
	private final JFrame m_frameApp = new JFrame("Rule Editor");
	private static String PLUGIN_DIRECTORY = "plugins";
	private GHRulesEditor m_rulesEditor;

	private TestContainer() throws Exception
	{
        m_frameApp.addWindowListener (new WindowAdapter (){
            @Override
			public void windowClosing (WindowEvent e)
            {
                // Closing the window exits the JVM with status 0 rather than only hiding the
                // frame.
                System.exit (0);
            }
        });

	    // Content is built before the frame is sized and shown, so an exception here leaves the
	    // constructor before the frame becomes visible.
	    JComponent content = X_createFrameContent();
	    m_frameApp.getContentPane().add(content);
	    m_frameApp.setSize(400, 400);
	    m_frameApp.setVisible(true);
	}
	
    private JComponent X_createFrameContent() throws Exception
	{
		// -- create a connection factory
		DbConnectionFactory connectFactory = new DbConnectionFactory();
		Password password = new Password();
		password.setPassword("");
        // The pool uses the MySQL JDBC driver with connection values fixed in code.
        final DbConnectionPoolParameters connectParams = new DbConnectionPoolParameters("com.mysql.jdbc.Driver", "jdbc:mysql://localhost:3306/ghviewer1", "root", password, "2");

        IViewerDbConnectionPool connectionPool = new ViewerDbConnectionPool(connectParams, connectFactory, "myConnection");
		// -- initialise the plugin instances
		DBPluginInstancesDetails pluginDetails = new DBPluginInstancesDetails(connectionPool);
		// Plugin instances are read through the same pool; the listener passed here only prints
		// one line per event.
		pluginDetails.initialiseFromDB(connectionPool, new myDatasourceListener());
		Map plugins = pluginDetails.getDbPlugins();
		// -- create the rules editor
		m_rulesEditor = new GHRulesEditor("name", connectionPool, plugins);

		// The frame shows the editor's display component, not the editor object itself.
		return m_rulesEditor.getDisplayComponent();
	}

    protected class myDatasourceListener implements DatasourceEventListener
    {

		public void onDatasourceAlert(DatasourceAlertEvent alert)
		{
			System.out.println("Datasource Alert event received");
			
		}
		public void onDatasourceData(DatasourceDataEvent event)
		{
			System.out.println("Datasource Data event received");
		}
		public void onDatasourceError(DatasourceErrorEvent error)
		{
			System.out.println("Datasource Error event received");
		}
    }



	private static void createAndShowGUI() 
    {
	    // Called before new TestContainer() so that the frame, created as a field of that
	    // instance, picks up the decoration setting.
	    JFrame.setDefaultLookAndFeelDecorated(true);

	    // Any construction failure is reduced to printing its message, and no frame is shown.
	    try
	    {
	       	new TestContainer();
		}
	    catch(Exception ae)
	    {
	    	System.out.println(ae.getMessage());
	    }
    }

	public static void main(String[] args) {
	    try
	    {
	        // If the system look and feel cannot be set, the exception is ignored and Swing keeps
	        // its default.
	        String laf = UIManager.getSystemLookAndFeelClassName();
	        UIManager.setLookAndFeel(laf);
	    }
	    catch (Exception e)
	    {}

	    // The GUI is created on the event dispatch thread, as Swing requires.
	    SwingUtilities.invokeLater(new Runnable() {
                @Override
				public void run() {
	            createAndShowGUI();
	        }
	    });
	 }
}
