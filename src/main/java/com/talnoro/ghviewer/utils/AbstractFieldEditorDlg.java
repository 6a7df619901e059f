/*
 * Provides a modal dialog base that edits a list of named text fields and reports whether the user
 * confirmed or cancelled. Construction creates one text component per name, chosen by the parallel
 * type array, and maps each name to it. Subclasses lay those components out in buildDataPanel.
 * Showing the dialog builds the content once and clears both flags. Because the dialog is modal,
 * setVisible(true) returns only after OK, Cancel or a window close hides it; callers then read
 * isChanged, wasCancelled and the values.
 */
package com.talnoro.ghviewer.utils;

import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public abstract class AbstractFieldEditorDlg extends JDialog
{
    /**
     * Maps each field name to its component. A duplicated name keeps only the last component, and
     * a name whose type matched no case maps to null.
     */
    private   HashMap m_txtFields;

    protected String[] m_fieldNames;
    protected int[] m_fieldTypes;

    private   boolean m_changed = false;
    private   boolean m_cancelled = false;

    private AbstractAction m_okAct;
    private AbstractAction m_cancelAct;
    private IComponentFactory m_factory;

    public AbstractFieldEditorDlg(Component owner, String fieldNames[], int fieldTypes[], IComponentFactory factory)
    {
        // The owner component is resolved to its window, which becomes the parent of an
        // application-modal dialog.
        super(GeneralGUIUtils.getWindowForParent(owner), DEFAULT_MODALITY_TYPE);
        X_init(fieldNames, fieldTypes, factory);
    }

    public AbstractFieldEditorDlg(JDialog dlg, String fieldNames[], int fieldTypes[], IComponentFactory factory)
    {
        super(dlg, true);
        X_init(fieldNames, fieldTypes, factory);
    }

    private void X_init(String fieldNames[], int fieldTypes[], IComponentFactory factory)
    {
        m_factory = factory;
        m_txtFields = new HashMap();

        // The listener below routes the title-bar close to onCancelClicked, so closing counts as a
        // cancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                onCancelClicked();
            }
        });

        // Cloning means later changes to the caller's arrays do not reach this dialog. A null type
        // array stays null and makes every field plain text.
        m_fieldNames = fieldNames.clone();

        if (fieldTypes != null)
        {
            m_fieldTypes = fieldTypes.clone();
        }

        // Components exist from construction on, so setValue works before the first show.
        X_setDataFields(getDataFields());
    }

    public void setVisible(boolean visible)
    {
        if (visible)
        {
            buildUI();

            // Flags are reset before the blocking show, so after it returns they describe only
            // this showing.
            m_changed = false;
            m_cancelled = false;
        }

        super.setVisible(visible);
    }

    public boolean setValue(String name, String value)
    {
        Object f = m_txtFields.get(name);

        if (f != null)
        {
            ((JTextComponent)f).setText(value);
            return true;
        }

        return false;
    }

    public boolean setValue(String name, Object value)
    {
   	 // A null value clears the field by writing the empty string.
   	 return setValue(name, value != null ? value.toString() : "");
    }

    public String getValue(int colIndex)
    {
   	 // The index is into the names given at construction, e.g. 0 reads the first name's field; an
   	 // index outside that array throws.
   	 return getValue(m_fieldNames[colIndex]);
    }

    public String getValue(String name)
    {
   	 Object f = m_txtFields.get(name);
   	 if (f != null)
   	 {
   		 return ((JTextComponent)m_txtFields.get(name)).getText();
   	 }

   	 return null;
    }

    protected JTextComponent getDataField(String name)
    {
        return (JTextComponent)m_txtFields.get(name);
    }

    public boolean isChanged()
    {
        return m_changed;
    }

    protected void onOKClicked()
    {
        m_changed = true;
        // Hides through the superclass, which skips the override's rebuild and flag reset.
        super.setVisible(false);
    }

    protected void onCancelClicked()
    {
        m_cancelled = true;
        // Clearing m_changed means a cancel after an earlier OK still reports nothing changed.
        m_changed = false;
        super.setVisible(false);
    }

    public boolean wasCancelled()
    {
        return m_cancelled;
    }

    protected void createActions()
    {
        m_okAct = new AbstractAction(GHMessages.AbstractFieldEditorDlg_ok)
        {
            public void actionPerformed(ActionEvent e)
            {
                onOKClicked();
            }
        };

        m_cancelAct = new AbstractAction(GHMessages.AbstractFieldEditorDlg_cancel)
        {
            public void actionPerformed(ActionEvent e)
            {
                onCancelClicked();
            }
        };
    }

    private JPanel X_buildButtonPanel()
    {
        createActions();

        JPanel buttonPanel = new JPanel();
        BoxLayout box = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
        buttonPanel.setLayout(box);
        // The glue takes the spare width, pushing both buttons to the right.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(m_okAct));
        buttonPanel.add(new JButton(m_cancelAct));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        return buttonPanel;
    }

    protected void buildUI()
    {
        // A non-empty content pane means the UI was already built, so repeated shows reuse it and
        // keep entered values.
        if (getContentPane().getComponentCount() != 0)
        {
            return;
        }

        JPanel dataPanel = buildDataPanel();
        dataPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mainPanel.add(dataPanel, BorderLayout.CENTER);
        mainPanel.add(X_buildButtonPanel(), BorderLayout.SOUTH);

        getContentPane().add(mainPanel);
        pack();
    }

    protected abstract JPanel buildDataPanel();

    protected JTextComponent[] getDataFields()
    {
        JTextComponent c[] = new JTextComponent[m_fieldNames.length];

        for (int i = 0; i < c.length; i++)
        {
            // Fields past the end of a shorter type array fall back to plain text; e.g. three
            // names with types {1} give a password field, then two JTextFields.
            if (m_fieldTypes != null && i < m_fieldTypes.length)
            {
                // A type matching none of the cases leaves c[i] null.
                int type = m_fieldTypes[i];

                // 0: plain text, 1: password, 2: factory-provided text field
                switch(type)
                {
                    case FieldEditorPanel.PLAIN_TEXT:
                        c[i] = new JTextField();
                        break;

                    case FieldEditorPanel.MASKED:
                        c[i] = new JPasswordField();
                        break;

                    case FieldEditorPanel.SPECIAL:
                        // Without a factory, the special type becomes a plain JTextField.
                        if (m_factory != null)
                        {
                            c[i] = m_factory.getTextComponentFactory().createTextField().getTextComponent();
                        }
                        else
                        {
                            c[i] = new JTextField();
                        }
                        break;
                }
            }
            else
            {
                c[i] = new JTextField();
            }
        }

        return c;
    }

    private void X_setDataFields(JTextComponent textComponents[])
    {
        for (int i = 0; i < m_fieldNames.length; i++)
        {
            // Names and components are paired by position, so the array from getDataFields must be
            // at least as long as m_fieldNames.
            m_txtFields.put(m_fieldNames[i], textComponents[i]);
        }
    }

}
