/*
 * Modal dialog for editing the virtual counters of each subsource of a datasource. On construction
 * it loads the existing configuration into a map from subsource id to table rows, then shows the
 * rows of the subsource picked in the combo in a FieldEditorPanel. Switching subsource or pressing
 * OK copies the visible table back into the map. After the dialog closes, the caller checks
 * isChanged and calls saveVirtualCtrState to rebuild the configuration from the map.
 * VirtualCtrEditorDlg edits single rows and calls back into getVirtualCounter for duplicate
 * checks.
 */
package com.talnoro.ghviewer.client.serverconfig.virtualcounters;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.Datasource;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.utils.FieldEditorPanel;
import com.talnoro.ghviewer.utils.FieldEditorTableModel;
import com.talnoro.jdbc.DbMetaData;

import info.clearthought.layout.TableLayout;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class VirtualCounterDialog extends JDialog
{
    private final Config              m_vcConfig;
    private final Datasource          m_ds;
    private FieldEditorPanel          m_virtualCtrTable;
    private FieldEditorTableModel     m_virtualCtrTM;
    private VirtualCtrEditorDlg       m_fldEditor;
    /**
     * Maps a subsource id to its list of rows. Each row is a five-element list in the order of
     * VirtualCtrEditorDlg's field names: id, name, SQL expression, description, null replacement.
     */
    private HashMap                   m_virtualCtrs;
    private JComboBox                 m_subsourceCombo;
    /**
     * Subsource whose rows are currently in the table. X_saveTableToList stores the table under
     * this subsource's id.
     */
    private SubsourceItem             m_currSelection;
    private boolean                   m_isChanged = false;
    private final DbMetaData          m_dbMetaData;

    public VirtualCounterDialog(JFrame owner, Datasource ds, Config vcConfig, DbMetaData dbMetaData)
    {
        super(owner, true);
        m_vcConfig = vcConfig;
        m_dbMetaData = dbMetaData;
        setTitle("Configuring virtual counters for datasource - " + ds.getName());
        m_ds = ds;
        X_initVirtualCtrList();
        X_buildUI(owner);

        pack();
    }


    public boolean isChanged()
    {
        return m_isChanged;
    }


    /**
     * Builds the virtual counter configuration from the edited counters.
     * Returns the original configuration if nothing was changed.
     */
    public Config saveVirtualCtrState()
    {
        // Only OK sets the flag and Cancel clears it, so a cancelled dialog returns the
        // configuration it was given, untouched.
        if(!isChanged())
        {
            return m_vcConfig;
        }

        Config vcCfg = m_vcConfig.createNew("VirtualCounters");

        Iterator it = m_virtualCtrs.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry item = (Map.Entry)it.next();
            // Each map entry becomes a SubsourceCounters node keyed by the subsource id, holding
            // one Counter child per row.
            Config ssNode = vcCfg.createNew("SubsourceCounters");
            ssNode.set("id", (String)item.getKey());

            List vCtrs = (List)item.getValue();
            Iterator vcIt = vCtrs.iterator();
            while(vcIt.hasNext())
            {
                List ctr = (List )vcIt.next();
                Counter c = X_createCounter(ctr);
                Config cfg = ssNode.createNew("Counter");
                c.saveState(cfg);

                ssNode.addChild(cfg);
            }

            // only add subsource counters if there were actually some
            if(!vCtrs.isEmpty())
            {
                vcCfg.addChild(ssNode);
            }
        }

        return vcCfg;
    }


    private void X_updateTableFromList(SubsourceItem sel)
    {
        if(sel != null)
        {
            // A subsource with no entry in the map yields null here.
            ArrayList ssVC = (ArrayList )m_virtualCtrs.get(sel.scd.uniqueId);
            m_virtualCtrTM.setData(ssVC);
            m_currSelection = sel;
            // The editor's counter list has to follow the subsource, so that its duplicate checks
            // and insert menu use this subsource's time series.
            m_fldEditor.setSubsourceCtrs(sel.scd.getTimeSeries());
        }
    }


    public ICounter getVirtualCounter(String id)
    {
        // Looks only in column 0, the id column, of the rows currently in the table, so only the
        // subsource being shown is searched; -1 means no row has this id.
        int rowIdx = m_virtualCtrTM.columnHasValue(id, 0);
        if(rowIdx == -1)
        {
            return null;
        }
        ArrayList row = m_virtualCtrTM.getRowValue(rowIdx);
        return X_createCounter(row);
    }

    private void X_saveTableToList()
    {
        List tableData = m_virtualCtrTM.getData();
        // The table model's own data list is stored, so later edits to the table can show up in
        // the map through this same list.
        m_virtualCtrs.put(m_currSelection.scd.uniqueId, tableData);
    }


    private void X_initVirtualCtrList()
    {
        m_virtualCtrs = new HashMap();

        // Each child of the configuration is a subsource node whose "id" keys the map, and each of
        // its children is one Counter.
        Iterator it = m_vcConfig.getChildren_iterator();
        while(it.hasNext())
        {
            Config cfg = (Config)it.next();
            Iterator it1 = cfg.getChildren_iterator();
            ArrayList ssCtrs = new ArrayList();
            while(it1.hasNext())
            {
                Counter ctr = new Counter((Config)it1.next());
                ArrayList vc = new ArrayList();

                // These five values are added in the fixed row order that X_createCounter reads
                // back by index.
                vc.add(ctr.getId());
                vc.add(ctr.getName());
                vc.add(ctr.getRawVirtualSQLExpr());
                vc.add(ctr.getDescription());
                vc.add(ctr.getVirtualCounterNullValue());
                ssCtrs.add(vc);
            }
            m_virtualCtrs.put(cfg.getString("id"), ssCtrs);
        }
    }


    private static Counter X_createCounter(List ctr)
    {
        String id = (String) ctr.get(0);
        String name = (String) ctr.get(1);
        String sql = (String) ctr.get(2);
        String desc = (String) ctr.get(3);
        Double vcNull = null;
        try
        {
            // An empty or non-numeric value, or a missing one, fails here and leaves the null
            // replacement as null. For example, "" gives null and "0" gives 0.0.
            vcNull = new Double(Double.parseDouble(ctr.get(4).toString()));
        }
        catch(Throwable e){}

        // Every virtual counter is rebuilt with type 1 and attribute 290, whatever the
        // configuration held before.
        Counter c = new Counter(id, name, desc, 1);
        c.addAttribute(290);
        c.setVirtualSQLExpr(sql);
        c.setVirtualCounterNullValue(vcNull);
        return c;
    }


    private void X_buildUI(JFrame owner)
    {
        List subsources = new ArrayList();
        Iterator it = m_ds.getAllSubCoreDetails().iterator();
        while(it.hasNext())
        {
            subsources.add(new SubsourceItem((SubCoreDetail)it.next()));
        }

        m_subsourceCombo = new JComboBox(subsources.toArray());
        m_subsourceCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // Saving has to come first: m_currSelection still points at the subsource that was
                // shown, so the table edits are stored under that subsource before the new one's
                // rows replace them.
                X_saveTableToList();
                X_updateTableFromList((SubsourceItem)m_subsourceCombo.getSelectedItem());
            }
        });

        // The combo's first subsource starts out selected. This needs the datasource to have at
        // least one sub core detail, since m_currSelection.scd is dereferenced next.
        m_currSelection = (SubsourceItem)m_subsourceCombo.getItemAt(0);

        // The editor and table model have to exist before X_updateTableFromList, which uses both.
        m_fldEditor = new VirtualCtrEditorDlg(this, m_currSelection.scd.getTimeSeries(), m_dbMetaData);
        m_virtualCtrTable = new FieldEditorPanel(owner, m_fldEditor.getFieldNames(),
            null, "Virtual Counter Configuration", m_fldEditor, null);
        m_virtualCtrTable.setBorder(BorderFactory.createEtchedBorder());
        m_virtualCtrTM = m_virtualCtrTable.getTableModel();
        X_updateTableFromList(m_currSelection);

        JLabel ssLbl = new JLabel("Select subsource");
        // In TableLayout, each array lists column widths and then row heights, with 5-pixel gaps
        // between cells. The label and combo share row 1, the table spans columns 1 to 3 in the
        // filling row 3, and the buttons sit in row 5.
        double[][] cells =
        {
            { 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
            { 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5 }
        };
        this.getContentPane().setLayout(new TableLayout(cells));
        this.getContentPane().add(ssLbl, "1, 1");
        this.getContentPane().add(m_subsourceCombo, "3, 1");
        this.getContentPane().add(m_virtualCtrTable, "1, 3, 3, 3");
        this.getContentPane().add(X_buildButtonPanel(), "1, 5, 3, 5");
    }



    private JPanel X_buildButtonPanel()
    {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                X_saveTableToList();
                // Saves the visible subsource first, because it has only reached the map if the
                // combo was switched away from it.
                m_isChanged = true;
                setVisible(false);
            }
        });

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Cancel leaves the map as edited but clears the flag, so saveVirtualCtrState
                // ignores those edits.
                m_isChanged = false;
                setVisible(false);
            }
        });

        panel.add(okButton);
        panel.add(cancelButton);

        return panel;
    }



    private static class SubsourceItem
    {
        public SubCoreDetail scd;

        public SubsourceItem(SubCoreDetail scd)
        {
            this.scd = scd;
        }

        public String toString()
        {
            // The combo shows each subsource by its friendly name.
            return scd.friendlyName;
        }
    }
}
