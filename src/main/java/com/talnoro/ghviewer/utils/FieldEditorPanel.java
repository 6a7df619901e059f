/*
 * Shows rows of string values in a read-only table and lets the user add, edit and delete them
 * through an editor dialog, with masked columns drawn as asterisks. The Add, Delete and Edit
 * actions and a double-click all lead to showDataEditor, which copies a row into the dialog, shows
 * it, and writes changed values back into the FieldEditorTableModel. Selection changes go to
 * valueChanged, which enables Edit only for exactly one selected row and Delete for one or more.
 * buildUI must run before any other method, since it creates the table, model and buttons that
 * they all use.
 */
package com.talnoro.ghviewer.utils;

import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.swing.SwingFactory;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A panel containing a table for viewing table data. Supports adding, editing
 * and removing of rows.
 */
public class FieldEditorPanel extends JPanel implements ListSelectionListener
{
    /**
     * Column type codes held in m_columnTypes; of these, only MASKED changes how a cell is drawn
     * in this class.
     */
    public static final int PLAIN_TEXT = 0;

    public static final int MASKED     = 1;

    public static final int SPECIAL    = 2;

    /**
     * Column names, which also fix the model's column count and the number of values passed to and
     * read from the editor.
     */
    private final String[] m_columns;

    /**
     * Type code per model column, read by the cell renderer; it may be null or shorter than
     * m_columns, in which case the uncovered columns render as plain text.
     */
    private final int[] m_columnTypes;

    private JButton m_deleteButton;

    private JButton m_addButton;

    private JButton m_editButton;

    private AbstractAction m_deleteAct, m_addAct, m_editAct;

    /**
     * Package-private so addCustomButton and callers in this package can add extra buttons after
     * Add, Delete and Edit.
     */
    JPanel m_buttonPanel;

    /**
     * One dialog reused for every add and edit; showDataEditor refills it with the row's values
     * each time.
     */
    private AbstractFieldEditorDlg m_dataEditor;

    private FieldEditorTableModel m_dataTM;

    private JTable m_dataTable;

    public FieldEditorPanel(final Component owner, final String[] columns, final int[] columnTypes,
            final String title, final IComponentFactory p_factory)
    {
        this(owner, columns, columnTypes, title, null, p_factory);
    }

    public FieldEditorPanel(final Component owner, final String[] columns, final int[] columnTypes,
            final String title, final AbstractFieldEditorDlg fldEditor, final IComponentFactory p_factory)
    {
        m_columns = columns;
        m_columnTypes = columnTypes;

        // A caller-supplied editor replaces the default FieldEditorDlg; either way the title is
        // set on whichever dialog is kept.
        if (fldEditor != null)
        {
            m_dataEditor = fldEditor;
        }
        else
        {
            m_dataEditor = new FieldEditorDlg(owner, columns, columnTypes, p_factory);
        }
        m_dataEditor.setTitle(title);
        buildUI();
    }

    /**
     * Adds a custom button, useful to add some actions like 'import'.
     * 
     * @param button
     *            the custom button.
     */
    public void addCustomButton(final JButton button)
    {
        m_buttonPanel.add(button);
    }

    public FieldEditorTableModel getTableModel()
    {
        return m_dataTM;
    }

    protected void buildUI()
    {
        X_createActions();
        m_deleteButton = new JButton(m_deleteAct);
        m_addButton = new JButton(m_addAct);
        m_editButton = new JButton(m_editAct);

        // Nothing is selected yet, so Delete and Edit start disabled until valueChanged sees a
        // selection.
        m_deleteButton.setEnabled(false);
        m_editButton.setEnabled(false);

        m_dataTM = new FieldEditorTableModel(m_columns);
        m_dataTable = new JTable(m_dataTM);
        // Only one contiguous block can be selected, so deleteRow can treat the selection as the
        // single range from its min to its max index.
        m_dataTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        m_dataTable.getSelectionModel().addListSelectionListener(this);
        m_dataTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(final MouseEvent e)
            {
                // Only a left-button double-click on an actual row opens the editor; rowAtPoint
                // returns -1 below the last row.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
                {
                    int row = m_dataTable.rowAtPoint(e.getPoint());
                    if (row != -1)
                    {
                        FieldEditorPanel.this.editRow(row);
                    }
                }
            }
        });

        for (int i = 0; i < m_dataTable.getColumnCount(); ++i)
        {
            final TableColumn column = m_dataTable.getColumnModel().getColumn(i);
            column.setCellRenderer(new DefaultTableCellRenderer()
            {
                @Override
                public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                        final boolean hasFocus, final int row, final int column)
                {
                    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    // The renderer's column argument is converted to the model index used by
                    // m_columnTypes. Columns beyond that array, and non-String values, keep the
                    // default text.
                    final int modelColumn = table.convertColumnIndexToModel(column);
                    if (m_columnTypes != null && modelColumn < m_columnTypes.length)
                    {
                        if (value instanceof String)
                        {
                            int type = m_columnTypes[modelColumn];
                            if (type == MASKED)
                            {
                                setText(X_getAsterisks((String) value));
                            }
                        }
                    }
                    return this;
                }

                private String X_getAsterisks(final String text)
                {
                    // Replaces every character with one asterisk, so a 6-character value shows as
                    // six asterisks and keeps its length visible.
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < text.length(); ++i)
                    {
                        buffer.append("*");
                    }
                    return buffer.toString();
                }
            });
        }
        final JScrollPane scr = new JScrollPane(m_dataTable);
        SwingFactory.setPreferredHeight(scr, 100.0);

        // TableLayout columns are 8-pixel margins around a filling column, and rows are 5-pixel
        // gaps around a filling row and a preferred-height row, so cell "1,1" holds the scrolling
        // table and "1,3" the button row below it.
        final double[][] cells = { { 8, TableLayout.FILL, 8 },
                { 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5 } };
        setLayout(new TableLayout(cells));

        m_buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        m_buttonPanel.add(m_addButton);
        m_buttonPanel.add(m_deleteButton);
        m_buttonPanel.add(m_editButton);

        add(scr, "1,1");
        add(m_buttonPanel, "1,3");
    }

    private void X_createActions()
    {
        // Button labels come from GHMessages; Add and Delete call the public methods so callers
        // can trigger the same behaviour.
        m_deleteAct = new AbstractAction(GHMessages.FieldEditorPanel_delete)
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                deleteRow();
            }
        };

        m_addAct = new AbstractAction(GHMessages.FieldEditorPanel_add)
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                addRow();
            }
        };

        m_editAct = new AbstractAction(GHMessages.FieldEditorPanel_edit)
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // With single-interval selection the lowest selected index is edited; the Edit
                // button is only enabled for one row, but the action can still be fired with
                // nothing selected, which shows the error dialog.
                int row = m_dataTable.getSelectionModel().getMinSelectionIndex();
                if (row >= 0)
                {
                    FieldEditorPanel.this.editRow(row);
                }
                else
                {
                    JOptionPane.showMessageDialog(null, GHMessages.FieldEditorPanel_selectOneRow, GHMessages.FieldEditorPanel_rowSelectionRequired,
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };
    }

    /**
     * Subclasses can override this to change what editing a row does, for both the Edit action and
     * the double-click.
     */
    protected void editRow(final int row)
    {
        showDataEditor(row);
    }

    public void addRow()
    {
        // A blank row is inserted at the first selected index, or at the top when nothing is
        // selected; with row 3 selected, the new row becomes row 3 and the old row 3 moves to 4.
        ListSelectionModel lsm = m_dataTable.getSelectionModel();
        int row = lsm.getMinSelectionIndex();
        if (row == -1)
        {
            row = 0;
        }
        m_dataTM.addRow(row);

        // If the dialog reports it was cancelled, the blank row just inserted is removed, so
        // cancelling leaves the table as it was.
        if (showDataEditor(row))
        {
            // They canceled!
            m_dataTM.deleteRows(row, row);
        }
        lsm.clearSelection();
    }

    public void deleteRow()
    {
        ListSelectionModel lsm = m_dataTable.getSelectionModel();
        int minRow = lsm.getMinSelectionIndex();
        int maxRow = lsm.getMaxSelectionIndex();
        // With no selection minRow is -1 and nothing happens; otherwise the whole selected range
        // is removed.
        if (minRow >= 0)
        {
            m_dataTM.deleteRows(minRow, maxRow);
            int sz = m_dataTM.getRowCount();
            // Keeps a selection near the deleted block: deleting rows 1 to 2 of 5 leaves 3 rows
            // and selects row 1, which was row 3; deleting rows 3 to 4 of 5 leaves 3 rows, so row
            // 2 is selected instead.
            if (sz > minRow)
            {
                // Select next row
                lsm.setSelectionInterval(minRow, minRow);
            }
            else
            {
                // Select previous
                lsm.setSelectionInterval(minRow - 1, minRow - 1);
            }
        }
    }

    /**
     * Shows the editor dialog for the given row.
     * 
     * @return true if the editor was cancelled.
     */
    protected boolean showDataEditor(final int row)
    {
        // Each value is handed to the dialog under its model column name, but changed values are
        // read back by column index, so the dialog must keep the same column order.
        for (int i = 0; i < m_columns.length; ++i)
        {
            m_dataEditor.setValue(m_dataTM.getColumnName(i), m_dataTM.getValueAt(row, i));
        }
        m_dataEditor.setLocationRelativeTo(this);
        // The values are read right after this call, so the code relies on setVisible returning
        // only once the dialog has closed.
        m_dataEditor.setVisible(true);
        if (m_dataEditor.isChanged())
        {
            // Save changes
            for (int i = 0; i < m_columns.length; ++i)
            {
                m_dataTM.setValueAt(m_dataEditor.getValue(i), row, i);
            }
        }
        return m_dataEditor.wasCancelled();
    }

    @Override
    public void valueChanged(final ListSelectionEvent e)
    {
        // Zero selected rows disables both buttons, one enables both, and more than one allows
        // only Delete, as editing handles a single row.
        int rowCount = m_dataTable.getSelectedRowCount();
        if (rowCount == 0)
        {
            m_editButton.setEnabled(false);
            m_deleteButton.setEnabled(false);
        }
        else if (rowCount == 1)
        {
            m_editButton.setEnabled(true);
            m_deleteButton.setEnabled(true);
        }
        else if (rowCount > 1)
        {
            m_editButton.setEnabled(false);
            m_deleteButton.setEnabled(true);
        }
    }
}
