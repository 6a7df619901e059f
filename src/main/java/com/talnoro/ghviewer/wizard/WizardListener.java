/*
 * Callbacks from a Wizard; each gets the wizard, so one listener can serve several wizards.
 */
package com.talnoro.ghviewer.wizard;

/**
 * Told when a {@link Wizard} finishes, is cancelled or shows another page.
 */
public interface WizardListener
{
    void wizardFinished(Wizard wizard);

    void wizardCancelled(Wizard wizard);

    void wizardPanelChanged(Wizard wizard);
}
