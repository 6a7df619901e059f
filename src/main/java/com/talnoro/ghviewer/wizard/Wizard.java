/*
 * Drives a sequence of pages: start lays out and shows the first page, Next validates the current
 * page, lays out the page it returns and pushes the old one on a history stack, and Previous pops
 * that stack. Every page change goes through X_show, which swaps the page area, calls display,
 * sets the buttons from the page's answers and then notifies listeners. Finish validates and calls
 * the page's finish before telling listeners. Cancel only notifies, so closing the window is up to
 * the listeners.
 */
package com.talnoro.ghviewer.wizard;

import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.wizard.WizardContext;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Shows a chain of {@link WizardPanel}s sharing one {@link WizardContext}, with Previous, Next,
 * Finish and Cancel buttons. Next asks the shown page to validate and then for the following
 * page; Previous shows the earlier page again as it was left. Listeners hear of every page
 * change and of the finish or cancel.
 */
public class Wizard extends JPanel
{
    private final WizardContext m_context;
    private final List<WizardListener> m_listeners = new ArrayList<WizardListener>();
    /**
     * The pages shown before the current one, oldest first.
     */
    private final List<WizardPanel> m_history = new ArrayList<WizardPanel>();
    /**
     * Null until start; the Next, Previous and Finish handlers rely on it being set, which holds
     * because those buttons stay disabled until start.
     */
    private WizardPanel m_current = null;

    private final JPanel m_pageArea = new JPanel(new BorderLayout());
    private final JButton m_previous = new JButton(GHMessages.Wizard_previous);
    private final JButton m_next = new JButton(GHMessages.Wizard_next);
    private final JButton m_finish = new JButton(GHMessages.Wizard_finish);
    private final JButton m_cancel = new JButton(GHMessages.Wizard_cancel);

    /**
     * The page area has a fixed preferred size, so a window packed before start already fits
     * the pages.
     */
    public Wizard(WizardContext wc)
    {
        super(new BorderLayout());
        m_context = wc;

        // With a 560 by 380 preferred size, page size changes never resize the wizard.
        m_pageArea.setPreferredSize(new Dimension(560, 380));
        m_pageArea.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // The one-pixel top line takes the panel's foreground colour at construction time.
        buttons.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, getForeground()));
        buttons.add(m_previous);
        buttons.add(m_next);
        buttons.add(m_finish);
        buttons.add(m_cancel);

        add(m_pageArea, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        m_previous.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                X_previous();
            }
        });
        m_next.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                X_next();
            }
        });
        m_finish.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                X_finish();
            }
        });
        m_cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Cancel leaves the wizard and its pages unchanged; listeners must close or reset
                // it.
                for (WizardListener l : m_listeners)
                {
                    l.wizardCancelled(Wizard.this);
                }
            }
        });

        // Cancel is left enabled, so a wizard not yet started can only be cancelled.
        m_previous.setEnabled(false);
        m_next.setEnabled(false);
        m_finish.setEnabled(false);
    }

    public void addWizardListener(WizardListener l)
    {
        m_listeners.add(l);
    }

    /**
     * Shows the first page.
     */
    public void start(WizardPanel first)
    {
        // Clearing the history on start keeps Previous disabled on the first page, even when the
        // wizard is started again.
        m_history.clear();
        first.init(m_context);
        X_show(first);
    }

    private void X_previous()
    {
        // This button is disabled while the history is empty, so there is always an entry to take.
        // The page is shown again without init, keeping its layout and entered values.
        X_show(m_history.remove(m_history.size() - 1));
    }

    private void X_next()
    {
        List msgs = new ArrayList();
        // Nothing changes when validation fails: the page stays, the history is untouched and next
        // is not called.
        if (!m_current.validateNext(msgs))
        {
            X_showMessages(msgs);
            return;
        }
        WizardPanel page = m_current.next();
        // Each page reached through Next is laid out here, before it is shown for the first time.
        page.init(m_context);
        // The current page is pushed only after the next page is ready, so an exception from next
        // or init leaves the history as it was.
        m_history.add(m_current);
        X_show(page);
    }

    private void X_finish()
    {
        List msgs = new ArrayList();
        if (!m_current.validateFinish(msgs))
        {
            X_showMessages(msgs);
            return;
        }
        // The page's finish runs before any listener hears of it, so listeners find the stored
        // choices in the context.
        m_current.finish();
        for (WizardListener l : m_listeners)
        {
            l.wizardFinished(this);
        }
    }

    /**
     * The buttons are set after display, which may change what the page answers.
     */
    private void X_show(WizardPanel page)
    {
        m_current = page;
        m_pageArea.removeAll();
        m_pageArea.add(page, BorderLayout.CENTER);
        // display runs before the buttons are set, so a page can change its hasNext and canFinish
        // answers while it prepares to be shown.
        page.display();

        m_previous.setEnabled(!m_history.isEmpty());
        m_next.setEnabled(page.hasNext());
        m_finish.setEnabled(page.canFinish());

        // Components were swapped inside a panel that may already be visible, so layout and
        // painting must be redone here.
        m_pageArea.revalidate();
        m_pageArea.repaint();

        // Listeners are told last, when the new page and its button states are in place.
        for (WizardListener l : m_listeners)
        {
            l.wizardPanelChanged(this);
        }
    }

    private void X_showMessages(List msgs)
    {
        // A page that fails validation without adding messages blocks the step silently, with no
        // dialog.
        if (msgs.isEmpty())
        {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Iterator it = msgs.iterator(); it.hasNext();)
        {
            text.append(it.next()).append('\n');
        }
        // trim drops the final newline appended after the last message.
        JOptionPane.showMessageDialog(this, text.toString().trim(), "Cannot continue", JOptionPane.WARNING_MESSAGE);
    }
}
