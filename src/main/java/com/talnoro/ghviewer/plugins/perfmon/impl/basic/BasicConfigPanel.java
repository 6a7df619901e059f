/*
 * Lets a user edit the basic data source settings and moves them to and from a Config: a sampling
 * interval and free-text counter paths. buildPanel creates the two text components and lays them
 * out. It has to run before getPanel(String), saveToConfig or restoreState, because all of them
 * use those fields. saveToConfig and restoreState use the interval and text keys defined by
 * BasicCounterPathProvider, which later splits the saved text into counter paths. getPanel(String)
 * turns any typing in either component into a property change event under the name the caller
 * supplies.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.basic;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.api.gui.ComponentFactory;
import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.utils.genericGUI.GHTextComponent;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This is the configuration editing view.
 */
final class BasicConfigPanel extends JPanel implements IDatasourceConfigPanel {
    private static final String LABEL_TEXT = GHMessages.BasicConfigPanel_enterTheCounterPath;

    private GHTextComponent m_textArea;
    private GHTextComponent m_intervalTextField;

    /**
     * Creates the configuration panel, defining the titles, components and
     * the layout.
     */
    @Override
    public void buildPanel(Component ownerFrame, IComponentFactory componentFactory) {
        // There is one fill column. The rows are the interval panel, a 5-pixel gap, and the
        // counter path panel taking the remaining height, so the "column,row" constraints below
        // leave row 1 empty.
        this.setLayout(new TableLayout(new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED, 5, TableLayout.FILL } }));
        m_intervalTextField = componentFactory.getTextComponentFactory().createIntegerTextField();
        m_textArea = componentFactory.getTextComponentFactory().createTextArea();

        this.add(createGeneralPanel(), "0,0");
        this.add(createConnectionPathsPanel(), "0,2");
    }

    /**
     * @return the general configuration panel.
     */
    private JPanel createGeneralPanel(){
        return ComponentFactory.createIntervalPanel(m_intervalTextField.asComponent());
    }

    /**
     * @return the counter path sub-panel. This contains the text area.
     */
    private JPanel createConnectionPathsPanel(){
        JPanel ret = new JPanel(new BorderLayout(0, 5));
        ret.setBorder(BorderFactory.createTitledBorder(GHMessages.BasicConfigPanel_counterPath));
        ret.add(createHeadingTextComponent(), BorderLayout.NORTH);
        ret.add(new JScrollPane(m_textArea.asComponent()), BorderLayout.CENTER);

        return ret;
    }

    @Override
    public String getConfigSummary(Config config) throws ConfigException {
        return GHMessages.BasicConfigPanel_configSummary;
    }

    @Override
    public JPanel getPanel() {
        return this;
    }

    @Override
    public JPanel getPanel(final String changeProperty) {

        // With a null property name the panel is returned with no listener attached.
        if (changeProperty != null){

            DocumentListener dl = new DocumentListener(){

                @Override
                public void removeUpdate(DocumentEvent e) {
                    fire();
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    fire();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    fire();
                }

                private void fire(){
                    // An old value of false and a new value of true always differ, so
                    // PropertyChangeSupport never drops the event as a no-change. Every insert,
                    // removal or attribute change is therefore reported as an edit.
                    BasicConfigPanel.this.firePropertyChange(changeProperty, false, true);
                }
            };

            m_intervalTextField.getDocument().addDocumentListener(dl);
            m_textArea.getDocument().addDocumentListener(dl);
        }

        return getPanel();
    }

    @Override
    public void saveToConfig(Config cfg) {
        cfg.set(BasicCounterPathProvider.CONFIG_INTERVAL, m_intervalTextField.getText());
        cfg.set(BasicCounterPathProvider.CONFIG_TEXT, m_textArea.getText());
    }

    @Override
    public void restoreState(Config cfg) throws ConfigException {
        // An absent interval is restored as "1".
        m_intervalTextField.setText(cfg.getString(BasicCounterPathProvider.CONFIG_INTERVAL, "1")); //$NON-NLS-1$
        m_textArea.setText(cfg.getString(BasicCounterPathProvider.CONFIG_TEXT));
    }

    private Component createHeadingTextComponent(){
        JTextPane ret = new JTextPane();
        ret.setText(LABEL_TEXT);
        ret.setEditable(false);
        ret.setFocusable(false);
        // Copies the panel background so the read-only heading reads as a label rather than an
        // input box.
        ret.setBackground(getBackground());

        return ret;
    }
}
