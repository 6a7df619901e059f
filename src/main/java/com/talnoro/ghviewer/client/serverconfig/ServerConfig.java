/*
 * Shows the plugins of one database profile in a table and lets the user toggle their enabled
 * state, edit their configuration and ask the profile's server to restart. The constructor builds
 * the profile combo, whose listener is fired once at once to load the first profile: that sets
 * m_profile, creates m_pluginsTableModel, reads the admin flag and fetches the server time. Only
 * after that load succeeds is the UI built, so the Edit/View label and the click handling see the
 * admin flag. Table clicks and the three buttons then work on the shared m_profile and table
 * model, and a toggle leaves m_restartMsg set so that closing shows a restart warning.
 */
package com.talnoro.ghviewer.client.serverconfig;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.DBSchemaMgr;
import com.talnoro.ghviewer.DatasourceFactory;
import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.OldStyleConfigProcessor;
import com.talnoro.ghviewer.Plugin;
import com.talnoro.ghviewer.api.IPluginExtension;
import com.talnoro.ghviewer.api.InvalidExtensionException;
import com.talnoro.ghviewer.api.impl.DefaultComponentFactory;
import com.talnoro.ghviewer.api.impl.DefaultExtensionRegistry;
import com.talnoro.ghviewer.api.impl.DefaultTextComponentFactory;
import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.client.ServerConnectionMgr;
import com.talnoro.ghviewer.client.ServerInstance;
import com.talnoro.ghviewer.client.applicationconfig.DBProfile;
import com.talnoro.ghviewer.client.applicationconfig.DBProfileRegistry;
import com.talnoro.jdbc.IDbConnectionPool;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

public class ServerConfig extends JDialog implements ActionListener {
	private final Logger LOG = Logger.getLogger("ghviewer.client.serveradmin");
	private final ServerConnectionMgr m_scm;
	private boolean m_adminUser = false;
	private Vector m_dbList;
	private final DBProfileRegistry m_profileRegistry;
	private final int m_loadedSelected;
	private String m_location;
	private JDialog m_dialog;
	private Container m_contOne;
	private JScrollPane m_scrollPane;
	private JPanel m_comboPanel;
	private JPanel m_buttonPanel;
	private JTable m_jtPlugins;
	private PluginTableModel m_pluginsTableModel;
	private JComboBox m_combo;
	private JButton m_editButton;
	private JButton m_closeButton;
	private JButton m_restartButton;
	private JLabel m_restartMsg;
	private JLabel m_currServerTime;
	private DBProfile m_profile;
	private final DefaultComponentFactory m_componentFactory;

	public ServerConfig(JFrame owner, DBProfileRegistry profileRegistry) {
		super(owner);
		// The window's close box is routed to the Close button so that closing this way also shows
		// any pending restart warning.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				m_closeButton.doClick();
			};
		});
		m_componentFactory = new DefaultComponentFactory(null, new DefaultTextComponentFactory());
		m_scm = GHViewerClient.INSTANCE.getServerConnectionMgr();
		m_profileRegistry = profileRegistry;
		// Must run before the null check below, because setting up the combo loads the first
		// profile and is what creates the table model.
		X_setupDBCombo();
		m_loadedSelected = -1;
		if (m_pluginsTableModel == null) {
			// the first profile's plugin details could not be loaded, so there is no table to show
			JOptionPane.showMessageDialog(owner, "Failed to load the plugin details of database: " + m_combo.getSelectedItem(), "Failed to load plugins", JOptionPane.ERROR_MESSAGE);
			dispose();
			return;
		}
		buildUI();
	}

	public void buildUI() {
		setDefaultLookAndFeelDecorated(false);
		m_contOne = new Container();
		getContentPane().add(m_contOne);
		m_combo.setPreferredSize(new Dimension(128, 19));
		m_comboPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		m_comboPanel.add(new JLabel("Select database: "));
		m_comboPanel.add(m_combo);
		m_comboPanel.add(m_currServerTime);
		X_buildTables();
		X_buildButtons();
		// Columns are a 5-pixel margin, the filling content column and another margin; rows are
		// margin, combo row, gap, table taking the spare height, gap, button row, margin, so "1,
		// 3" is content column 1, row 3.
		double[][] cells = { { 5, TableLayout.FILL, 5 }, { 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5 } };
		m_contOne.setLayout(new TableLayout(cells));
		m_contOne.add(m_comboPanel, "1, 1");
		m_contOne.add(m_scrollPane, "1, 3");
		m_contOne.add(m_buttonPanel, "1, 5");
		pack();
		setTitle("Server Plugin Manager");
		setVisible(true);
	}

	public boolean isAdminUser() {
		return m_adminUser;
	}

	private void X_buildTables() {
		// The tooltip is the model's TOOLTIP value for the row under the mouse.
		m_jtPlugins = new JTable(m_pluginsTableModel) {
			public String getToolTipText(MouseEvent e) {
				String tip = null;
				int row = m_jtPlugins.rowAtPoint(e.getPoint());
				if (row != -1) {
					tip = (String) m_pluginsTableModel.getValueAt(row, PluginTableModel.TOOLTIP);
				}
				return tip;
			}
		};
		m_jtPlugins.getTableHeader().setReorderingAllowed(false);
		m_scrollPane = new JScrollPane(m_jtPlugins);
		m_scrollPane.setBorder(BorderFactory.createTitledBorder("Available Plugins"));
		X_setTableSelectionStyle();
		m_jtPlugins.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int row = m_jtPlugins.rowAtPoint(e.getPoint());
				int col = m_jtPlugins.columnAtPoint(e.getPoint());
				// ENABLED_COL is a model index, so the clicked view column is converted first; -1 is
				// left as is because it never matches.
				if (col >= 0) {
					col = m_jtPlugins.convertColumnIndexToModel(col);
				}
				// Only a left click on the enabled column toggles, and only for admin users; for
				// others the click is ignored.
				if ((e.getButton() == MouseEvent.BUTTON1) && (row >= 0) && (col == PluginTableModel.ENABLED_COL)) {
					if (m_adminUser) {
						try {
							// A false result means the plugin is not yet configured, so it was not
							// enabled.
							if (!m_pluginsTableModel.toggleEnabledState(row)) {
								JOptionPane.showMessageDialog(ServerConfig.this, "Please configure the plugin before enabling it.", "Cannot Enable Plugin", JOptionPane.INFORMATION_MESSAGE);
							} else {
								// Setting this label is what makes Close show the restart warning;
								// the restart button is also enabled.
								m_restartMsg = new JLabel("<html>The changed config settings will take effect only after the server has been restarted (if not done already).<br>" + "Additionally any plugins that have been configured or enabled will require client GUIs to be restarted.</html>");
								m_restartButton.setEnabled(true);
							}
						} catch (SQLException ex) {
							LOG.log(Level.SEVERE, "Failed to change the enabled state for plugin", ex);
						}
					}
				}
				// Double clicks on any other column open the config dialog; the enabled column is
				// left out so a double click there only toggles.
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && col != PluginTableModel.ENABLED_COL) { // is it a double click?
					if (row >= 0) {
						X_doEditConfig(row);
					}
				}
			}
		});
	}

	/**
	 * set the table's selection style and the renderers of some columns
	 */
	private void X_setTableSelectionStyle() {
		// With single-interval selection getSelectedRow gives the first row of the interval, which
		// is what Edit/View opens.
		m_jtPlugins.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		TableColumn statusCol = m_jtPlugins.getColumnModel().getColumn(PluginTableModel.STATUS_COL);
		statusCol.setCellRenderer(new PluginTableModel.StatusColRenderer());
		TableColumn pluginCol = m_jtPlugins.getColumnModel().getColumn(PluginTableModel.NAME_COL);
		pluginCol.setCellRenderer(new PluginTableModel.NameColRenderer());
	}

	private void X_doEditConfig(int row) {
		X_openConfigDialog(row);
	}

	private void X_buildButtons() {
		m_buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		m_restartButton = new JButton("Restart Server");
		m_restartButton.addActionListener(this);
		m_restartButton.setEnabled(false);
		// The label is fixed when the buttons are built, from the admin flag read during the first
		// profile load; the label also chooses the branch taken in actionPerformed.
		m_editButton = new JButton(m_adminUser ? "Edit" : "View");
		m_editButton.addActionListener(this);
		m_closeButton = new JButton("Close");
		m_closeButton.addActionListener(this);
		m_buttonPanel.add(m_restartButton);
		if (m_adminUser) {
			m_restartButton.setEnabled(false);
		}
		m_buttonPanel.add(m_editButton);
		m_buttonPanel.add(m_closeButton);
	}

	public void actionPerformed(ActionEvent event) {
		// Buttons are told apart by their action command, which here is their label text.
		if (event.getActionCommand() == "Edit" || event.getActionCommand() == "View") {
			int selectedRow = m_jtPlugins.getSelectedRow();
			if (selectedRow >= 0) {
				X_doEditConfig(selectedRow);
			} else {
				if (m_loadedSelected == -1) {
					JOptionPane.showMessageDialog(m_dialog, "Please select a plugin to edit.");
				}
			}
		} else if (event.getActionCommand() == "Close") {
			// Shown only if some enabled state was toggled while the dialog was open.
			if (m_restartMsg != null) {
				JOptionPane.showMessageDialog(this, m_restartMsg, null, JOptionPane.WARNING_MESSAGE);
			}
			dispose();
			setVisible(false);
		} else if (event.getActionCommand() == "Restart Server") {
			// The restart goes to the server of the profile selected in the combo at the time of
			// the click; on success the button is disabled again until another change.
			ServerInstance si = m_profileRegistry.getServerInstance((String) m_combo.getSelectedItem());
			try {
				m_scm.sendCMD(si, "RESTART", 2000);
				m_restartButton.setEnabled(false);
				LOG.log(Level.INFO, "Successfully registered a server restart");
				JOptionPane.showMessageDialog(this, "Successfully registered restart with server: " + si.toString(), "Restart registered", JOptionPane.INFORMATION_MESSAGE);
			} catch (Exception e) {
				String msg = "Failed to send restart command to server: " + si.toString();
				JOptionPane.showMessageDialog(this, msg, "Failed to restart server", JOptionPane.ERROR_MESSAGE);
				LOG.log(Level.SEVERE, msg);
			}
		}
	}

	public IDbConnectionPool getDbConnectionPool() {
		return m_profile.getDbPool();
	}

	/**
	 * Switching profile reuses the existing table model through changeProfile; only the first call
	 * creates it. If creation fails the model stays null, which the constructor checks.
	 */
	private void X_onSelectDatabaseProfile() {
		String profileName = (String) m_combo.getSelectedItem();
		m_profile = m_profileRegistry.getProfile(profileName);
		DBPluginInstancesDetails pluginInstances = m_profile.getPluginInstances();
		IViewerDbConnectionPool pool = m_profile.getDbPool();
		try {
			if (m_pluginsTableModel == null) {
				m_pluginsTableModel = new PluginTableModel(pluginInstances, pool, m_dialog);
			} else {
				m_pluginsTableModel.changeProfile(pluginInstances, pool);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// If reading the schema's admin flag fails, the previous value is kept, so on the first
		// load the user is treated as non-admin.
		try {
			DBSchemaMgr schMgr = DBSchemaMgr.createInstance(pool);
			m_adminUser = schMgr.isAdminUser();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the config stored for a plugin, or null when it has none; the pool connection is
	 * always handed back in the finally block.
	 */
	public static Config loadPluginState(String id, IDbConnectionPool pool) throws SQLException {
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			connection = pool.getConnection();
			if (connection == null) {
				throw new SQLException("Failed to connect to the database!");
			}
			// Joins the plugin to its datasource configs and keeps only the row whose update_date
			// equals the latest one for that plugin, so older saved configs are ignored; if
			// several rows share that date, the first one returned is used.
			String sql = "select C.config from plugins A, datasources B, datasource_configs C " + "where A.id=B.pluginid and C.plugin_numeric_id=A.numeric_id and A.id = ? " + "and C.update_date = " + "             (select max(D.update_date) from datasource_configs D " + "              where D.plugin_numeric_id=A.numeric_id)";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setString(1, id);
			resultSet = statement.executeQuery();
			if (!resultSet.next()) {
				return null;
			} else {
				return DBPluginInstancesDetails.getConfigFromClobColumn(1, resultSet);
			}
		} catch (ClassNotFoundException e) {
			throw new SQLException("Failed to create DB connection");
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
			if (connection != null) {
				pool.releaseConnection(connection);
			}
		}
	}

	private void X_openConfigDialog(int row) {
		// The name column holds the plugin id; the id and the version, provider and description
		// columns make up the description shown in the dialog.
		String pluginId = (String) m_pluginsTableModel.getValueAt(row, PluginTableModel.NAME_COL);
		try {
			DatasourceFactory factory = X_getDatasourceFactory(pluginId);
			Vector desc = new Vector();
			desc.add(pluginId);
			desc.add(m_pluginsTableModel.getValueAt(row, PluginTableModel.VERSION_COL));
			desc.add(m_pluginsTableModel.getValueAt(row, PluginTableModel.PROVIDER_COL));
			desc.add(m_pluginsTableModel.getValueAt(row, PluginTableModel.DESC_COL));
			IDbConnectionPool pool = m_profile.getDbPool();
			// cfg is null when the plugin has never been configured.
			Config cfg = loadPluginState(pluginId, pool);

			PluginDialog pluginDialog = new PluginDialog(this, cfg, desc, factory, m_componentFactory);
			// Being modal, setVisible blocks until the user closes the plugin dialog, so
			// wasCancelled is read only after the edit is done.
			pluginDialog.setModal(true);
			pluginDialog.setLocationRelativeTo(this);
			pluginDialog.setVisible(true);
			if (!pluginDialog.wasCancelled()) {
				// The saved config is passed through saveCoreState to get its name; the table row
				// is updated with that name and the config text, and a restart is offered.
				cfg = pluginDialog.savePluginState();
				String name = OldStyleConfigProcessor.saveCoreState(cfg, true).getString("name");
				m_pluginsTableModel.updateConfig(row, name, cfg.toString());
				m_restartButton.setEnabled(true);
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Error whilst editing plugin config", e);
			String msg = "Error whilst editing plugin config.\n" + e.getMessage();
			JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void X_setupDBCombo() {
		Set<String> profileNames = m_profileRegistry.getProfileNames();
		// The combo lists the profile names in the order the registry's set iterates them.
		m_dbList = new Vector<String>();
		for (String name : profileNames) {
			m_dbList.add(name);
		}
		m_combo = new JComboBox<String>(m_dbList);
		m_currServerTime = new JLabel("");
		m_currServerTime.setForeground(Color.BLUE);
		m_combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String selectedProfile = (String) m_combo.getSelectedItem();
				ServerInstance si = m_profileRegistry.getServerInstance(selectedProfile);
				m_profileRegistry.getDbPool(selectedProfile);
				try {
					X_onSelectDatabaseProfile();
					// A failure in loading the profile or in getting the server's reply both end
					// up showing the time as not available.
					String reply = m_scm.sendCMDAwaitReply(si, "CURR_TIME", 5000);
					m_currServerTime.setText("Current Server Time: " + reply);
				} catch (Exception e1) {
					m_currServerTime.setText("Current Server Time: Not available");
				}
			}
		});
		// Calls the listener directly, with a null event it never reads, to load the profile the
		// combo selected first, since building the combo fires no action event.
		m_combo.getActionListeners()[0].actionPerformed(null);
	}

	/**
	 * Looks up the plugin by id among the profile's database plugins and returns its datasource
	 * factory instance, or null when no plugin has that id.
	 */
	private DatasourceFactory X_getDatasourceFactory(String pluginId) throws InvalidExtensionException {
		Map plugins = m_profile.getPluginInstances().getDbPlugins();
		Plugin plugin = (Plugin) plugins.get(pluginId);
		if (plugin != null) {
			IPluginExtension ext = plugin.getExtension(DefaultExtensionRegistry.EP_DATASOURCE_FACTORY);
			DatasourceFactory factory = (DatasourceFactory) plugin.getInstance(ext.getExtensionId());
			return factory;
		}
		return null;
	}
}
