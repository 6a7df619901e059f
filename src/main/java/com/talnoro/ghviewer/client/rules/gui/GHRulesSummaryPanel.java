/*
 * Shows every defined rule in a table, with buttons and a right-click menu to add, edit, copy,
 * delete, enable, disable, import and export rules and to apply pending changes. The constructor
 * reads the database permissions first, because the read-only flag they yield shapes the controls
 * that X_createPanel builds. Buttons reach actionPerformed through one-character commands, and
 * menu picks reach onMenuOptionSelected; both route to the same X_ helpers. Those helpers change
 * rules only through GHRuleConfigLoader's static methods and then call rulesChanged or
 * X_buildState, so the table is re-read and each control's enabled state is worked out again.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.ghviewer.client.DBPermissionMgr;
import com.talnoro.ghviewer.rules.GHRule;
import com.talnoro.ghviewer.rules.GHRuleConfigLoader;
import com.talnoro.jdbc.IDbConnectionPool;
import com.talnoro.utils.GHException;
import com.talnoro.utils.GHFileChooser;
import com.talnoro.utils.genericGUI.PopupAdapter;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

public class GHRulesSummaryPanel extends JPanel implements ActionListener, RulesTableMenuListener {
	
	/**
	 * Each button's action command is one of these characters, and actionPerformed reads only the
	 * first character of a command, so every value must stay a distinct single character.
	 */
	private final static char	CMD_NEW_RULE = '1';
	private final static char	CMD_EDIT_RULE = '2';
	private final static char	CMD_DELETE_RULE = '3';
	private final static char	CMD_COPY_RULE = '4';
	private final static char	CMD_APPLY_CHANGES = '5';
	private final static char   CMD_IMPORT_RULES = '6';
	private final static char   CMD_EXPORT_RULES = '7'; 
	private final static char   CMD_ENABLE_RULE = '8';
	private final static char   CMD_DISABLE_RULE = '9';
	
	private JButton				m_btnEditRule;
	private JButton				m_btnAddRule;
	private JButton				m_btnDeleteRule;
	private JButton				m_btnCopyRule;
	private JButton				m_btnEnableRule;
	private JButton				m_btnDisableRule;
	private JButton				m_btnApplyChanges;
	private JButton				m_btnExportRules;
	private JButton				m_btnImportRules;
	private GHRulesTable		m_tableRules;
	private final GHRulesTableModel	m_tableModel;
	
	private RulesTableMenu		m_menu;
	
	/**
	 * Passed on to the permission lookup and to the new-rule and edit dialogs.
	 */
	private final IDbConnectionPool	m_connectionPool;
	
	//READ-ONLY mode enforces no-ability to change/delete/apply rules, etc...
	private boolean				m_readOnlyMode;
	
	private JLabel				m_lblMode;
	
	/**
	 * Description and extension of the only file filter the import and export choosers offer.
	 */
	private static final String RULES_FILE_DESCRIPTION = "GH Viewer Rules config files";
	private static final String RULES_FILE_EXT = "gvr";
	
	/**
	 * @wbp.parser.constructor
	 */
	public GHRulesSummaryPanel(IDbConnectionPool pool, GHRule p_tempRule) {
		m_connectionPool = pool;
		m_tableModel = new GHRulesTableModel();
		
		// Must run before X_createPanel, which reads m_readOnlyMode for the Edit/View label, the
		// mode label and the table's checkbox editor.
		X_getDbPermissions();
		
		X_createPanel();
		
		// The version check can set the upload-required flag, so it runs before X_buildState; that
		// way the Apply button starts out enabled when an upgraded configuration still has to be
		// uploaded.
		X_checkRuleConfigVersion();
		X_buildState();
		
		// A rule handed in here goes straight to the editor, and it is stored only if that dialog
		// is confirmed.
		if (p_tempRule != null) {
			X_openDialogEditRule(p_tempRule);
		}
	}
	
	/**
	 * Runs only from the constructor, so the read-only flag is fixed for the panel's lifetime.
	 */
	private void X_getDbPermissions() {
		int permissions = DBPermissionMgr.getPermissions(m_connectionPool);
		// without the write permission bit the panel is read-only
		m_readOnlyMode = (permissions & DBPermissionMgr.FLAG_RULESCONFIG_WRITE) == 0;
	}
	
	public GHRulesSummaryPanel(final IDbConnectionPool pool) {
		this(pool, null);
	}
	
	/**
	 * Makes the table re-read all rows from the loader, then recomputes which buttons and menu
	 * items are enabled; every helper that changes rules ends by calling this.
	 */
	public void rulesChanged() {
		m_tableModel.fireTableDataChanged();
		X_buildState();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Every command set in X_createPanel is a single character, so the first character
		// identifies the action.
		char cmd = e.getActionCommand().charAt(0);
		// View index of the first selected row, or -1 when nothing is selected; edit and copy
		// ignore -1.
		int index = m_tableRules.getSelectedRow();
		switch (cmd) {
		case CMD_NEW_RULE:
			X_newRule();
			break;
		case CMD_EDIT_RULE:
			X_editRule(index);
			break;
		case CMD_DELETE_RULE:
			X_deleteRules(m_tableRules.getSelectedRows());
			break;
		case CMD_COPY_RULE:
			X_copyRule(index);
			break;
		case CMD_APPLY_CHANGES:
			// When applying fails, the user sees the exception's message and the rules stay as
			// they are.
			try {
				GHRuleConfigLoader.applyChanges();
			} catch (GHException e1) {
				JOptionPane.showMessageDialog(m_tableRules, e1.getMessage());
			}
			// Refreshes the Apply button either way, since its state follows
			// GHRuleConfigLoader.isUploadRequired().
			X_buildState();
			break;
		case CMD_IMPORT_RULES:
			X_importRules();
			// An imported file may hold a version-1 configuration, so the upgrade notice is
			// checked again before the table is refreshed with the imported rules.
			X_checkRuleConfigVersion();
			X_buildState();
			this.rulesChanged();
			break;
		case CMD_EXPORT_RULES:
			X_exportRules();
			break;
		case CMD_ENABLE_RULE:
			X_enableRules(m_tableRules.getSelectedRows(), true);
			break;
		case CMD_DISABLE_RULE:
			X_enableRules(m_tableRules.getSelectedRows(), false);
			break;
		default:
		}
	}
	
	private void X_editRule(int p_index) {
		if (p_index != -1) {
			// The table passes column -1 on to its model, and GHRulesTableModel answers that
			// column with the whole GHRule rather than a cell value.
			GHRule rule = (GHRule)m_tableRules.getValueAt(p_index, -1);
			X_openDialogEditRule(rule);
			X_buildState();
		}
	}
	
	private void X_copyRule(int p_index) {
		if (p_index != -1) {
			GHRule rule = (GHRule)m_tableRules.getValueAt(p_index, -1);
			try {
				GHRule copyRule = (GHRule)rule.clone();
				// The copy starts with a blank name and is stored only if the edit dialog is
				// confirmed; if cloning fails, the stack trace is printed and no dialog opens.
				copyRule.setName("");
				X_openDialogEditRule(copyRule);
				X_buildState();
			} catch (CloneNotSupportedException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	private void X_newRule() {
		NewRuleDialog dialog = NewRuleDialog.createDialog(this, m_connectionPool);
		dialog.setVisible(true);
		// Only a confirmed new-rule dialog opens the editor.
		if (dialog.getOption() == NewRuleDialog.BTN_OK) {
			this.X_openDialogEditRule(dialog.getRule());
		}
		// Runs whether or not the dialog was confirmed, so the controls always reflect the table
		// after it closes.
		X_buildState();
	}
	
	private void X_importRules() {
		// The chooser starts in the process's working directory.
		File file = new File(System.getProperty("user.dir", ""));
		GHFileChooser chooser = new GHFileChooser(file, GHRulesSummaryPanel.RULES_FILE_EXT, GHRulesSummaryPanel.RULES_FILE_DESCRIPTION);
		chooser.setDialogTitle("Load GH Viewer Rules Config");
		// With the accept-all filter off, the chooser lists only files matching RULES_FILE_EXT.
		chooser.setAcceptAllFileFilterUsed(false);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			String fileName = chooser.getSelectedFile().getAbsolutePath();
			try {
				// Any exception from loading is caught and shown with the file name; if the
				// chooser is cancelled, nothing is loaded.
				GHRuleConfigLoader.loadRulesFromFile(fileName);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "Failed to import rules from file: " + fileName + ", reason - " + e.getMessage(), "Export error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	private void X_exportRules() {
		File file = new File(System.getProperty("user.dir", ""));
		GHFileChooser chooser = new GHFileChooser(file, GHRulesSummaryPanel.RULES_FILE_EXT, GHRulesSummaryPanel.RULES_FILE_DESCRIPTION);
		chooser.setDialogTitle("Save GH Viewer Rules Config");
		chooser.setAcceptAllFileFilterUsed(false);
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			String fileName = chooser.getSelectedFile().getAbsolutePath();
			try {
				// Any exception from saving is caught and shown with the file name.
				GHRuleConfigLoader.saveRulesToFile(fileName);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "Failed to export rules to file: " + fileName + "\n, reason - " + e.getMessage(), "Export error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * A single selection gets one yes/no confirmation. With several, each rule is asked about in
	 * turn; names are gathered first and removed only after the loop, because the model reads rows
	 * live from the loader and a removal could change which rule a later index reads. For example,
	 * answering Yes, No, Yes to three rows removes two rules, but Cancel on the third removes
	 * none.
	 */
	private void X_deleteRules(int[] selectedIndexes) { 
		try {
			if (selectedIndexes.length == 1) {
				GHRule rule = (GHRule)m_tableRules.getValueAt(selectedIndexes[0], -1);
				int n = JOptionPane.showConfirmDialog(this, "Delete Rule: '" + rule.getName() + "'?", "Confirm deletion of rule", JOptionPane.YES_NO_OPTION);
				if (n == JOptionPane.YES_OPTION) {
					GHRuleConfigLoader.removeRule(rule.getName());
					rulesChanged();
				}
			} else {
				if (selectedIndexes.length != 0) {
					boolean yesToAll = false;
					String[] possibleValues = {"Yes to all", "Yes", "No", "Cancel"};
					Vector<String> deleteNames = new Vector<String>();
					for (int i = 0; i < selectedIndexes.length; i++) {
						GHRule rule = (GHRule)m_tableRules.getValueAt(selectedIndexes[i], -1);
						if (!yesToAll) {
							// The returned value is an index into possibleValues: 0 is "Yes to
							// all", which stops further prompts; 1 is "Yes" and falls through to
							// collecting the name; 2 skips this rule; 3 or closing the dialog
							// aborts.
							int ret = JOptionPane.showOptionDialog(this, "Delete Rule: '" + rule.getName() + "'?", "Confirm deletion of rule", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, possibleValues, possibleValues[1]);
							switch (ret) {
							case 0: yesToAll = true; break;
							case 2: continue;
							case 3:
							case JOptionPane.CLOSED_OPTION: return;
							default:
							}
						}
						deleteNames.add(rule.getName());
					}
					if (deleteNames.size() > 0) {
						for (String ruleName : deleteNames) {
							GHRuleConfigLoader.removeRule(ruleName);
						}
					}
				}
			}
		} finally {
			// Runs even after Cancel returns early, so the table and controls are refreshed on
			// every path.
			rulesChanged();
			X_buildState();
		}
	}
	
	/**
	 * Sets each selected rule's disabled flag to the opposite of p_enableRule and stores it
	 * through the loader; an empty selection just refreshes.
	 */
	private void X_enableRules(int[] p_selectedRows, boolean p_enableRule) {
		for(int i = 0; i < p_selectedRows.length; i++) {
			GHRule rule = (GHRule)m_tableRules.getValueAt(p_selectedRows[i], -1);
			rule.setIsDisabled(!p_enableRule);
			GHRuleConfigLoader.storeRule(rule);
		}
		rulesChanged();
	}
	
	private void X_createPanel() {
		this.setLayout(new BorderLayout());
		
		m_btnAddRule = new JButton("New");
		// In read-only mode the button is labelled View, because the edit dialog is then opened
		// read-only.
		m_btnEditRule = new JButton(m_readOnlyMode ? "View" : "Edit");
		m_btnDeleteRule = new JButton("Delete");
		m_btnCopyRule = new JButton("Copy");
		m_btnEnableRule = new JButton("Enable");
		m_btnDisableRule = new JButton("Disable");
		m_btnExportRules = new JButton ("Export");
		m_btnImportRules = new JButton ("Import");
		m_btnApplyChanges = new JButton("Apply Changes");
		// The table gets the read-only flag so it can lock the disabled-flag checkboxes.
		m_tableRules = new GHRulesTable(m_tableModel, m_readOnlyMode);
		m_menu = new RulesTableMenu();
		m_menu.addMenuListener(this);
		m_lblMode = new JLabel(m_readOnlyMode ? "READ-ONLY MODE" : "");
		
		m_lblMode.setHorizontalAlignment(SwingConstants.CENTER);
		
		// Auto-resize is off, so each column keeps the width the model prefers (50, 100 and 300
		// pixels) and the scroll pane scrolls sideways when needed.
		m_tableRules.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		int maxColumns = m_tableModel.getColumnCount();
		TableColumnModel columnModel = m_tableRules.getColumnModel();
		for (int i = 0; i < maxColumns; i++) {
			columnModel.getColumn(i).setPreferredWidth(m_tableModel.getPreferredColumnWidth(i));
		}

		m_tableRules.addMouseListener(new PopupAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					if (e.getClickCount() == 2) {
						// A left double-click sends a synthetic edit command, so it follows the
						// same path as the Edit button and acts on the selected row.
						GHRulesSummaryPanel.this.actionPerformed(new ActionEvent(m_tableRules, ActionEvent.ACTION_PERFORMED, String.valueOf(CMD_EDIT_RULE)));
						X_buildState();
					}
				}
			}
			
			protected void popupPressed(MouseEvent e) {
				// Shows the popup menu where the mouse was pressed.
				m_menu.getPopupMenu().show(m_tableRules, e.getX(), e.getY());
				X_buildState();
			}
		});
		
		// The buttons follow the selection, as in the rule's action and condition lists.
		m_tableRules.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				X_buildState();
			}
		});

		// Each button's command is its CMD_ character as a string, which actionPerformed decodes.
		m_btnAddRule.setActionCommand(String.valueOf(CMD_NEW_RULE));
		m_btnAddRule.addActionListener(this);
		m_btnEditRule.setActionCommand(String.valueOf(CMD_EDIT_RULE));
		m_btnEditRule.addActionListener(this);
		m_btnCopyRule.setActionCommand(String.valueOf(CMD_COPY_RULE));
		m_btnCopyRule.addActionListener(this);
		m_btnDeleteRule.setActionCommand(String.valueOf(CMD_DELETE_RULE));
		m_btnDeleteRule.addActionListener(this);
		m_btnDisableRule.setActionCommand(String.valueOf(CMD_DISABLE_RULE));
		m_btnDisableRule.addActionListener(this);
		m_btnEnableRule.setActionCommand(String.valueOf(CMD_ENABLE_RULE));
		m_btnEnableRule.addActionListener(this);
		m_btnImportRules.setActionCommand(String.valueOf(CMD_IMPORT_RULES));
		m_btnImportRules.addActionListener(this);
		m_btnExportRules.setActionCommand(String.valueOf(CMD_EXPORT_RULES));
		m_btnExportRules.addActionListener(this);
		m_btnApplyChanges.setActionCommand(String.valueOf(CMD_APPLY_CHANGES));
		m_btnApplyChanges.addActionListener(this);

		// The 5s and 2 are pixel gaps. Buttons sit in even columns, and the fill column 8 pushes
		// Apply, Import and Export to the right edge.
		double[][] size = {{TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
							TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED},
							{TableLayout.PREFERRED, 2, TableLayout.FILL}};
		JPanel jBtnPanel = new JPanel(new TableLayout(size));
		jBtnPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// TableLayout constraints are "column,row", or "col1,row1,col2,row2" to span from the
		// first cell to the second.
		jBtnPanel.add(m_btnAddRule, "0,0");
		jBtnPanel.add(m_btnEditRule, "2,0");
		jBtnPanel.add(m_btnCopyRule, "4,0");
		jBtnPanel.add(m_btnDeleteRule, "6,0");
		
		// Enable spans the cells under New and Edit, and Disable spans those under Copy and
		// Delete.
		jBtnPanel.add(m_btnEnableRule, "0,2,2,2");
		jBtnPanel.add(m_btnDisableRule, "4,2,6,2");
		
		// Apply spans both right-hand columns of the top row, with Import and Export below it.
		jBtnPanel.add(m_btnApplyChanges, "10,0,12,0");
		jBtnPanel.add(m_btnImportRules, "10,2");
		jBtnPanel.add(m_btnExportRules, "12,2");
		
		this.add(new JScrollPane(m_tableRules), BorderLayout.CENTER);
		this.add(jBtnPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Edit and View need exactly one selected row, even in read-only mode; Copy also needs one
	 * selected row and a writable configuration; Delete, Enable and Disable need a selection and a
	 * writable configuration; Export needs only a non-empty table. For example, in read-only mode
	 * with two rows selected, only Export is enabled. The popup menu items mirror their buttons.
	 */
	private void X_buildState() {
		boolean enabled;
		int numSelectedRows = m_tableRules.getSelectedRowCount();
		int numRows = m_tableRules.getRowCount();
		
		enabled = numSelectedRows == 1;
		m_btnEditRule.setEnabled(enabled);
        m_menu.setMenuItemEnabled(RulesTableMenuOption.OPTION_EDIT_ID, enabled);
        
		enabled = !m_readOnlyMode && numSelectedRows != 0;
		m_btnDeleteRule.setEnabled(enabled);
		m_menu.setMenuItemEnabled(RulesTableMenuOption.OPTION_DELETE_ID, enabled);
		
		enabled = !m_readOnlyMode && numSelectedRows == 1;		
		m_btnCopyRule.setEnabled(enabled);
		m_menu.setMenuItemEnabled(RulesTableMenuOption.OPTION_COPY_ID, enabled);
		
		enabled = !m_readOnlyMode;
		m_btnAddRule.setEnabled(enabled);
		m_menu.setMenuItemEnabled(RulesTableMenuOption.OPTION_ADD_ID, enabled);
		
		enabled = !m_readOnlyMode && numSelectedRows > 0;
		m_btnEnableRule.setEnabled(enabled);
		m_btnDisableRule.setEnabled(enabled);
		m_menu.setMenuItemEnabled(RulesTableMenuOption.OPTION_ENABLE_ID, enabled);
		m_menu.setMenuItemEnabled(RulesTableMenuOption.OPTION_DISABLE_ID, enabled);
	
		m_btnApplyChanges.setEnabled(!m_readOnlyMode && GHRuleConfigLoader.isUploadRequired());
		m_btnImportRules.setEnabled(!m_readOnlyMode);
		m_btnExportRules.setEnabled(numRows > 0);
	}
	
	/**
	 * New, edited, copied and constructor-supplied rules are stored through this method only when
	 * the user confirms the dialog.
	 */
	private void X_openDialogEditRule(GHRule p_editRule) {
		int exitCode = GHRuleEditDialog.showDialog(this, p_editRule, m_connectionPool, m_readOnlyMode);
		// Only when the dialog was accepted is the edited rule taken from it and stored.
		if (exitCode == GHRuleEditDialog.BTN_OK) {
			GHRuleConfigLoader.storeRule(GHRuleEditDialog.getRule());
			rulesChanged();
		}
	}

	@Override
    public void onMenuOptionSelected(RulesTableMenuOption p_option) {
        // Menu options map onto the same helpers as the buttons; the menu has no import, export or
        // apply entries.
        switch (p_option.getOptionId()) {
        case RulesTableMenuOption.OPTION_ADD_ID:
            X_newRule();
            break;
        case RulesTableMenuOption.OPTION_DELETE_ID:
            X_deleteRules(m_tableRules.getSelectedRows());
            break;
        case RulesTableMenuOption.OPTION_EDIT_ID:
            X_editRule(m_tableRules.getSelectedRow());
            break;
        case RulesTableMenuOption.OPTION_COPY_ID:
            X_copyRule(m_tableRules.getSelectedRow());
            break;
        case RulesTableMenuOption.OPTION_DISABLE_ID:
            X_enableRules(m_tableRules.getSelectedRows(), false);
            break;
        case RulesTableMenuOption.OPTION_ENABLE_ID:
            X_enableRules(m_tableRules.getSelectedRows(), true);
            break;
        default:
        }
    }
	
	/**
	 * When the rules config is old style it has been automatically converted.
	 * After conversion it needs to be uploaded, so the upload is flagged as required.
	 */
	public void X_checkRuleConfigVersion() {
		// Called from the constructor and after each import; flagging the upload as required lets
		// X_buildState enable Apply when the configuration is writable.
		if (GHRuleConfigLoader.getVersion() == 1) {
			JOptionPane.showMessageDialog(this, "It is now possible to define conditions to clear rules, along with actions to be performed\nThe configuration has been automatically upgraded, it is recommended that you check the rule configurations.", "Product feature upgraded", JOptionPane.INFORMATION_MESSAGE);
			GHRuleConfigLoader.setUploadRequired(true);
		}
	}
}
