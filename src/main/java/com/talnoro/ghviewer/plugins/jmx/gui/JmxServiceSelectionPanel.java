/*
 * Shows a single row with a label, a JMX service URL field and a refresh button. Pressing the
 * button calls back the RefreshHandler passed to the constructor, and that handler reads the URL
 * back through getURL; CounterSelectionPanel is one such handler and rebuilds its MBean tree that
 * way.
 */
package com.talnoro.ghviewer.plugins.jmx.gui;

import com.talnoro.ghviewer.nls.GHMessages;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class JmxServiceSelectionPanel extends JPanel {

  private JTextField m_jtfURL = new JTextField();
  private final RefreshHandler m_refreshHandler;
  
  /**
   * This initializer runs before the constructor assigns m_refreshHandler, but the handler is read
   * only when the action fires, after construction is complete.
   */
  private Action m_refreshMBeansAction = new AbstractAction(GHMessages.JmxServiceSelectionPanel_refresh) {
    public void actionPerformed(ActionEvent e) {
      m_refreshHandler.selectedJmxServiceURLChanged();
    }
  };

  public JmxServiceSelectionPanel(RefreshHandler refreshHandler) {
    // The middle column fills the spare width, so the URL field grows with the panel and the label
    // and button keep their preferred sizes.
    super(new TableLayout(
                   new double[][] {{TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED},
                                   {TableLayout.PREFERRED}}));
    m_refreshHandler = refreshHandler;
    add(new JLabel(GHMessages.JmxServiceSelectionPanel_jmxMBeanServiceURL), "0,0"); //$NON-NLS-1$
    add(m_jtfURL, "2,0"); //$NON-NLS-1$
    add(new JButton(m_refreshMBeansAction), "4,0"); //$NON-NLS-1$
  }
  
  // =========================================================================
  // Business methods
  // =========================================================================

  public void setURL(String url) {
    m_jtfURL.setText(url);
  }

  public String getURL() {
    return m_jtfURL.getText();
  }


  // =========================================================================
  // Inner classes
  // =========================================================================

  public interface RefreshHandler {
    /**
     * Called when the user asks for a refresh; the handler reads the new URL from the panel
     * itself.
     */
    void selectedJmxServiceURLChanged();
  }

}
