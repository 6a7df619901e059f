/*
 * Opens the virtual counter dialog for a Test datasource built from an inline plug-in config, adds
 * a row through its field editor panel, and drives the counter editor that this opens. An id of
 * "select" must bring up a refusal dialog and leave the editor open. An ordinary id must close the
 * editor. After OK on the main dialog, the saved virtual counter state must hold exactly that one
 * counter. All Swing work runs on the event thread, and the owner frame, the metadata connection
 * and the pool are always released in the finally block.
 */
package com.talnoro.ghviewer.client.serverconfig.virtualcounters;

import static com.talnoro.ghviewer.SwingTestUtils.button;
import static com.talnoro.ghviewer.SwingTestUtils.find;
import static com.talnoro.ghviewer.SwingTestUtils.waitForWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.Datasource;
import com.talnoro.ghviewer.DatasourceFactory;
import com.talnoro.ghviewer.Plugin;
import com.talnoro.ghviewer.PluginRegistry;
import com.talnoro.ghviewer.TestDB;
import com.talnoro.ghviewer.ViewerDbConnectionPool;
import com.talnoro.ghviewer.api.impl.DefaultExtensionRegistry;
import com.talnoro.ghviewer.utils.FieldEditorPanel;
import com.talnoro.jdbc.DbMetaData;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The virtual counter editor of the Test datasource, checked against the database's metadata (under
 * a display).
 */
public class VirtualCounterDialogTest
{
    @Test
    public void reservedWordAsIdIsRefused() throws Exception
    {
        ViewerDbConnectionPool pool = TestDB.pool("vcCheck");
        // The metadata holds a connection from the pool, which is why finally releases it before
        // the pool is closed.
        DbMetaData md = DbMetaData.createDbMetaData(pool);
        JFrame owner = new JFrame("owner");
        try
        {
            SimpleXMLConfig cfg = new SimpleXMLConfig();
            cfg.setFromXMLString("<PluginConfig><CoreConfig><TestDatasource name=\"TestDatasource\"/></CoreConfig></PluginConfig>");
            Datasource ds = X_testFactory().createTempDatasource(cfg);
            VirtualCounterDialog[] dlg = new VirtualCounterDialog[1];
            // invokeAndWait makes sure dlg[0] is set before any later lambda reads it; the
            // one-element array lets the lambda assign a value the test thread can see.
            SwingUtilities.invokeAndWait(() -> dlg[0] = new VirtualCounterDialog(owner, ds, new SimpleXMLConfig("VirtualCounters"), md));
            // Shown with invokeLater and then awaited, so the test thread never waits inside
            // setVisible.
            SwingUtilities.invokeLater(() -> dlg[0].setVisible(true));
            waitForWindow(VirtualCounterDialog.class);
            // Adding a row is what opens the VirtualCtrEditorDlg awaited on the next line.
            SwingUtilities.invokeLater(() -> find(dlg[0], FieldEditorPanel.class).addRow());
            VirtualCtrEditorDlg editor = waitForWindow(VirtualCtrEditorDlg.class);

            // "select" is an SQL reserved word, so the dialog checked against the database
            // metadata must refuse it as an id.
            X_enter(editor, "select");
            JDialog refusal = waitForWindow(JDialog.class, "Reseverd word not allowed for id");
            // The refusal is dismissed before the editor is checked, so the editor can be used
            // again for the second attempt.
            SwingUtilities.invokeAndWait(() -> refusal.dispose());
            SwingUtilities.invokeAndWait(() -> assertTrue("the editor stays open", editor.isShowing()));

            // The second attempt uses the same editor, with every other field already filled; only
            // the id changes.
            X_enter(editor, "twiceValue");
            TestDB.waitFor("the editor to close", () -> !editor.isShowing());
            // OK is clicked only after the editor has closed, so the new counter is already in the
            // dialog's state.
            SwingUtilities.invokeAndWait(() -> button(dlg[0], "OK").doClick());
            Config vc = dlg[0].saveVirtualCtrState();
            assertEquals(1, vc.getChildren().size());
            // The saved state is nested: one child under the root, and the counter is the first
            // child of that child.
            Config counter = vc.getChildren().get(0).getChildren().get(0);
            assertEquals("twiceValue", counter.getString("id"));
        }
        finally
        {
            SwingUtilities.invokeAndWait(() -> owner.dispose());
            md.releaseConnection();
            pool.close();
        }
    }

    /**
     * Searches the datasource-factory extensions for the one registered by "ghviewer.plugin.test"
     * and fails the test if it is absent.
     */
    private static DatasourceFactory X_testFactory() throws Exception
    {
        for (Plugin p : PluginRegistry.getInstance().getExtensions(DefaultExtensionRegistry.EP_DATASOURCE_FACTORY))
        {
            if (p.getUniqueIdentifier().equals("ghviewer.plugin.test"))
            {
                return (DatasourceFactory)p.getInstance(p.getExtension(DefaultExtensionRegistry.EP_DATASOURCE_FACTORY).getExtensionId());
            }
        }
        throw new AssertionError("no Test plug-in");
    }

    /** Fills the editor with the id and the other mandatory fields, then presses OK. */
    private static void X_enter(VirtualCtrEditorDlg editor, String id) throws Exception
    {
        SwingUtilities.invokeAndWait(() ->
        {
            editor.setValue("Id", id);
            editor.setValue("Name", "Twice the value");
            editor.setValue("Expression", "2 * value");
            editor.setValue("Description", "a virtual counter");
        });
        // The click is posted with invokeLater, so the caller goes on to wait for whatever window
        // the click opens or closes.
        SwingUtilities.invokeLater(() -> button(editor, "OK").doClick());
    }
}
