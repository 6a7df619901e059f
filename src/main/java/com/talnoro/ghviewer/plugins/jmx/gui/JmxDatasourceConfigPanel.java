/*
 * Provides the configuration panel for a JMX datasource: a polling interval field, a JMX server
 * URL field and a free-text list of counters. Counter lines can be typed by hand or added through
 * a dialog that hosts a CounterSelectionPanel built from the current URL; the dialog's OK action
 * appends the tree selection, as text, to the end of the list. buildPanel must run before the
 * other methods, because it creates the three text components that they all read. saveToConfig and
 * restoreState move the three values to and from a Config under the keys "interval", "url" and
 * "counters".
 */
package com.talnoro.ghviewer.plugins.jmx.gui;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.api.gui.ComponentFactory;
import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.ghviewer.plugins.jmx.JmxConfigType;
import com.talnoro.utils.genericGUI.BannerPanel;
import com.talnoro.utils.genericGUI.GHGenericDialog;
import com.talnoro.utils.genericGUI.GHTextComponent;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;
import com.talnoro.utils.genericGUI.ScreenProportion;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * A <code>DatasourceConfigPanel</code> extension which allows the choice of
 * counters and datapoints from JMX.
 *
 */
public class JmxDatasourceConfigPanel extends JPanel implements IDatasourceConfigPanel {

  /**
   * Introductory text shown above the counter list by the heading component.
   */
  private static final String LABEL_TEXT =
    GHMessages.JmxDatasourceConfigPanel_enterNamesOfMBeans;
  private GHTextComponent m_textArea;
  private GHTextComponent m_intervalTextField;
  private GHTextComponent m_jmxURL;


  @Override
  public void buildPanel(Component ownerFrame, IComponentFactory componentFactory) {
    // One column that fills the width, and three rows separated by 5-pixel gaps; only the last row
    // (the MBean panel) takes the spare height. The constraint strings below are "column,row"
    // indices into this grid.
    setLayout(new TableLayout(
                      new double[][] {{TableLayout.FILL},
                                      {TableLayout.PREFERRED, 5,TableLayout.PREFERRED, 5,TableLayout.FILL}}));

    // The text components are created before the sub-panels, because the X_create methods put
    // these same instances into their panels.
    m_intervalTextField = componentFactory.getTextComponentFactory().createIntegerTextField();
    m_textArea = componentFactory.getTextComponentFactory().createTextArea();
    m_jmxURL = componentFactory.getTextComponentFactory().createTextField();

    add(X_createGeneralPanel(), "0,0");
    add(X_createURLPanel(), "0,2");
    add(X_createMBeanPanel(), "0,4");

  }

  /**
   * Each use builds a new CounterSelectionPanel from the URL field as it is at that moment, so the
   * dialog lists MBeans from the server currently typed in. Any exception while building or
   * showing the dialog is printed and the dialog is not shown.
   */
  private final Action m_addCountersAction = new AbstractAction(GHMessages.JmxDatasourceConfigPanel_add1) {

    @Override
    public void actionPerformed(ActionEvent event) {
      try {
        final CounterSelectionPanel csp = new CounterSelectionPanel(m_jmxURL.getText());
        GHGenericDialog dialog = new GHGenericDialog(GeneralGUIUtils.getWindowForParent(JmxDatasourceConfigPanel.this),
                                                     GHMessages.JmxDatasourceConfigPanel_jmxCounterSelection1,
                                                     0, true) {

          // The OK action copies the panel's current tree selection into the counter list without
          // closing anything explicitly here.
          @Override
          public void onOK() {
            X_addCounters(csp.getSelectionAsText());
          }

        };
        dialog.add(csp, BorderLayout.CENTER);
        dialog.add(X_createBanner(), BorderLayout.NORTH);
        GeneralGUIUtils.setWindowSize(dialog, ScreenProportion.HALF, ScreenProportion.HALF);
        dialog.setOKButtonString(GHMessages.JmxDatasourceConfigPanel_add2);
        // Only the first character of each mnemonic message is used as the key.
        dialog.setOKButtonMnemonic(GHMessages.JmxDatasourceConfigPanel_add2_mnemonic.charAt(0));

        dialog.setCancelButtonString(GHMessages.JmxDatasourceConfigPanel_done);
        dialog.setCancelButtonMnemonic(GHMessages.JmxDatasourceConfigPanel_done_mnemonic.charAt(0));
        GeneralGUIUtils.centreOnParent(dialog, JmxDatasourceConfigPanel.this);

        dialog.setVisible(true);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    private Component X_createBanner() {
      BannerPanel.BannerBuilder b = new BannerPanel.BannerBuilder();

      b.title(GHMessages.JmxDatasourceConfigPanel_jmxCounterSelection2);
      b.text(GHMessages.JmxDatasourceConfigPanel_selectTheMbeanAttributes);

      return b.build();
    }
  };

  /**
   * Appends counterText on a new line of the counter list. For example, "a" (length 1) does not
   * end in "\n", so a newline goes in at 1, insertPos becomes 2 and the text follows: "a\n<text>".
   * An empty document, or one already ending in "\n", takes the text at its end unchanged.
   */
  private void X_addCounters(String counterText) {

    try {
      Document doc = m_textArea.getDocument();
      int insertPos = doc.getLength();
      int length = doc.getLength();
      if (length > 0) {
        String chk = doc.getText(length - 1, 1);
        if (!chk.equals("\n")) { //$NON-NLS-1$
          // The post-increment moves the insert point past the newline just added, so the counter
          // text lands after it.
          doc.insertString(insertPos++, "\n", null); //$NON-NLS-1$
        }
      }
      doc.insertString(insertPos, counterText, null);
    } catch (BadLocationException e) {
      Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Exception adding counters", e); //$NON-NLS-1$
    }

  }

  private JPanel X_createGeneralPanel() {
    // The interval panel wraps the integer field created in buildPanel.
    return ComponentFactory.createIntervalPanel(m_intervalTextField.asComponent());
  }
  /**
   * The panel for holding the JMX URL text field.
   */
  private JPanel X_createURLPanel() {

    JPanel ret = new JPanel(new BorderLayout(0, 5));
    ret.setBorder(BorderFactory.createTitledBorder(
      GHMessages.JmxDatasourceConfigPanel_JMXServerURL));

    ret.add(m_jmxURL.asComponent(), BorderLayout.CENTER);

    return ret;
  }



  /**
   * The panel for holding the JMX MBean config list.
   */
  private JPanel X_createMBeanPanel() {

    JPanel ret = new JPanel(new BorderLayout(0, 5));
    ret.setBorder(BorderFactory.createTitledBorder(
      GHMessages.JmxDatasourceConfigPanel_MBeans));

    ret.add(X_createHeadingTextComponent(), BorderLayout.NORTH);

    JScrollPane jsp = new JScrollPane(m_textArea.asComponent());
    ret.add(jsp, BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(new JButton(m_addCountersAction));
    ret.add(buttonPanel, BorderLayout.SOUTH);

    return ret;
  }

  /**
   * @see IDatasourceConfigPanel#getConfigSummary(com.talnoro.config.Config)
   */
  @Override
  public String getConfigSummary(Config config) throws ConfigException {
    // The summary is a fixed message; the config argument is not read.
    return GHMessages.JmxDatasourceConfigPanel_configSummaryForJMXDatasource;
  }

  /**
   * @see IDatasourceConfigPanel#getPanel()
   */
  @Override
  public JPanel getPanel() {
    return this;
  }

  /**
   * @see IDatasourceConfigPanel#getPanel(java.lang.String)
   */
  @Override
  public JPanel getPanel(final String validChangeProperty) {
    // With a null property name no listener is added, and the panel is returned unchanged.
    if (validChangeProperty != null) {
      DocumentListener dl = new DocumentListener() {

        @Override
        public void removeUpdate(DocumentEvent ev) {
          X_fire();
        }

        @Override
        public void insertUpdate(DocumentEvent ev) {
          X_fire();
        }

        @Override
        public void changedUpdate(DocumentEvent ev) {
          X_fire();
        }

        private void X_fire() {
          // Old and new values differ, so every edit of the interval or counter text produces an
          // event under the given property name.
          firePropertyChange(validChangeProperty, false, true);
        }
      };

      m_intervalTextField.getDocument().addDocumentListener(dl);
      m_textArea.getDocument().addDocumentListener(dl);
    }

    return getPanel();
  }

  /**
   * @see IDatasourceConfigPanel#saveToConfig(Config)
   */
  @Override
  public void saveToConfig(Config cfg) {
    cfg.set("interval", m_intervalTextField.getText()); //$NON-NLS-1$
    cfg.set("url", m_jmxURL.getText()); //$NON-NLS-1$
    cfg.set("counters", m_textArea.getText()); //$NON-NLS-1$
    // The type marks the stored counters as free text to be parsed.
    cfg.set("type", JmxConfigType.PARSED_TEXT.name()); //$NON-NLS-1$
  }

  /**
   * @see IDatasourceConfigPanel#restoreState(com.talnoro.config.Config)
   */
  @Override
  public void restoreState(Config cfg) throws ConfigException {
    // restore the latest interval
    m_intervalTextField.setText(cfg.getString("interval", "1")); //$NON-NLS-1$ //$NON-NLS-2$

    // When a key is absent, the URL and counter list fall back to the given defaults, as the
    // interval falls back to "1".
    m_jmxURL.setText(cfg.getString("url", "")); //$NON-NLS-1$ //$NON-NLS-2$
    m_textArea.setText(cfg.getString("counters", "")); //$NON-NLS-1$ //$NON-NLS-2$

  }
  
  
  /**
   * 
   * @return A non editable, non focusable, invisible text component which is
   * automatically wrapped.
   */
  private Component X_createHeadingTextComponent() {
    JTextPane ret = new JTextPane() {
      @Override
      public Dimension getPreferredSize() {
        Dimension ps = super.getPreferredSize();
        // A preferred width of zero stops the long heading from widening the panel; the NORTH slot
        // of the BorderLayout stretches it to the container width, so the text wraps there, while
        // the height still comes from the text pane.
        ps.width = 0;
        
        return ps;
      }
    };
    ret.setText(LABEL_TEXT);
    ret.setEditable(false);
    ret.setFocusable(false);
    
    // The panel's background is copied so the read-only pane blends in with it.
    ret.setBackground(getBackground());
    
    
    return ret;
  }

}
