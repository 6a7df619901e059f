/*
 * Runs the standalone viewer's main window. The window holds a row of sheet tabs, each a
 * MultiWaySplitPane filled from one shared ViewerComponentSourceFactory, and a File menu for
 * workspaces and configuration. A workspace is an XML config holding the referenced database
 * profiles, the datasets and the sheets. Loading one clears all current sheets and sources before
 * restoring either the version-1 or the version-2 layout. The inner CustomComponentSelector runs
 * the component wizard, builds the chosen source, registers it with the factory and hands the
 * Swing component to the pane, dropping a source once none of its components remain. Unsaved
 * changes are found by comparing the text of a freshly built config with the one last loaded or
 * saved, and the user is asked about them before opening, reopening or exiting.
 */
package com.talnoro.ghviewer.client;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.client.alerts.AlertComponentSource;
import com.talnoro.ghviewer.client.applicationconfig.ApplicationConfig;
import com.talnoro.ghviewer.client.applicationconfig.ApplicationPropertyChange;
import com.talnoro.ghviewer.client.applicationconfig.DBProfile;
import com.talnoro.ghviewer.client.applicationconfig.DBProfileRegistry;
import com.talnoro.ghviewer.client.browser.Browser;
import com.talnoro.ghviewer.client.categorychart.BarChartSource;
import com.talnoro.ghviewer.client.ems.EMSServerSummary;
import com.talnoro.ghviewer.client.mrv.MRVDataStore;
import com.talnoro.ghviewer.client.plotting.TimeBasedDataset;
import com.talnoro.ghviewer.client.rawdata.RawDataTable;
import com.talnoro.ghviewer.client.rules.gui.GHRulesEditor;
import com.talnoro.ghviewer.client.rvhi.RVSummary;
import com.talnoro.ghviewer.client.serverconfig.ServerConfig;
import com.talnoro.ghviewer.client.systemview.EMSSystemView;
import com.talnoro.ghviewer.client.systemview.RVSystemView;
import com.talnoro.ghviewer.client.wizard.ComponentWizard;
import com.talnoro.ghviewer.client.wizard.MRVItem;
import com.talnoro.ghviewer.exception.GeneralApplicationError;
import com.talnoro.ghviewer.exception.InvalidTimeRange;
import com.talnoro.ghviewer.exception.SQLError;
import com.talnoro.ghviewer.exception.SocketError;
import com.talnoro.multiwaysplitpane.ComponentSelector;
import com.talnoro.multiwaysplitpane.ComponentSource;
import com.talnoro.multiwaysplitpane.CreatableObject;
import com.talnoro.multiwaysplitpane.MultiWaySplitPane;
import com.talnoro.multiwaysplitpane.ObjectFactoryMgr;
import com.talnoro.utils.FilePathnameFormatter;
import com.talnoro.utils.GHException;
import com.talnoro.utils.GHFileChooser;
import com.talnoro.utils.GeneralUtils;
import com.talnoro.utils.JStatusBar;
import com.talnoro.utils.genericGUI.GHJFrame;
import com.talnoro.utils.genericGUI.PopupAdapter;
import com.talnoro.wizard.WizardContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 *
 * The root class for the standalone GHViewer application
 */
public class GHViewerClient implements ActionListener, ApplicationDetails, ApplicationPropertyChange {

    private static Logger LOG = Logger.getLogger(GHViewerClient.class.getName());
    public static final String TITLE = "GH Viewer";
    /**
     * Element names and the version key of the workspace XML. Version 1 nests datastores, datasets
     * and sheets under ApplicationDataStorage, while version 2 keeps referenced profiles, datasets
     * and sheets at the top level.
     */
    private static final String CONFIG_V1_APPLICATION_DATA_STORAGE = "ApplicationDataStorage";
    private static final String CONFIG_V1_DATASTORES = "Datastores";
    private static final String CONFIG_DATASETS = "Datasets";
    private static final String CONFIG_V2_REFERENCED_PROFILES = "ReferencedProfiles";
    private static final String CONFIG_TABBED_PANES = "Application_Display";
    private static final String CONFIG_VERSION = "configVersion";
    /**
     * A workspace with no configVersion value is read as version 1; every workspace built by
     * X_workspaceConfig is stamped version 2.
     */
    private static final int CONFIG_VERSION_2 = 2;
    private static final int CONFIG_VERSION_1 = 1;

    /**
     * Points at the client built most recently by the constructor; it stays null until the
     * constructor runs.
     */
    public static GHViewerClient INSTANCE;
    /**
     * Built in the static initialiser, so the window exists before any client is constructed and
     * can own its dialogs.
     */
    public static GHJFrame s_mainWindow;
    /**
     * Created by the constructor; updateStatusBar reads its main block, so it must not run before
     * then.
     */
    public static JStatusBar s_statusBar = null;

    private ViewerComponentSourceFactory m_datasetMgr;
    private final UserEventMgr m_eventMgr = new UserEventMgr();
    private ServerConnectionMgr m_serverConnMgr = null;
    private final DBProfileRegistry m_dbProfileRegsitry = new DBProfileRegistry();
    private JDesktopPane m_desktop = null;
    private JTabbedPane m_tabbedPane = null;
    /**
     * Baseline for change detection: the config last loaded or saved, or the state built at the
     * end of the constructor. X_hasWorkspaceConfigChanged compares its text with the current
     * state.
     */
    private SimpleXMLConfig m_currWrkspaceConfig = null;
    /**
     * Null until a workspace is saved or loaded. When null, Save asks for a file and the Save menu
     * item is disabled.
     */
    private File m_currWrkSpaceFile = null;
    /**
     * Selects which container removeAllDatasources empties.
     */
    private boolean m_useTabbedPanes = true;
    private JMenu m_fileMenu = null;
	/**
	 * Popup for the sheet tabs. Its "tab" client property carries the clicked tab index to
	 * actionPerformed.
	 */
	protected JPopupMenu m_tabbedPanePopup = null;
    private AbstractAction m_saveWrkSpaceAct = null;
    private JMenuItem m_miSaveWrkSpace = null;
    /**
     * Recent workspace files, taken from the application config's MRU_LIST property; saves and
     * loads add to it and failed loads remove from it.
     */
    private MostRecentlyUsedFiles m_mru = null;
    /**
     * Quick-chart frames that are currently open; each frame removes itself from the list when it
     * is closed.
     */
    private final ArrayList m_quickChartFrames = new ArrayList();

    static {
        // Sets the profile path to a .ghViewer folder in the user's home directory before the
        // window or any config is created.
        GeneralUtils.setProfilePath(new File(System.getProperty("user.home"),".ghViewer"));
        // The main window defaults to 800 by 600 pixels.
        s_mainWindow = new GHJFrame("GHViewer", TITLE) {
            protected int getDefaultWidth()
            {
                return 800;
            }
            protected int getDefaultHeight()
            {
                return 600;
            }
        };
        s_mainWindow.setIconImage(ImageLoader.APP_LOGO);
        // With DO_NOTHING_ON_CLOSE, closing goes only through the constructor's window listener
        // and X_exit, so Cancel on the save prompt keeps the window open.
        s_mainWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE );
    }

    /**
     * Builds the client into the main window: the sheets' tabs above a status bar, and the File
     * menu. The workspace it starts with is the empty one, so closing at once asks nothing. The
     * window is shown by the caller.
     */
    public GHViewerClient() throws IOException
    {
        INSTANCE = this;
        m_serverConnMgr = new ServerConnectionMgr(true);
        // ApplicationConfig.CFG must exist before the MRU list is read on the next line and before
        // any File menu action uses it.
        ApplicationConfig.CFG = new ApplicationConfig(s_mainWindow, "Application Config", true);
        m_mru = (MostRecentlyUsedFiles)ApplicationConfig.CFG.getObjectProperty(ApplicationConfig.MRU_LIST);
        m_datasetMgr = new ViewerComponentSourceFactory(s_mainWindow);
        // With this selector installed, the factory's requests to create, edit or remove
        // components come back to CustomComponentSelector.
        m_datasetMgr.setComponentSelector(new CustomComponentSelector());

        m_tabbedPane = new JTabbedPane();
        m_tabbedPanePopup = new JPopupMenu();
        X_addPopupItem("Insert Sheet", "INSERT");
        X_addPopupItem("Rename Sheet", "RENAME");
        X_addPopupItem("Delete Sheet", "DELETE");
        // A popup trigger over a tab stores that tab's index and then shows the menu. A trigger
        // off any tab gives index -1 and shows nothing, so actionPerformed reads an index that was
        // valid when the menu opened.
        m_tabbedPane.addMouseListener(new PopupAdapter()
        {
            protected void popupPressed(MouseEvent e)
            {
                int tab = m_tabbedPane.indexAtLocation(e.getX(), e.getY());
                if (tab >= 0)
                {
                    m_tabbedPanePopup.putClientProperty("tab", Integer.valueOf(tab));
                    m_tabbedPanePopup.show(m_tabbedPane, e.getX(), e.getY());
                }
            }
        });
        s_statusBar = new JStatusBar();
        // The status label keeps the height of one line of text, even when its text is empty.
        JLabel status = (JLabel)s_statusBar.getMainBlock().getComponent();
        status.setPreferredSize(new Dimension(0, status.getPreferredSize().height));
        s_mainWindow.getContentPane().add(m_tabbedPane, BorderLayout.CENTER);
        s_mainWindow.getContentPane().add(s_statusBar, BorderLayout.SOUTH);
        s_mainWindow.setJMenuBar(X_createMenuBar());
        s_mainWindow.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                X_exit();
            }
        });
        // Built last because saveState reads the profile registry, the factory and the tabbed
        // pane, all of which exist by this point.
        m_currWrkspaceConfig = X_workspaceConfig();
    }

    /**
     * Starts the client and shows its window on the Swing event thread.
     */
    public static void main(String[] args)
    {
        SwingUtilities.invokeLater(() ->
        {
            try
            {
                new GHViewerClient();
                s_mainWindow.setVisible(true);
            }
            catch (IOException e)
            {
                // An IOException from the constructor ends the program with status 1 before the
                // window is ever shown.
                LOG.log(Level.SEVERE, "Failed to start the server connection manager", e);
                System.exit(1);
            }
        });
    }

    /**
     * Each popup item sends its action command (INSERT, RENAME or DELETE) to this class's
     * actionPerformed.
     */
    private void X_addPopupItem(String label, String command)
    {
        JMenuItem mi = new JMenuItem(label);
        mi.setActionCommand(command);
        mi.addActionListener(this);
        m_tabbedPanePopup.add(mi);
    }

    /**
     * The File menu: workspace items, the two configuration screens, the recent files (kept by
     * FileMenuMRUUpdater between the second separator and Exit) and Exit, which stays last.
     */
    private JMenuBar X_createMenuBar()
    {
        m_fileMenu = new JMenu("File");
        m_fileMenu.setMnemonic('F');
        // Offers to save unsaved changes first. Cancel there, or on the chooser, leaves the
        // current workspace untouched.
        X_addFileItem("Open Workspace...", e ->
        {
            if (X_saveChangesCancelled())
            {
                return;
            }
            File file = X_chooseWorkspaceFile(true);
            if (file != null)
            {
                X_loadWorkspaceConfig(file.getPath());
            }
        });
        // Kept in fields so that FileMenuMRUUpdater can enable or disable the Save item each time
        // the menu opens.
        m_saveWrkSpaceAct = new AbstractAction("Save Workspace")
        {
            public void actionPerformed(ActionEvent e)
            {
                X_saveCurrentWorkspace();
            }
        };
        m_miSaveWrkSpace = m_fileMenu.add(m_saveWrkSpaceAct);
        // Always asks for a file, even when a current workspace file exists.
        X_addFileItem("Save Workspace As...", e ->
        {
            File file = X_chooseWorkspaceFile(false);
            if (file != null)
            {
                X_saveWorkspace(file);
            }
        });
        m_fileMenu.addSeparator();
        X_addFileItem("Application Config...", e -> ApplicationConfig.CFG.setVisible(true));
        X_addFileItem("Server Plug-in Manager...", e -> X_openServerConfig());
        m_fileMenu.addSeparator();
        // The item count here is the index just after the second separator, where recent files are
        // inserted. With the seven entries above (three items, a separator, two items, a
        // separator) it is 7.
        new FileMenuMRUUpdater(m_fileMenu.getMenuComponentCount());
        // Exit is added after the updater records its index, so it sits at that index until recent
        // files are inserted in front of it.
        X_addFileItem("Exit", e -> X_exit());

        JMenuBar bar = new JMenuBar();
        bar.add(m_fileMenu);
        return bar;
    }

    private void X_addFileItem(String label, ActionListener listener)
    {
        JMenuItem mi = new JMenuItem(label);
        mi.addActionListener(listener);
        m_fileMenu.add(mi);
    }

    /**
     * Returns null when the user cancels.
     */
    private File X_chooseWorkspaceFile(boolean open)
    {
        // The chooser starts in the folder of the current workspace file, or in the user's home
        // directory when there is none.
        File dir = (m_currWrkSpaceFile != null) ? m_currWrkSpaceFile.getAbsoluteFile().getParentFile()
                                                : new File(System.getProperty("user.home"));
        GHFileChooser chooser = new GHFileChooser(dir, "gvw", "GH Viewer workspace files");
        int choice = open ? chooser.showOpenDialog(s_mainWindow) : chooser.showSaveDialog(s_mainWindow);
        return (choice == JFileChooser.APPROVE_OPTION) ? chooser.getSelectedFile() : null;
    }

    /**
     * The current state as a version-2 workspace.
     */
    private SimpleXMLConfig X_workspaceConfig()
    {
        // Only the current state is serialised here; nothing is read from disk.
        SimpleXMLConfig cfg = new SimpleXMLConfig("GHViewer_Workspace_Config");
        cfg.set(CONFIG_VERSION, CONFIG_VERSION_2);
        // saveState adds the profile, dataset and sheet sections beneath the version value.
        saveState(cfg);
        return cfg;
    }

    /**
     * Saves to the current workspace file, or to one the user chooses when there is none. False
     * when no file is chosen or the save fails.
     */
    private boolean X_saveCurrentWorkspace()
    {
        File file = (m_currWrkSpaceFile != null) ? m_currWrkSpaceFile : X_chooseWorkspaceFile(false);
        // Short-circuits, so no save is attempted when the chooser is cancelled.
        return file != null && X_saveWorkspace(file);
    }

    /**
     * Writes the current workspace to the file, which then becomes the current workspace and
     * heads the recent files. A failure is shown to the user and false is returned.
     */
    private boolean X_saveWorkspace(File file)
    {
        SimpleXMLConfig cfg = X_workspaceConfig();
        try
        {
            cfg.saveToFile(file.getPath());
        }
        catch (IOException e)
        {
            JOptionPane.showMessageDialog(s_mainWindow, "The workspace could not be saved to " + file + "\n" + e.getMessage(),
                "Failed to save file!", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // Only a successful write replaces the baseline, so after a failed save the same changes
        // still count as unsaved.
        X_setCurrentWorkspace(cfg, file.getPath());
        return true;
    }

    /**
     * The config and its file become the current workspace, which heads the recent files and
     * names the window.
     */
    private void X_setCurrentWorkspace(SimpleXMLConfig cfg, String file)
    {
        m_currWrkspaceConfig = cfg;
        m_currWrkSpaceFile = new File(file);
        m_mru.addToMRUList(file);
        // For a file named plant.gvw the title becomes "plant.gvw - GH Viewer".
        s_mainWindow.setTitle(m_currWrkSpaceFile.getName() + " - " + TITLE);
    }

    /**
     * The Server Plugin Manager works on a database profile, so without one the user is sent to
     * the profile tab instead.
     */
    private void X_openServerConfig()
    {
        if (m_dbProfileRegsitry.getNumberProfiles() == 0)
        {
            JOptionPane.showMessageDialog(s_mainWindow, "Need to create Database Profile before managing server plug-ins.",
                "No DB connection pool", JOptionPane.ERROR_MESSAGE);
            ApplicationConfig.CFG.setVisible(ApplicationConfig.DB_PROFILE_TAB);
            return;
        }
        new ServerConfig(s_mainWindow, m_dbProfileRegsitry);
    }

    /**
     * Offers to save a changed workspace (Cancel keeps the client running), then closes the
     * server connections and the profiles and ends the program.
     */
    private void X_exit()
    {
        if (X_saveChangesCancelled())
        {
            return;
        }
        // Connections are shut down and every registered profile is closed before the window is
        // disposed and the program exits with status 0.
        m_serverConnMgr.shutdown();
        for (DBProfile profile : m_dbProfileRegsitry.getProfiles().values())
        {
            profile.close();
        }
        s_mainWindow.dispose();
        System.exit(0);
    }

    /**
     * Shows a component in its own frame owned by the main window. When that frame closes, the
     * component is returned through the factory's selector, using the source stored under the
     * wizard context's DATASET_ID, so the selector can drop the source once it is unused.
     */
    public void displayQuickChart(String title, final WizardContext wc, final ObjectFactoryMgr mgr, final Component comp)
    {
    	final GHJFrame fr = new GHJFrame("Chart", title, s_mainWindow);
    	// DISPOSE_ON_CLOSE is what makes windowClosed fire; without it the cleanup listener below
    	// would never run.
    	fr.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    	fr.setIconImage(s_mainWindow.getIconImage());

    	fr.addWindowListener(new WindowAdapter() {
    		@Override
			public void windowClosed(WindowEvent e) {
    			String datasetId = (String)wc.getAttribute("DATASET_ID");
    			ComponentSource src = (ComponentSource)mgr.getComponentSources().get(datasetId);
    			ComponentSelector sel = mgr.getComponentSelector();
    			sel.removeComponent(src, comp);
    			// Removing the frame here keeps m_quickChartFrames limited to the frames that are
    			// still open.
    			m_quickChartFrames.remove(fr);
    		}
    	});

    	JPanel panel = new JPanel(new BorderLayout());
    	panel.add(comp);

    	fr.getContentPane().add(panel);
    	fr.setVisible(true);
    	m_quickChartFrames.add(fr);
    }

    public UserEventMgr getUserEventMgr() {
        return m_eventMgr;
    }

    public ObjectFactoryMgr getObjectFactoryMgr() {
        return m_datasetMgr;
    }

    /**
     * Returns null when no profile is registered under the given id; otherwise returns that
     * profile's plugin instances.
     */
    public DBPluginInstancesDetails getPlugins(String databaseId) {
        DBProfile profile = m_dbProfileRegsitry.getProfile(databaseId);
        if (profile == null) {
            return null;
        }
        return profile.getPluginInstances();
    }

    public ServerConnectionMgr getServerConnectionMgr() {
        return m_serverConnMgr;
    }


    public DBProfileRegistry getDbProfileRegistry() {
        return this.m_dbProfileRegsitry;
    }

    public IViewerDbConnectionPool getDbConnectionPool(String databaseId) {
        return m_dbProfileRegsitry.getDbPool(databaseId);
    }

    /**
     * Loads and restores a workspace file behind a wait cursor and a status message. On a
     * GHException the message is shown, the file is dropped from the recent list and false is
     * returned. The finally block resets the cursor and clears the status text in both outcomes.
     */
    private boolean X_loadWorkspaceConfig(String file) {
        updateStatusBar("Loading workspace...");
        s_mainWindow.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        SimpleXMLConfig cfg = new SimpleXMLConfig();
        try {
        	LOG.log(Level.INFO,"Loading workspace file: " + file);
            cfg.loadFromFile(file);
            // restoreState clears the current sheets and sources before it reads anything from
            // cfg.
            restoreState(cfg);
            // Reached only after restoreState succeeds, so a failed load never becomes the
            // baseline or enters the recent list.
            X_setCurrentWorkspace(cfg, file);
        }
        catch(GHException e1) {
            displayBadConfigDialogue(file, e1.getMessage());
            m_mru.removeMRUFile(file);
            return false;
        }
        finally {
            s_mainWindow.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            updateStatusBar("");
        }
        return true;
    }

    /**
     * Handles the three sheet-popup commands. The target tab is the index popupPressed stored in
     * the popup's "tab" client property.
     */
    public void actionPerformed(ActionEvent e) {
        int tab = ((Integer)m_tabbedPanePopup.getClientProperty("tab")).intValue();
        if (e.getActionCommand().equals("DELETE")){
            int choice = JOptionPane.showConfirmDialog(s_mainWindow, "Confirm the deletion of tab " + m_tabbedPane.getTitleAt(tab),
                                                "Confirm tab deletion", JOptionPane.YES_NO_OPTION);
            if (choice != JOptionPane.YES_OPTION) {
                return;
            }
            
            ((MultiWaySplitPane)m_tabbedPane.getComponentAt(tab)).returnObjects();
            
            m_tabbedPane.removeTabAt(tab);
        }
        else if (e.getActionCommand().equals("RENAME")) {
            String val = JOptionPane.showInputDialog(s_mainWindow, "Enter new tab name", m_tabbedPane.getTitleAt(tab));
            // Cancelling the dialog (null) or entering only blanks keeps the old title.
            if (val != null && val.trim().length() != 0) {
                m_tabbedPane.setTitleAt(tab, val);
            }
        }
        else if (e.getActionCommand().equals("INSERT")) {
            // Inserts a new, empty sheet at the clicked index, which moves the clicked tab one
            // place to the right.
            X_newTab(null,null,tab);
        }
    }

    /**
     * Returns true for Cancel, or when Yes does not end in a save, which tells the caller to
     * abort. Yes saves first, and No returns false. Closing the dialog returns CLOSED_OPTION,
     * which is also treated as proceed.
     */
    private boolean X_promptToSaveCurrentWorkspace() {
        int response = JOptionPane.showConfirmDialog(s_mainWindow,"Would you like to save workspace changes?",
            "Save changes",JOptionPane.YES_NO_CANCEL_OPTION);
        if (response == JOptionPane.YES_OPTION) {
            return !X_saveCurrentWorkspace();
        }
        else if(response == JOptionPane.CANCEL_OPTION) {
            return true;
        }
        return false;
    }

    /**
     * True when the workspace has unsaved changes and the user cancels the offer to save them.
     */
    private boolean X_saveChangesCancelled()
    {
        // Short-circuits, so the user is prompted only when the workspace has actually changed.
        return X_hasWorkspaceConfigChanged() != null && X_promptToSaveCurrentWorkspace();
    }

    protected void updateStatusBar(String text) {
        JLabel lbl = (JLabel)s_statusBar.getMainBlock().getComponent();
        lbl.setText(text);
    }

    /**
     * Builds the current state as a config and compares its serialised text with the baseline's
     * text. It returns null when the two are identical and the new config otherwise, so any
     * textual difference counts, including a renamed or reordered sheet.
     */
    private SimpleXMLConfig X_hasWorkspaceConfigChanged() {
        SimpleXMLConfig cfg = X_workspaceConfig();
        StringBuffer oldCfg = null;
        StringBuffer newCfg = null;
        oldCfg = m_currWrkspaceConfig.saveToStringBuffer();
        newCfg = cfg.saveToStringBuffer();
        if (oldCfg.toString().equals(newCfg.toString())) {
            return null;
        }
        return cfg;
    }

    public void displayBadConfigDialogue(String fileName,String errMsg) {

        String dialogueText = "The config file " + fileName + " could not be loaded\n"
            + errMsg;
        JOptionPane.showMessageDialog(s_mainWindow, dialogueText,"Failed to load file!",JOptionPane.WARNING_MESSAGE);
    }

	/**
	 * Adds a sheet, but does nothing unless ApplicationConfig reports a licence. With no config
	 * the title is always "New Sheet", whatever title was passed. With a config, the pane is first
	 * given the tabbed pane's current size and then its state is restored. A ConfigException is
	 * printed, and the sheet is still added.
	 */
	private void X_newTab(Config mspCfg, String tabTitle, int idx)
	{
        if(!ApplicationConfig.isLicenced())
        {
            return;
        }
        MultiWaySplitPane msp = new MultiWaySplitPane(m_datasetMgr, 1, false);

        if (mspCfg == null) {
            tabTitle = "New Sheet";
        }
        else {
            try {
                msp.setSize(m_tabbedPane.getSize());
                msp.restoreState(mspCfg);
            }
            catch (ConfigException e) {
                e.printStackTrace();
            }
        }

        // A negative index appends the sheet; any other index inserts it at that position. The new
        // sheet is then selected.
        if(idx < 0)
        {
        	m_tabbedPane.addTab(tabTitle, msp);
        }
        else
        {
        	m_tabbedPane.insertTab(tabTitle, null, msp, null, idx);
        }

        m_tabbedPane.setSelectedComponent(msp);
	}

    /**
     * Writes the three version-2 sections: referenced profiles, then datasets, then sheets.
     * loadFromConfigVersion2 reads them back in the same order.
     */
    public Config saveState(Config p_config)
    {
        Config referencedProfiles = p_config.createNew(CONFIG_V2_REFERENCED_PROFILES);
        m_dbProfileRegsitry.getConfigForWorkspace(referencedProfiles);
        p_config.addChild(referencedProfiles);

        Config datasets = p_config.createNew(CONFIG_DATASETS);
        m_datasetMgr.saveState(datasets);
        p_config.addChild(datasets);

        Config tabbedPanesCfg = p_config.createNew(CONFIG_TABBED_PANES);
        saveTabbedPanesState(tabbedPanesCfg);
        p_config.addChild(tabbedPanesCfg);

        return p_config;
    }

    /**
     * Turns each child element into an appended sheet. The title comes from its "name" value
     * (empty when absent) and the layout from its MultiWaySplitPane child. A null section adds no
     * sheets.
     */
    protected void restoreTabbedPanesState(Config p_config)
    {
        if (p_config == null) {
            return;
        }
        Iterator it = p_config.getChildren_iterator();
        while (it.hasNext()) {
            Config cfg = (Config)it.next();
            X_newTab(cfg.getChild("MultiWaySplitPane"),
                    cfg.getString("name", ""), -1);
        }
    }


    /**
     * Writes one "Display" element per tab, in tab order, each holding the tab title and a child
     * element with that pane's saved state.
     */
    protected void saveTabbedPanesState(Config p_config)
    {
        int tabCount = m_tabbedPane.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            Config cfg = p_config.createNew();
            cfg.setName("Display");
            cfg.set("name", m_tabbedPane.getTitleAt(i));
            MultiWaySplitPane msp = (MultiWaySplitPane)m_tabbedPane.getComponentAt(i);

            Config mspCfg = cfg.createNew();
            msp.saveState(mspCfg);
            cfg.addChild(mspCfg);
            p_config.addChild(cfg);
        }
    }

    /**
     * Empties the sheet container first, then removes all of the factory's component sources, then
     * resets the datastores in the profile registry.
     */
    protected void removeAllDatasources()
    {
       if(m_useTabbedPanes) {
           m_tabbedPane.removeAll();
       }
       else {
           m_desktop.removeAll();
       }

        m_datasetMgr.removeAllComponentSources();
        LOG.log(Level.FINE,"Removed all the component sources");
        m_dbProfileRegsitry.resetDatastores();
    }

    /**
     * Everything is cleared before the version is read. A config with no version is loaded as
     * version 1. Any version other than 1 or 2 leaves the client cleared, loads nothing and throws
     * no exception.
     */
    public void restoreState(Config p_config) throws ConfigException
    {
        removeAllDatasources();
        int version = p_config.getInt(CONFIG_VERSION, CONFIG_VERSION_1);
        switch (version) {
            case CONFIG_VERSION_1 :
                loadFromConfigVersion1(p_config);
                break;
            case CONFIG_VERSION_2 :
                loadFromConfigVersion2(p_config);
                break;
        }
    }

    /**
     * All four version-1 elements are checked before the registry is touched, so a missing one
     * throws before any profile, dataset or sheet is restored.
     */
    private void loadFromConfigVersion1(Config p_config) throws ConfigException {

        Config dataCfg = p_config.getChild(CONFIG_V1_APPLICATION_DATA_STORAGE);
        if (dataCfg == null) {
            throw new ConfigException("Failed to retrieve element: " + CONFIG_V1_APPLICATION_DATA_STORAGE
            + ", from workspace configuration version " + CONFIG_VERSION_1);
        }
        Config dataStoresCfg = dataCfg.getChild(CONFIG_V1_DATASTORES);
        if (dataStoresCfg == null) {
            throw new ConfigException("Failed to retrieve element: " + CONFIG_V1_DATASTORES
            + ", from workspace configuration version " + CONFIG_VERSION_1);
        }
        Config datasetsCfg = dataCfg.getChild(CONFIG_DATASETS);
        if (datasetsCfg == null) {
            throw new ConfigException("Failed to retrieve element: " + CONFIG_DATASETS
            + ", from workspace configuration version " + CONFIG_VERSION_1);
        }
        Config panesConfig = dataCfg.getChild(CONFIG_TABBED_PANES);
        if (panesConfig == null) {
            throw new ConfigException("Failed to retrieve element: " + CONFIG_TABBED_PANES
            + ", from workspace configuration version " + CONFIG_VERSION_1);
        }
        // Profiles are restored first, then the datasets, then the sheets.
        m_dbProfileRegsitry.initialiseFromWorkspaceConfigV1(dataStoresCfg);
        m_datasetMgr.restoreState(datasetsCfg);
        restoreTabbedPanesState(panesConfig);
    }

    /**
     * Fetches all three version-2 sections and checks each one before restoring anything, so a
     * missing section throws with nothing restored.
     */
    private void loadFromConfigVersion2(Config p_config) throws ConfigException {
        Config profileCfg = p_config.getChild(CONFIG_V2_REFERENCED_PROFILES);
        Config datasetCfg = p_config.getChild(CONFIG_DATASETS);
        Config panesCfg = p_config.getChild(CONFIG_TABBED_PANES);
        if (profileCfg == null) {
            throw new ConfigException("Failed to retrieve element: " + CONFIG_V2_REFERENCED_PROFILES
            + ", from workspace configuration version " + CONFIG_VERSION_2);
        }
        if (datasetCfg == null) {
            throw new ConfigException("Failed to retrieve element: " + CONFIG_DATASETS
            + ", from workspace configuration version " + CONFIG_VERSION_2);
        }
        if (panesCfg == null) {
            throw new ConfigException("Failed to retrieve element: " + CONFIG_TABBED_PANES
            + ", from workspace configuration version " + CONFIG_VERSION_2);
        }
        m_dbProfileRegsitry.initialiseFromWorkspaceConfig(profileCfg);
        m_datasetMgr.restoreState(datasetCfg);
        restoreTabbedPanesState(panesCfg);
    }

    /**
     * Connects the split panes to the wizard. It creates, edits and removes components, and keeps
     * the factory's set of component sources in step with them.
     */
    public class CustomComponentSelector implements ComponentSelector
    {
        /**
         * Runs the component wizard for a pane slot. With no database profile, the user is sent to
         * the profile tab and false is returned. A completed wizard returns true after
         * processChoices, even when no component came of it. Cancel or an exception returns false,
         * and an exception is also shown and logged.
         */
        public boolean createComponent(final CreatableObject obj)
        {
            if(m_dbProfileRegsitry.getNumberProfiles() == 0)
            {
                String err = "Need to create Database Profile before creating components.";
                JOptionPane.showMessageDialog(s_mainWindow, err, "No DB connection pool", JOptionPane.ERROR_MESSAGE);
                ApplicationConfig.CFG.setVisible(ApplicationConfig.DB_PROFILE_TAB);
                return false;
            }

            WizardContext wc = new WizardContext();
            wc.setAttribute("OBJ_FACTORY_MGR", m_datasetMgr);
            wc.setAttribute("DB_PROFILE_REGISTRY",m_dbProfileRegsitry);

            ComponentWizard c = new ComponentWizard(s_mainWindow, wc);
            c.setLocationRelativeTo(s_mainWindow);
            c.setVisible(true);
            try
            {
                if(!c.wasCancelled())
                {
                    processChoices(wc, obj);
                    return true;
                }
            }
            catch(Exception e)
            {
                String err = "The following error was encountered:\n" + e.getMessage();
                JOptionPane.showMessageDialog(s_mainWindow, err, "Error encountered", JOptionPane.ERROR_MESSAGE);
                LOG.log(Level.SEVERE, "Failed to create component", e);
            }
            return false;
        }

        /**
         * Used to create a component in the workspace
         * @param wc wizard context
         * @return Component created
         */
        public Component createComponent(WizardContext wc)
        {
            try
            {
                // processChoices returns a "name -> type" string naming the new source and the
                // kind of component to create from it.
                String ch = processChoices(wc, null);
                if(ch == null)
                {
                    return null;
                }
                // The limit of 2 splits only at the first separator. For example, "Dataset1 ->
                // Time based scatter graph/chart" gives "Dataset1" and "Time based scatter
                // graph/chart". The first part is then used as the key into the factory's sources.
                String choice[] = ch.split(" -> ", 2);
                ComponentSource cs = (ComponentSource)m_datasetMgr.getComponentSources().get(choice[0]);
                return cs.createObject(choice[1], null);
            }
            catch(Exception e)
            {
                String err = "The following error was encountered:\n" + e.getMessage();
                JOptionPane.showMessageDialog(s_mainWindow, err, "Error encountered", JOptionPane.ERROR_MESSAGE);
                LOG.log(Level.SEVERE, "Failed to create component", e);
                return null;
            }
        }

        /**
         * Dispatches on CHOSEN_COMPONENT. Each branch builds a source from the wizard context,
         * registers it with the factory and passes it to X_setComponent. It returns "name ->
         * type", or null when nothing was chosen, the choice is unknown, a permission error
         * occurred, or a chart is being built on a thread.
         */
        protected String processChoices(final WizardContext wc, final CreatableObject obj)
        throws SocketError, ClassNotFoundException, SQLException, InvalidTimeRange,
            SQLError, GeneralApplicationError, ConfigException
        {
            String chosen = (String)wc.getAttribute("CHOSEN_COMPONENT");
            String name = (String)wc.getAttribute("COMPONENT_NAME");
            if(chosen == null)
            {
                return null;
            }
            if(chosen.equals("Chart"))
            {
                if(obj == null)
                {
                    // With no target object, the chart source is built on the calling thread and
                    // its name is returned for the caller to create the component.
                    TimeBasedDataset tds = new TimeBasedDataset(wc, GHViewerClient.this);
                    m_datasetMgr.addComponentSource(tds);
                    return tds.getName() + " -> " + "Time based scatter graph/chart";
                }
                // Creating the TimeBasedDataset runs SQL, so it is done on a separate thread;
                // X_setComponent then hands the component over on the Swing thread.
                else
                {
                    // The object is marked delayed before the thread starts, since its component
                    // arrives only once the thread calls X_setComponent.
                    obj.setDelayed(true);

                    Runnable rn = new Runnable()
                    {
                        public void run()
                        {
                            try
                            {

                                TimeBasedDataset tds = new TimeBasedDataset(wc, GHViewerClient.this);
                                m_datasetMgr.addComponentSource(tds);
                                X_setComponent(obj, tds, "Time based scatter graph/chart");
                            }
                            catch(final Exception e)
                            {
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        String err = "The following error was encountered:\n" + e.getMessage();
                                        JOptionPane.showMessageDialog(s_mainWindow, err, "Error encountered", JOptionPane.ERROR_MESSAGE);
                                    }
                                });
                                // On failure the waiting object is still sent a null component, so
                                // it is not left without an answer.
                                X_setComponent(obj, null, "Time based scatter graph/chart");
                            }
                        }
                    };
                    Thread td = new Thread(rn, "Delayed dataset/chart creator");
                    td.start();
                }
            }
            else if(chosen.equals("MRV Table"))
            {
                MRVItem mrvItem = (MRVItem)wc.getAttribute("MRV_ITEM");
                String dbId = (String)wc.getAttribute("DATABASE_ID");
                DBProfile profile = m_dbProfileRegsitry.getProfile(dbId);
                // The MRV store is tied to the chosen item's sub-source unique id and is started
                // with that database's pool before it is registered.
                MRVDataStore mrv = new MRVDataStore(name, mrvItem.ss.getUniqueId(), profile);
                mrv.start(getDbConnectionPool(dbId));
                m_datasetMgr.addComponentSource(mrv);
                X_setComponent(obj, mrv, "MRV Data Table");
                return name + " -> " + "MRV Data Table";

            }
            else if(chosen.equals("RV Summary Table"))
            {
                RVSummary rvSumm = new RVSummary(name);
                m_datasetMgr.addComponentSource(rvSumm);
                X_setComponent(obj, rvSumm, "RV Summary Component");
                return name + " -> " + "RV Summary Component";
            }
            else if(chosen.equals("EMS Server Summary"))
            {
                EMSServerSummary emsSumm = new EMSServerSummary(name);
                m_datasetMgr.addComponentSource(emsSumm);
                X_setComponent(obj, emsSumm, "EMS Server Summary");
                return name + " -> " + "EMS Server Summary";
            }
            else if(chosen.equals("Raw Data Table"))
            {
                String dbId = (String)wc.getAttribute("DATABASE_ID");
                SubSourceId ssId = (SubSourceId)wc.getAttribute("SUBSOURCE_ID");
                // The raw data table reads from the datastore of the profile chosen in the wizard.
                DataStore dStore = m_dbProfileRegsitry.getProfile(dbId).getDataStore();

                RawDataTable rd = new RawDataTable(name, ssId, dStore);
                m_datasetMgr.addComponentSource(rd);
                X_setComponent(obj, rd, "Raw Data Table");
                return name + " -> " + "Raw Data Table";
            }
            else if(chosen.equals("Alerts Table"))
            {
                try
                {
                    String dbId = (String)wc.getAttribute("DATABASE_ID");
                    AlertComponentSource acs = new AlertComponentSource(name, getDbConnectionPool(dbId));
                    m_datasetMgr.addComponentSource(acs);
                    X_setComponent(obj, acs, "Alerts Table");

                    return name + " -> " + "Alerts Table";
                }
                catch(DBPermissionException e)
                {
                    JOptionPane.showMessageDialog(s_mainWindow, e.getMessage(),
                                                "Database Permissions Required",JOptionPane.INFORMATION_MESSAGE);
                }
            }
            else if(chosen.equals(GHRulesEditor.RULES_EDITOR))
            {
                try
                {
                    String dbId = (String)wc.getAttribute("DATABASE_ID");
                    GHRulesEditor re = new GHRulesEditor(
                        name, getDbConnectionPool(dbId), m_dbProfileRegsitry.getServerInstance(dbId));
                    m_datasetMgr.addComponentSource(re);
                    X_setComponent(obj, re, GHRulesEditor.RULES_EDITOR);
                    return name + " -> " + GHRulesEditor.RULES_EDITOR;
                }
                catch(DBPermissionException e)
                {
                    JOptionPane.showMessageDialog(s_mainWindow, e.getMessage(),
                                                "Database Permissions Required",JOptionPane.INFORMATION_MESSAGE);
                }
            }
            else if(chosen.equals("Browser"))
            {
                String dbId = (String)wc.getAttribute("DATABASE_ID");
                Browser br = new Browser(name, getDbConnectionPool(dbId));
                m_datasetMgr.addComponentSource(br);
                X_setComponent(obj, br, "Browser");
                return name + " -> Browser";
            }
            else if(chosen.equals("EMS System View"))
            {
                String dbId = (String)wc.getAttribute("DATABASE_ID");
                EMSSystemView ems = new EMSSystemView(name, getDbConnectionPool(dbId));
                m_datasetMgr.addComponentSource(ems);
                X_setComponent(obj, ems, "EMS System View");
                return name + " -> " + "EMS" + " System View";
            }
            else if(chosen.equals("RVHI System View"))
            {
                String dbId = (String)wc.getAttribute("DATABASE_ID");
                RVSystemView rv = new RVSystemView(name, getDbConnectionPool(dbId));
                m_datasetMgr.addComponentSource(rv);
                X_setComponent(obj, rv, "RVHI System View");
                return name + " -> " + "RVHI" + " System View";
            }
            else if(chosen.equals("Top-N Bar Chart"))
            {
                // The bar chart source is started before it is registered and its component is
                // created.
                BarChartSource bcs = new BarChartSource(name, wc, GHViewerClient.this);
                bcs.start();
                m_datasetMgr.addComponentSource(bcs);
                X_setComponent(obj, bcs,"Top-N Bar Chart");
                return name + " -> " + "Top-N Bar Chart";
            }
            // Reached for an unknown choice and after a failed permission check.
            return null;
        }

        /**
         * Creates the component from the source and hands it to obj on the Swing event thread. It
         * runs directly when already on that thread and is queued otherwise. A null obj does
         * nothing. A null source, or an exception from createObject, gives obj a null component.
         */
        private void X_setComponent(final CreatableObject obj,final ComponentSource cs, final String id)
        {
            Runnable rn = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if(obj != null)
                        {
                            if(cs != null)
                            {
                                Component comp = cs.createObject(id, null);
                                obj.setComponent(comp, id, cs);
                            }
                            else
                            {
                                obj.setComponent(null, id, cs);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        obj.setComponent(null, id, cs);
                    }

                }
            };

            if(SwingUtilities.isEventDispatchThread())
            {
                rn.run();
            }
            else
            {
                SwingUtilities.invokeLater(rn);
            }
        }

        /**
         * Returns the component to its source and removes the source from the factory once its
         * created list is empty. For a time-based dataset the data view is unreserved just before
         * that removal. An MRV store is stopped on every removal, before its list is checked.
         */
        public void removeComponent(ComponentSource cs, Component comp)
        {
            cs.returnObject(null, comp);
            String type = cs.getType();
            if(type.equals("TimeBasedDataset"))
            {
                TimeBasedDataset tds = (TimeBasedDataset)cs;
                if(tds.getCreatedList().isEmpty())
                {
                    DataStore dStore = tds.getDataStore();
                    dStore.unreserveDataView(tds);
                    m_datasetMgr.removeComponentSource(tds);
                }
            }
            else if(type.equals("MRVDataset"))
            {
                MRVDataStore mrv = (MRVDataStore)cs;
                mrv.stop();
                if(mrv.getCreatedList().isEmpty())
                {
                    m_datasetMgr.removeComponentSource(mrv);
                }
            }
            else if(type.equals("EMSServerSummary"))
            {
                if(cs.getCreatedList().isEmpty())
                {
                    m_datasetMgr.removeComponentSource(cs);
                }
            }
            else if(cs.getCreatedList().isEmpty())
            {
                m_datasetMgr.removeComponentSource(cs);
            }
        }

        /**
         * Re-runs the wizard on a component whose creator is a GHViewerComponentSource; any other
         * creator gets an error message. Top-N and time-based sources are skipped when disabled;
         * otherwise they preload the wizard from their current settings under new, unique names.
         */
        public void editComponent(final CreatableObject obj)
        {
            ComponentSource cs = obj.getComponentCreator();
            if(cs instanceof GHViewerComponentSource)
            {
                GHViewerComponentSource ghvcs = (GHViewerComponentSource)cs;

                if(m_dbProfileRegsitry.getNumberProfiles() == 0)
                {
                    String err = "Need to create Database Profiles before creating components.";
                    JOptionPane.showMessageDialog(s_mainWindow, err, "No DB connection pool", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                WizardContext wc = new WizardContext();
                wc.setAttribute("OBJ_FACTORY_MGR", m_datasetMgr);
                wc.setAttribute("DB_PROFILE_REGISTRY",m_dbProfileRegsitry);

                if(cs.getType().equals("TopNChart"))
                {
                    BarChartSource bcs = (BarChartSource)cs;
                    if(bcs.isDisabled()) return;
                    wc.setAttribute("CHOSEN_COMPONENT", "Top-N Bar Chart");
                    // The edited chart gets a fresh name, so it does not collide with the source
                    // it replaces.
                    wc.setAttribute("COMPONENT_NAME", X_generateUniqueName("Top-N Bar Chart"));
                    bcs.getWizardContext(wc, GHViewerClient.this);
                }
                else if(cs.getType().equals("TimeBasedDataset"))
                {
                    TimeBasedDataset tds = (TimeBasedDataset)cs;
                    if(tds.isDisabled()) return;
                    wc.setAttribute("CHOSEN_COMPONENT", "Chart");
                    wc.setAttribute("COMPONENT_NAME", X_generateUniqueName("Chart"));
                    wc.setAttribute("DATASET_ID", X_getUniqueDatasetName());
                    tds.getWizardContext(wc, GHViewerClient.this);
                }

                ComponentWizard c = new ComponentWizard(s_mainWindow, ghvcs.getStartWizardPanel(), wc);
                c.setLocationRelativeTo(s_mainWindow);
                c.setVisible(true);
                try
                {
                    if(!c.wasCancelled())
                    {
                        if(cs.getType().equals("TimeBasedDataset"))
                        {
                            TimeBasedDataset tds = (TimeBasedDataset)cs;
                            DataStore dStore = tds.getDataStore();
                            // The old data view is unreserved before processChoices builds and
                            // reserves the replacement.
                            dStore.unreserveDataView(tds);
                        }
                        processChoices(wc, obj);
                    }
                }
                catch(Exception e)
                {
                    String err = "The following error was encountered:\n" + e.getMessage();
                    JOptionPane.showMessageDialog(s_mainWindow, err, "Error encountered", JOptionPane.ERROR_MESSAGE);
                }

            }
            else
            {
                JOptionPane.showMessageDialog(s_mainWindow, "The selected component cannot be edited!",
                    "Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * Returns "Dataset" plus the lowest number not already used as a source key. For keys
         * Dataset1 and Dataset2 it returns Dataset3; with only Dataset2 present it returns
         * Dataset1.
         */
        private String X_getUniqueDatasetName()
        {
            Set names = m_datasetMgr.getComponentSources().keySet();
            int i=1;
            while(names.contains("Dataset" + i))
            {
                i++;
            }
            return "Dataset" + i;
        }

        /**
         * Create a chart name which is unique in the Dashboard by
         * appending a number to the given name.
         * @param name chart name
         * @return chart name which is unique
         */
        private String X_generateUniqueName(String name)
        {
            // count is increased before each test, so the names tried are name1, name2 and so on.
            // If "Chart1" and "Chart2" exist as source names, the loop stops at 3 and "Chart3" is
            // returned.
            int count = 0;
            while (X_datasetExists(name + (++count))) ;

            return name + (count);
        }

        /**
         * A linear scan comparing source names, not the map's keys.
         */
        private boolean X_datasetExists(String name)
        {
            Map mp = m_datasetMgr.getComponentSources();
            Iterator it = mp.values().iterator();
            while(it.hasNext())
            {
                ComponentSource cs = (ComponentSource)it.next();
                if(cs.getName().equals(name))
                {
                    return true;
                }
            }
            return false;
        }

    }// end of CustomComponentSelector

    /**
     * Rebuilds the recent-file part of the File menu, between the second separator and Exit, each
     * time the menu opens.
     */
    class FileMenuMRUUpdater implements MenuListener {
        /**
         * Index of the first recent-file entry, fixed when the menu is built.
         */
        private final int m_mruIdx;
        public FileMenuMRUUpdater(int mruIdx) {
            m_mruIdx = mruIdx;
            m_fileMenu.addMenuListener(this);
        }
        public void menuCanceled(MenuEvent e) {
        }
        public void menuDeselected(MenuEvent e) {
        }
        public void menuSelected(MenuEvent e) {
            // Without a licence the menu keeps the state it had the last time it was rebuilt.
            if(!ApplicationConfig.isLicenced()) {
                return;
            }
            // Save is enabled only for a current workspace file that can be written; otherwise the
            // user must use Save As.
            if(m_currWrkSpaceFile != null && m_currWrkSpaceFile.canWrite())
            {
                m_miSaveWrkSpace.setEnabled(true);
            }
            else
            {
                m_miSaveWrkSpace.setEnabled(false);
            }


            // The list is read fresh each time, so files added or removed since the menu last
            // opened show up.
            ArrayList newMRU = m_mru.getMRUList();
            X_removeMRUItems();

            int max = newMRU.size();
            for (int i=0;i<max;i++)
            {
                String full = (String)newMRU.get(i);
                // The path shown is shortened by FilePathnameFormatter with a limit of 35, and the
                // full path is kept as the tooltip.
                String disp = FilePathnameFormatter.format(full,35);
                JMenuItem mi = X_createMRUMenuItem(i+1, disp, full);
                mi.setToolTipText(full);
                // Inserting at count minus one places each file just before Exit, numbered from 1
                // in list order.
                m_fileMenu.insert(mi,m_fileMenu.getMenuComponentCount()-1);
            }
            if(max != 0)
            {
                // A separator between the last file and Exit is added only when the list has at
                // least one file.
                m_fileMenu.add(new JPopupMenu.Separator(),m_fileMenu.getMenuComponentCount()-1);
            }
        }

        /**
         * The item's label is its 1-based number followed by the shortened path. Choosing it
         * offers to save changes and then loads fullFile.
         */
        private JMenuItem X_createMRUMenuItem(int idx, String displayFile, final String fullFile) {
            AbstractAction act = new AbstractAction(idx + " " + displayFile) {
                public void actionPerformed(ActionEvent e) {
                    if (X_saveChangesCancelled()) {
                        return;
                    }
                    if (X_loadWorkspaceConfig(fullFile)) {
                        m_currWrkSpaceFile = new File(fullFile);
                    }
                }
            };
            return new JMenuItem(act);
        }

        /**
         * Removes the existing MRU file entries from the file menu
         * before they are added again.
         */
        private void X_removeMRUItems() {
            // Removes everything from the first recent-file index up to, but not including, Exit.
            // With the index at 7 and two files plus a separator shown, the menu has 11 entries,
            // so max is 10. Removing index 7 three times (i from 7 to 9) leaves Exit back at index
            // 7.
            int max = m_fileMenu.getMenuComponentCount()-1;
            for (int i=m_mruIdx;i<max;i++) {
                m_fileMenu.remove(m_mruIdx);
            }
        }
    }
}
