/*
 * Drives one started client through its main window, the database-profile dialogs and a workspace
 * save and reload, against a fresh test schema. The client is started once in the class setup, and
 * every test shares its static window, its instance and its profile registry, so the
 * name-ascending order is needed: t1 checks the window before anything has changed it, t2 adds and
 * edits a profile through the dialogs, and t3 and t4 store profiles directly and then restore
 * workspaces. Swing state is read and changed only inside invokeLater or invokeAndWait. An
 * invokeAndWait with an empty body waits until the events queued before it have run.
 */
package com.talnoro.ghviewer.client;

import static com.talnoro.ghviewer.SwingTestUtils.button;
import static com.talnoro.ghviewer.SwingTestUtils.find;
import static com.talnoro.ghviewer.SwingTestUtils.waitForWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.TestDB;
import com.talnoro.ghviewer.client.applicationconfig.ApplicationConfig;
import com.talnoro.ghviewer.client.applicationconfig.DBProfileEditDialog;
import com.talnoro.ghviewer.client.applicationconfig.DBProfileEditPanel;
import com.talnoro.ghviewer.client.applicationconfig.DBProfileRegistry;
import com.talnoro.ghviewer.client.applicationconfig.DBProfileSummaryPanel;
import com.talnoro.ghviewer.client.browser.Browser;
import com.talnoro.ghviewer.client.plotting.DatastoreView;
import com.talnoro.ghviewer.client.plotting.TimeSlipDetails;
import com.talnoro.ghviewer.plugins.test.TestDatasource;
import com.talnoro.ghviewer.server.GHViewerServer;
import com.talnoro.ghviewer.server.ServerHarness;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.multiwaysplitpane.ComponentSource;
import com.talnoro.multiwaysplitpane.MultiWaySplitPane;
import com.talnoro.multiwaysplitpane.ObjectFactoryMgr;
import com.talnoro.wizard.WizardContext;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The client's start, its profile dialog and its workspaces, on one client (run under a display).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GHViewerClientTest
{
    /**
     * Expected result of testProfileConnection when a profile connects.
     */
    private static final String SUCCESS = "The database connection was made successfully.";

    /**
     * Gives each test a new folder, removed after the test, to hold the workspace files written by
     * t3 and t4.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @BeforeClass
    public static void startClient() throws Exception
    {
        // The schema is reset before main runs, so the client starts with no rows from an earlier
        // run.
        TestDB.freshSchema();
        GHViewerClient.main(new String[0]);
        // Returns only after the events already queued, including any window building that main
        // posted, have run on the event thread.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    public void t1StartShowsMainWindowWithStatusBarAndFileMenu() throws Exception
    {
        SwingUtilities.invokeAndWait(() ->
        {
            assertTrue(GHViewerClient.s_mainWindow.isShowing());
            assertEquals("GH Viewer", GHViewerClient.s_mainWindow.getTitle());
            // Setting the status text and then validating gives the status bar its laid-out height
            // before the check that it is taller than 5 pixels.
            GHViewerClient.INSTANCE.updateStatusBar("");
            GHViewerClient.s_mainWindow.validate();
            assertTrue(GHViewerClient.s_statusBar.isShowing() && GHViewerClient.s_statusBar.getHeight() > 5);
            assertEquals(1, GHViewerClient.s_mainWindow.getJMenuBar().getMenuCount());
            JMenu file = GHViewerClient.s_mainWindow.getJMenuBar().getMenu(0);
            assertEquals("File", file.getText());
            List<String> items = new ArrayList<String>();
            // Separators are not JMenuItems, so each one is recorded as "-". The list then checks
            // the menu's separators as well as its item texts.
            for (Component c : file.getMenuComponents())
            {
                items.add(c instanceof JMenuItem ? ((JMenuItem)c).getText() : "-");
            }
            assertEquals(Arrays.asList("Open Workspace...", "Save Workspace", "Save Workspace As...", "-",
                "Application Config...", "Server Plug-in Manager...", "-", "Exit"), items);
        });
    }

    @Test
    public void t2ProfileMadeInProfilePanelConnects() throws Exception
    {
        // Waits until the server's test plug-in has written at least one row to test_main_ts,
        // because the load at the end of this test needs stored rows.
        GHViewerServer server = ServerHarness.startWithTestPlugin();
        TestDB.waitFor("a main row", () -> TestDB.count("select count(*) from test_main_ts") > 0);
        // The window is shown with invokeLater so this thread is not held if showing it blocks.
        // waitForWindow then finds it once it is open.
        SwingUtilities.invokeLater(() -> ApplicationConfig.CFG.setVisible(ApplicationConfig.DB_PROFILE_TAB));
        ApplicationConfig cfg = waitForWindow(ApplicationConfig.class);
        // The profile tab was asked for above, so the selected tab is the profile summary panel.
        DBProfileSummaryPanel panel = (DBProfileSummaryPanel)find(cfg, JTabbedPane.class).getSelectedComponent();

        SwingUtilities.invokeLater(() -> button(panel, "New").doClick());
        DBProfileEditDialog edit = waitForWindow(DBProfileEditDialog.class);
        DbConnectionPoolParameters params = TestDB.params("2");
        // The pool name becomes the profile's key in the registry, and every later lookup uses it.
        params.setPoolName("panelProfile");
        SwingUtilities.invokeAndWait(() ->
        {
            find(edit, DBProfileEditPanel.class).setParameters(params);
            button(edit, "OK").doClick();
        });
        // Lets the events queued by the OK click finish before the registry is read.
        SwingUtilities.invokeAndWait(() -> { });
        DBProfileRegistry registry = GHViewerClient.INSTANCE.getDbProfileRegistry();
        assertEquals(SUCCESS, registry.testProfileConnection("panelProfile"));

        // an edit: the profile's pool takes the new size
        SwingUtilities.invokeLater(() -> button(panel, "Edit").doClick());
        DBProfileEditDialog edit2 = waitForWindow(DBProfileEditDialog.class);
        SwingUtilities.invokeAndWait(() ->
        {
            DBProfileEditPanel editPanel = find(edit2, DBProfileEditPanel.class);
            // Starts from the parameters the dialog already holds, so only the maximum connection
            // count changes.
            DbConnectionPoolParameters changed = editPanel.getParameters();
            changed.setMaxConnections("1");
            editPanel.setParameters(changed);
            button(edit2, "OK").doClick();
        });
        SwingUtilities.invokeAndWait(() -> cfg.setVisible(false));

        // The registry's pool now reports a resolved maximum of 1, so the edit replaced the
        // parameters of the existing profile's pool.
        assertEquals(1, registry.getProfile("panelProfile").getDbPool().getParameters().getResolvedMaxConnections());
        assertEquals(SUCCESS, registry.testProfileConnection("panelProfile"));
        // the views made afterwards load the rows through the edited profile's data store
        DataStore store = registry.getProfile("panelProfile").getDataStore();
        // The counter key is the plug-in's class name followed by ".main".
        String main = TestDatasource.class.getName() + ".main";
        store.addAllCounters(main);
        // The load must find at least one row, which is why the test waited for test_main_ts to
        // fill.
        assertTrue(store.loadDBData(null, store.getDatasourceStore(main), 0, 0) > 0);
        ServerHarness.shutdown(server);
    }

    @Test
    public void t3WorkspaceSavedAndLoadedRestoresProfileAndComponents() throws Exception
    {
        GHViewerClient client = GHViewerClient.INSTANCE;
        // The profile is stored through the registry directly, without the dialogs that t2 used.
        DBProfileRegistry registry = client.getDbProfileRegistry();
        ObjectFactoryMgr mgr = client.getObjectFactoryMgr();
        DbConnectionPoolParameters params = TestDB.params("2");
        params.setPoolName("wsProfile");
        registry.storeProfile(params);
        // A reserved data view makes the workspace reference the profile.
        registry.getProfile("wsProfile").getDataStore().reserveDataView(X_emptyView());

        // The context holds what the component wizard would supply: the component type, the source
        // name and the profile id. The source it creates is later looked up as "Browser1".
        WizardContext wc = new WizardContext();
        wc.setAttribute("CHOSEN_COMPONENT", "Browser");
        wc.setAttribute("COMPONENT_NAME", "Browser1");
        wc.setAttribute("DATABASE_ID", "wsProfile");
        assertNotNull(((GHViewerClient.CustomComponentSelector)mgr.getComponentSelector()).createComponent(wc));
        // The sheet as X_newTab builds it, with the browser in its slot.
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                MultiWaySplitPane msp = new MultiWaySplitPane(mgr, 1, false);
                SimpleXMLConfig layout = new SimpleXMLConfig();
                // One slot whose source is Browser1, so the sheet references the browser
                // component.
                layout.setFromXMLString("<MultiWaySplitPane><Slot source=\"Browser1\" type=\"Browser\"/></MultiWaySplitPane>");
                msp.restoreState(layout);
                // Added as the tab "Sheet1", so the saved workspace has an Application_Display
                // entry for this sheet.
                find(GHViewerClient.s_mainWindow, JTabbedPane.class).addTab("Sheet1", msp);
            }
            catch (Exception e)
            {
                // Runnable cannot throw checked exceptions, so any failure is wrapped and reaches
                // the caller through invokeAndWait.
                throw new RuntimeException(e);
            }
        });

        File file = m_tmp.newFile("ws.gvw");
        // X_saveWorkspace is private, so it is called by reflection. It returns Boolean.TRUE here
        // and names the window after the file, as in "ws.gvw - GH Viewer".
        Method save = GHViewerClient.class.getDeclaredMethod("X_saveWorkspace", File.class);
        save.setAccessible(true);
        assertEquals(Boolean.TRUE, save.invoke(client, file));
        assertEquals("ws.gvw - GH Viewer", GHViewerClient.s_mainWindow.getTitle());
        // Removing the profile means the connection test below passes only if restoreState
        // rebuilds the profile from the workspace file.
        registry.removeProfile("wsProfile");

        SimpleXMLConfig cfg = new SimpleXMLConfig();
        cfg.loadFromFile(file.getPath());
        client.restoreState(cfg);

        assertEquals(SUCCESS, registry.testProfileConnection("wsProfile"));
        ComponentSource browser = (ComponentSource)mgr.getComponentSources().get("Browser1");
        assertEquals("Browser", browser.getType());
        // The first child of Application_Display is the saved "Sheet1" entry.
        Config display = cfg.getChild("Application_Display").getChildren().get(0);
        assertEquals("Sheet1", display.getString("name"));
        MultiWaySplitPane msp = new MultiWaySplitPane(mgr, 1, false);
        // Rebuilding the sheet from its saved layout asks the restored Browser1 source for a
        // component, so its created list holds exactly one entry.
        msp.restoreState(display.getChild("MultiWaySplitPane"));
        assertEquals(1, browser.getCreatedList().size());
    }

    @Test
    public void t4Version1WorkspaceLoads() throws Exception
    {
        GHViewerClient client = GHViewerClient.INSTANCE;
        // The profile must exist before the load, because the old-layout file refers to it only by
        // its databaseId.
        DbConnectionPoolParameters params = TestDB.params("2");
        params.setPoolName("v1Profile");
        client.getDbProfileRegistry().storeProfile(params);
        File file = m_tmp.newFile("v1.gvw");
        // An older layout written by hand, with Datastores and Datasets under
        // ApplicationDataStorage. restoreState must turn the Dataset into a Browser source named
        // OldBrowser that keeps its databaseId.
        Files.writeString(file.toPath(), "<GHViewer_Workspace_Config><ApplicationDataStorage>"
            + "<Datastores><Datastore databaseId=\"v1Profile\"/></Datastores>"
            + "<Datasets><Dataset type=\"Browser\" name=\"OldBrowser\" databaseId=\"v1Profile\"/></Datasets>"
            + "<Application_Display/></ApplicationDataStorage></GHViewer_Workspace_Config>");

        SimpleXMLConfig cfg = new SimpleXMLConfig();
        cfg.loadFromFile(file.getPath());
        client.restoreState(cfg);

        ComponentSource browser = (ComponentSource)client.getObjectFactoryMgr().getComponentSources().get("OldBrowser");
        assertEquals("v1Profile", ((Browser)browser).getDatabaseId());
    }

    /**
     * A view over no data, not real-time.
     */
    private static DatastoreView X_emptyView()
    {
        // A proxy that implements only what a reserved view is asked for. hashCode and equals use
        // identity so the view can sit in hash-based collections. The offset methods return empty
        // arrays, and real-time and sliding-window are off. A long-returning method gets 0,
        // because a null would fail when unboxed to a primitive. Every other method gets null.
        return (DatastoreView)Proxy.newProxyInstance(DatastoreView.class.getClassLoader(), new Class[] {DatastoreView.class},
            (proxy, method, args) -> switch (method.getName())
            {
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                case "getPrimaryOffsets", "getOffsets" -> new TimeSlipDetails[0];
                case "isRealTime", "isUseSlidingWindow" -> false;
                default -> method.getReturnType() == long.class ? Long.valueOf(0) : null;
            });
    }
}
