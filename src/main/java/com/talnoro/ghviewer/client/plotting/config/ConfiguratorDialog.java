/*
 * Modal dialog that lets the user edit a GraphElem tree and reports whether OK changed it. Showing
 * the dialog snapshots the tree as XML text in m_savedConfig. OK hides it and compares a fresh
 * snapshot with that text to set m_isChanged. Cancel hides it, clears the tree and rebuilds it
 * from the snapshot. Callers show it with setVisible(true), which blocks while the modal dialog is
 * open, and then read isChanged.
 */
package com.talnoro.ghviewer.client.plotting.config;

import com.talnoro.config.ConfigException;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.client.SeriesDesc;
import com.talnoro.ghviewer.client.SeriesDescItem;
import com.talnoro.ghviewer.client.SupportedSeries;
import com.talnoro.treemodel.DefaultGUITree;
import com.talnoro.utils.GHException;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;

/**
 * Dialog providing a GUI interface for manipulation of graph configurations.
 *
 */
public class ConfiguratorDialog extends JDialog {
  private String m_dsName;
  private SupportedSeries m_suppSeries;
  protected GraphElem m_configTree = null;
  protected AbstractAction m_okAct = null;
  protected AbstractAction m_cancelAct = null;
  /**
   * XML text of the tree taken when the dialog was last shown; both the OK comparison and the
   * Cancel rebuild read it.
   */
  protected StringBuffer m_savedConfig = new StringBuffer();
  /**
   * Reset to false on show and on cancel; only OK can set it to true.
   */
  private boolean m_isChanged = false;

  public ConfiguratorDialog(String dsName, SupportedSeries suppSeries, JFrame parent) {
    // The third argument true makes the dialog modal.
    super(parent, "Graph Configurator", true);

    m_dsName = dsName;
    m_suppSeries = suppSeries;
    createActions();

    JPanel mainPanel = new JPanel(new BorderLayout());
    JPanel treePanel = new JPanel(new GridLayout());
    JPanel buttonPanel = new JPanel();

    m_configTree = new GraphElem(dsName, suppSeries);
    // Closing from the window frame only hides the dialog through setVisible(false), so neither
    // button handler runs: the tree keeps its edits and isChanged keeps the false set on show.
    setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

    DefaultGUITree tree = new DefaultGUITree(m_configTree, new JFrame());
    tree.setShowsRootHandles(true);
    treePanel.add(tree);

    buttonPanel.add(new JButton(m_okAct));
    buttonPanel.add(new JButton(m_cancelAct));

    JScrollPane scroll = new JScrollPane(treePanel);
    scroll.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)));

    mainPanel.add(scroll, BorderLayout.CENTER);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.setBackground(scroll.getBackground());

    getContentPane().add(mainPanel);
  }

  /**
   * Returns the top level tree node representing the current graph
   * configuration.
   *
   * @return The top level tree node.
   */
  public GraphElem getTreeNodes() {
    return m_configTree;
  }

  /**
   * Creates the OK and Cancel actions.
   */
  protected void createActions() {
    m_okAct = new AbstractAction("OK") {
        @Override
        public void actionPerformed(ActionEvent e) {
          onOKPressed();
        }
      };

    m_cancelAct = new AbstractAction("Cancel"){
        @Override
        public void actionPerformed(ActionEvent e) {
          onCancelPressed();
      }
    };
  }

  /**
   * Handles the OK button press.
   */
  protected void onOKPressed() {
    super.setVisible(false);
    // see if config has changed
    StringBuffer newCfg = saveConfig();
    // The test is a plain string comparison, so any difference in the XML counts as a change,
    // including a chart merely moved up or down.
    if (!newCfg.toString().equals(m_savedConfig.toString()))
      m_isChanged = true;
    else
      m_isChanged = false;
  }

  /**
   * Handles the cancel button press.
   */
  protected void onCancelPressed() {
    super.setVisible(false);
    m_isChanged = false;
    // set new config from saved config
    SimpleXMLConfig c = new SimpleXMLConfig();
    // The tree is cleared before restoring because GraphElem.restoreState only appends charts;
    // without the clear, the old charts would stay next to the restored ones.
    c.setFromXMLString(m_savedConfig.toString());
    m_configTree.clearChildren();
    try {
      m_configTree.restoreState(c);
    }
    catch (ConfigException e1) {
      // On failure the error is only printed, and the tree keeps whatever was restored before the
      // exception.
      System.err.println("Internal error: failed to restore from saved config - " + e1.getMessage());
    }
  }

  /**
   * Sets the visibility of the dialog.
   *
   * @param b
   *            true to make the dialog visible, false otherwise.
   */
  @Override
  public void setVisible(boolean b) {
    // change state of dialog
    if (b) {
      // saving old config
      m_savedConfig = saveConfig();
      // setting initial state of tree
      m_configTree.expandAll();
      // Resets the flag on each show so a result from an earlier OK does not carry over.
      m_isChanged = false;
      // A fixed size is applied on every show, replacing any size set earlier; for example the
      // size computed by pack in main becomes 270 by 300.
      setSize(270, 300);
    }
    // call super
    super.setVisible(b);
  }

  public boolean isChanged() {
    return m_isChanged;
  }

  /**
   * Wraps the tree in a root element named GraphElem, inside which GraphElem.saveState adds its
   * own GraphElem element; restoreState later looks up that inner element.
   */
  protected StringBuffer saveConfig() {
    SimpleXMLConfig newCfg = new SimpleXMLConfig("GraphElem");
    m_configTree.saveState(newCfg);
    return newCfg.saveToStringBuffer();
  }

  /*
   * Simple test.
   */
  public static void main(String[] argv) {
    String laf = UIManager.getSystemLookAndFeelClassName();
    try {
      UIManager.setLookAndFeel(laf);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // Stub series source used only by this test, holding eight fixed series on one sub-source.
    class S implements SupportedSeries {
      HashMap SERIES = new HashMap();

      public S() {
        SubSourceId ssID = new SubSourceId(new SubCoreDetail("rvhi", "rvhi", "rvhi", "rvhi", null));
        SERIES.put("bs", new SeriesDesc("bs", "Bytes Sent", ssID, "1", null, null));
        SERIES.put("br", new SeriesDesc("br", "Bytes Recvd", ssID, "1", null, null));
        SERIES.put("ps", new SeriesDesc("ps", "Packets Sent", ssID, "1", null, null));
        SERIES.put("pr", new SeriesDesc("pr", "Packets Recvd", ssID, "1", null, null));
        SERIES.put("mr", new SeriesDesc("mr", "Msgs Recvd", ssID, "1", null, null));
        SERIES.put("ms", new SeriesDesc("ms", "Msgs Sent", ssID, "1", null, null));
        SERIES.put("rx", new SeriesDesc("rx", "Retrans", ssID, "1", null, null));
        SERIES.put("mp", new SeriesDesc("mp", "Missed Pkts", ssID, "1", null, null));
      }

      @Override
      public Collection getSupportedSeries() {
        // The series are offered as SeriesDescItem, as a dataset offers them.
        ArrayList items = new ArrayList();
        for (Iterator it = SERIES.values().iterator(); it.hasNext(); )
          items.add(new SeriesDescItem((SeriesDesc) it.next()));
        return items;
      }

      @Override
      public SeriesDesc getSeriesDescriptor(String name, String group, String ds, String tag) {
        // Looks up by name alone, ignoring group, source and tag; an unknown name returns null.
        return (SeriesDesc) SERIES.get(name);
      }
    }
    S s = new S();
    final ConfiguratorDialog dlg = new ConfiguratorDialog("test", s, null);

    SimpleXMLConfig cfg = new SimpleXMLConfig();
    try {
      // A load failure is only printed, and restoreState then runs on the config as it stands.
      cfg.loadFromFile("t.xml");
    }
    catch (GHException e2) {
      e2.printStackTrace();
    }
    try {
      dlg.getTreeNodes().restoreState(cfg);
    }
    catch (ConfigException e1) {
      e1.printStackTrace();
    }
    // Replaces the hide-on-close set in the constructor, so closing disposes the dialog and fires
    // windowClosed, which prints the tree's XML.
    dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    dlg.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        SimpleXMLConfig newCfg = new SimpleXMLConfig();
        dlg.getTreeNodes().saveState(newCfg);
        System.out.println(newCfg.saveToStringBuffer().toString());
      }
    });
    dlg.setLocation(300, 400);
    dlg.pack();
    dlg.setVisible(true);
    // Because the dialog is modal, this second call runs only after the first showing is hidden,
    // and it reopens the dialog with a new snapshot.
    dlg.setVisible(true);
  }
}
