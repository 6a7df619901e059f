package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.wizard.PictureWizardPanel;
import com.talnoro.ghviewer.wizard.WizardPanel;
import com.talnoro.utils.genericGUI.DateTimeChooser.DateTimeChooser;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * A wizard panel for specifying the details of a counter "time slip".
 */
public class TimeSlipDetailsPanel extends PictureWizardPanel implements ItemListener, ActionListener {
// CONSTANTS
    /** Number of milliseconds in a second. */
    private static final long MILLI_SEC_IN_SECONDS = 1000L;

    /** Number of milliseconds in a minute. */
    private static final long MILLI_SEC_IN_MINUTES = 60000L;

    /** Number of milliseconds in a hour. */
    private static final long MILLI_SEC_IN_HOUR = 3600000L;

    /** Number of milliseconds in a day. */
    private static final long MILLI_SEC_IN_DAY  = 86400000L;

// INSTANCE VARIABLES
    /** Is time slip specification enabled. */
    private JCheckBox m_active;
    /** The calendar that is to be slipped. */
    private DateTimeChooser m_timeSlip;
    /** The time slip duration text field. */
    private JFormattedTextField m_duration;
    /** The user legend for the time slip. */
    private JTextField m_userTag;
    /** The label for the slip time field. */
    private JLabel m_timeLbl;
    /** The label for the duration textfield. */
    private JLabel m_durLbl;
    /** The label for the user tag field. */
    private JLabel m_userLbl;


// INSTANCE METHODS
    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.wizard.PictureWizardPanel#getContentPanel()
     */
    public JPanel getContentPanel() {
        double[][] cells = new double[][] {
            {8, TableLayout.PREFERRED, 8, TableLayout.FILL, 8},
            {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}
        };
        m_active = new JCheckBox("Specify time slipped counters?", false);
        m_active.addItemListener(this);
        Date start = (Date)wizardContext.getAttribute(WizardConstants.START_INTERVAL);
        Date end = (Date)wizardContext.getAttribute(WizardConstants.END_INTERVAL);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(start.getTime());
        // start minus end is negative when end is after start, so this moves the initial slip
        // point back by one interval length. Example: start 10:00, end 11:00 gives an initial slip
        // point of 09:00.
        cal.add(Calendar.MILLISECOND, (int)(start.getTime() - end.getTime()));
        m_timeSlip = new DateTimeChooser(cal);
        m_timeSlip.getDateChooser().setWidth(100);
        m_timeSlip.getDateChooser().addListener(this);
        m_timeSlip.getTimeChooser().setWidth(100);
        m_timeSlip.getTimeChooser().addListener(this);
        m_duration = new JFormattedTextField();
        m_duration.setEditable(false);
        // Fills the duration field before the panel is shown. The event argument is unused, so
        // null is accepted. This call must come after m_timeSlip and m_duration exist.
        actionPerformed(null);
        m_userTag = new JTextField();
        JPanel panel = new JPanel(new TableLayout(cells));
        panel.add(m_active, "1, 1, 3, 1");
        panel.add(m_timeLbl = new JLabel("Time Slip Start Date"), "1, 3");
        panel.add(m_timeSlip, "3, 3");
        panel.add(m_durLbl = new JLabel("Time Slip Duration"), "1, 5");
        panel.add(m_duration, "3, 5");
        panel.add(m_userLbl = new JLabel("User Legend Tag"), "1, 7");
        panel.add(m_userTag, "3, 7");
        // Must run after the labels are created, because it dereferences them. The checkbox starts
        // unselected, so all fields start disabled.
        X_enable();
        panel.setBorder(new TitledBorder("Specify counter time slip details"));
        return panel;
    }

    /**
     * Enable/disable the GUI components depending on if time slip
     * have been selected.
     */
    private void X_enable() {
        boolean state = m_active.isSelected();
        m_timeLbl.setEnabled(state);
        m_userLbl.setEnabled(state);
        m_durLbl.setEnabled(state);
        m_userTag.setEnabled(state);
        m_timeSlip.setEnabled(state);
        m_duration.setEnabled(state);
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.wizard.AbstractWizardPanel#display()
     */
    public void display() {
        Long timeSlip = (Long)getWizardContext().getAttribute(WizardConstants.TIME_SLIP_DURATION);
        if (timeSlip != null) {
            m_active.setSelected(true);
            Date start = (Date)wizardContext.getAttribute(WizardConstants.START_INTERVAL);
            Calendar cal = Calendar.getInstance();
            // This inverts next(): the chooser shows start minus the stored slip. Example: start
            // 10:00 and slip 3600000 restore 09:00.
            cal.setTime(new Date(start.getTime() - timeSlip.longValue()));
            m_timeSlip.setCalendar(cal);
        }
        String userTag = (String)getWizardContext().getAttribute(WizardConstants.TIME_SLIP_LEGEND_TAG);
        if (userTag != null) {
            m_userTag.setText(userTag);
        }
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.wizard.WizardPanel#hasNext()
     */
    public boolean hasNext() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.wizard.AbstractWizardPanel#validateNext(java.util.List)
     */
    public boolean validateNext(List list) {
        if (!m_active.isSelected()) {
            return true;
        }
        if ((m_userTag.getText() == null) || (m_userTag.getText().length() == 0)) {
            list.add("The user legend tag value must be specified.");
        }
        // The list may already hold messages from elsewhere. Any entry blocks moving on.
        return list.isEmpty();
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.wizard.WizardPanel#next()
     */
    public WizardPanel next() {
        // When unchecked, any earlier slip attributes are cleared from the context.
        if (m_active.isSelected()) {
            Date start = (Date)wizardContext.getAttribute(WizardConstants.START_INTERVAL);
            // The slip is positive when the chosen time is before the interval start. Example:
            // start 12:00, chosen 11:30 gives 1800000 ms. display() reverses this same
            // subtraction.
            long timeSlip = start.getTime()-m_timeSlip.getCalendar().getTimeInMillis();
            wizardContext.setAttribute(WizardConstants.TIME_SLIP_DURATION, new Long(timeSlip));
            wizardContext.setAttribute(WizardConstants.TIME_SLIP_LEGEND_TAG, m_userTag.getText());
        } else {
            wizardContext.setAttribute(WizardConstants.TIME_SLIP_DURATION, null);
            wizardContext.setAttribute(WizardConstants.TIME_SLIP_LEGEND_TAG, null);
        }
        return new NameWizardPanel();
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.wizard.WizardPanel#canFinish()
     */
    public boolean canFinish() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.wizard.AbstractWizardPanel#validateFinish(java.util.List)
     */
    public boolean validateFinish(List list) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.wizard.AbstractWizardPanel#finish()
     */
    public void finish() {
    }

    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent e) {
        X_enable();
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // The shown duration is measured from now, not from START_INTERVAL. It can differ from the
        // TIME_SLIP_DURATION that next() stores.
        long duration = System.currentTimeMillis()-m_timeSlip.getCalendar().getTimeInMillis();
        m_duration.setText(X_calculateDuration(duration));
    }

    /**
     * Format the time slip duration.
     * @param duration  the duration in milliseconds.
     */
    private String X_calculateDuration(long duration) {
        String text = "";
        boolean mustAppend = false;

        // Splits the milliseconds into whole units, largest first. Example: 90061000 ms gives 1
        // day, 1 hr, 1 min, 1 sec.
        long days = duration / MILLI_SEC_IN_DAY;
        duration %= MILLI_SEC_IN_DAY;
        long hours = duration / MILLI_SEC_IN_HOUR;
        duration %= MILLI_SEC_IN_HOUR;
        long minutes = duration / MILLI_SEC_IN_MINUTES;
        duration %= MILLI_SEC_IN_MINUTES;
        long seconds = duration / MILLI_SEC_IN_SECONDS;

        // Only days set mustAppend. Once days appear, every smaller unit prints even when zero ("1
        // days 0 hrs 0 mins 0 secs "). Without days, zero units are dropped: 3600000 gives "1 hrs
        // ".
        if (days > 0) {
            text += days + " days ";
            mustAppend = true;
        }
        if (mustAppend || hours > 0) {
            text += hours + " hrs ";
        }
        if (mustAppend || minutes > 0) {
            text += minutes + " mins ";
        }
        if (mustAppend || seconds > 0) {
            text += seconds + " secs ";
        }
        // The text ends with a space. It is empty for durations under one second or negative,
        // because truncating division leaves no unit above zero.
        return text;
    }
}
