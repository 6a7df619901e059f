/*
 * Edits one rule condition: a subsource, one of its counters, an operator with an optional NOT,
 * and a comparison value. Subsources are listed by friendly name, optionally filtered by a set of
 * unique ids. Picking one fires actionPerformed, which reloads the counter combo from that
 * subsource's condition plugin into m_displayCounters. Loading a condition selects its subsource
 * first, so the counter list matches before the saved counter is looked up. getCondition reverses
 * the mapping, storing the unique id, the counter id and the operator in math form.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.ghviewer.DatasourceBrowserInfo;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.rules.CounterForDisplay;
import com.talnoro.ghviewer.rules.GHRuleCondition;
import com.talnoro.ghviewer.rules.GHRuleOperators;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class GHConditionEditPanel extends JPanel implements ActionListener {

    private JComboBox m_comSubsource;
    private JComboBox m_comAgentData;
    private JComboBox m_comOperator;
    private JTextField m_txtValue;
    private JCheckBox m_chkNotOperator;
    
    /**
     * Counters of the currently selected subsource, also used as the counter combo's model; filled
     * by X_agentTypeSelected.
     */
    private Object[] m_displayCounters = null;

    public GHConditionEditPanel(GHRuleCondition p_condition, boolean p_readOnly, HashSet<String> p_allowSubsources) {
        X_createInterface();
        
        if (p_readOnly) {
            X_setReadOnly();
        }
        
        X_populateInterface(p_condition, p_allowSubsources);
    }
    
    public GHRuleCondition getCondition() {
        String subsourceFriendlyName = (String) m_comSubsource.getSelectedItem();
        // The combo holds friendly names; the condition stores the unique id of the matching
        // SubSourceId.
        SubSourceId id = GHRulesEditor.getPluginEnumerator().getSubSourceIdFriendly(subsourceFriendlyName);
        
        ICounter counter = ((CounterForDisplay) m_comAgentData.getSelectedItem()).getCounter();
        
        String value = m_txtValue.getText();
        // The operator is shown as text and stored in math form; X_populateInterface converts it
        // back with mathToText.
        String operator = GHRuleOperators.textToMath((String) m_comOperator.getSelectedItem());
        // attribute bit marking an identifier counter
        int bitmask = (counter.getAttributes() & 0x200);
        // Example: attributes 0x201 keep 0x200, so the counter is an identifier; 0x1FF masks to 0,
        // so it is not.
        boolean isIdentifier = bitmask > 0 ? true : false;
        
        // The value is stored exactly as typed, without parsing.
        GHRuleCondition condition = new GHRuleCondition(id.getUniqueId(), counter.getId(), operator, value, isIdentifier, m_chkNotOperator.isSelected());
        
        return condition;
    }
    
    private void X_createInterface() {
        Dimension dim = new Dimension(200, 20);
        m_comSubsource = new JComboBox();
        m_comAgentData = new JComboBox();
        m_comOperator = new JComboBox();
        m_txtValue = new JTextField();
        m_chkNotOperator = new JCheckBox("NOT");
        m_comSubsource.setPreferredSize(dim);
        m_comAgentData.setPreferredSize(dim);
        m_txtValue.setPreferredSize(dim);
        // Only the subsource combo has a listener; changing it refreshes the counter list.
        m_comSubsource.addActionListener(this);
        
        double border = 5;

        // Columns are label, NOT checkbox and operator; constraints such as "2,0,4,0" span columns
        // 2 to 4, so the combos and value field stretch under both the checkbox and the operator.
        double[][] size = {
                {TableLayout.PREFERRED, border, TableLayout.PREFERRED, border, TableLayout.FILL},
                {TableLayout.PREFERRED, border,
                 TableLayout.PREFERRED, border,
                 TableLayout.PREFERRED, border,
                 TableLayout.PREFERRED}
        };

        setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        setLayout(new TableLayout(size));
        add(new JLabel("Source"),        "0,0");
        add(m_comSubsource, "2,0,4,0");
        
        add(new JLabel("Counter"),       "0,2");
        add(m_comAgentData,  "2,2,4,2");
        add(new JLabel("Operator"),      "0,4");
        add(m_chkNotOperator, "2,4");
        add(m_comOperator,   "4,4");
        add(new JLabel("Value"),         "0,6");
        add(m_txtValue, "2,6,4,6");
    }

    private void X_setReadOnly() {
        m_comSubsource.setEnabled(false);
        m_comAgentData.setEnabled(false);
        m_comOperator.setEnabled(false);
        m_txtValue.setEnabled(false);
        m_chkNotOperator.setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        X_agentTypeSelected();
    }
    
    private void X_populateInterface(GHRuleCondition p_condition, HashSet<String> p_allowSubsources) {
        m_comOperator.setModel(new DefaultComboBoxModel(GHRuleOperators.getTextOperators()));

        // add all the subsource friendly names
        Iterator agents = GHRulesEditor.getPluginEnumerator().getSubCoreDetailFriendlyNames();
        while (agents.hasNext()) {
            String agent = (String) agents.next();
            // The allowed set holds unique ids, the combo friendly names.
            if (p_allowSubsources == null
                    || p_allowSubsources.contains(GHRulesEditor.getPluginEnumerator().getSubSourceIdFriendly(agent).getUniqueId())) {
                // Adding the first item auto-selects it, which fires an action event and loads its
                // counters, so m_displayCounters is filled before the lookup below.
                m_comSubsource.addItem(agent);
            }
        }

        if (p_condition == null) {
            // A new condition starts with the counters of whichever subsource is selected.
            X_agentTypeSelected();
        }else{
            String subSource = p_condition.getSubsourceIdName();
            SubSourceId id = GHRulesEditor.getPluginEnumerator().getSubSourceIdUnique(subSource);

            // An unknown subsource id leaves every field at its default.
            if (id != null) {
                
                // setSelectedItem fires an action event, reloading m_displayCounters for this
                // subsource before the counter is matched.
                m_comSubsource.setSelectedItem(id.getDisplayId());
                
                String counterId = p_condition.getCounterId();
                // Matching ignores case and does not stop at the first hit, so the last match is
                // selected; with no match the combo keeps its default.
                for (int i=0; i<m_displayCounters.length; i++) {
                    if (((CounterForDisplay) m_displayCounters[i]).getCounter().getId().equalsIgnoreCase(counterId)) {
                        m_comAgentData.setSelectedItem(m_displayCounters[i]);
                    }
                }
                String operator = GHRuleOperators.mathToText(p_condition.getOperator());
                m_comOperator.setSelectedItem(operator);
                
                String value = p_condition.getValue();
                m_txtValue.setText(value);
                
                m_chkNotOperator.setSelected(p_condition.isNotSet());
            }
        }
    }

    private void X_agentTypeSelected() {
        String selectedSubcore = (String)m_comSubsource.getSelectedItem();
        SubSourceId id = GHRulesEditor.getPluginEnumerator().getSubSourceIdFriendly(selectedSubcore);
        DatasourceBrowserInfo plugin = GHRulesEditor.getPluginEnumerator().getSubsourceConditionPlugin(id.getUniqueId());
        m_displayCounters = plugin.getCountersForDisplay(id.getUniqueId(), 0, 2);
        // Replacing the model drops any previous counter choice, so each subsource change starts
        // from that subsource's first counter.
        m_comAgentData.setModel(new DefaultComboBoxModel(m_displayCounters));
    }
}
