/*
 * Editor dialog for one virtual counter row, with five fields: id, name, SQL expression,
 * description and null replacement. The field order matches the row lists kept by
 * VirtualCounterDialog. The expression field gets a popup menu for inserting the current
 * subsource's counters, and setSubsourceCtrs replaces that menu and the duplicate-check list when
 * the subsource changes. onOKClicked validates every field before letting the base class accept
 * the row.
 */
package com.talnoro.ghviewer.client.serverconfig.virtualcounters;

import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.utils.AbstractFieldEditorDlg;
import com.talnoro.jdbc.DbMetaData;

import info.clearthought.layout.TableLayout;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class VirtualCtrEditorDlg extends AbstractFieldEditorDlg
{
    /**
     * Indices into this array are used throughout to pick fields, and they match the row positions
     * read by VirtualCounterDialog.X_createCounter.
     */
    private static String[] m_fieldNames = { "Id", "Name", "Expression", "Description", "NULL replacement" };
    private static String[] m_tooltips = 
    {
        "Unique id for virtual counter", "Short name for virtual counter",
        "SQL expression for virtual counter", "Description for virtual counter", 
        "An optional numeric value that will be used when the counter value is null"
    };
    private List m_subsourceCtrs;
    private SubsourceCountersComponentHandler m_handler;
    private DbMetaData                  m_dbMetaData;
    /**
     * Id shown when the dialog opened. It lets an edited counter keep its own id without tripping
     * the duplicate checks.
     */
    private String m_origIdValue;
    private VirtualCounterDialog        m_dialog;

    public VirtualCtrEditorDlg(VirtualCounterDialog dlg, List subsourceCtrs, DbMetaData dbMetaData)
    {
        super(dlg, m_fieldNames, null, null);
        m_dialog = dlg;
        m_dbMetaData = dbMetaData;
        m_subsourceCtrs = subsourceCtrs;
    }


    public String[] getFieldNames()
    {
        return m_fieldNames;
    }

    public void setVisible(boolean b)
    {
        if(b)
        {
            m_origIdValue = getValue(m_fieldNames[0]);
        }
        super.setVisible(b);
    }


    public void setSubsourceCtrs(List subsourceCtrs)
    {
        m_subsourceCtrs = subsourceCtrs;
        // Each call builds a new handler on the expression field, so the popup lists the counters
        // of the given list.
        m_handler = new SubsourceCountersComponentHandler(getDataField(m_fieldNames[2]), m_subsourceCtrs);
    }


    private boolean X_checkMandatoryField(String fieldName)
    {
        String val = getValue(fieldName);
        // A value of only spaces, such as "  ", counts as empty.
        if(val == null || val.trim().length() == 0)
        {
            JOptionPane.showMessageDialog(this, "Value for field '" + fieldName + "' is mandatory", "Field value must be specified", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }


    protected void onOKClicked()
    {
        // Runs first: the null replacement must be empty or parse as a double, so "1.5" passes and
        // "abc" is rejected before the other fields are checked.
        String vcNull = getValue(m_fieldNames[4]).trim();
        if(vcNull != null && vcNull.length() > 0)
        {
            try
            {
                Double.parseDouble(vcNull);
            }
            catch(NumberFormatException e)
            {
                JOptionPane.showMessageDialog(this, "VC NULL replacement must either be empty or a valid numerical value", "Invalid field value", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // Id, name, expression and description are checked in order, and only the first empty
        // field is reported.
        if(!X_checkMandatoryField(m_fieldNames[0]))
        {
            return;
        }

        if(!X_checkMandatoryField(m_fieldNames[1]))
        {
            return;
        }

        if(!X_checkMandatoryField(m_fieldNames[2]))
        {
            return;
        }

        if(!X_checkMandatoryField(m_fieldNames[3]))
        {
            return;
        }

        String id = getValue(m_fieldNames[0]);
        // A matching subsource counter blocks the id unless it has attribute 16 or its id equals
        // the id this row had when opened.
        ICounter c = Counter.getMatchingCounter(id, m_subsourceCtrs);

        // check counter id is unique for all counters on this subsource
        if(c != null && !c.testAttribute(16) && !c.getId().equals(m_origIdValue))
        {
            JOptionPane.showMessageDialog(this, "Virtual counter Id value is already referenced by counter\n" +
                    "with name '" + c.getName() + "'", "Duplicate counter Id", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // check counter id is unique for all virtual counters on this subsource
        c = m_dialog.getVirtualCounter(id);
        if(c != null && !c.getId().equals(m_origIdValue))
        {
            JOptionPane.showMessageDialog(this, "Virtual counter Id value is already referenced by counter\n" +
                    "with name '" + c.getName() + "'", "Duplicate counter Id", JOptionPane.ERROR_MESSAGE);
            return;
        }

        String invalidChars = "";
        // Collects every character the database metadata rejects. If isValidCharacter rejects '-'
        // and ' ', then "a-b c" gives "- ", and the message lists both.
        for(int i = 0; i < id.length(); i++)
        {
            if(!m_dbMetaData.isValidCharacter(id.charAt(i)))
            {
                invalidChars += id.charAt(i);
            }
        }

        if(invalidChars.length() != 0)
        {
            JOptionPane.showMessageDialog(this, "The id value contains the following illegal characters:\n'" +
                    invalidChars + "'", "Invalid characters in id", JOptionPane.ERROR_MESSAGE);
            return;
        } 
        else if(m_dbMetaData.isReservedWord(id))
        {
            JOptionPane.showMessageDialog(this, "The id value specified is a SQL reserved word and hence not permitted",
                    "Reseverd word not allowed for id", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The base class handles the accept only after every check has passed.
        super.onOKClicked();
    }


    protected JTextComponent[] getDataFields()
    {
        JTextComponent[] c = new JTextComponent[m_fieldNames.length];
        c[0] = new JTextField(20);
        c[0].setToolTipText(m_tooltips[0]);

        c[1] = new JTextField(20);
        c[1].setToolTipText(m_tooltips[1]);

        JTextArea ta = new JTextArea(2, 20);
        ta.setToolTipText(m_tooltips[2]);
        ta.setLineWrap(true);
        // The text areas borrow the text field's border so all the fields look alike. Line wrap
        // keeps long expressions inside the fixed width.
        ta.setBorder(c[1].getBorder());
        c[2] = ta;

        ta = new JTextArea(3, 20);
        ta.setToolTipText(m_tooltips[3]);
        ta.setLineWrap(true);
        ta.setBorder(c[1].getBorder());
        c[3] = ta;

        c[4] = new JTextField("");
        c[4].setToolTipText(m_tooltips[4]);

        return c;
    }


    protected JPanel buildDataPanel()
    {
        // Attaches the counter-insert popup to the expression field when the panel is built, using
        // the list given to the constructor.
        setSubsourceCtrs(m_subsourceCtrs);

        JLabel idLbl = new JLabel("Id");
        JLabel nameLbl = new JLabel("Name");
        JLabel descLbl = new JLabel("Description");
        JLabel sqlLbl = new JLabel("SQL Expression");
        JLabel nullValue = new JLabel("NULL replacement");

        double[][] cells =
        {
            { 5, TableLayout.PREFERRED, 8, TableLayout.FILL, 5},
            { 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED ,5, TableLayout.FILL, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5 }
        };
        JPanel dataPanel = new JPanel(new TableLayout(cells));
        dataPanel.add(idLbl, "1, 1");
        dataPanel.add(getDataField(m_fieldNames[0]), "3, 1");
        dataPanel.add(nameLbl, "1, 3");
        dataPanel.add(getDataField(m_fieldNames[1]), "3, 3");
        // "l, t" pins these labels to the top left, beside the multi-line areas in the filling
        // rows 5 and 7.
        dataPanel.add(sqlLbl, "1, 5, l, t");
        dataPanel.add(getDataField(m_fieldNames[2]), "3, 5");
        dataPanel.add(descLbl, "1, 7, l, t");
        dataPanel.add(getDataField(m_fieldNames[3]), "3, 7");
        dataPanel.add(nullValue, "1, 9");
        dataPanel.add(getDataField(m_fieldNames[4]), "3, 9");

        return dataPanel;
    }
}
