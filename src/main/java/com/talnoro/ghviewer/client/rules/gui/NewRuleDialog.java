/*
 * Runs a modal dialog in which the user either creates an empty rule or picks a prepopulated rule
 * from a tree whose model is built from the connection pool. The factory creates, sizes and
 * centres the dialog but does not show it. The constructor creates the components, lays them out
 * and then syncs their state. The radio buttons and tree selection all call X_buildState, which
 * shows or hides the tree and enables or disables OK. OK, a tree double-click or Cancel each end
 * in dispose, after which callers read getOption and getRule.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.ghviewer.rules.GHRule;
import com.talnoro.ghviewer.rules.GHRuleTreeNode;
import com.talnoro.jdbc.IDbConnectionPool;
import com.talnoro.utils.genericGUI.BannerPanel;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class NewRuleDialog extends JDialog
{
    public static final int BTN_CANCEL = 0;
    public static final int BTN_OK     = 1;

    /**
     * The owner Frame is taken from the parent so modality and centring are relative to its
     * top-level window; the caller must still call setVisible(true), which blocks until the dialog
     * is disposed.
     */
    public static NewRuleDialog createDialog(Component p_parent, IDbConnectionPool p_connectionPool)
    {
        final Frame frame = JOptionPane.getFrameForComponent(p_parent);

        final NewRuleDialog dialog = new NewRuleDialog(frame, p_connectionPool);
        dialog.setTitle("New Rule");
        dialog.setModal(true);
        dialog.setSize(325, 425);

        GeneralGUIUtils.centreOnParent(dialog, frame);
        return dialog;
    }

    private final IDbConnectionPool       m_connectionPool;

    private final JRadioButton            m_jrbEmptyRule     = new JRadioButton("Empty Rule");
    private final JRadioButton            m_jrbFromDatasource = new JRadioButton("From Datasource");

    private final JButton                 m_jbOK             = new JButton("OK");
    private final JButton                 m_jbCancel         = new JButton("Cancel");

    private final GHRuleTreeBuilder       m_conditionTreeBuilder;

    private GHRuleTreePanel               m_treePanel;

    /**
     * Starts as BTN_CANCEL and is set to BTN_OK only in X_okPressed, so Cancel or closing the
     * window leaves it as cancel.
     */
    private int                           m_option           = BTN_CANCEL;

    /**
     * Stays null unless X_okPressed finds a rule; in datasource mode a null path or a node whose
     * user object is not a GHRuleTreeNode leaves it null even though the option is BTN_OK.
     */
    private GHRule                        m_newRule;

    private NewRuleDialog(Frame p_frame, IDbConnectionPool p_connectionPool)
    {
        super(p_frame);

        m_connectionPool = p_connectionPool;

        m_conditionTreeBuilder = new GHRuleTreeBuilder(m_connectionPool);

        // Must run before X_layoutGUI, which adds m_treePanel to the layout and would otherwise
        // get null.
        X_initComponents();
        X_layoutGUI();
        // Brings the tree visibility and the OK button into line with the initial radio selection.
        X_buildState();
    }

    public int getOption()
    {
        return m_option;
    }

    public GHRule getRule()
    {
        return m_newRule;
    }

    private void X_layoutGUI()
    {
        // Two columns and six rows: rows 0 and 2 hold the radio buttons, row 4 takes the remaining
        // height for the tree, and rows 1, 3 and 5 are 5-pixel gaps.
        double[][] size =
        {
            { TableLayout.PREFERRED, TableLayout.FILL},
            { TableLayout.PREFERRED,
              5,
              TableLayout.PREFERRED,
              5,
              TableLayout.FILL,
              5}
        };
        JPanel main = new JPanel(new TableLayout(size));
        main.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        main.add(m_jrbEmptyRule,      "0,0");
        main.add(m_jrbFromDatasource, "0,2");
        // The constraint "0,4,1,4" spans the tree across columns 0 to 1 of row 4.
        main.add(m_treePanel,         "0,4,1,4");

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(m_jbOK);
        buttons.add(m_jbCancel);

        BannerPanel banner = new BannerPanel();
        banner.setTitle("Create New Rule");
        banner.setSubtitle("Create a new empty rule or generate a prepopulated rule from a chosen datasource");

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(banner, BorderLayout.NORTH);
        getContentPane().add(main, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // A programmatic setSelected fires no ActionEvent, so the tree is hidden directly here
        // instead of through the radio listeners.
        m_jrbEmptyRule.setSelected(true);
        m_treePanel.setVisible(false);
    }

    private void X_initComponents()
    {
        //
        // Tree panel
        //
        m_treePanel = new GHRuleTreePanel(m_conditionTreeBuilder.retrieveModel(), null);

        ButtonGroup bg = new ButtonGroup();
        bg.add(m_jrbEmptyRule);
        bg.add(m_jrbFromDatasource);
        m_jrbEmptyRule.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                X_buildState();
            }
        });
        m_jrbFromDatasource.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                X_buildState();
            }
        });

        // Each selection change re-evaluates whether OK may be enabled in datasource mode.
        m_treePanel.getTree().addTreeSelectionListener(new TreeSelectionListener()
        {
            @Override
            public void valueChanged(TreeSelectionEvent e)
            {
                X_buildState();
            }
        });

        /* Double-click on the tree, OK and Cancel buttons */
        m_treePanel.getTree().addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Uses the path under the pointer rather than the selection; a double-click below
                // the last row gives a null path, so OK is recorded with no rule.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
                {
                    X_okPressed(m_treePanel.getTree().getPathForLocation(e.getX(), e.getY()));
                }
            }
        });

        m_jbOK.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent p_event)
            {
                X_okPressed(m_treePanel.getTree().getSelectionPath());
            }
        });

        m_jbCancel.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent p_event)
            {
                // Leaves m_option untouched, so callers see BTN_CANCEL.
                dispose();
            }
        });
    }

    private void X_okPressed(TreePath p_selectionPath)
    {
        m_option = BTN_OK;

        // Empty-rule mode ignores the path entirely.
        if (m_jrbEmptyRule.isSelected())
        {
            m_newRule = new GHRule();
        }
        else if (p_selectionPath != null)
        {
            // Assumes every tree node is a DefaultMutableTreeNode; other user objects are skipped
            // without setting a rule.
            Object treeNodeObject = ((DefaultMutableTreeNode) p_selectionPath.getLastPathComponent()).getUserObject();
            if (treeNodeObject instanceof GHRuleTreeNode)
            {
                GHRuleTreeNode ruleTreeNode = (GHRuleTreeNode) treeNodeObject;
                m_newRule = ruleTreeNode.getRule();
            }
        }

        dispose();
    }

    /**
     * Updates the enabled state of GUI components
     */
    private void X_buildState()
    {
        m_treePanel.setVisible(m_jrbFromDatasource.isSelected());

        if (m_jrbFromDatasource.isSelected())
        {
            // In datasource mode OK needs a selected node: with nothing selected the count is 0
            // and OK is disabled.
            m_jbOK.setEnabled(m_treePanel.getTree().getSelectionCount() > 0);
        }
        else
        {
            m_jbOK.setEnabled(true);
        }
    }
}
