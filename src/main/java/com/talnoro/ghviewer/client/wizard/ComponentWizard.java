/*
 * Modal dialog that hosts a Wizard over a shared WizardContext and records whether the user
 * finished or abandoned it. Construction stores the context, then setupWizard builds the Wizard,
 * sizes the dialog and starts it at either a ChooserWizardPanel or the supplied panel. The dialog
 * listens to the Wizard for finish and cancel, and both dispose it; wasCancelled reports the
 * outcome once the dialog has closed.
 */
package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.wizard.Wizard;
import com.talnoro.ghviewer.wizard.WizardListener;
import com.talnoro.ghviewer.wizard.WizardPanel;
import com.talnoro.wizard.WizardContext;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class ComponentWizard extends JDialog implements WizardListener
{
    private final WizardContext m_wc;
    private boolean             m_wasCancelled = false;

    /**
     * Create an instance of ComponentWizard
     */
    public ComponentWizard(JFrame parent, WizardContext wc)
    {
        super(parent, "Component Wizard", true);

        m_wc = wc;

        setupWizard(new ChooserWizardPanel());

        // Closing the window does nothing by itself; the listener added in setupWizard turns it
        // into a cancel and disposes the dialog.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    public ComponentWizard(JFrame parent, WizardPanel panel, WizardContext wc)
    {
        super(parent, "Component Wizard", true);

        m_wc = wc;

        setupWizard(panel);

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    public void setupWizard(WizardPanel panel)
    {
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent we)
            {
                m_wasCancelled = true;
                dispose();
            }
        });

        // Stored in the context before the Wizard is built from that context.
        m_wc.setAttribute("ICON_URL","com/talnoro/ghviewer/client/images/penang1.jpg");

        Wizard wizard = new Wizard(m_wc);
        wizard.addWizardListener(this);
        setContentPane(wizard);
        pack();
        // Width is the packed preferred width widened by a quarter, height unchanged: a preferred
        // 400 by 300 becomes 500 by 300.
        Dimension d = new Dimension((int)(getPreferredSize().getWidth()*1.25),
                                    (int) getPreferredSize().getHeight());
        setSize(d);
        wizard.start(panel);
    }

    public void wizardFinished(Wizard wizard)
    {
        // Set explicitly so a finish clears any earlier cancel flag.
        m_wasCancelled = false;
        dispose();
    }

    public void wizardCancelled(Wizard wizard)
    {
        m_wasCancelled = true;
        dispose();
    }

    public void wizardPanelChanged(Wizard wizard)
    {
    }

    /**
     * Has the wizard been cancelled?
     * @return <code>true</code> if the wizard was cancelled, <code>false</code> otherwise.
     */
    public boolean wasCancelled()
    {
        return m_wasCancelled;
    }
}
