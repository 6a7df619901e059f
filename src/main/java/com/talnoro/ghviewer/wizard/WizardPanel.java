/*
 * Base class for wizard pages: the wizard calls init, which sets the shared context and then
 * layoutPage. After that it calls display on each showing, hasNext and canFinish to set its
 * buttons, validateNext or validateFinish with a list for messages, and then next or finish.
 * Subclasses can override layoutPage to place more around the content panel.
 */
package com.talnoro.ghviewer.wizard;

import com.talnoro.wizard.WizardContext;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;

/**
 * One page of a {@link Wizard}. The wizard gives the page its context and lays it out once,
 * before the first showing, so getContentPanel can read the context. display is called on every
 * showing, also when Previous returns to the page.
 */
public abstract class WizardPanel extends JPanel
{
    /**
     * Null until init; subclasses must not read it in their constructors.
     */
    protected WizardContext wizardContext;

    public WizardPanel()
    {
        // The BorderLayout is what layoutPage and its overrides rely on for the centre and edge
        // regions.
        super(new BorderLayout());
    }

    public WizardContext getWizardContext()
    {
        return wizardContext;
    }

    /**
     * Builds the page's own controls. Called once, after the context is set.
     */
    public abstract JPanel getContentPanel();

    /**
     * Called every time the page is shown.
     */
    public abstract void display();

    /**
     * Enables Next while this page is shown.
     */
    public abstract boolean hasNext();

    /**
     * Adds a message to msgs for each problem; Next goes on only when this returns true.
     */
    public abstract boolean validateNext(List msgs);

    /**
     * Stores the page's choices in the context and returns the next page.
     */
    public abstract WizardPanel next();

    /**
     * Enables Finish while this page is shown.
     */
    public abstract boolean canFinish();

    /**
     * Adds a message to msgs for each problem; Finish goes on only when this returns true.
     */
    public abstract boolean validateFinish(List msgs);

    /**
     * Stores the page's choices in the context when the wizard finishes on this page.
     */
    public abstract void finish();

    /**
     * Sets the context, then lays the page out.
     */
    void init(WizardContext wc)
    {
        // The context is set before layoutPage because getContentPanel may read it while building
        // controls.
        wizardContext = wc;
        layoutPage();
    }

    /**
     * Lays the page out; this one shows the content panel alone.
     */
    protected void layoutPage()
    {
        // getContentPanel is called once for each layout pass, and the panel it returns fills the
        // centre.
        add(getContentPanel(), BorderLayout.CENTER);
    }
}
