/*
 * A wizard step for choosing counters to plot. A combo lists sub sources of the database named by
 * DATABASE_ID, the list shows the counters available for the chosen sub source, and the table
 * collects selected counters, which may come from different sub sources. Double-clicks and the Add
 * and Remove buttons move CounterItems between the list model and TblModel, and X_updateListModel
 * leaves out counters already in the table. display() copies any PRIMARY_COUNTERS from the context
 * into the table once. next() stores the table's list back under that key and moves on to
 * GroupSelectPanel.
 */
package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.client.applicationconfig.DBProfile;
import com.talnoro.ghviewer.client.applicationconfig.DBProfileRegistry;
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
import java.util.Collections;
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

public class SelectCountersPanel extends PictureWizardPanel implements ItemListener, ListSelectionListener
{
	private JTextField m_id;
	private JTextField m_name;
	private JTextArea m_description;	
    
    private JComboBox m_subsources;
    private JList m_availCounters;
    private JTable m_selCounters;
    private TblModel m_selCtrsTM;
    
    private JButton m_add, m_remove;
    
    /**
     * Set after the first display() call, so counters from the context are added to the table only
     * once, however often the panel is displayed.
     */
    private boolean m_contextPreLoaded = false;
    
    public JPanel getContentPanel() 
    {
        // The buttons must exist before any list or table selection events arrive, because
        // valueChanged enables and disables them.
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
		
        m_availCounters = new JList();
        m_availCounters.addListSelectionListener(this);
        m_availCounters.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent e)
            {
				if (e.getButton() == MouseEvent.BUTTON1 &&
						e.getClickCount() == 2) {
					
					// locationToIndex returns the nearest cell, so a double-click below the last
					// item picks that item; it returns -1 only for an empty list.
					int idx = m_availCounters.locationToIndex(e.getPoint());
					
					if (idx != -1) {
						X_moveToSelected(new int[] {idx});
					}
				}
            }
        });
        
        m_selCtrsTM = new TblModel();
        
        m_subsources = new JComboBox(X_getSubSourcesList());
        m_subsources.addItemListener(this);
        
        // Fills the available list for the first sub source; with no sub sources getItemAt(0)
        // returns null, which X_updateListModel ignores.
        X_updateListModel((SubSourceItem) m_subsources.getItemAt(0));
        
        m_selCounters = new JTable(m_selCtrsTM);
        m_selCounters.getSelectionModel().addListSelectionListener(this);
        m_selCounters.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent e)
            {
				if (e.getButton() == MouseEvent.BUTTON1 &&
						e.getClickCount() == 2) {
					
					// rowAtPoint gives -1 when the click falls below the last row, so clicks on
					// empty table space do nothing.
					int idx = m_selCounters.rowAtPoint(e.getPoint());
					
					if (idx != -1) {
						X_moveToAvailable(new int[] {idx});
					}
				}
            }
        });
        
        // Columns 1 and 3 form the left half and 5 and 7 the right half; row 5 is the only filling
        // row, so the list and table take all spare height.
        double[][] cells = {
        		{8, -2, 8, -1, 8, -2, 8, -1, 8},
				{5, -2, 5, -2, 5, -1, 5, -2, 5, -2, 5, -2, 5}
			};
        
        JPanel panel = new JPanel(new TableLayout(cells));
        panel.add(m_subsources, "1, 1, 3, 1");
        panel.add(m_add, "5, 1");
        panel.add(m_remove, "7, 1");
        
        panel.add(new JLabel("Available counters"), "1, 3");
        panel.add(new JLabel("Selected counters"), "5, 3");
        
        panel.add(new JScrollPane(m_availCounters), "1, 5, 3, 5");
        panel.add(new JScrollPane(m_selCounters), "5, 5, 7, 5");
        
        // Uses the same column spec as the main grid so the detail fields line up with the list
        // and table above.
        double[][] detailCells = {
        		{8, -2, 8, -1, 8, -2, 8, -1, 8},
				{5, -2, 5, -2, 5}
			};
        
        JPanel details = new JPanel (new TableLayout (detailCells));
        details.add (new JLabel ("Id"), "1, 1");
        details.add (m_id, "3, 1");
        
        details.add (new JLabel ("Name"), "5, 1");
        details.add (m_name, "7, 1");
        
        details.add (new JLabel ("Description"), "1, 3");
        details.add (new JScrollPane(m_description), "3, 3, 7, 3");
        
        details.setBorder (new TitledBorder ("Counter Details"));
        
        JPanel full = new JPanel (new BorderLayout());
        full.add (panel, BorderLayout.CENTER);
        full.add (details, BorderLayout.SOUTH);
        
        full.setBorder(new TitledBorder("Select counters"));
        
        return full;
    }
    
    private void X_createButtons()
    {
       	AbstractAction addAct = new AbstractAction ("Add") {
        	public void actionPerformed(ActionEvent e)
            {
				X_moveToSelected (m_availCounters.getSelectedIndices());
            }
        };
        
        m_add = new JButton (addAct);
        // Both buttons start disabled; valueChanged enables them only while their list or table
        // has a selection.
        m_add.setEnabled(false);
             
        AbstractAction removeAct = new AbstractAction ("Remove") {
        	public void actionPerformed(ActionEvent e)
            {
				X_moveToAvailable (m_selCounters.getSelectedRows());
            }
        };
        
        m_remove = new JButton (removeAct);
        m_remove.setEnabled(false);
    }
    
    private Object[] X_getSubSourcesList()
    {
        ArrayList datasources = new ArrayList();

        // DATABASE_ID must already be in the context, because the profile is looked up by that
        // name.
        String selectedDatabase = (String) wizardContext.getAttribute("DATABASE_ID");
        
        DBProfile profile = ((DBProfileRegistry) wizardContext.getAttribute("DB_PROFILE_REGISTRY")).getProfile(selectedDatabase);

        DBPluginInstancesDetails plugins = profile.getPluginInstances();
        
        datasources.addAll (plugins.getAllSubSources());
        // Sorting uses the natural ordering of the sub source ids, so the combo order does not
        // depend on the plugin's collection order.
        Collections.sort(datasources);
        
		List ss = new ArrayList ();
		
        for (Iterator it = datasources.iterator() ;it.hasNext() ;) 
		{
			SubSourceId subId = (SubSourceId) it.next();
			
			boolean hasPlottableCtr = false;

			// Only list sub sources that have at least one plottable counter
			SubCoreDetail scd = subId.getSubCoreDetail();
			Iterator ctrItr = scd.getTimeSeries().iterator();

			while (ctrItr.hasNext())
			{
				// The scan stops at the first counter whose attribute test with 32 passes, since
				// one match is enough to keep the sub source.
				if (((ICounter) ctrItr.next()).testAttribute (32)) {
					hasPlottableCtr = true;
					break;
				}
			}

			if (hasPlottableCtr)
			{
				ss.add (new SubSourceItem(subId));
			}
            
        }
		
		// An empty result leaves the combo empty, which makes the initial list update and the
		// display preload skip their work.
		return ss.toArray();
    }
    
    /**
     * Pass in the indexes to move the corresponding items in m_availCounters 
     * to m_selCounters
     */
    private void X_moveToSelected (int[] indexes)
    {
        DefaultListModel model = (DefaultListModel) m_availCounters.getModel();
        
        // getSelectedIndices is ascending, so removing from the highest index down keeps the lower
        // indexes valid; for {1, 3}, item 3 is removed first and item 1 still sits at 1, and the
        // table receives the items in reverse order.
        for (int i=indexes.length - 1 ;i >= 0 ;i--) 
		{
			CounterItem item = (CounterItem) model.remove(indexes [i]);
            m_selCtrsTM.addRow(item);
        }
    }
    
    /**
     * Pass in the indexes to move the corresponding items in m_selCounters 
     * to m_availCounters
     */
    private void X_moveToAvailable (int[] indexes)
    {
        // Same back-to-front removal for the ascending getSelectedRows; returned items are
        // appended to the end of the list rather than put back in their old position.
        for (int i=indexes.length - 1 ;i >= 0 ;i--) 
		{
			CounterItem item = m_selCtrsTM.removeRow(indexes[i]);
            ((DefaultListModel) m_availCounters.getModel()).addElement(item);
        }
    }
    
    private void X_updateFields (ICounter counter)
    {
    	m_id.setText (counter.getId());
    	m_name.setText (counter.getName());
    	m_description.setText(counter.getDescription());
    }
    
    private void X_updateListModel (SubSourceItem ss)
    {
        // A null item comes from an empty sub source combo.
        if (ss == null) {
            return;
        }
        
        DefaultListModel model = new DefaultListModel();
        
    	// A fresh model is built on each call, and counters already in the table, matched through
    	// ArrayList.contains, are left out so a counter appears in only one of the two views.
    	SubCoreDetail scd = ss.ss.getSubCoreDetail();
        for (Iterator it = scd.getTimeSeries().iterator() ;it.hasNext() ;) 
		{
			Counter ctr = (Counter) it.next();
            
            // Only plottable counters that are not already selected
			if (ctr.testAttribute (32)) {
            
				CounterItem ci = new CounterItem (ctr, ss.ss);
                
                if (!m_selCtrsTM.contains (ci)) {
                    model.addElement(ci);
                }
                
            }
            
        }
        
        // Replacing the model clears the list selection, so Add is disabled again through
        // valueChanged.
        m_availCounters.setModel (model);
    }

    public void display()
	{
        // With no sub sources the preload is skipped, and because the flag is set anyway it is not
        // retried on a later display.
        if (!m_contextPreLoaded && m_subsources.getItemCount() > 0) {
            
            List counters = (List) getWizardContext().getAttribute ("PRIMARY_COUNTERS");
            
            if (counters != null) {
                for (int i = 0; i < counters.size(); i++) {
                    m_selCtrsTM.addRow((CounterItem)counters.get(i));
                }
            }
            
            // Rebuilds the list after the preload so that counters just restored into the table
            // are removed from the list built in getContentPanel.
            X_updateListModel ((SubSourceItem) m_subsources.getItemAt(0));
        }
        
        m_contextPreLoaded = true;
    }

	@Override
	public boolean hasNext()
	{
		return true;
	}

	@Override
	public boolean validateNext(List list)
	{
		// The caller's list collects messages, so the result is false if it already held any, or
		// if the table has no rows.
		if(m_selCounters.getRowCount() == 0)
			list.add("Atleast one counter must be selected.");
			
		return list.isEmpty();
	}

	@Override
	public WizardPanel next()
	{
		// Stores the table's own backing ArrayList, so later changes to this table show up in the
		// context attribute.
		wizardContext.setAttribute("PRIMARY_COUNTERS", m_selCtrsTM.getData());
		return new GroupSelectPanel();
	}

	@Override
	public boolean canFinish()
	{
		return false;
	}

	@Override
	public boolean validateFinish(List list)
	{
		return false;
	}

	@Override
	public void finish()
	{
		
	}

    public void itemStateChanged (ItemEvent e)
    {
        // Reads the combo's current selection instead of the event item, and runs for both the
        // DESELECTED and SELECTED events of one change.
        SubSourceItem ds = (SubSourceItem) m_subsources.getSelectedItem();
        
        if (ds != null) {
            X_updateListModel (ds);
        }
        
    }
    
    public void valueChanged(ListSelectionEvent e)
    {
        // The list fires with itself as source, while the table's events come from its selection
        // model, which is how the two cases are told apart.
        if (e.getSource() == m_availCounters) {
            CounterItem sel = (CounterItem) m_availCounters.getSelectedValue();
            
            if (sel != null) {
            	// The detail fields follow only the available-list selection; selecting a table
            	// row leaves them unchanged.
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
    
    private static class TblModel extends AbstractTableModel
    {
        /**
         * Holds the selected CounterItems in row order; getData hands out this same list.
         */
        private final ArrayList m_data = new ArrayList();
        
        public TblModel()
        {

        }
        
        public ArrayList getData()
        {
        	return m_data;
        }
        
        public int getColumnCount()
        {
            return 2;
        }
        
        public int getRowCount()
        {
            return m_data.size();
        }
        
        public boolean contains (CounterItem ci)
        {
            return m_data.contains(ci);
        }
        
        public void addRows(List rows)
        {
            m_data.addAll(rows);
            fireTableRowsInserted(m_data.size()-rows.size(), m_data.size());
        }
        
        public void addRow(CounterItem itm)
        {
            m_data.add(itm);
            // A full data change rather than a row insert makes the JTable drop its row selection,
            // which in turn disables Remove.
            fireTableDataChanged();
        }
        
        public CounterItem removeRow(int idx)
        {
            CounterItem ci = (CounterItem) m_data.remove(idx); 
            fireTableDataChanged();
            return ci;
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            CounterItem itm = (CounterItem) m_data.get(rowIndex);

            // A null entry is shown as an empty row rather than failing on the field access below.
            if (itm == null) {
                return null;
            }
            
            switch (columnIndex) {
                case 0: {
                    // Column 0 shows the counter's sub source display id and column 1 its name,
                    // matching the headers from getColumnName.
                    return itm.ss.getDisplayId();
                }
            
                case 1: {
                    return itm.ctr.getName();
                }   
            }
            
            return null;
        }
        
        public String getColumnName(int col)
        {
            switch (col) {
                case 0: {
                    return "Datasource";
                }
            
                case 1: {
                    return "Counter Name";
                }
            }
            
            return null;
        }
        
    }
	
}
