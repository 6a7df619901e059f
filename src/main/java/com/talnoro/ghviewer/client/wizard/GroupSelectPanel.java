/*
 * Builds a wizard step that moves counters between an "available" list and a "selected" table, one
 * sub source at a time, and stores the selected rows under GROUP_COUNTERS. The combo holds the
 * distinct sub sources found in the PRIMARY_COUNTERS attribute, and choosing one rebuilds the
 * available list from that sub source's matching counters, leaving out any already in the table.
 * Double clicks and the Add and Remove buttons all funnel into X_moveToSelected and
 * X_moveToAvailable, which move the same CounterItem objects between the list model and TblModel.
 * On its first display the step reloads earlier GROUP_COUNTERS rows, and next() writes the table's
 * rows back.
 */
package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.MostRecentValue;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.wizard.PictureWizardPanel;
import com.talnoro.ghviewer.wizard.WizardPanel;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class GroupSelectPanel extends PictureWizardPanel implements ItemListener, ListSelectionListener {

    public JPanel getContentPanel() {

        // Buttons must exist before the list and table get their listeners, because valueChanged
        // enables and disables m_add and m_remove.
        X_createButtons();

        m_id = new JTextField();
        m_id.setEditable(false);

        m_name = new JTextField();
        m_name.setEditable(false);

        m_description = new JTextArea();
        m_description.setLineWrap(true);
        m_description.setRows(3);
        m_description.setWrapStyleWord(true);
        m_description.setEditable(false);
        m_description.setFont(m_name.getFont());

        // A double click with the left button moves just the row under the pointer;
        // locationToIndex returns -1 only when the list is empty.
        m_availCounters = new JList();
        m_availCounters.addListSelectionListener(this);
        m_availCounters.addMouseListener(new MouseAdapter() {
           public void mouseClicked(MouseEvent e) {
               if ((e.getButton() == MouseEvent.BUTTON1)
                   && (e.getClickCount() == 2)) {
                   int idx = m_availCounters.locationToIndex(e.getPoint());
                   if ( idx != -1) {
                       X_moveToSelected(new int[] {idx});
                   }
               }

           }
        });

        // The table model must be created before X_updateListModel runs below, since that method
        // asks it which counters are already selected.
        m_selCtrsTM = new TblModel();


        // The listener is attached after the combo is filled, so building it fires no item event;
        // the explicit update that follows loads the first sub source instead. On an empty combo
        // getItemAt(0) is null and the update returns without touching the list.
        m_subsources = new JComboBox(X_getSubSourcesList());
        m_subsources.addItemListener(this);

        X_updateListModel((SubSourceItem)m_subsources.getItemAt(0));

        m_selCounters = new JTable(m_selCtrsTM);
        m_selCounters.getSelectionModel().addListSelectionListener(this);
        m_selCounters.addMouseListener(new MouseAdapter() {
           public void mouseClicked(MouseEvent e) {
               if ((e.getButton() == MouseEvent.BUTTON1)
                   && (e.getClickCount() == 2)) {
                   int idx = m_selCounters.rowAtPoint(e.getPoint());
                   if ( idx != -1) {
                       X_moveToAvailable(new int[] {idx});
                   }
               }

           }
        });

        // TableLayout sizes: numbers are fixed pixel gaps, PREFERRED fits the component, FILL
        // shares the rest; a constraint "1, 1, 3, 1" spans columns 1 to 3 of row 1.
        double[][] cells = {{8, TableLayout.PREFERRED, 8, TableLayout.FILL, 8,
                             TableLayout.PREFERRED, 8, TableLayout.FILL, 8},
                            {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                             TableLayout.FILL, 5, TableLayout.PREFERRED, 5,
                             TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}};

        JPanel panel = new JPanel(new TableLayout(cells));
        panel.add(m_subsources, "1, 1, 3, 1");
        panel.add(m_add, "5, 1");
        panel.add(m_remove, "7, 1");
        panel.add(new JLabel("Available counters"), "1, 3");
        panel.add(new JLabel("Selected counters"), "5, 3");
        panel.add(new JScrollPane(m_availCounters), "1, 5, 3, 5");
        panel.add(new JScrollPane(m_selCounters), "5, 5, 7, 5");


        double[][] cells1 = {{8, TableLayout.PREFERRED, 8, TableLayout.FILL, 8,
                              TableLayout.PREFERRED, 8, TableLayout.FILL, 8},
                             {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}};

        JPanel details = new JPanel(new TableLayout(cells1));

        details.add(new JLabel("Id"), "1, 1");
        details.add(m_id, "3, 1");
        details.add(new JLabel("Name"), "5, 1");
        details.add(m_name, "7, 1");

        details.add(new JLabel("Description"), "1, 3");
        details.add(new JScrollPane(m_description),"3, 3, 7, 3");

        details.setBorder(new TitledBorder("Counter Details"));


        JPanel full = new JPanel(new BorderLayout());

        full.add(panel, BorderLayout.CENTER);
        full.add(details, BorderLayout.SOUTH);
        full.setBorder(new TitledBorder("Select group counters"));

        return full;
    }

    /**
     * Removes from the highest index down so earlier removals do not shift later ones: for indexes
     * {1, 3} over A B C D E it removes D and then B, which would have been C and then E going
     * forward. The table therefore gains the rows in reverse order of the selection.
     */
    private void X_moveToSelected(int[] indexes) {

        DefaultListModel m = (DefaultListModel)m_availCounters.getModel();

        for (int i=indexes.length-1; i >=0; i--) {
            CounterItem item = (CounterItem)m.remove(indexes[i]);
            m_selCtrsTM.addRow(item);
        }
    }

    private void X_moveToAvailable(int[] indexes) {
        // The same backwards order applies to table rows. Returned items of the chosen sub source
        // go to the end of the current list, not back to their old position.
        for (int i=indexes.length-1; i >=0; i--) {
            // Each row is removed from the table before the check, so a counter of another sub
            // source leaves both views and returns only when its own sub source is rebuilt.
            CounterItem item = m_selCtrsTM.removeRow(indexes[i]);
            if (new SubSourceItem(item.ss).equals(m_subsources.getSelectedItem())) {
                ((DefaultListModel)m_availCounters.getModel()).addElement(item);
            }
        }
    }

    private void X_createButtons() {

        // Both actions move whatever is currently selected; the buttons start disabled until
        // valueChanged sees a selection.
        AbstractAction addAct = new AbstractAction("Add") {
            public void actionPerformed(ActionEvent e) {
                X_moveToSelected(m_availCounters.getSelectedIndices());
            }
        };

        m_add = new JButton(addAct);
        m_add.setEnabled(false);


        AbstractAction removeAct = new AbstractAction("Remove") {
            public void actionPerformed(ActionEvent e) {
                X_moveToAvailable(m_selCounters.getSelectedRows());
            }
        };

        m_remove = new JButton(removeAct);
        m_remove.setEnabled(false);

    }

    /**
     * Gathers the sub source of every primary counter, keeping only the first of any that compare
     * equal under SubSourceItem.equals, so combo order follows the first appearance in
     * PRIMARY_COUNTERS.
     */
    private Object[] X_getSubSourcesList() {

        List selSS = (List)wizardContext.getAttribute("PRIMARY_COUNTERS");
        List ssList = new ArrayList();

        SubSourceItem si;
        Iterator ss = selSS.iterator();
        while (ss.hasNext()) {
            si = new SubSourceItem(((CounterItem)ss.next()).ss);
            if (!ssList.contains(si)) {
                ssList.add(si);
            }
        }
        return ssList.toArray();
    }

    /**
     * Shows the details of one counter in the read-only fields; nothing clears them when the
     * selection empties.
     */
    private void X_updateFields(ICounter counter) {
        m_id.setText(counter.getId());
        m_name.setText(counter.getName());
        m_description.setText(counter.getDescription());
    }

    /**
     * Gathers counters from the sub source's time series, its most recent value and, when present,
     * that value's parent, each filtered through Counter.getMatchingCounters with the same
     * argument. A counter is skipped if its CounterItem is already in the selected table or
     * already added here, so a counter found in two of the three sources appears once.
     */
    private void X_updateListModel(SubSourceItem ssItem) {
        if (ssItem == null) {
            return;
        }
        DefaultListModel model = new DefaultListModel();
        SubCoreDetail scd = ssItem.ss.getSubCoreDetail();
        MostRecentValue mrv = scd.mrv;
        CounterItem ci;
        Counter ctr;

        List ctrs = new ArrayList();
        ctrs.addAll(Counter.getMatchingCounters(
                                        1024,
                                        scd.getTimeSeries()));

        ctrs.addAll(Counter.getMatchingCounters(
                                        1024,
                                        mrv.getAllCounters()));
        if (mrv.getParentMRV() != null) {
            ctrs.addAll(Counter.getMatchingCounters(
                                        1024,
                                        mrv.getParentMRV().getAllCounters()));
        }

        Iterator it = ctrs.iterator();
        while (it.hasNext()) {
            ctr = (Counter)it.next();
            ci = new CounterItem(ctr, ssItem.ss);
            if (!m_selCtrsTM.contains(ci) &&
                !model.contains(ci)) {
                model.addElement(ci);
            }
        }
        // Setting a fresh model replaces the list's contents and drops its current selection.
        m_availCounters.setModel(model);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.talnoro.ghviewer.wizard.WizardPanel#display()
     */
    public void display() {
        // Runs its body only on the first display that has at least one sub source; the flag is
        // set even when the combo is empty, so a later display never reloads.
        if (!m_contextPreLoaded &&
            m_subsources.getItemCount() > 0) {

            List counters = (List)getWizardContext().getAttribute("GROUP_COUNTERS");
            if (counters != null) {
                for (int i=0; i<counters.size(); i++) {
                    m_selCtrsTM.addRow((CounterItem)counters.get(i));
                }
            }

            // Rebuilding after the rows are restored keeps the restored counters out of the
            // available list.
            X_updateListModel((SubSourceItem)m_subsources.getItemAt(0));
        }
        m_contextPreLoaded = true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.talnoro.ghviewer.wizard.WizardPanel#hasNext()
     */
    public boolean hasNext() {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.talnoro.ghviewer.wizard.WizardPanel#validateNext(java.util.List)
     */
    public boolean validateNext(java.util.List list) {
        // A highlighted but not added counter blocks moving on; the result is false also when the
        // caller has already put messages in the list.
        if (!m_availCounters.isSelectionEmpty()) {
            list.add("Selected group counters have not been added to list");
        }
        return list.isEmpty();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.talnoro.ghviewer.wizard.WizardPanel#next()
     */
    public WizardPanel next() {
        // Stores the model's own ArrayList, which getData returns directly, so later edits to the
        // table change the stored list as well.
        wizardContext.setAttribute("GROUP_COUNTERS", m_selCtrsTM.getData());
        return new NameWizardPanel();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.talnoro.ghviewer.wizard.WizardPanel#canFinish()
     */
    public boolean canFinish() {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.talnoro.ghviewer.wizard.WizardPanel#validateFinish(java.util.List)
     */
    public boolean validateFinish(java.util.List list) {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.talnoro.ghviewer.wizard.WizardPanel#finish()
     */
    public void finish() {
    }

    /**
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent e) {
        // Reads the combo's current selection rather than the event, and rebuilds on every item
        // event it receives.
        SubSourceItem ds = (SubSourceItem)m_subsources.getSelectedItem();
        if (ds != null)
            X_updateListModel(ds);
    }

    /**
     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     */
    public void valueChanged(ListSelectionEvent e) {
        // One listener serves both views; the list is told apart by the JList itself and the table
        // by its selection model.
        if (e.getSource() == m_availCounters) {
            // getSelectedValue gives the first selected counter, so with several selected only
            // that one's details are shown.
            CounterItem sel = (CounterItem)m_availCounters.getSelectedValue();
            if (sel != null) {
                X_updateFields(sel.ctr);
                m_add.setEnabled(true);
            } else {
                m_add.setEnabled(false);
            }
        } else if (e.getSource() == m_selCounters.getSelectionModel()) {
            if (m_selCounters.getSelectedRowCount() != 0) {
                m_remove.setEnabled(true);
            } else {
                m_remove.setEnabled(false);
            }
        }
    }

    /**
     * Two-column table over an ArrayList of CounterItem, showing each row's sub source display id
     * and counter name.
     */
    private static class TblModel extends AbstractTableModel {

        private final ArrayList m_data;

        public TblModel() {
            m_data = new ArrayList();
        }

        public ArrayList getData() {
            return m_data;
        }

        public int getColumnCount() {
            return 2;
        }

        public int getRowCount() {
            return m_data.size();
        }

        public boolean contains(CounterItem ci) {
            return m_data.contains(ci);
        }

        /**
         * Appends all rows and reports them as inserted after the previous last row.
         */
        public void addRows(List rows) {
            m_data.addAll(rows);
            fireTableRowsInserted(m_data.size() - rows.size(), m_data.size());
        }

        /**
         * Each single add or remove fires a full data change, which also clears the table's row
         * selection.
         */
        public void addRow(CounterItem itm) {
            m_data.add(itm);
            fireTableDataChanged();
        }

        public CounterItem removeRow(int idx) {
            CounterItem ci = (CounterItem)m_data.remove(idx);
            fireTableDataChanged();
            return ci;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            CounterItem itm = (CounterItem)m_data.get(rowIndex);
            if (itm == null) {
                return null;
            }
            switch (columnIndex) {
                case 0:
                    return itm.ss.getDisplayId();
                case 1:
                    return itm.ctr.getName();
            }

            return null;
        }

        public String getColumnName(int col) {
            switch (col) {
                case 0: return "Datasource";
                case 1: return "Counter Name";
            }

            return null;
        }

    }

    private JTextField m_id;
    private JTextField m_name;
    private JTextArea m_description;
    private JComboBox m_subsources;
    private JList m_availCounters;
    private JTable m_selCounters;
    private TblModel m_selCtrsTM;
    private JButton m_add;
    private JButton m_remove;

    /**
     * True once display() has run, so earlier GROUP_COUNTERS rows are added to the table only
     * once.
     */
    private boolean m_contextPreLoaded = false;

}
