package com.talnoro.ghviewer.plugins.jmx.gui;

import com.talnoro.ghviewer.plugins.jmx.gui.basictree.SelectionToText;
import com.talnoro.ghviewer.plugins.jmx.gui.model.MBeanModel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;

/**
 * The panel which allows the selection of ChartCounters from JMX for the
 * JMX plug-in.
 *
 *
 */
public class CounterSelectionPanel extends JPanel implements JmxServiceSelectionPanel.RefreshHandler {

  private final JmxServiceSelectionPanel m_jmxServicePanel;
  private JTree m_beanTree;

  /**
   * The service panel must exist before the first model build, because the model URL is read from
   * its text field.
   */
  public CounterSelectionPanel(String initialURL) {
    super(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    //create the server text field and refresh button.
    m_jmxServicePanel = new JmxServiceSelectionPanel(this);
    m_jmxServicePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
    m_jmxServicePanel.setURL(initialURL);
    add(m_jmxServicePanel, BorderLayout.NORTH);

    X_setMBeanModel();
  }

  public String getSelectionAsText() {
    // The tree is null only if every model build so far has failed. The caller then gets an empty
    // selection.
    if ( m_beanTree == null ) {
      return ""; //$NON-NLS-1$
    }

    return SelectionToText.getSelection(m_beanTree);
  }

  @Override
  public void selectedJmxServiceURLChanged() {
    X_setMBeanModel();
  }

  /**
   * Rebuilds the model from whatever URL is in the field now. If creation or refresh throws, the
   * exception is printed and m_beanTree keeps its previous tree.
   */
  private void X_setMBeanModel() {
    try {
      //create the MBeanModel
      MBeanModel model = MBeanModel.create(m_jmxServicePanel.getURL());
      model.refresh();

      m_beanTree = MBeanTreeFactory.createBasicTree(model);

      JScrollPane jsp = new JScrollPane(m_beanTree);
      // the scroll pane of an earlier build is removed, or it would stay a child of the panel
      Component old = ((BorderLayout) getLayout()).getLayoutComponent(BorderLayout.CENTER);
      if (old != null) {
        remove(old);
      }
      add(BorderLayout.CENTER, jsp);

      // Needed because the scroll pane may be added after the panel is already showing.
      revalidate();

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
