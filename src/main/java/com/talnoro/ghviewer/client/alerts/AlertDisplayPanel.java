/*
 * Shows one alert's details in a read-only Swing panel and lets the user clear the alert or open
 * its knowledge-base page. The constructor runs four steps in a fixed order: permission check,
 * component creation, layout, then population. Population reads both the permission result and the
 * created fields, so it must come last. Clearing writes the cleared time, user and host to one of
 * two tables, chosen by the alert's trigger id. It then copies the same values into the Alert
 * object and repopulates, so the duration, colours and buttons show the cleared state.
 */
package com.talnoro.ghviewer.client.alerts;

import com.talnoro.ghviewer.api.AlertLevelEnum;
import com.talnoro.ghviewer.client.DBPermissionMgr;
import com.talnoro.ghviewer.client.applicationconfig.ApplicationConfig;
import com.talnoro.jdbc.IDbConnectionPool;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class AlertDisplayPanel extends JPanel {

	/**
	 * Millisecond factors for the duration breakdown, for example 60000 = 60 × 1000 and 86400000 =
	 * 24 × 3600000.
	 */
	private static final long MILLI_SEC_IN_SECONDS = 1000;
	private static final long MILLI_SEC_IN_MINUTES = 60000;
	private static final long MILLI_SEC_IN_HOUR = 3600000;
	private static final long MILLI_SEC_IN_DAY = 86400000;

	private final JButton m_btnKnowledgeURL = new JButton("Knowledge Base Reference");
	private final JButton m_btnClearAlert = new JButton("Clear Alert");

	/**
	 * Relative part of the knowledge URL, filled in by X_populateInterface and appended to the
	 * configured base when the button is pressed.
	 */
	private String m_knowledgeURL = "";

	private JTextField m_txtAlertLevel;
	private JTextField m_txtCreateTime;
	private JTextField m_txtClearTime;
	private JTextField m_txtClearHost;
	private JTextField m_txtClearUser;
	private JTextField m_txtRuleName;
	private JTextField m_txtDurationTime;
	private JTextField m_txtAlertGroups;
	private JTextArea m_txtAlertMessage;

	// A reference to the database pool we are using for our queries and updates (prepareStatements)
	private final IDbConnectionPool m_dbPool;

	// A reference to the parent alert we are viewing details for
	private final Alert m_alert;

	// Do the permissions allow us to clear the alert ...
	private boolean m_canClearAlert;

	/**
	 * Panel to display the details of a selected alert
	 * @param p_alert the alert to display
	 * @param p_dbPool the pool used to access the database
	 */
	public AlertDisplayPanel(Alert p_alert, IDbConnectionPool p_dbPool) {
		super();

		// Remember our parameters ..
		m_dbPool = p_dbPool;
		m_alert = p_alert;

		// Get permissions 
		X_checkPermissions();

		// Components must exist before layout adds them and before population sets their text,
		// otherwise these calls would hit null fields.
		X_createInterface();
		X_layoutInterface();
		X_populateInterface();
	}

	/**
	 * Check permissions allow us to work with alerts
	 */
	private void X_checkPermissions() {

		// Clearing may update either rulestriggerstatus or rulesalertstatus depending on the
		// alert, so both write flags are required before the clear button can be enabled.
		int permissions = DBPermissionMgr.getPermissions(m_dbPool);
		boolean canWrite_rulestriggerstatus = (permissions & DBPermissionMgr.FLAG_RULESTRIGGERSTATUS_WRITE) > 0;
		boolean canWrite_rulesalertstatus = (permissions & DBPermissionMgr.FLAG_RULESALERTSTATUS_WRITE) > 0;

		m_canClearAlert = canWrite_rulestriggerstatus && canWrite_rulesalertstatus;
	}

	private void X_layoutInterface() {

		// Two equal FILL columns separated by a 10 pixel gap, so both buttons share the width
		// evenly.
		double[][] btnPanelSize = {{TableLayout.FILL, 10, TableLayout.FILL},{TableLayout.PREFERRED}};
		JPanel btnPanel = new JPanel(new TableLayout(btnPanelSize));

		btnPanel.add(m_btnKnowledgeURL, "0,0");
		btnPanel.add(m_btnClearAlert, "2,0");

		// Seven columns: label, gap, field, 10 pixel gap, label, gap, field. Rows hold the level
		// banner, three label pairs, groups, the message (the only FILL row, so it takes spare
		// height) and the buttons.
		double[][] size = { { TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.FILL },
							{ TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED,
							  5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED } };

		setLayout(new TableLayout(size));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Cell strings are "col,row" or "col1,row1,col2,row2", so this banner spans all seven
		// columns of the first row.
		add(m_txtAlertLevel, "0,0,6,0");
		add(new JLabel("Created"), "0,2");
		add(m_txtCreateTime, "2,2");
		add(new JLabel("Cleared"), "0,4");
		add(m_txtClearTime, "2,4");
		add(new JLabel("Duration"), "0,6");
		add(m_txtDurationTime, "2,6");

		add(new JLabel("Rule name"), "4,2");
		add(m_txtRuleName, "6,2");
		add(new JLabel("Clear user"), "4,4");
		add(m_txtClearUser, "6,4");
		add(new JLabel("Clear host"), "4,6");
		add(m_txtClearHost, "6,6");

		add(new JLabel("Groups"), "0,8");
		add(m_txtAlertGroups, "2,8,6,8");

		add(new JScrollPane(m_txtAlertMessage), "0,10,6,10");

		add(btnPanel, "0,12,6,12");
	}

	private void X_populateInterface() {

		// Also called again after a successful clear, so every setter here must be safe to repeat.
		m_txtCreateTime.setText(m_alert.getAlertTimeDisplay());
		m_txtClearTime.setText(m_alert.getClearedTimeDisplay());
		m_txtAlertMessage.setText(m_alert.getMessage());
		m_txtClearUser.setText(m_alert.getClearUser());
		m_txtClearHost.setText(m_alert.getClearHost());
		m_txtRuleName.setText(m_alert.getRuleName());

		long created = m_alert.getAlertTime();
		long cleared = m_alert.getClearedTime();

		// Not cleared .. use current time
		if( cleared == 0 )
			cleared = System.currentTimeMillis();

		String duration = X_calculateDuration(cleared-created);
		m_txtDurationTime.setText(duration);

		String alertGroups = m_alert.getGroups();
		m_txtAlertGroups.setText(alertGroups);
		m_txtAlertGroups.setToolTipText(alertGroups);

		m_knowledgeURL = m_alert.getKnowledgeURL();
		// The button is enabled only when the alert has a non-empty relative URL.
		m_btnKnowledgeURL.setEnabled(m_alert.getKnowledgeURL().length() != 0);

		boolean alertIsCleared = m_alert.getClearedTime() != 0;

		// Clearing is offered only for an alert that is still open and only when both write
		// permissions were granted.
		m_btnClearAlert.setEnabled(!alertIsCleared && m_canClearAlert);

		AlertLevelEnum level = m_alert.getLevel();

		// A level other than these three leaves the banner's text and colours untouched.
		if( level.equals(AlertLevelEnum.HIGH) ) {
			m_txtAlertLevel.setForeground(Color.white);
			m_txtAlertLevel.setBackground(Color.red);
			m_txtAlertLevel.setText("Alert Level - high");

		} else if ( level.equals(AlertLevelEnum.MEDIUM) ) {
			m_txtAlertLevel.setForeground(Color.black);
			m_txtAlertLevel.setBackground(Color.orange);
			m_txtAlertLevel.setText("Alert Level - medium");

		} else if ( level.equals(AlertLevelEnum.LOW) ) {
			m_txtAlertLevel.setForeground(Color.black);
			m_txtAlertLevel.setBackground(Color.yellow);
			m_txtAlertLevel.setText("Alert Level - low");
		}

		// A cleared alert keeps its level text but is shown black on green, overriding the level
		// colours set above.
		if( alertIsCleared ) {
			m_txtAlertLevel.setForeground(Color.black);
			m_txtAlertLevel.setBackground(Color.green);
		}
	}

	/**
	 * Calculate the duration of this alert in the form n d n h n m n s
	 * @param duration the duration in milliseconds
	 * @return the formatted duration
	 */
	private String X_calculateDuration(long duration) {

		// Set only once days are printed; it forces the lower units out even when they are zero,
		// so 86405000 ms gives "1 d 0 h 0 m 5 s ".
		boolean	mustAppend = false;

		long days = duration / MILLI_SEC_IN_DAY;
		duration %= MILLI_SEC_IN_DAY;

		long hours = duration / MILLI_SEC_IN_HOUR;
		duration %= MILLI_SEC_IN_HOUR;

		long minutes = duration / MILLI_SEC_IN_MINUTES;
		duration %= MILLI_SEC_IN_MINUTES;

		long seconds = duration / MILLI_SEC_IN_SECONDS;

		String text = "";

		if( days > 0 ) {
			text += days + " d ";
			mustAppend = true;
		}

		// Without days, zero units are skipped. For example, 3605000 ms gives 1 h and then 5000
		// left, so the text is "1 h 5 s ", with minutes omitted. Any duration under one second
		// yields an empty string.
		if( mustAppend || hours > 0 ) {
			text += hours + " h ";
		}

		if( mustAppend || minutes > 0 ) {
			text += minutes + " m ";
		}

		if( mustAppend || seconds > 0 ) {
			text += seconds + " s ";
		}

		return( text );
	}

	/**
	 * Creates the components of this panel and wires up the buttons
	 */
	private void X_createInterface() {

		m_txtCreateTime = new JTextField();
		// Every text component is read-only; the panel only displays alert data and changes it
		// through the clear button.
		m_txtCreateTime.setEditable(false);

		m_txtClearTime = new JTextField();
		m_txtClearTime.setEditable(false);

		m_txtDurationTime = new JTextField();
		m_txtDurationTime.setEditable(false);

		m_txtRuleName = new JTextField();
		m_txtRuleName.setEditable(false);

		m_txtClearUser = new JTextField();
		m_txtClearUser.setEditable(false);

		m_txtClearHost = new JTextField();
		m_txtClearHost.setEditable(false);

		m_txtAlertGroups = new JTextField();
		m_txtAlertGroups.setEditable(false);

		m_txtAlertLevel = new JTextField();
		m_txtAlertLevel.setEditable(false);
		m_txtAlertLevel.setHorizontalAlignment(JTextField.CENTER);

		m_txtAlertMessage = new JTextArea();
		m_txtAlertMessage.setEditable(false);
		// Long messages wrap at word boundaries, and the scroll pane added in layout handles
		// vertical overflow.
		m_txtAlertMessage.setLineWrap(true);
		m_txtAlertMessage.setWrapStyleWord(true);

		// Listeners run on the Swing event thread, so the database update and browser launch below
		// block the UI until they return.
		m_btnKnowledgeURL.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				X_openKnowledgeReference();
			}}
		);

		m_btnClearAlert.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				X_clearAlert();
			}}
		);
	}

	protected void X_clearAlert() {

		String host;
		try {
			// Local host name recorded as the clearing host; "Unknown" is stored if it cannot be
			// resolved.
			host = InetAddress.getLocalHost().getHostName();

		} catch (UnknownHostException e) {
			host = "Unknown";
		}

		String user = System.getProperty("user.name");

		long clearedTime = System.currentTimeMillis();

		Connection cn = null;
		PreparedStatement stmt = null;

		try {
			cn = m_dbPool.getConnection();

			// A trigger id of 0 marks an alert with no trigger, so the alert's own row is updated
			// by alert id. Otherwise the trigger row is updated and its status set to "cleared".
			if( m_alert.getTriggerId() == 0 ) {
				stmt = cn.prepareStatement("UPDATE rulesalertstatus SET alertclearedtime = ?, alertcleareduser = ?, alertclearedhost = ?  WHERE alertid = ?");
				stmt.setLong(1, clearedTime);
				stmt.setString(2, user);
				stmt.setString(3, host);
				stmt.setInt(4, m_alert.getAlertId());

			} else {
				stmt = cn.prepareStatement("UPDATE rulestriggerstatus SET clearedtime = ?, status = ?, cleareduser = ?, clearedhost = ? WHERE triggerid = ?");
				stmt.setLong(1, clearedTime);
				stmt.setString(2, "cleared");
				stmt.setString(3, user);
				stmt.setString(4, host);
				stmt.setInt(5, m_alert.getTriggerId());
			}

			// The in-memory Alert is updated only after the statement runs without an exception. A
			// database failure leaves both the object and the panel showing the uncleared state.
			stmt.execute();

			// Update the alert internally
			m_alert.setClearedTime(clearedTime);
			m_alert.setClearUser(user);
			m_alert.setClearHost(host);

			// Repopulating disables the clear button, turns the banner green and fixes the
			// duration at the new cleared time.
			X_populateInterface();

		} catch (ClassNotFoundException e) {
			// Raised by the pool's getConnection; reported to the user the same way as a SQL
			// failure.
			JOptionPane.showMessageDialog(this, "Failed to clear alert: " + e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();

		} catch (SQLException e) {
			JOptionPane.showMessageDialog(this, "Failed to clear alert: " + e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();

		} finally {
			// The statement is closed and the connection returned to the pool on every path. cn
			// stays null if getConnection threw, so no release is attempted then.
			if( stmt != null ) {
				try {
					stmt.close();

				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if( cn != null ) {
				m_dbPool.releaseConnection(cn);
			}
		}
	}

	protected void X_openKnowledgeReference() {

		// The base URL from configuration and the alert's relative part are joined with no
		// separator added, so one of them must supply any slash.
		String fullURL = ApplicationConfig.CFG.getStringProperty(ApplicationConfig.KNOWLEDGE_URL) + m_knowledgeURL;
		String problemString = "Unknown";
		boolean opened = false;

		URI uri;
		try {
			uri = new URI(fullURL);
			if(Desktop.isDesktopSupported()) {
				Desktop desktop = Desktop.getDesktop();
				try {
					desktop.browse(uri);
					opened = true;

				} catch (IOException ioException) {
					// Error attempting to open URL
					problemString = "Error opening URL: " + fullURL + ", reason: " + ioException.getMessage();
				}

			} else {
				// Error attempting to open URL, Desktop not supported
				problemString = "Error opening URL: " + fullURL + ", reason: Desktop not supported on current platform";
			}
		} catch (URISyntaxException uriSyntaxException) {
			// Error attempting to open URL, syntax error on URI
			problemString = "Error opening URL: " + fullURL + ", reason: URI syntax issue with url: " + fullURL + " :" + uriSyntaxException.getMessage();
		}

		// One message dialog, anchored to the knowledge button, reports whichever failure reason
		// was recorded above.
		if(!opened) {
			JOptionPane.showMessageDialog(m_btnKnowledgeURL, problemString);
		}
		
	}

}
