/*
 * Builds the Swing editor for one rule action and turns its widgets back into a GHRuleAction. The
 * constructor creates two tabs, fills the action-type combo with one config panel per action
 * plugin, stacks those panels in a CardLayout, loads any existing action, then syncs enabled state
 * and optionally locks everything. Choosing a type in the combo goes through actionPerformed to
 * X_actionTypeSelected, which shows that plugin's card and records it in m_curConfigPanel.
 * getAction later reads the combo, the Advanced tab fields and that panel's saved state. For a
 * clear action the Alert plugin is left out and the Advanced tab is disabled.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.a3.a3core.A3ConfigPanel;
import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.IAction;
import com.talnoro.ghviewer.rules.GHRuleAction;
import com.talnoro.jdbc.DbConnectionPool;
import com.talnoro.jdbc.IDbConnectionPool;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class GHActionEditPanel extends JPanel implements ActionListener {

    // perform action panel
    private JComboBox m_comActionType = new JComboBox();
    private JRadioButton m_jrbOnceOnly = new JRadioButton("Once Only");
    private JRadioButton m_jrbAlways = new JRadioButton("Always");
    private JRadioButton m_jrbMaximum = new JRadioButton("Maximum Times");
    /**
     * Editable only while Maximum Times is selected; X_buildState keeps it in step with the radio
     * buttons.
     */
    private JTextField m_jtfMaximum = new JTextField();
    
    // First action delay panel
    private JTextField m_jtfMinimumTriggerTrips = new JTextField();
    private JTextField m_jtfEscalationPeriod = new JTextField();

    private JPanel m_cardPanel;
    private CardLayout m_cardLayout;
    /**
     * Set only by X_actionTypeSelected, and getAction saves this panel's state, so a type must
     * have been selected before an action can be read.
     */
    private ActionPanel m_curConfigPanel;
    
    /**
     * Maps each IAction plugin to its config panel; a lookup with a plugin from getActionPlugin
     * finds the panel only if that plugin equals the one stored here.
     */
    private HashMap m_pluginPanels = new HashMap();

    private DataSourceComponentFactory m_componentFactory;
    private IDbConnectionPool m_connectionPool;
    private boolean m_clearAction;
    
    /**
     * Order matters: the card panel must exist before X_populateInterface adds plugin cards, and
     * X_setReadOnly runs last so X_buildState cannot re-enable the Maximum field afterwards.
     */
    public GHActionEditPanel(GHRuleAction p_action, String[] subSourceIds, IDbConnectionPool p_connectionPool, boolean p_readOnly, boolean p_clearAction) {
        m_componentFactory = new DataSourceComponentFactory(subSourceIds);
        // Registered before any items are added, so adding and selecting types both route through
        // actionPerformed.
        m_comActionType.addActionListener(this);
        m_connectionPool = p_connectionPool;
        m_clearAction = p_clearAction;
        
        X_createInterface();
        X_populateInterface(p_action);
        X_buildState();
        
        if (p_readOnly) {
            X_setReadOnly();  
        }
    }

    public GHRuleAction getAction() {
        String description = ""; // not set up in the interface
        String actionType = (String) m_comActionType.getSelectedItem();
        
        // Encoding: 1 means once only, a value above 1 a maximum count, and -1 always. A Maximum
        // field of "abc" falls back to 1, while "0" is kept and reloads as Always.
        int maxPerformTimes;
        try {
            if (m_jrbOnceOnly.isSelected()) {
                maxPerformTimes = 1;
            } else if (m_jrbMaximum.isSelected()) {
                maxPerformTimes = Integer.parseInt(m_jtfMaximum.getText());
            } else {
                maxPerformTimes = -1;
            }
        } catch (NumberFormatException e) {
            maxPerformTimes = 1;
        }
        
        int minTriggerTrips;
        try {
            // Blank or non-numeric text gives 0 here and for the escalation period below.
            minTriggerTrips = Integer.parseInt(m_jtfMinimumTriggerTrips.getText());
        } catch (NumberFormatException e) {
            minTriggerTrips = 0;
        }
        
        int escalationPeriod;
        try {
            escalationPeriod = Integer.parseInt(m_jtfEscalationPeriod.getText());
        } catch (NumberFormatException e) {
            escalationPeriod = 0;
        }
        
        // The selected plugin's panel serialises its own settings, which become the action's
        // config.
        GHRuleAction action = new GHRuleAction(description, actionType, m_curConfigPanel.saveState(null), maxPerformTimes, minTriggerTrips, escalationPeriod);
        return action;
    }

    /**
     * False when no action type is offered, e.g. for a clear action when Alert is the only type.
     */
    public boolean hasActionTypes() {
        return m_comActionType.getItemCount() > 0;
    }

    private void X_buildState() {
        // Runs after every radio click and after loading an action, so the count field is editable
        // exactly while Maximum Times is chosen.
        m_jtfMaximum.setEnabled(m_jrbMaximum.isSelected());
    }
    
    private void X_createInterface() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Settings", X_createSettingsPanel());
        tabs.addTab("Advanced", X_createAdvancedPanel());
        if (m_clearAction) {
            // Index 1 is the Advanced tab added just above; a clear action keeps that tab's
            // defaults.
            tabs.setEnabledAt(1, false);
        }
        
        add(tabs, BorderLayout.CENTER);
    }

    private JPanel X_createSettingsPanel() {
        double border = 5;
        // In TableLayout the first array gives column widths and the second row heights; a
        // constraint such as "0,2" means column 0, row 2, and the border entries are 5-pixel gaps.
        double[][] size = {
                {TableLayout.PREFERRED, border, TableLayout.FILL},
                {TableLayout.PREFERRED, border, TableLayout.PREFERRED, border}
        };
        JPanel header = new JPanel(new TableLayout(size));
        
        // action
        header.add(new JLabel("Action Type"), "0,2");
        header.add(m_comActionType, "2,2");
        
        // the action specific configuration
        m_cardLayout = new CardLayout();
        // Each plugin's config panel becomes a card named after its action name when
        // X_populateInterface adds it.
        m_cardPanel = new JPanel(m_cardLayout);
        m_cardPanel.setBorder(BorderFactory.createEtchedBorder());
        
        // pull it all together
        JPanel settings = new JPanel(new BorderLayout());
        settings.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        settings.add(header, BorderLayout.NORTH);
        settings.add(m_cardPanel, BorderLayout.CENTER);
        
        return settings;
    }
    
    private JPanel X_createAdvancedPanel() {
        double border = 5;

        // perform action panel
        double[][] performActionSize = {
                {TableLayout.PREFERRED, border, TableLayout.FILL},
                {TableLayout.PREFERRED, border, TableLayout.PREFERRED, border, TableLayout.PREFERRED}
        };

        JPanel performAction = new JPanel(new TableLayout(performActionSize));
        performAction.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
        
        performAction.add(m_jrbOnceOnly,  "0,0");
        performAction.add(m_jrbAlways,    "0,2");
        performAction.add(m_jrbMaximum,   "0,4");
        performAction.add(m_jtfMaximum, "2,4");
        
        // The group makes the three choices mutually exclusive. Each gets a listener because
        // selecting any of them can change whether Maximum is selected.
        ButtonGroup bg = new ButtonGroup();
        bg.add(m_jrbOnceOnly);
        bg.add(m_jrbAlways);
        bg.add(m_jrbMaximum);
        m_jrbMaximum.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                X_buildState();
            }
        });
        
        m_jrbAlways.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                X_buildState();
            }
        });
        
        m_jrbOnceOnly.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                X_buildState();
            }
        });
        
        // first action delay panel
        double[][] firstActionDelaySize = {
                {TableLayout.PREFERRED, border, TableLayout.FILL},
                {TableLayout.PREFERRED, border, TableLayout.PREFERRED}
        };
        
        JPanel firstActionDelay = new JPanel(new TableLayout(firstActionDelaySize));
        firstActionDelay.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
    
        firstActionDelay.add(new JLabel("Minimum Trigger Trips"),  "0,0");
        firstActionDelay.add(m_jtfMinimumTriggerTrips, "2,0");
        firstActionDelay.add(new JLabel("Escalation Period (secs)"), "0,2");
        firstActionDelay.add(m_jtfEscalationPeriod, "2,2");
        
        double[][] advancedSize = {
                {TableLayout.FILL},
                {TableLayout.PREFERRED, border, TableLayout.PREFERRED}
        };
        JPanel advanced = new JPanel(new TableLayout(advancedSize));
        advanced.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
    
        JPanel top = new JPanel(new BorderLayout());
        top.setBorder(BorderFactory.createTitledBorder("Perform Action"));
        top.add(performAction, BorderLayout.CENTER);
        
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setBorder(BorderFactory.createTitledBorder("First Action Delay"));
        bottom.add(firstActionDelay, BorderLayout.CENTER);
        
        advanced.add(top, "0,0");
        advanced.add(bottom, "0,2");
        
        // defaults
        m_jrbOnceOnly.setSelected(true);
        
        return advanced;
    }
    
    private void X_populateInterface(GHRuleAction p_action) {
        Iterator actionTypes = GHRulesEditor.getPluginEnumerator().getActionPluginsIterator();
        while (actionTypes.hasNext()) {
            IAction plugin = (IAction) actionTypes.next();
            // The match ignores case, so "ALERT" is also skipped; if Alert is the only plugin the
            // combo stays empty and hasActionTypes returns false.
            if (m_clearAction && plugin.getActionName().equalsIgnoreCase("Alert")) {
                continue;
            }
            
            m_comActionType.addItem(plugin.getActionName());
            
            // The cast requires the pool passed to the constructor to be a DbConnectionPool.
            A3ConfigPanel pluginPanel = plugin.getConfigPanel(m_componentFactory, (DbConnectionPool) m_connectionPool);
            m_pluginPanels.put(plugin, pluginPanel);
            // Registered under the action name so that m_cardLayout.show with the combo's text
            // finds the card.
            m_cardLayout.addLayoutComponent(pluginPanel, plugin.getActionName());
            m_cardPanel.add(pluginPanel, plugin.getActionName());
        }
        
        if (p_action == null) {
            // The combo already auto-selected the first added type; this call makes sure its card
            // is shown and m_curConfigPanel is set.
            X_actionTypeSelected();
        }else{
            String actionType = p_action.getActionType();
            Config config = p_action.saveActionState();
            
            IAction plugin = GHRulesEditor.getPluginEnumerator().getActionPlugin(actionType);
            try {
                // The action's config is restored into the matching plugin panel before the combo
                // switches to that type.
                A3ConfigPanel pluginPanel = (A3ConfigPanel) m_pluginPanels.get(plugin);
                pluginPanel.restoreState(config);
            } catch (ConfigException e) {
                // A restore failure is only printed, and loading goes on with the remaining
                // fields.
                e.printStackTrace();
            }
            
            
            // JComboBox.setSelectedItem always fires an action event, so actionPerformed switches
            // the card and m_curConfigPanel to this type.
            m_comActionType.setSelectedItem(actionType);
            
            // advanced
            if (p_action.getMaxPerformTimes() == 1) {
                m_jrbOnceOnly.setSelected(true);
            }else if (p_action.getMaxPerformTimes() > 1) {
                m_jrbMaximum.setSelected(true);
                m_jtfMaximum.setText(p_action.getMaxPerformTimes() + "");
            } else {
                m_jrbAlways.setSelected(true);
            }
            
            m_jtfEscalationPeriod.setText(p_action.getEscalationPeriod() + "");
            m_jtfMinimumTriggerTrips.setText(p_action.getMinTriggerTrips() + "");
            
            X_buildState();
        }
    }
    
    private void X_setReadOnly() {
        m_comActionType.setEnabled(false);
        m_jrbAlways.setEnabled(false);
        m_jrbMaximum.setEnabled(false);
        m_jrbOnceOnly.setEnabled(false);
        m_jtfEscalationPeriod.setEnabled(false);
        m_jtfMaximum.setEnabled(false);
        m_jtfMinimumTriggerTrips.setEnabled(false);
        
        // Null when no type has been selected, for example when the combo is empty.
        if (m_curConfigPanel != null) {
            m_curConfigPanel.setReadOnly();
        }
    }

    public void actionPerformed(ActionEvent e) {
        X_actionTypeSelected();
    }

    /**
     * Also reached on every combo action event, including the automatic selection of the first
     * item added.
     */
    private void X_actionTypeSelected() {
        String typeName = (String) m_comActionType.getSelectedItem();
        IAction plugin = GHRulesEditor.getPluginEnumerator().getActionPlugin(typeName);
        ActionPanel pluginPanel = (ActionPanel) m_pluginPanels.get(plugin);
        m_curConfigPanel = pluginPanel;
        m_cardLayout.show(m_cardPanel, typeName);
    }
}
