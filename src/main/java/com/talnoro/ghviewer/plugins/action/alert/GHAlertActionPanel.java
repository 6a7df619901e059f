/*
 * Swing editor for the alert action's settings: level, alert groups, knowledge-base ID and
 * message. saveState writes the widgets into a fresh config and restoreState loads a saved one
 * back, using the keys GHAlertAction reads when it generates rule code. Groupings can only be
 * changed through the selection dialog opened by the Edit button, which uses the connection pool
 * given to the constructor. The constructor builds the components before laying them out, because
 * the layout places those fields.
 */
package com.talnoro.ghviewer.plugins.action.alert;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.api.AlertLevelEnum;
import com.talnoro.ghviewer.client.JComponentFactory;
import com.talnoro.ghviewer.client.alerts.filter.AlertGroupSelectionDialog;
import com.talnoro.ghviewer.client.applicationconfig.ApplicationConfig;
import com.talnoro.ghviewer.client.rules.gui.ActionPanel;
import com.talnoro.jdbc.DbConnectionPool;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class GHAlertActionPanel extends ActionPanel
{
	/**
	 * Name of the config root element written by saveState.
	 */
	private static final String CONFIG_ACTION_CONFIG = "actionConfig";
	private static final String CONFIG_VERSION = "version";
	public static final String CONFIG_MESSAGE = "message";
	public static final String CONFIG_ALERT_LEVEL = "alertLevel";
	public static final String CONFIG_KNOWLEDGE_URL = "knowledgeURL";
	public static final String CONFIG_GROUPINGS = "groupings";
	/**
	 * Saved alongside the plain ID; GHAlertAction reads only the ID key.
	 */
	public static final String CONFIG_FULL_KNOWLEDGE_URL = "fullKnowledgeURL";

	/**
	 * Written under the version key on every save; restoreState does not read it.
	 */
	private static final int CONFIG_PREF_VERSION = 1;

	private JTextArea	m_txtMessage;
	private JTextField	m_txtKnowledgeBase;
	private JComboBox	m_comLevel;
	private JTextField	m_txtGroupings;
	private JButton		m_btnEditGroupings;

	/**
	 *
	 * @param p_connectionPool the connection pool used by this panel
	 */
	public GHAlertActionPanel(JComponentFactory factory, DbConnectionPool p_connectionPool)
	{
		m_connectionPool = p_connectionPool;

		X_createComponents(factory);
		X_layoutPanel();
	}

	/*
	 *  (non-Javadoc)
	 * @see com.talnoro.ghviewer.client.rules.gui.ActionPanel#saveState(com.talnoro.config.Config)
	 */
	public Config saveState(Config p_config)
	{
		// Create the config
		SimpleXMLConfig config = new SimpleXMLConfig();
		// p_config is not used: every save starts from a new root named actionConfig that carries
		// the current version.
		config.setName( GHAlertActionPanel.CONFIG_ACTION_CONFIG );
		config.set( GHAlertActionPanel.CONFIG_VERSION, GHAlertActionPanel.CONFIG_PREF_VERSION );
		config.set(GHAlertActionPanel.CONFIG_MESSAGE, m_txtMessage.getText());

		// Need to build the full knowledge base url.. so get the system property from the Application Config
		String knowledgeURL = m_txtKnowledgeBase.getText();				// This will also be saved
		// The full URL is the knowledge-base prefix from the application config followed directly
		// by the typed ID, so prefix P and ID 42 give P42.
		String fullKnowledgeURL = ApplicationConfig.CFG.getStringProperty( ApplicationConfig.KNOWLEDGE_URL ) + knowledgeURL;
		config.set(GHAlertActionPanel.CONFIG_KNOWLEDGE_URL, knowledgeURL);
		config.set(GHAlertActionPanel.CONFIG_FULL_KNOWLEDGE_URL, fullKnowledgeURL);

		// Get the alert level
		String alertLevel = m_comLevel.getSelectedItem().toString();
		// The combo holds AlertLevelEnum values, so the stored level is that value's string form,
		// which restoreState maps back through textToEnum.
		config.set(GHAlertActionPanel.CONFIG_ALERT_LEVEL, alertLevel);

		// Store groupings
		config.set(GHAlertActionPanel.CONFIG_GROUPINGS, m_txtGroupings.getText());

		return config;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.talnoro.ghviewer.client.rules.gui.ActionPanel#restoreState(com.talnoro.config.Config)
	 */
	public void restoreState(Config p_config)
	throws ConfigException
	{
		m_txtMessage.setText(p_config.getString(GHAlertActionPanel.CONFIG_MESSAGE));

		// Now restore the KB id
		m_txtKnowledgeBase.setText(p_config.getString(GHAlertActionPanel.CONFIG_KNOWLEDGE_URL));

		// A config without a level falls back to HIGH and missing groupings to empty, while
		// message and ID use the plain getter.
		String alertLevel = p_config.getString(GHAlertActionPanel.CONFIG_ALERT_LEVEL, AlertLevelEnum.HIGH.toString() );
		m_comLevel.setSelectedItem(AlertLevelEnum.textToEnum(alertLevel));

		m_txtGroupings.setText(p_config.getString(GHAlertActionPanel.CONFIG_GROUPINGS,""));
	}

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.client.rules.gui.ActionPanel#enableComponent(boolean)
	 */
	public void enableComponent(boolean isEnabled)
	{
		// Currently does nothing
	}

	private void X_layoutPanel()
	{

		// Create the top of the panel (alert settings)
		double[][] settingsSize = { {TableLayout.PREFERRED, 5.0, TableLayout.FILL, 5.0, TableLayout.PREFERRED}, // Columns
									{TableLayout.PREFERRED, 8.0, TableLayout.PREFERRED, 8.0, TableLayout.PREFERRED}}; // Rows
		// The settings grid has five columns (label, 5-pixel gap, stretching field, gap,
		// preferred-width button) and three rows with 8-pixel gaps between them.
		JPanel settingsPanel = new JPanel(new TableLayout(settingsSize));
		settingsPanel.setBorder(BorderFactory.createEmptyBorder( 8, 8, 8, 8 ));

		settingsPanel.add(new JLabel("Alert Level"), "0,0");
		settingsPanel.add(new JLabel("Alert Groupings"), "0,2");
		settingsPanel.add(new JLabel("Knowledge Base ID"), "0,4");
		// Constraints of the form col1,row1,col2,row2 let the level combo and the knowledge-base
		// field span the field and button columns, while the groupings row keeps the button column
		// free for Edit.
		settingsPanel.add(m_comLevel, "2,0,4,0");
		settingsPanel.add(m_txtGroupings, "2,2");
		settingsPanel.add(m_btnEditGroupings, "4,2");
		settingsPanel.add(m_txtKnowledgeBase, "2,4,4,4");

		double[][] messageSize = {{TableLayout.FILL},{TableLayout.FILL}};
		JPanel messagePanel = new JPanel(new TableLayout(messageSize));
		messagePanel.setBorder(BorderFactory.createEmptyBorder( 8, 8, 8, 8 ));
		messagePanel.add(new JScrollPane(m_txtMessage),"0,0");

		JPanel settingsPanelTitle = new JPanel(new BorderLayout());
		settingsPanelTitle.setBorder(BorderFactory.createTitledBorder("Alert Settings"));
		settingsPanelTitle.add(settingsPanel,BorderLayout.CENTER);

		JPanel messagePanelTitle = new JPanel(new BorderLayout());
		messagePanelTitle.setBorder(BorderFactory.createTitledBorder("Alert Message"));
		messagePanelTitle.add(messagePanel,BorderLayout.CENTER);

		// Create the main panel layout
		double[][] mainSize = { {TableLayout.FILL}, // Columns
								{TableLayout.PREFERRED, 5.0, TableLayout.FILL}}; // Rows
		// The settings block keeps its preferred height and the message area takes all remaining
		// height.
		this.setLayout(new TableLayout(mainSize));
		this.setBorder(BorderFactory.createEmptyBorder( 8, 8, 8, 8 ));
		this.add(settingsPanelTitle, "0,0");
		this.add(messagePanelTitle, "0,2");
	}

	private void X_createComponents(JComponentFactory factory)
	{
		m_txtMessage = factory.createTextArea();
		m_txtKnowledgeBase = new JTextField();

		m_comLevel = new JComboBox();
		m_comLevel.addItem(AlertLevelEnum.HIGH);
		m_comLevel.addItem(AlertLevelEnum.MEDIUM);
		m_comLevel.addItem(AlertLevelEnum.LOW);

		m_txtGroupings = new JTextField();
		m_txtGroupings.setEditable(false);

		m_btnEditGroupings = new JButton("Edit");
		m_btnEditGroupings.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				X_editGroupings();
			}
		});
	}

	protected void X_editGroupings()
	{
		try
		{
			String selectedGroups = m_txtGroupings.getText();
			// The current text is passed in as the starting selection. The field is overwritten
			// only when the dialog reports OK, so cancelling keeps the old groupings.
			AlertGroupSelectionDialog dialog = AlertGroupSelectionDialog.createShowDialog(this, m_connectionPool, selectedGroups );
			if (dialog.getReturnVal() == AlertGroupSelectionDialog.BTN_OK)
			{
				selectedGroups = dialog.getSelectedGroups();
				m_txtGroupings.setText(selectedGroups);
			}
		}
		catch( Exception e)
		{
			// If the dialog throws, the trace is printed and the field keeps its previous text.
			e.printStackTrace();
		}
	}

	/**
	 * Connection pool handed to the group selection dialog.
	 */
	private DbConnectionPool m_connectionPool;

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.client.rules.gui.ActionPanel#setReadOnly()
	 */
	public void setReadOnly()
	{
		// Disables every input, including Edit, so no setting can be changed; enableComponent has
		// no effect.
		m_btnEditGroupings.setEnabled(false);
		m_comLevel.setEnabled(false);
		m_txtGroupings.setEnabled(false);
		m_txtKnowledgeBase.setEnabled(false);
		m_txtMessage.setEnabled(false);
	}

}
