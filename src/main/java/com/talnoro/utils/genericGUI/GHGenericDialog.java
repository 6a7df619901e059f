/*
 * Base dialog whose button row sits in the SOUTH of a BorderLayout content pane and whose outcome
 * is kept in m_cancelled. Every way out except the default onOK sets the flag to true before the
 * window goes, and onOK clears it. After a modal setVisible(true) returns, the caller reads
 * wasCancelled to learn which way the dialog was closed.
 */
package com.talnoro.utils.genericGUI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Dialog with OK and Cancel buttons along the bottom. Callers put their content in the NORTH and
 * CENTER of the content pane. OK calls onOK, which by default closes the dialog as accepted;
 * subclasses that override it without calling super keep the dialog open (an "Add" button).
 * Cancel, Escape and the close box close it as cancelled.
 */
public class GHGenericDialog extends JDialog
{
    private final JButton m_okButton = new JButton("OK");
    private final JButton m_cancelButton = new JButton("Cancel");
    private boolean m_cancelled = true;

    /**
     * @param style not used (callers pass 0)
     */
    public GHGenericDialog(Window owner, String title, int style, boolean modal)
    {
        // A modal dialog blocks every window of the application, not only its owner, until it is
        // disposed.
        super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Goes through the overridable onOK so that subclasses receive the OK clicks.
        m_okButton.addActionListener(e -> onOK());
        m_cancelButton.addActionListener(e -> X_cancel());
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // A disposed dialog can be shown again, so the close box resets a flag that an
                // earlier OK may have cleared.
                m_cancelled = true;
            }
        });
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child holds the focus.
        getRootPane().registerKeyboardAction(e -> X_cancel(), KeyStroke.getKeyStroke("ESCAPE"),
                                             JComponent.WHEN_IN_FOCUSED_WINDOW);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(m_okButton);
        buttons.add(m_cancelButton);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter pressed in the dialog triggers OK, unless the focused component uses the key
        // itself.
        getRootPane().setDefaultButton(m_okButton);
    }

    /**
     * Runs when OK is pressed. The default accepts and closes the dialog.
     */
    protected void onOK()
    {
        m_cancelled = false;
        dispose();
    }

    /**
     * True unless the dialog was closed through the default onOK.
     */
    public boolean wasCancelled()
    {
        return m_cancelled;
    }

    public JButton getOKButton()
    {
        return m_okButton;
    }

    public void setOKButtonString(String text)
    {
        m_okButton.setText(text);
    }

    public void setOKButtonMnemonic(char mnemonic)
    {
        m_okButton.setMnemonic(mnemonic);
    }

    public void setCancelButtonString(String text)
    {
        m_cancelButton.setText(text);
    }

    public void setCancelButtonMnemonic(char mnemonic)
    {
        m_cancelButton.setMnemonic(mnemonic);
    }

    private void X_cancel()
    {
        m_cancelled = true;
        dispose();
    }
}
