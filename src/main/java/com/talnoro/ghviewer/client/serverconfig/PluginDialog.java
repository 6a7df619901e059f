/*
 * Shows a dialog for editing one plugin's configuration and assembles the edited result. The
 * constructor normalises the incoming config with OldStyleConfigProcessor and splits it in two:
 * the part passed with flag true builds the datasource config panel, and the part passed with flag
 * false is kept as the virtual counter config. Every button is routed through actionPerformed by
 * its action command. Verification, the virtual counter editor and export all work from a fresh
 * tree built by savePluginState. After the dialog closes, wasCancelled tells whether the user
 * backed out.
 */
package com.talnoro.ghviewer.client.serverconfig;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.Datasource;
import com.talnoro.ghviewer.DatasourceConfigPanel;
import com.talnoro.ghviewer.DatasourceFactory;
import com.talnoro.ghviewer.OldStyleConfigProcessor;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.client.serverconfig.virtualcounters.VirtualCounterDialog;
import com.talnoro.jdbc.DbConnectionPool;
import com.talnoro.jdbc.DbMetaData;
import com.talnoro.utils.GHException;
import com.talnoro.utils.GHFileChooser;

import info.clearthought.layout.TableLayout;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

/**
 * The dialog is its own listener for every button, so each button's text also serves as the
 * command that actionPerformed dispatches on.
 */
public class PluginDialog extends JDialog implements ActionListener {

    /**
     * Its saveState supplies the datasource part of every assembled config; a successful import
     * replaces it.
     */
    private DatasourceConfigPanel m_dsConfigPanel;
    private final DatasourceFactory m_dsFactory;
    private JPanel m_configPanel;
    /**
     * Only one card name, "CFG", is ever used; import adds a new panel under that name and shows
     * it.
     */
    private CardLayout m_cardLayout;
    /**
     * Set only on the Cancel path, which the window-close handler also takes.
     */
    private boolean m_wasCancelled = false;
    private final ServerConfig m_serverConfig;
    private final Config m_pluginConfig;
    /**
     * Kept apart from the panel and appended as a second child of PluginConfig when non-null;
     * replaced by import or by a changed virtual counter dialog.
     */
    private Config m_virtualCtrConfig;

    private final IComponentFactory m_componentFactory;

    /**
     * The plugin vector must hold at least four Strings at indexes 0 to 3: id, version, provider
     * and description. ConfigException is thrown when the factory hits a missing class.
     */
    public PluginDialog(ServerConfig conf, Config pluginConfig, Vector plugin, DatasourceFactory dsFactory, IComponentFactory componentFactory) throws ConfigException {
        super(conf);

        m_componentFactory = componentFactory;

        setTitle("Configure Plugin");
        setVisible(false);

        // Normalising first means both parts split off below come from the same processed tree.
        m_pluginConfig = OldStyleConfigProcessor.processOldConfig(pluginConfig);

        m_virtualCtrConfig = OldStyleConfigProcessor.saveCoreState(m_pluginConfig, false);
        m_serverConfig = conf;
        m_dsFactory = dsFactory;

        try {
            m_dsConfigPanel = m_dsFactory.createConfigPanel(
              m_serverConfig.getParent(),
              OldStyleConfigProcessor.saveCoreState(m_pluginConfig, true),
              m_componentFactory
            );
        }
        catch (NoClassDefFoundError e) {
            // NoClassDefFoundError is an Error, so it is wrapped in a checked ConfigException that
            // the caller can report.
            throw new ConfigException(e.getMessage()+": Class not found - check classpath configuration using LibConfig.exe");
        }

        // closing the window is treated as pressing Cancel
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // The event source is the adapter rather than a button, but actionPerformed looks
                // only at the command string, so this follows the same path as pressing Cancel.
                PluginDialog.this.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Cancel"));
            }
        });


        buildUI(plugin);
    }

    private void buildUI(Vector plugin) {
        // Column 1 is the only content column between 5-pixel margins. Rows are margin 0, warning
        // 1, gap 2, header 3, config 4 (FILL, so it takes extra height), buttons 5 and margin 6.
        // For example, "1, 4" places the config panel in the stretching row.
        double[][] size =
        {
            {5,TableLayout.FILL,5},
            {5,TableLayout.PREFERRED,5,TableLayout.PREFERRED,TableLayout.FILL,TableLayout.PREFERRED,5}
        };

        getContentPane().setLayout(new TableLayout(size));
        // Row 1 is filled only for non-admin users; for admins nothing is placed there.
        if (!m_serverConfig.isAdminUser()) {
            JLabel lbl = new JLabel("User does not have admin privileges - changes cannot be saved");
            lbl.setForeground(Color.red);
            getContentPane().add(lbl, "1, 1, c, c");
        }
        getContentPane().add(X_buildHeaderPanel(plugin), "1, 3");
        getContentPane().add(X_createConfigPanel(), "1, 4");
        getContentPane().add(X_createButtonPanel(), "1, 5");

        // Called after all three panels are added, so the dialog is sized to their combined
        // preferred sizes.
        pack();
    }

    private JPanel X_createConfigPanel() {
        // The CardLayout is kept in a field so that X_importConfig can show the replacement panel.
        m_configPanel = new JPanel(m_cardLayout=new CardLayout());

        // If the factory returned no panel, a message label takes the "CFG" card so the layout
        // still has content.
        if (m_dsConfigPanel != null) {
            m_configPanel.add(m_dsConfigPanel.getPanel(), "CFG");
        }
        else {
            m_configPanel.add(new JLabel("Could not create configuration panel"), "CFG");
        }

        m_configPanel.setBorder(BorderFactory.createEtchedBorder());

        return m_configPanel;
    }

    private JPanel X_buildHeaderPanel(Vector plugin) {
        // A missing index throws ArrayIndexOutOfBoundsException, and a non-String element throws
        // ClassCastException.
        JLabel pluginId = new JLabel((String)plugin.elementAt(0));
        JLabel pluginVersion = new JLabel((String)plugin.elementAt(1));
        JLabel pluginProvider = new JLabel((String)plugin.elementAt(2));
        // The description uses the label font so it matches the other values, and wraps at word
        // boundaries so long text fills the FILL row.
        JTextArea desc = new JTextArea((String)plugin.elementAt(3));
        desc.setFont(pluginId.getFont());
        desc.setWrapStyleWord(true);
        desc.setLineWrap(true);
        desc.setEditable(false);
        desc.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

        JPanel panel = new JPanel(new FlowLayout());
        panel.setBorder(BorderFactory.createEtchedBorder());

        // A preferred-width caption column sits beside a value column that takes the remaining
        // width. Rows 1, 3 and 5 hold single lines, and row 7 stretches for the description.
        final double[][] headerSize =
        {
            {5,TableLayout.PREFERRED,5,TableLayout.FILL,5},
            {5,TableLayout.PREFERRED,
               5,TableLayout.PREFERRED,
               5,TableLayout.PREFERRED,
               5,TableLayout.FILL,
               5}
        };
        panel.setLayout(new TableLayout(headerSize));

        panel.add(new JLabel("Plugin Id"), "1, 1");
        panel.add(pluginId, "3, 1");

        panel.add(new JLabel("Version"), "1, 3");
        panel.add(pluginVersion, "3, 3");

        panel.add(new JLabel("Provider"), "1, 5");
        panel.add(pluginProvider, "3, 5");

        // "l, t" pins the caption to the top-left so it lines up with the first line of a wrapped
        // description.
        panel.add(new JLabel("Description"), "1, 7, l, t");
        panel.add(desc, "3, 7");

        return panel;
    }

    private JPanel X_createButtonPanel() {
        JPanel panel = new JPanel();
        BoxLayout box = new BoxLayout(panel, BoxLayout.X_AXIS);
        panel.setLayout(box);

        JButton okButton = new JButton("Save Changes");
        okButton.setToolTipText("Verify & Save config changes");
        okButton.addActionListener(this);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setToolTipText("Exit dialog and cancel any changes");
        cancelButton.addActionListener(this);

        JButton importButton = new JButton("Import");
        importButton.setToolTipText("Import plugin configuration from a saved config file");
        importButton.addActionListener(this);

        JButton exportButton = new JButton("Export");
        exportButton.setToolTipText("Export plugin configuration to a config file");
        exportButton.addActionListener(this);

        JButton vcButton = new JButton("Virtual Counters");
        vcButton.setToolTipText("Configure the virtual counters for plugin");
        vcButton.addActionListener(this);

        panel.add(importButton);
        // Import and Save Changes are disabled for non-admin users. Export and Virtual Counters
        // stay enabled, since they do not alter what is saved.
        if (!m_serverConfig.isAdminUser())
            importButton.setEnabled(false);

        panel.add(exportButton);
        panel.add(vcButton);
        // The glue pushes Save Changes and Cancel to the right edge, away from the file and
        // counter buttons.
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        if (!m_serverConfig.isAdminUser())
            okButton.setEnabled(false);

        panel.add(cancelButton);

        return panel;
    }

    public void actionPerformed(ActionEvent event) {
        if (event.getActionCommand() == "Cancel") {
            m_wasCancelled = true;
            setVisible(false);
            dispose();
        }
        else if (event.getActionCommand() == "Save Changes") {
            // The dialog closes only if verification passes; on failure the error has been shown
            // and editing continues.
            if (X_verifyVirtualCounters()) {
                setVisible(false);
                dispose();
            }
        }
        else if (event.getActionCommand() == "Import") {
            X_importConfig();
        }
        else if (event.getActionCommand() == "Export") {
            X_exportConfig();
        }
        else if (event.getActionCommand() == "Virtual Counters") {
            X_configureVirtualCounters();
        }
    }

    /**
     * Builds a temporary datasource from the current state. For each sub-core and each virtual
     * counter in it, every referenced counter id must resolve through findCounterTS in the same
     * sub-core. Any exception, including one from datasource creation, becomes an error dialog and
     * a false result.
     */
    private boolean X_verifyVirtualCounters() {
        try {
            String error = "";
            Datasource ds = m_dsFactory.createTempDatasource(savePluginState());
            Collection scdList = ds.getAllSubCoreDetails();
            for (Iterator it = scdList.iterator(); it.hasNext(); ) {
                SubCoreDetail scd = (SubCoreDetail)it.next();
                // 16 selects the virtual counters
                List vcList = Counter.getMatchingCounters(16, scd.getTimeSeries());
                for (Iterator vcIt = vcList.iterator(); vcIt.hasNext(); ) {
                    Counter vc = (Counter)vcIt.next();
                    List refCtrs = vc.getReferencedCounterIds();
                    for (Iterator refCtrIt = refCtrs.iterator(); refCtrIt.hasNext(); ) {
                        if (scd.findCounterTS((String)refCtrIt.next()) == null) {
                            // One line per unresolved reference. For example, sub-source "A" whose
                            // counter "v1" references two missing ids adds "A/v1" twice.
                            error += scd.subsourceId + "/" + vc.getId() + "\n";
                        }
                    }
                }
            }

            if (error.length() != 0) {
                error = "Invalid counters referenced by:\n" + error;
                // Throwing routes the collected list through the same message dialog as any other
                // failure, prefixed by "Failed to verify configuration - ".
                throw new Exception(error);
            }
            return true;
        }
        catch (Exception e) {
            String msg = "Failed to verify configuration - " + e.getMessage();
            JOptionPane.showMessageDialog(this, msg, "Configuration verification failed", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    private void X_configureVirtualCounters() {
        DbMetaData md = null;
        try {
            // The virtual counter part is re-extracted from a freshly assembled state, so the
            // editor starts from the current m_virtualCtrConfig.
            Config pluginCfg = savePluginState();
            Datasource ds = m_dsFactory.createTempDatasource(pluginCfg);

            JFrame pf = (JFrame)m_serverConfig.getParent();
            Config vcCfg = OldStyleConfigProcessor.saveCoreState(pluginCfg, false);
            md = DbMetaData.getDbMetaData((DbConnectionPool)m_serverConfig.getDbConnectionPool());
            // The connection is held while the counter dialog uses the metadata. The finally block
            // releases it on every path. md may still be null there if getDbMetaData failed, hence
            // the check.
            md.holdConnection();
            VirtualCounterDialog vcDlg = new VirtualCounterDialog(pf, ds, vcCfg, md);
            vcDlg.setVisible(true);

            // The stored config is replaced only when the counter dialog reports a change, so
            // leaving it unchanged keeps the previous virtual counter config.
            if (vcDlg.isChanged()) {
                m_virtualCtrConfig = vcDlg.saveVirtualCtrState();
            }
        }
        catch (Exception e) {
            String msg = "Failed to initiliase virtual counter configuration - " + e.getMessage();
            JOptionPane.showMessageDialog(this, msg, "Virtual Counter Config Error", JOptionPane.ERROR_MESSAGE);
        }
        finally {
            if (md != null)
                md.releaseConnection();
        }
    }

    private void X_exportConfig() {
        // The chooser opens in the working directory from user.dir.
        final File currentDirectory = new File(System.getProperty("user.dir", ""));
        File file = currentDirectory;

        // The loop reopens the chooser after a write failure so another file can be picked.
        // Dismissing the chooser returns without writing.
        while (true) {
            GHFileChooser chooser = new GHFileChooser(file, "gvc", "GH Viewer plugin config files");
            chooser.setDialogTitle("Save GH Viewer Plugin Config");
            chooser.setAcceptAllFileFilterUsed(false);

            final int result = chooser.showSaveDialog(PluginDialog.this);

            if (result != JFileChooser.APPROVE_OPTION) {
                return;
            }

            final File fl = chooser.getSelectedFile();

            try {
                SimpleXMLConfig newCfg = (SimpleXMLConfig)savePluginState();
                // Writes the whole assembled PluginConfig, including the virtual counter part, to
                // the chosen path.
                newCfg.setFileName(fl.getAbsolutePath());
                newCfg.save();
            }
            catch (IOException e) {
                String msg = "Failed to save plugin configuration file " + fl.getName() + " - " + e.getMessage();
                JOptionPane.showMessageDialog(this, msg, "Save error", JOptionPane.ERROR_MESSAGE);
                continue;
            }

            return;
        }
    }

    private void X_importConfig() {
        final File currentDirectory = new File(System.getProperty("user.dir", ""));
        File file = currentDirectory;

        // The loop retries after a GHException, the same way export retries after an IOException.
        while (true) {
            GHFileChooser chooser = new GHFileChooser(file, "gvc", "GH Viewer plugin config files");
            chooser.setDialogTitle("Load GH Viewer Plugin Config");
            chooser.setAcceptAllFileFilterUsed(false);

            final int result = chooser.showOpenDialog(PluginDialog.this);

            if (result != JFileChooser.APPROVE_OPTION) {
                return;
            }

            final File fl = chooser.getSelectedFile();

            try {
                SimpleXMLConfig newCfg = new SimpleXMLConfig();
                newCfg.loadFromFile(fl.getAbsolutePath());
                // Processed the same way as in the constructor, so an imported file is split
                // exactly like the config the dialog started with.
                newCfg = (SimpleXMLConfig)OldStyleConfigProcessor.processOldConfig(newCfg);

                m_dsConfigPanel = m_dsFactory.createConfigPanel(
                  m_serverConfig.getParent(),
                  OldStyleConfigProcessor.saveCoreState(newCfg, true),
                  m_componentFactory
                );

                // The virtual counter config is replaced together with the panel, so both halves
                // come from the same file.
                m_virtualCtrConfig = OldStyleConfigProcessor.saveCoreState(newCfg, false);

                // The new panel takes the "CFG" card, and show makes it the visible one.
                m_configPanel.add(m_dsConfigPanel.getPanel(), "CFG");
                m_cardLayout.show(m_configPanel, "CFG");
            }
            catch (GHException e) {
                String msg = "Failed to load plugin configuration file " + fl.getName() + " - " + e.getMessage();
                JOptionPane.showMessageDialog(this, msg, "Load error", JOptionPane.ERROR_MESSAGE);
                continue;
            }

            return;
        }
    }

    /**
     * Builds a fresh tree on each call: PluginConfig holds CoreConfig, which wraps the panel's
     * saved state, followed by the virtual counter config if present. New nodes are made through
     * dsCfg's createNew.
     */
    public Config savePluginState() {
        Config dsCfg = m_dsConfigPanel.saveState();
        Config coreCfg = dsCfg.createNew("CoreConfig");
        coreCfg.addChild(dsCfg);

        Config pluginCfg = dsCfg.createNew("PluginConfig");
        pluginCfg.addChild(coreCfg);

        if (m_virtualCtrConfig != null) {
            pluginCfg.addChild(m_virtualCtrConfig);
        }

        return pluginCfg;
    }

    /**
     * True only after Cancel or a window close; false after a verified Save Changes.
     */
    public boolean wasCancelled() {
        return m_wasCancelled;
    }
}
