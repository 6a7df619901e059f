package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.ghviewer.rules.GHRule;
import com.talnoro.ghviewer.rules.GHRuleAction;
import com.talnoro.ghviewer.rules.GHRuleCondition;
import com.talnoro.jdbc.IDbConnectionPool;

import info.clearthought.layout.TableLayout;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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
 * Contains the UI for editing of trigger and clear actions
 * user can edit/new/delete various triggeredActions and clearActions.
 */
public class RuleActionPanel extends JPanel implements ActionListener
{
    /////////////////
    // COMMANDS
    /////////////////

    ///
    /// COMMANDS FOR BUTTONS MANIPULATING TRIGGER ACTIONS
    private final static char CMD_NEW_TRIGGER_ACTION         = '1'; // add a trigger action to a rule
    private final static char CMD_EDIT_TRIGGER_ACTION        = '2'; // edit a selected trigger action
    private final static char CMD_DELETE_TRIGGER_ACTION      = '3'; // delete a trigger action within a rule

    ///
    /// COMMANDS FOR BUTTONS MANIPULATING CLEAR ACTIONS
    private final static char CMD_NEW_CLEAR_ACTION           = '4'; // new clear action
    private final static char CMD_EDIT_CLEAR_ACTION          = '5'; // edit clear action
    private final static char CMD_DELETE_CLEAR_ACTION        = '6'; // delete clear action from a rule

    ///
    /// COMMAND FOR BUTTON CREATING CLEAR ACTIONS AUTOMATICALLY
    private final static char CMD_CREATE_CLEAR_ACTIONS_FROM_TRIGGER = '7';

    ///
    /// GUI COMPONENTS
    private JList m_listTriggerActions             = new JList();
    private JButton m_btnNewTriggerAction          = new JButton("New"   );
    private JButton m_btnEditTriggerAction         = new JButton("Edit"  );
    private JButton m_btnDeleteTriggerAction       = new JButton("Delete");
    private JList m_listClearActions               = new JList();
    private JButton m_btnNewClearAction            = new JButton("New"   );
    private JButton m_btnEditClearAction           = new JButton("Edit"  );
    private JButton m_btnDeleteClearAction         = new JButton("Delete");
    private JButton m_btnImportTriggerActions      = new JButton("Based on Trigger");

    ///
    /// VARIABLES DEPENDING ON THE CONTEXT IN WHICH THIS COMPONENT IS USED
    private GHRule m_rule;
    /**
     * flag to indicate whether the ruleactionpanel is read only or editable
      */
    private boolean                m_readOnly;
    /**
     * Passed through to GHActionEditDialog for every new, edit or view.
     */
    private IDbConnectionPool      m_connectionPool;

    /////////////
    // FUNCTIONS
    /////////////

    /**
     * Construct a new rule action panel providing the rule to support the action
     * and indicate whether the panel is readonly or editable
     */
    public RuleActionPanel( GHRule p_rule, IDbConnectionPool p_dbPool, boolean p_readOnly )
    {
        // p_rule must not be null, because every list refresh and X_buildState dereference it.
        m_rule           = p_rule;
        m_readOnly       = p_readOnly;
        m_connectionPool = p_dbPool;

        // build UI
        this.X_buildPanel();

        // set up UI view lists of actions
        this.X_populateRuleTriggerActionList();
        // Filling each list also runs X_buildState. That sets the initial button states, including
        // the "View" labels in read-only mode.
        this.X_populateRuleClearActionList();


    }

    // updates the enabled state of the buttons
    public void X_buildState()
    {
        // Recomputes button enablement from the current selections and the rule's trigger actions,
        // after every selection change and list refresh. Delete needs an editable panel and at
        // least one selected entry. Edit needs exactly one selected entry and stays enabled when
        // read-only, where it is relabelled View.
        int indicesTriggerActions = m_listTriggerActions.getSelectedIndices().length;
        int indicesClearActions   = m_listClearActions.getSelectedIndices().length;

        m_btnDeleteTriggerAction .setEnabled( ( !m_readOnly && (indicesTriggerActions >= 1) ) );
        m_btnEditTriggerAction  .setEnabled( ( indicesTriggerActions == 1)         );
        m_btnDeleteClearAction.setEnabled( ( !m_readOnly && (indicesClearActions >= 1) ) );
        m_btnEditClearAction   .setEnabled( ( indicesClearActions == 1)         );
        // Reset on every call, then enabled only in an editable panel with at least one trigger
        // action whose type is not "Alert" (compared ignoring case). An empty trigger list leaves
        // it disabled.
        m_btnImportTriggerActions    .setEnabled( false );

        // the button is only enabled when there is at least one trigger action
        // that is not an Alert
        if(!m_readOnly) {
            Iterator<GHRuleAction> iter = m_rule.getTriggerActions().iterator();
            while(iter.hasNext())
            {
                GHRuleAction action = iter.next();
                if(!action.getActionType().equalsIgnoreCase("Alert"))
                {
                    m_btnImportTriggerActions.setEnabled( true );
                    break;
                }
            }
        }
        else {
            // Read-only is fixed at construction, so nothing here re-enables the New buttons. In
            // editable mode their state is never touched and they stay enabled.
            m_btnNewTriggerAction.setEnabled( false );
            m_btnEditTriggerAction.setText( "View" );
            m_btnNewClearAction.setEnabled( false );
            m_btnEditClearAction.setText( "View" );
        }
    }

    private void X_buildPanel()
    {
        // top level panel uses a vertical layout with two panels within.
        // nested panel for each part
        double [][] size = {
            {TableLayout.FILL},
            {TableLayout.FILL,
             5,
             TableLayout.FILL}
        };
        setLayout(new TableLayout(size));
        setBorder(BorderFactory.createEmptyBorder(4,4,4,4));

        JPanel pTrigger = X_createTriggerActionPanel();
        JPanel pClear = X_createClearActionPanel();

        add(pTrigger, "0,0" );
        add(pClear, "0,2" );
    }

    private JPanel X_createTriggerActionPanel()
    {
        // Define the list mouse listener
        m_listTriggerActions.addMouseListener(new MouseAdapter()
            {
            public void mouseClicked( MouseEvent p_e )
            {
                // Double-click reuses the Edit command, so it behaves exactly like the Edit/View
                // button, including in read-only mode.
                if ((p_e.getClickCount() == 2) && SwingUtilities.isLeftMouseButton(p_e))
                    actionPerformed( new ActionEvent( m_listTriggerActions,
                                                      ActionEvent.ACTION_PERFORMED,
                                                      String.valueOf(CMD_EDIT_TRIGGER_ACTION) ) );
            }
        });
        m_listTriggerActions.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged( ListSelectionEvent p_event )
            {
                X_buildState();
            }
        });

        JPanel jBtnPanel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );

        // configure and add buttons
        m_btnNewTriggerAction.addActionListener(this);
        m_btnNewTriggerAction.setActionCommand(String.valueOf(CMD_NEW_TRIGGER_ACTION));
        m_btnEditTriggerAction.addActionListener(this);
        m_btnEditTriggerAction.setActionCommand(String.valueOf(CMD_EDIT_TRIGGER_ACTION));
        m_btnDeleteTriggerAction.addActionListener(this);
        m_btnDeleteTriggerAction.setActionCommand(String.valueOf(CMD_DELETE_TRIGGER_ACTION));

        // add buttons to button panel
        jBtnPanel.add(m_btnNewTriggerAction);
        jBtnPanel.add(m_btnEditTriggerAction);
        jBtnPanel.add(m_btnDeleteTriggerAction);

        // create main panel for trigger action sub-panel using vertical layout
        double [][] size = {
            {TableLayout.FILL},
            {TableLayout.FILL,
             5,
             TableLayout.PREFERRED}
        };
        JPanel panelAction = new JPanel( new TableLayout(size) );
        panelAction.setBorder( BorderFactory.createTitledBorder("Trigger Actions") );
        panelAction.add( new JScrollPane(m_listTriggerActions), "0,0" ); // list occupies the first row
        panelAction.add( jBtnPanel, "0,2" ); // buttons occupy the bottom row

        return panelAction;
    }

    private JPanel X_createClearActionPanel()
    {
        //////////////
        // attach listener to the list of clear actions.
        // user can edit an action when it is double clicked
        ////////////////
        m_listClearActions.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent p_e)
            {
                if (p_e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(p_e))
                {
                    actionPerformed(new ActionEvent(m_listClearActions,
                                                    ActionEvent.ACTION_PERFORMED,
                                                    String.valueOf(CMD_EDIT_CLEAR_ACTION)));
                }
            }
        });
        m_listClearActions.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent p_event)
            {
                X_buildState();
            }
        });

        //////////////
        // buttons used to create/edit/delete clear actions
        //////////////
        m_btnNewClearAction.addActionListener(this);
        m_btnNewClearAction.setActionCommand(String.valueOf(CMD_NEW_CLEAR_ACTION));
        m_btnNewClearAction.setToolTipText("Create a new clear action");
        m_btnEditClearAction.addActionListener(this);
        m_btnEditClearAction.setActionCommand(String.valueOf(CMD_EDIT_CLEAR_ACTION));
        m_btnEditClearAction.setToolTipText("Edit the selected clear action");
        m_btnDeleteClearAction.addActionListener(this);
        m_btnDeleteClearAction.setActionCommand(String.valueOf(CMD_DELETE_CLEAR_ACTION));
        m_btnDeleteClearAction.setToolTipText("Delete the selected clear actions");
        m_btnImportTriggerActions.addActionListener(this);
        m_btnImportTriggerActions.setActionCommand(String.valueOf(CMD_CREATE_CLEAR_ACTIONS_FROM_TRIGGER));
        m_btnImportTriggerActions.setToolTipText("Automatically creates clear actions based on the trigger actions");


        //////////////
        // create main panel for clear actions
        // embed titled main panel and create clear action buttons into blank panel
        //////////////
        double [][] size = {
            { TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED },
            { TableLayout.FILL,  5, TableLayout.PREFERRED }
        };

        // Column 5 is the only FILL column. It pushes "Based on Trigger" to the right edge, while
        // New, Edit and Delete sit on the left with 5-pixel gaps. The list spans columns 0 to 6.
        JPanel panelAction = new JPanel( new TableLayout(size) );
        panelAction.setBorder( BorderFactory.createTitledBorder("Clear Actions") );
        panelAction.add( new JScrollPane(m_listClearActions), "0,0,6,0" );  // actions list occupies entire first row
        panelAction.add( m_btnNewClearAction, "0,2" );
        panelAction.add( m_btnEditClearAction, "2,2" );
        panelAction.add( m_btnDeleteClearAction, "4,2" );
        panelAction.add( m_btnImportTriggerActions, "6,2" );

        return panelAction;
    }

    // handler for panel events
    public void actionPerformed( ActionEvent p_event )
    {
        // Dispatch looks only at the first character, so every command string set on this panel
        // must be a distinct single char. An empty command would throw
        // StringIndexOutOfBoundsException.
        switch( p_event.getActionCommand().charAt(0) )
        {
            // cmd: new trigger action
            case CMD_NEW_TRIGGER_ACTION :
            {
                // The accepted action is read back from the static GHActionEditDialog.getAction(),
                // so it must be read before another dialog is shown. The last argument is false for
                // trigger actions and true for clear actions.
                if( GHActionEditDialog.showDialog(this, null, X_getSubSourceIds(), m_connectionPool, m_readOnly ,false) == GHActionEditDialog.BTN_OK)
                {
                    // create a new action, and add it to the rule
                    m_rule.addTriggerAction( GHActionEditDialog.getAction() );

                    // add the updated information to the list of actions
                    X_populateRuleTriggerActionList();
                }
                break;
            }

            // cmd: edit trigger action
            case CMD_EDIT_TRIGGER_ACTION :
            {
                // With several rows selected, getSelectedValue and getSelectedIndex both refer to
                // the lowest selected index. So the action edited and the slot replaced match.
                GHRuleAction action = (GHRuleAction) m_listTriggerActions.getSelectedValue();
                if(action != null) {
                    if( GHActionEditDialog.showDialog(this, action, X_getSubSourceIds(), m_connectionPool, m_readOnly, false) == GHActionEditDialog.BTN_OK)
                    {
                        // update the existing action index and update the list.
                        m_rule.updateTriggerAction( GHActionEditDialog.getAction(), m_listTriggerActions.getSelectedIndex() );
                        X_populateRuleTriggerActionList();
                    }
                }
                break;
            }
            // cmd: delete trigger action
            case CMD_DELETE_TRIGGER_ACTION :
            {
                // delete all actions in reversed index order
                int[] indices = m_listTriggerActions.getSelectedIndices();
                for(int i=indices.length-1;i >= 0;i--) {
                    m_rule.deleteTriggerAction( indices[i] );
                }
                // Refilling the list replaces its model, which clears the selection, so
                // X_buildState then disables Edit and Delete.
                X_populateRuleTriggerActionList();
                break;
            }

            // cmd: new clear action
            case CMD_NEW_CLEAR_ACTION :
            {
                if( GHActionEditDialog.showDialog(this, null, X_getSubSourceIds(), m_connectionPool, m_readOnly, true) == GHActionEditDialog.BTN_OK)
                {
                    // create a new action, and add it to the rule
                    m_rule.addClearAction( GHActionEditDialog.getAction() );

                    // add the updated information to the list of actions
                    X_populateRuleClearActionList();
                }
                break;
            }

            // cmd: edit clear action
            case CMD_EDIT_CLEAR_ACTION:
            {
                GHRuleAction action = (GHRuleAction) m_listClearActions.getSelectedValue();
                if(action != null) {
                    if( GHActionEditDialog.showDialog(this, action, X_getSubSourceIds(), m_connectionPool, m_readOnly, true) == GHActionEditDialog.BTN_OK)
                    {
                        // update the existing action index and update the list.
                        m_rule.updateClearAction( GHActionEditDialog.getAction(), m_listClearActions.getSelectedIndex() );
                        X_populateRuleClearActionList();
                    }
                }
                break;
            }
            // cmd: delete clear action
            case CMD_DELETE_CLEAR_ACTION :
            {
                // delete all actions in reversed index order
                int[] indices = m_listClearActions.getSelectedIndices();
                for(int i=indices.length-1;i>=0;i--) {
                    m_rule.deleteClearAction( indices[i] );
                }
                X_populateRuleClearActionList();
                break;
            }

            // cmd: create clear actions from trigger action
            case CMD_CREATE_CLEAR_ACTIONS_FROM_TRIGGER:
                // Only the clear list is refreshed afterwards.
                m_rule.generateClearActionsFromTrigger();
                X_populateRuleClearActionList();
                break;
            default:
                break;
            }
        }

    private void X_populateRuleClearActionList()
    {
        Vector vClearActions = m_rule.getClearActions();

        // set the list view to point at the object containing the
        // list of clear actions
        m_listClearActions.setListData(vClearActions);

        X_buildState();
    }

    private void X_populateRuleTriggerActionList()
    {
        Vector vTriggerActions = m_rule.getTriggerActions();

        // set the list view to point at the object containing the
        // list of trigger actions
        m_listTriggerActions.setListData(vTriggerActions);

        X_buildState();
    }

    /**
     * Returns the distinct subsource id names from the trigger conditions, in order of first
     * appearance. For example, ids A, B, A give {"A", "B"}. A rule with no conditions gives an
     * empty array.
     */
    private String[] X_getSubSourceIds()
    {
        List<String> sub_ids = new ArrayList<String>();
        for (GHRuleCondition condition : m_rule.getTriggerConditions())
        {
            if (!sub_ids.contains(condition.getSubsourceIdName()))
            {
                sub_ids.add(condition.getSubsourceIdName());
            }
        }
        return sub_ids.toArray(new String[]{});
    }
}
