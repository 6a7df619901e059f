/*
 * Swing panel that shows a rule's trigger conditions and clear conditions in two stacked lists,
 * each with buttons to add, edit or delete entries through GHConditionEditDialog. Buttons and left
 * double-clicks go into actionPerformed, which dispatches on the first character of the action
 * command, changes m_rule, then refills the affected list from the rule's condition vector. List
 * selection changes and every refill end in X_buildState, which sets the enabled state of the
 * buttons from the current selections, the trigger list size and the read-only flag. The rule is
 * the only store of conditions, and the lists are reloaded from it after each change.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.ghviewer.rules.GHRule;
import com.talnoro.ghviewer.rules.GHRuleCondition;

import info.clearthought.layout.TableLayout;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * GUI for creating and editing the trigger and
 * clear conditions for a rule
 */
public class RuleConditionPanel extends JPanel implements ActionListener
{
	/**
	 * Action command codes; each becomes a one-character string on a button or a double-click
	 * event, and actionPerformed reads back only the first character, so each code must stay a
	 * single distinct char.
	 */
	private static final char CMD_NEW_TRIGGER_CONDITION = '1';
	private static final char CMD_EDIT_TRIGGER_CONDITION = '2';
	private static final char CMD_DELETE_TRIGGER_CONDITION = '3';
	private static final char CMD_NEW_CLEAR_CONDITION = '4';
	private static final char CMD_EDIT_CLEAR_CONDITION = '5';
	private static final char CMD_DELETE_CLEAR_CONDITION = '6';
	private static final char CMD_CREATE_CLEAR_CONDITIONS_FROM_TRIGGER = '7';

	private JList m_listTriggerConditions = new JList();
	private JButton m_btnNewTriggerCondition = new JButton("New");
	private JButton m_btnEditTriggerCondition = new JButton("Edit");
	private JButton m_btnDeleteTriggerCondition = new JButton("Delete");
	private JList m_listClearConditions = new JList();
	private JButton m_btnNewClearCondition = new JButton("New");
	private JButton m_btnEditClearCondition = new JButton("Edit");
	private JButton m_btnDeleteClearCondition = new JButton("Delete");
	private JButton m_btnImportTriggerConditions = new JButton("Based on Trigger");
	/**
	 * The rule being edited; every add, update, delete and generate call goes straight to it, and
	 * both lists are refilled from its condition vectors afterwards.
	 */
	private GHRule m_rule;
	/**
	 * When true, the New, Delete and Based on Trigger buttons are disabled, while Edit is
	 * relabelled View and the flag is passed on to the condition dialog.
	 */
	private boolean m_readOnly;

	/**
	 * Create a new panel for the specified rule
	 * @param p_rule - the rule to edit
	 * @param p_readOnly - whether the rule is read-only
	 */
	public RuleConditionPanel(GHRule p_rule, boolean p_readOnly)
	{
		m_rule = p_rule;
		m_readOnly = p_readOnly;
		// The panel and its listeners are built before the lists are filled, because each fill
		// ends in X_buildState, which reads both lists and sets the button states.
		X_buildPanel();
		X_populateRuleTriggerConditionList();
		X_populateRuleClearConditionList();
    }

	/**
	 * Enables or disables controls depending on whether
	 * rule conditions are selected
	 */
	public void X_buildState()
	{
		int selectedRowCount = m_listTriggerConditions.getSelectedIndices().length;
		int nClearConditionSelections = m_listClearConditions.getSelectedIndices().length;

		// Delete works on any number of selected rows, but Edit needs exactly one; Edit is not
		// tied to the read-only flag because in that mode it serves as View.
		m_btnDeleteTriggerCondition.setEnabled(!m_readOnly && selectedRowCount >= 1);
		m_btnEditTriggerCondition.setEnabled(selectedRowCount == 1);

		m_btnDeleteClearCondition.setEnabled(!m_readOnly && nClearConditionSelections >= 1);
		m_btnEditClearCondition.setEnabled(nClearConditionSelections == 1);
		// -- control creation of clear conditions
		boolean canHaveClearConditions = m_listTriggerConditions.getModel().getSize() > 0 && !m_readOnly;
		m_btnNewClearCondition.setEnabled(canHaveClearConditions);
		// Based on Trigger starts disabled and is switched on only when the rule is editable and
		// at least one trigger condition is not an identifier; with zero trigger conditions it
		// stays off.
		m_btnImportTriggerConditions.setEnabled(false);
		if(!m_readOnly)
		{
			Iterator itr = m_rule.getTriggerConditions().iterator();
			while(itr.hasNext())
			{
				GHRuleCondition triggerCondition = (GHRuleCondition) itr.next();
				if (!triggerCondition.getIsIdentifier())
				{
					m_btnImportTriggerConditions.setEnabled(true);
					break;
				}
			}
		}
		
		// Read-only overrides the states set above: both New buttons go off and both Edit buttons
		// read View, since the dialog is then opened with the read-only flag.
		if(m_readOnly)
		{
			m_btnNewTriggerCondition.setEnabled(false);
			m_btnEditTriggerCondition.setText("View");
			m_btnNewClearCondition.setEnabled(false);
			m_btnEditClearCondition.setText("View");
		}
	}

	/**
	 * Create GUI for editing the trigger and clear
	 * conditions for a rule
	 */
	private void X_buildPanel()
	{
		// -- build panel
		// Layout
		double[][] size =
		{
			{
				TableLayout.FILL
			},
			{
				TableLayout.FILL,
				5,
				TableLayout.FILL
			}
		};
		// One fill column and two fill rows split by a 5 pixel gap, so the trigger and clear
		// panels share the height equally.
		this.setLayout(new TableLayout(size));
		this.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		// Add components
		this.add(X_createTriggerConditionPanel(), "0,0");
		// Row 1 is the gap row, so the clear panel goes in row 2.
		this.add(X_createClearConditionPanel(), "0,2");
	}


	/**
	 * Create GUI for editing the trigger conditions
	 * for a rule
	 * @return the trigger condition panel
	 */
	private JPanel X_createTriggerConditionPanel()
	{
		// -- create components
		// The list
		final JList fList = m_listTriggerConditions;
		
		// A left double-click is sent through actionPerformed as an Edit command, taking the same
		// path as the Edit button, including the null check when nothing is selected; with several
		// rows selected the dialog opens on the first one, since getSelectedValue and
		// getSelectedIndex both give the lowest selected index.
		fList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent p_event)
			{
				if (p_event.getClickCount() == 2)
				{
					if (SwingUtilities.isLeftMouseButton(p_event))
					{
						RuleConditionPanel.this.actionPerformed(new ActionEvent(fList, ActionEvent.ACTION_PERFORMED, String.valueOf(CMD_EDIT_TRIGGER_CONDITION)));
					}
				}
			}
		});
		// Every selection change recomputes the button states, so Edit and Delete follow the
		// number of selected rows.
		fList.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent p_event)
			{
				RuleConditionPanel.this.X_buildState();
			}
		});
	    // Button panel
		JPanel jBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		m_btnNewTriggerCondition.addActionListener(this);
		m_btnNewTriggerCondition.setActionCommand(String.valueOf(CMD_NEW_TRIGGER_CONDITION));
		m_btnEditTriggerCondition.addActionListener(this);
		m_btnEditTriggerCondition.setActionCommand(String.valueOf(CMD_EDIT_TRIGGER_CONDITION));
		m_btnDeleteTriggerCondition.addActionListener(this);
		m_btnDeleteTriggerCondition.setActionCommand(String.valueOf(CMD_DELETE_TRIGGER_CONDITION));
		jBtnPanel.add(m_btnNewTriggerCondition);
		jBtnPanel.add(m_btnEditTriggerCondition);
		jBtnPanel.add(m_btnDeleteTriggerCondition);
		// Panel
		double[][] size =
		{
			{
				TableLayout.FILL
			},
			{
				TableLayout.FILL,
				5,
				TableLayout.PREFERRED
			}
		};
		// The list takes all spare height in the top row, and the buttons keep their preferred
		// height below a 5 pixel gap.
		JPanel panelCondition = new JPanel(new TableLayout(size));
		panelCondition.setBorder(BorderFactory.createTitledBorder("Trigger Conditions"));
		panelCondition.add(new JScrollPane(fList), "0,0");
		panelCondition.add(jBtnPanel, "0,2");
		return panelCondition;
	}
	
	/**
	 * Create GUI for editing the clear
	 * conditions for a rule
	 * @return the clear condition panel
	 */
	private JPanel X_createClearConditionPanel()
	{
		// -- create components
		// The list
		final JList fList = m_listClearConditions;
		// Same double-click routing as the trigger list, but with the clear condition Edit
		// command.
		fList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent p_event)
			{
				if (p_event.getClickCount() == 2)
				{
					if (SwingUtilities.isLeftMouseButton(p_event))
					{
						RuleConditionPanel.this.actionPerformed(new ActionEvent(m_listClearConditions, ActionEvent.ACTION_PERFORMED, String.valueOf(CMD_EDIT_CLEAR_CONDITION)));
					}
				}
			}
		});
		fList.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent p_event)
			{
				RuleConditionPanel.this.X_buildState();
			}
		});

		// Other buttons
		m_btnNewClearCondition.addActionListener(this);
		m_btnNewClearCondition.setActionCommand(String.valueOf(CMD_NEW_CLEAR_CONDITION));
		m_btnNewClearCondition.setToolTipText("Create a new clear condition");
		m_btnEditClearCondition.addActionListener(this);
		m_btnEditClearCondition.setActionCommand(String.valueOf(CMD_EDIT_CLEAR_CONDITION));
		m_btnEditClearCondition.setToolTipText("Edit the selected clear condition");
		m_btnDeleteClearCondition.addActionListener(this);
		m_btnDeleteClearCondition.setActionCommand(String.valueOf(CMD_DELETE_CLEAR_CONDITION));
		m_btnDeleteClearCondition.setToolTipText("Delete the selected clear conditions");

		m_btnImportTriggerConditions.addActionListener(this);
		m_btnImportTriggerConditions.setActionCommand(String.valueOf(CMD_CREATE_CLEAR_CONDITIONS_FROM_TRIGGER));
		m_btnImportTriggerConditions.setToolTipText("Automatically creates clear conditions based on the trigger conditions");
		
		// Columns 0, 2 and 4 hold New, Edit and Delete with 5 pixel gaps; the FILL column 5 takes
		// the spare width, which pushes Based on Trigger in column 6 to the right edge.
		double[][] size =
		{
			{
				TableLayout.PREFERRED, 5,
				TableLayout.PREFERRED, 5,
				TableLayout.PREFERRED,
				TableLayout.FILL,
				TableLayout.PREFERRED
			},
			{
				TableLayout.FILL,
				5,
				TableLayout.PREFERRED
			}
		};
		JPanel panelCondition = new JPanel(new TableLayout(size));
		panelCondition.setBorder(BorderFactory.createTitledBorder("Clear Conditions"));
		// The four-part constraint spans the list across columns 0 to 6 of row 0, the full panel
		// width.
		panelCondition.add(new JScrollPane(fList), "0,0,6,0");
		panelCondition.add(m_btnNewClearCondition, "0,2");
		panelCondition.add(m_btnEditClearCondition, "2,2");
		panelCondition.add(m_btnDeleteClearCondition, "4,2");
		panelCondition.add(m_btnImportTriggerConditions, "6,2");
		return panelCondition;
	}

	/**
	 * Handler for events from the rule condition panel buttons
	 * @param p_event
	 */
	public void actionPerformed(ActionEvent p_event)
	{
		// Only the first character of the command is used; the switch below relies on the codes
		// being single characters.
		char cmd = p_event.getActionCommand().charAt(0);
		switch (cmd)
		{
		case CMD_NEW_TRIGGER_CONDITION:
		{
			// -- open the condition dialog
			int exitCode = GHConditionEditDialog.showDialog(this, null);
			if (exitCode == GHConditionEditDialog.BTN_OK)
			{
				// The edited condition is fetched through a static accessor after the dialog
				// returns OK; on any other exit code the rule is left unchanged.
				m_rule.addTriggerCondition(GHConditionEditDialog.getCondition());
				// -- update the model
				X_populateRuleTriggerConditionList();
			}
			break;
		}
		case CMD_EDIT_TRIGGER_CONDITION:
		{
			// -- get the currently selected condition
			final GHRuleCondition condition = (GHRuleCondition) m_listTriggerConditions.getSelectedValue();
			if (condition != null)
			{
				int exitCode = GHConditionEditDialog.showDialog(this, condition, m_readOnly, null);
				if (exitCode == GHConditionEditDialog.BTN_OK)
				{
					// The result replaces the condition at the selected index; the selection still
					// holds here because the list is only refilled afterwards.
					m_rule.updateTriggerCondition(GHConditionEditDialog.getCondition(), m_listTriggerConditions.getSelectedIndex());
					// -- update the model
					X_populateRuleTriggerConditionList();
				}
			}
			break;
		}
		case CMD_DELETE_TRIGGER_CONDITION:
		{
			// -- iterate through the conditions and remove them
			int indices[] = m_listTriggerConditions.getSelectedIndices();
			// -- count down as we edit the list (in the event of deleting
			// multiple rows)
			for (int i = indices.length - 1; i >= 0; --i)
			{
				m_rule.deleteTriggerCondition(indices[i]);
			}

			// -- update the model
			X_populateRuleTriggerConditionList();

			break;
		}
		case CMD_NEW_CLEAR_CONDITION:
		{
			// -- open the condition dialog
			int exitCode = GHConditionEditDialog.showDialog(this, X_triggerReferencedSubsources());
			if (exitCode == GHConditionEditDialog.BTN_OK)
			{
				m_rule.addClearCondition(GHConditionEditDialog.getCondition());
				// -- update the model
				X_populateRuleClearConditionList();
			}

			break;
		}
		case CMD_EDIT_CLEAR_CONDITION:
		{
			// -- get the currently selected condition
			final GHRuleCondition condition = (GHRuleCondition) m_listClearConditions.getSelectedValue();
			if (condition != null)
			{
				int exitCode = GHConditionEditDialog.showDialog(this, condition, m_readOnly, X_triggerReferencedSubsources());
				if (exitCode == GHConditionEditDialog.BTN_OK)
				{
					m_rule.updateClearCondition(GHConditionEditDialog.getCondition(), m_listClearConditions.getSelectedIndex());
					// -- update the model
					X_populateRuleClearConditionList();
				}
			}
			break;
		}
		case CMD_DELETE_CLEAR_CONDITION:
		{
			// -- iterate through the conditions and remove them
			int indices[] = m_listClearConditions.getSelectedIndices();
			// -- count down as we edit the list
			for (int i = indices.length - 1; i >= 0; --i)
			{
				m_rule.deleteClearCondition(indices[i]);
			}

			// -- update the model
			X_populateRuleClearConditionList();
			break;
		}
		case CMD_CREATE_CLEAR_CONDITIONS_FROM_TRIGGER:
			// Only the clear list is refilled afterwards; the trigger list is left as shown.
			m_rule.generateClearConditionsFromTrigger();
			X_populateRuleClearConditionList();
			break;
		default:
			break;
		}
	}

	/**
	 * Reloads the clear list from the rule and recomputes button states; called after each change
	 * to clear conditions.
	 */
	private void X_populateRuleClearConditionList()
	{
		// -- get the conditions
		Vector conditions = m_rule.getClearConditions();
		// -- update the model
		m_listClearConditions.setListData(conditions);
		// -- refresh the GUI
		X_buildState();
	}

	/**
	 * Reloading the trigger list also matters for the clear controls, because X_buildState enables
	 * New clear condition and Based on Trigger from the trigger conditions.
	 */
	private void X_populateRuleTriggerConditionList()
	{
		// -- get the conditions
		Vector conditions = m_rule.getTriggerConditions();
		// -- update the model
		m_listTriggerConditions.setListData(conditions);
		// -- refresh the GUI
		X_buildState();

	}

	/**
	 * Get a list of subsources referenced by the rule's trigger conditions
	 * @return the referenced subsource names
	 */
	private HashSet<String> X_triggerReferencedSubsources()
	{
		// Collects the subsource id names of all trigger conditions; a name used by several
		// conditions appears once, and with no trigger conditions the set is empty.
		HashSet<String> referencedSubsources = new HashSet<String>();
		Iterator<GHRuleCondition> itrConditions = m_rule.getTriggerConditions().iterator();
		while (itrConditions.hasNext())
		{
			GHRuleCondition condition = itrConditions.next();
			String displayName = condition.getSubsourceIdName();
			referencedSubsources.add(displayName);
		}
		return referencedSubsources;
	}
}
